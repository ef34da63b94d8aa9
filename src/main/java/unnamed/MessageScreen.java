/*
 * Takes its text from argument 2 of an AT command and paints it centred under the header, wrapped
 * to the body width with a 2 px margin on each side. The wrapped lines are cached until setText
 * replaces the text. Both soft keys send the same reply through sender.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Shows a wrapped message with a single "OK" soft key, or the soft keys a subclass names.
 */
public class MessageScreen extends ActionScreen {
    private Font labelFont = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /**
     * Half the difference between the label font's blank rows below and above its glyphs; with 3
     * rows above and 1 below it is (1-3)/2 = -1, which lifts the text by one pixel.
     */
    private int textOffset = 0;

    private String text = "";

    private String[] lines = null;


    public MessageScreen(Session owner) {
        this(owner, "OK", "");
    }


    public MessageScreen(Session owner, String leftLabel, String rightLabel) {
        super(owner, leftLabel, rightLabel);
        measureText();
    }


    public MessageScreen(ActionListener listener, String leftLabel, String rightLabel) {
        super(listener, leftLabel, rightLabel);
        measureText();
    }


    private void measureText() {
        int textTop = FontMeasure.getTopOffset(labelFont);
        int textBottom = FontMeasure.getBottomOffset(labelFont);
        textOffset = (textBottom - textTop) / 2;
    }


    public final void setText(String text) {
        this.text = text;
        // Dropping the cached lines makes the next paint wrap the new text.
        lines = null;
    }


    public final boolean handle(AtCommandParser cmd) throws Exception {
        setText(cmd.getArg(2));
        super.handle(cmd);
        return (true);
    }


    /**
     * The wrap uses the body width from the first paint after setText; a later width change keeps
     * the old lines until the text is set again.
     */
    private String[] wrapLines() {
        if (lines == null) {
            lines = UiHelper.wrapText(
                    labelFont, text,
                    width - 4,
                    0,
                    0);
        }
        return (lines);
    }


    public final void paintContent(Graphics graphics) {
        String[] lines = wrapLines();
        graphics.setFont(labelFont);
        graphics.setColor(getColor(2));
        int textHeight = labelFont.getHeight();
        // The first line starts at the top of the body, shifted by the font's ink offset.
        int textY = headerHeight + textOffset;
        for (int i = 0; i < lines.length; i++) {
            graphics.drawString(
                    lines[i],
                    originX + width / 2,
                    textY,
                    Graphics.TOP | Graphics.HCENTER);
            // Each following line sits one font height plus 2 px lower.
            textY += textHeight + 2;
        }
    }


    public void onSelect() {
        sender.send("*EAII: 1,1\r\n");
    }


    public void onBack() {
        // Back sends the same reply as select.
        onSelect();
    }
}
