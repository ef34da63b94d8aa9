/*
 * Shows a block of wrapped text with an OK action, filled from a parsed command's third and fourth
 * arguments. Up and down scroll it one font line at a time. Wrapped lines are cached until setText
 * replaces the text, and content height, scrolling and painting all derive from that cache.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextScreen extends ActionScreen {

	// rendering params
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Half the gap between the font's bottom and top offsets, so offsets 2 and 8 give 3. The
     * listener constructor leaves it 0.
     */
    private int topPadding        = 0;

    private String text  = "";
    /**
     * Built on first use from the current width and cleared by setText. A later width change alone
     * does not rewrap.
     */
    private String[] wrappedLines = null;

    
    public TextScreen(Session session) {
        super(session, "OK", "");
        int topOffset = FontMeasure.getTopOffset(font);
        int bottomOffset = FontMeasure.getBottomOffset(font);
        topPadding = (bottomOffset - topOffset)/2;
    }

	public TextScreen(ActionListener listener) {
		super(listener, "OK", "");
	}


	public void setText(String text) {
		this.text = text;
		this.wrappedLines = null;
	}

	/**
	 * Needs at least four arguments, otherwise getArg throws. Title and text are set before the
	 * parent's handling runs.
	 */
	public boolean handle(AtCommandParser parser) throws Exception {
		setTitle(parser.getArg(2));
		setText(parser.getArg(3));
		
		super.handle(parser);
		return true;
	}

	public int getContentHeight() {
		String[] wrapped = getWrappedLines();
    	int fontHeight = font.getHeight();
    	// Each line takes the font height plus a 2-pixel gap, so 5 lines at height 14 give 80.
    	return wrapped.length*(fontHeight + 2);
	}

	public void onSelect() {
		sender.send("*EAII: 14,1\r\n");
	}
	

	/**
	 * Back behaves exactly like OK.
	 */
	public void onBack() {
    	onSelect();
	}



	private String[] getWrappedLines() {
        if (wrappedLines == null) {
        	wrappedLines = UiHelper.wrapText(font, text, width-4-ScrollableScreen.getScrollBarWidth(), 0, 0);
        }
        return wrappedLines;
    }



    /**
     * Text that fits does not scroll. The offset is capped at content height minus view height:
     * with 80, 60 and a 14-pixel font, presses give 14, then 20 instead of 28.
     */
    private void scrollDown() {
    	if (getContentHeight() <= ScrollableScreen.getInitialHeight())
    		return;
    	int textHeight = font.getHeight();
        scrollOffset += textHeight;
        if (scrollOffset > getContentHeight() - ScrollableScreen.getInitialHeight())
            scrollOffset = getContentHeight() - ScrollableScreen.getInitialHeight();
        repaintBody();
    }

    private void scrollUp() {
        int textHeight = font.getHeight();
        scrollOffset -= textHeight;
        if (scrollOffset < 0)
            scrollOffset = 0;
        repaintBody();
    }


    /**
     * Up and down scroll and are consumed. Other keys, and keys whose game-action lookup throws
     * IllegalArgumentException, go to the parent.
     */
    public void onKeyPressed(int key) {
		try {
	        switch (ScrollableScreen.getGameAction(key)) {
	            case Canvas.UP:
	                scrollUp();
	                return;
	            case Canvas.DOWN:
	                scrollDown();
	                return;
	        }
		} catch (IllegalArgumentException ex) { 
		}
        super.onKeyPressed(key);
    }

	public void onKeyRepeated(int key) {
		try {
	        switch (ScrollableScreen.getGameAction(key)) {
	            case Canvas.UP:
	                scrollUp();
	                return;
	            case Canvas.DOWN:
	                scrollDown();
	                return;
	        }
		} catch (IllegalArgumentException ex) {
		}
        super.onKeyRepeated(key);
    }

	public void paintContent(Graphics g) {
        String[] lines = getWrappedLines();

        g.setFont(font);
        g.setColor(getColor(2));
        int fontHeight = font.getHeight();
        int y = headerHeight + topPadding;
        // y is each line's unscrolled top. Lines wholly above the header are skipped, and drawing
        // stops at the first line that starts below the visible area.
        for (int i = 0; i < lines.length; i++) {
            // skip lines that are above display area
            if (y + fontHeight - scrollOffset < headerHeight) {
                y += fontHeight + 2;
                continue;
            }

            // stop at lines below display area
            if (y - scrollOffset > headerHeight + areaHeight)
                break;

            // draw line of text
            g.drawString(lines[i], originX + 2, y - scrollOffset, Graphics.LEFT | Graphics.TOP);
            y += fontHeight + 2;
        }
    }

}
