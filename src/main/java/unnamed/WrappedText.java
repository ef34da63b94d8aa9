package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class WrappedText {
    /** Text font. */
    private Font font = null;
    /** Text baseline vertical offset from the top of the line. */
    private int baseline = 0;

    /** The text to be displayed. */
    private String text = null;
    /** Text is enabled for processing into pending. */
    public boolean enabled = false;
    /** Text alignment: 1 left, 2 right, otherwise centered. */
    private int alignment = 3;
    /** Text wrap mode: 1 scroll, 2 word wrap, 3 crop. */
    private int wrapMode = 2;
    /** Font size selector. */
    private int fontSize = 1;

    /** List of adjusted lines of text. */
    private String[] lines = null;
    /** Text needs to be drawn. */
    public boolean pending = true;

    /**
     * Initializes a new instance of the WrappedText class.
     *
     * @param text            Text string to be wrapped.
     * @param enabled         Text should be immediately visible.
     * @param fontSize        Text font size.
     * @param alignment       Text horizontal alignment.
     * @param wrapMode        Text wrap mode.
     */
    public WrappedText(
            final String text,
            final boolean enabled,
            final int fontSize,
            final int alignment,
            final int wrapMode
    ) {
        this.text = text;
        this.enabled = enabled;
        this.fontSize = fontSize;
        this.alignment = alignment;
        this.wrapMode = wrapMode;

        // Calculate text font
        switch (this.fontSize) {
        // Selector 1 picks a small plain font and 3 picks a bold medium font. Any other value
        // falls back to a plain medium font.
        case 1:
            font = Font.getFont(
                    Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            break;
        case 3:
            font = Font.getFont(
                    Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            break;
        default:
            font = Font.getFont(
                    Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }

        int topOffset = FontMeasure.getTopOffset(font);
        int bottomOffset = FontMeasure.getBottomOffset(font);
        // The baseline is half the difference between the font's bottom and top offsets, and it is
        // added to each line's top when drawing. For example, offsets of 2 and 12 give 5.
        baseline = (bottomOffset - topOffset) / 2;
    }

    /**
     * Invalidates measured lines, making sure that the text is measured again.
     */
    public final void reset() {
        lines = null;
        pending = true;
    }

    /**
     * Measures the height of the wrapped text.
     *
     * @param width         Available line width.
     * @param indentWidth   Horizontal offset of the text area beside the image.
     * @param indentHeight  Height of the text area beside the image.
     * @return The height of the measured text.
     */
    public final int measureHeight(
            final int width,
            final int indentWidth,
            final int indentHeight
    ) {
        String[] wrapped = getLines(
                width, indentWidth, indentHeight);
        // The extra 2 pixels per line must stay equal to the spacing used in paint.
        final int lineHeight = font.getHeight() + 2;
        return lineHeight * wrapped.length;
    }

    /**
     * Splits text into lines of text to be rendered. The result is cached
     * until {@link #reset()} is called.
     *
     * @param width         Available line width.
     * @param indentWidth   Horizontal offset of the text area beside the image.
     * @param indentHeight  Height of the text area beside the image.
     * @return An array of text lines to be rendered.
     */
    private String[] getLines(
            final int width,
            final int indentWidth,
            final int indentHeight
    ) {
        // The cached lines are reused no matter what widths are passed in. Callers must call reset
        // after the size changes.
        if (null != lines) {
            return lines;
        } else {
            // Allowed line width, only limited in word wrap mode
            final int lineWidth =
                    (wrapMode == 2) ? width : 0;

            // Word wrap text to make it fit into available width
            lines = UiHelper.wrapText(
                    font,
                    text,
                    lineWidth,
                    indentWidth,
                    indentHeight
            );
            return lines;
        }
    }

    /**
     * Paints the text to the screen.
     *
     * @param graphics      Destination Graphics.
     * @param width         Available line width.
     * @param top           Top coordinate of the text.
     * @param indentWidth   Horizontal offset of the text area; a positive
     *                      value moves the left edge, otherwise the right
     *                      edge is moved.
     * @param indentBottom  Vertical coordinate below which the offset is
     *                      not applied.
     * @param pixelOffset   Text offset to be used for scrolling.
     */
    public final void paint(
            final Graphics graphics,
            final int width,
            final int top,
            final int indentWidth,
            final int indentBottom,
            final int pixelOffset
    ) {
        // The arguments here are passed in a different order than in measureHeight. Because
        // getLines returns a cached result, only the first caller's values take effect until reset
        // is called.
        String[] wrapped = getLines(
                width, indentWidth,
                indentBottom - top);

        // Save clipping region
        int clipXSaved = graphics.getClipX();
        int clipYSaved = graphics.getClipY();
        int clipWidthSaved = graphics.getClipWidth();
        int clipHeightSaved = graphics.getClipHeight();

        final int lineHeight = font.getHeight() + 2;
        int y;
        // Paint each line of text
        for (y = 0; y < wrapped.length; y++) {
            // Lines are spaced font height plus 2 pixels, the same height measureHeight uses, so
            // the painted block matches the measured height. For example, a 14-pixel font puts
            // line 3 at top + 48.
            final int lineTop = top + y * lineHeight;
            int textAlign = Graphics.LEFT | Graphics.TOP;
            int textWidth = font.stringWidth(wrapped[y]);
            int leftEdge = 2;
            int rightEdge = width;
            int scrollWidth = rightEdge - 2;
            // The margin shift applies only to lines whose top is above indentBottom. A
            // positive indentWidth narrows from the left, while zero or a negative value
            // pulls the right edge in by that amount.
            if (lineTop < indentBottom) {
                if (0 < indentWidth) {
                    leftEdge = 2 + indentWidth;
                } else {
                    rightEdge += indentWidth;
                }
                scrollWidth = rightEdge - leftEdge;
            }
            int alignXPos;
            switch (alignment) {
            case 1:
                alignXPos = leftEdge;
                break;
            case 2:
                alignXPos = rightEdge;
                textAlign = Graphics.RIGHT | Graphics.TOP;
                break;
            default:
                // Centered text that is wider than the available width falls back to left
                // alignment, so its start stays visible and the scroll offset counts from the left
                // edge.
                if (textWidth > scrollWidth) {
                    alignXPos = leftEdge;
                    textAlign = Graphics.LEFT | Graphics.TOP;
                } else {
                    alignXPos = leftEdge + (scrollWidth / 2);
                    textAlign = Graphics.HCENTER | Graphics.TOP;
                }
                break;
            }
            // The clip is narrowed to this line's horizontal span, so scrolled text cannot draw
            // over the margins. The vertical clip keeps the caller's saved values.
            graphics.setClip(
                    leftEdge,
                    clipYSaved,
                    rightEdge - leftEdge,
                    clipHeightSaved
            );
            graphics.setFont(font);
            // Regular scrolling
            final int scrollShift = scrollWidth / 2;
            final int scrollAreaWidth = textWidth + scrollShift;
            // Scrolling happens only in scroll mode, only when the line overflows, and only while
            // pixelOffset is below one full cycle. Once pixelOffset reaches textWidth plus half
            // the width, the line is drawn static and pending is cleared.
            if (wrapMode == 1 &&
                textWidth > scrollWidth &&
                pixelOffset < scrollAreaWidth) {
                UiHelper.drawOutlinedString(graphics,
                                            wrapped[y],
                                            alignXPos - (pixelOffset %
                                                         scrollAreaWidth),
                                            lineTop + baseline,
                                            textAlign,
                                            0x00404040,
                                            0x00FFFFFF);
                // A second copy follows one cycle behind once the first copy's tail has moved
                // within half the width. For example, with textWidth 200, scrollWidth 100 and
                // offset 160, the tail is 40 from the start, the copy draws at +250, and 50 pixels
                // of gap stay between them.
                if (textWidth - (pixelOffset % scrollAreaWidth) <
                    (scrollWidth / 2)) {
                    UiHelper.drawOutlinedString(
                            graphics,
                            wrapped[y],
                            alignXPos - (pixelOffset %
                                         scrollAreaWidth) + scrollAreaWidth,
                            lineTop + baseline,
                            textAlign,
                            0x00404040,
                            0x00FFFFFF);
                }
            } else {
                UiHelper.drawOutlinedString(
                        graphics,
                        wrapped[y],
                        alignXPos,
                        lineTop + baseline,
                        textAlign,
                        0x00404040,
                        0x00FFFFFF);
                // Pending is cleared only when a line is drawn without scrolling. A line that is
                // still scrolling keeps pending true, so the caller keeps repainting it.
                pending = false;
            }

            // Crop and scroll modes show a single line only
            if (wrapMode == 3
                ||
                wrapMode == 1) {
                break;
            }
        }
        // Restore clipping region
        graphics.setClip(clipXSaved,
                         clipYSaved,
                         clipWidthSaved,
                         clipHeightSaved);
    }
}
