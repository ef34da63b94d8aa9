package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * AT Slider dialog box.
 */
public final class SliderDialog extends ActionScreen {
    /** Minimum slider value. */
    private int minValue = 0; 
    /** Maximum slider value. */
    private int maxValue = 0;
    /** Current slider value. */
    private int value = 0;

    /**
     * Initializes a new instance of the SliderDialog class.
     *
     * @param session       Current session.
     */
    public SliderDialog(final Session session) {
        super(session, "OK", "Cancel");
    }

    /**
     * Handles an AT command from the device.
     *
     * @param at AT command parser.
     * @return Always true.
     */
    public final boolean handle(final AtCommandParser at)
            throws Exception {
        setTitle(at.getArg(2));

        // Calculate min and max slider values
        minValue = 0;
        maxValue = Integer.parseInt(at.getArg(3));
        // The minimum is fixed at 0, so the maximum must be positive. This also guards the percent
        // divisions and the per-tick division in paint.
        if (maxValue <= minValue) {
            throw new IllegalArgumentException("Invalid slider maximum");
        }
        // An out-of-range initial value is clamped instead of rejected.
        value = Integer.parseInt(at.getArg(4));
        if (value < minValue) {
            value = minValue;
        } else if (value > maxValue) {
            value = maxValue;
        }

        super.handle(at);
        return true;
    }

    /**
     * Draws the dialog.
     *
     * @param g      Destination Graphics.
     */
    public final void paintContent(final Graphics g) {
        final int margin = 10;
        int lineY = ScrollableScreen.getScreenHeight() / 2;
        int lineX1 = margin;
        int lineX2 = getScreenWidth() - margin;
        // Set tic mark dimensions
        int ticHeight = ScrollableScreen.getScreenHeight()/40;
        if (ticHeight < 3) ticHeight = 3;
        int knobDim = ScrollableScreen.getScreenHeight()/35;
        // The knob size is forced odd, so its triangle is symmetric around the tick, and it is at
        // least 5 pixels.
        knobDim += (knobDim % 2 == 0 ? 1 : 0);
        if (knobDim < 5) knobDim = 5;
        
        // Draw baseline
        g.setColor(getColor(2));
        g.drawLine(lineX1, lineY, lineX2, lineY);

        int nTics = (maxValue - minValue);
        // Draw tic marks and slider knob at appropriate location
        for (int i = 0; i <= nTics; ++i) {
            // Ticks are spread evenly across the line. For example, a maximum of 4 on a 200-pixel
            // line puts a tick every 50 pixels.
            int ticX = lineX1 + i*(lineX2 - lineX1)/nTics;
            int ticY = lineY;
            g.drawLine(ticX, ticY, ticX, lineY + ticHeight);
            if (i == (value - minValue)) {
                g.drawLine(ticX, ticY - 1, ticX - knobDim, ticY - knobDim - 1);
                g.drawLine(ticX - knobDim, ticY - knobDim - 1,
                                  ticX + knobDim, ticY - knobDim - 1);
                g.drawLine(ticX + knobDim, ticY - knobDim - 1, ticX, ticY - 1);
            }
        }
    }

    /**
     *  Called when a key is pressed.
     *
     * @param keyCode Code of the key that was pressed.
     */
    public final void onKeyPressed(final int keyCode) {
        // Only negative key codes go through game-action mapping, so positive codes such as digits
        // never change the value.
        if (keyCode < 0) {
            // virtual key codes are negative
            try {
                final int gameAction = getGameAction(keyCode);
                switch (gameAction) {
                case Canvas.LEFT:
                case Canvas.DOWN:
                    if (value > minValue) {
                        value--;
                        sendPercentLevel();
                    }
                    break;
                case Canvas.RIGHT:
                case Canvas.UP:
                    if (value < maxValue) {
                        value++;
                        sendPercentLevel();
                    }
                    break;
                default:
                    break;
                }
            } catch (IllegalArgumentException iae) {
                // Ignore
            }
        }
    }

    /**
     * Called when a key is repeated.
     *
     * @param keyCode Code of the key that was pressed.
     */
    public final void onKeyRepeated(final int keyCode) {
        onKeyPressed(keyCode);
    }

    public final void onSelect() {
        // The percentage uses integer division: a value of 1 out of 3 reports 33.
        int percentLevel = (value * 100)/maxValue;
        String cid = "*EAII: 4,";
        cid += Integer.toString(percentLevel);
        cid += "\r\n";
        sender.send(cid);
    }

    public final void onBack() {
        sender.send("*EAII: 0\r\n");
    }

    /**
     * Repaints the screen and reports the current level in percent.
     */
    private void sendPercentLevel() {
        // The dialog is repainted before the new level is reported, and a report is sent only when
        // the value actually changed.
        repaintScreen();
        int percentLevel = (value * 100)/maxValue;
        String cid = "*EAII: 15,";
        cid += Integer.toString(percentLevel);
        cid += "\r\n";
        sender.send(cid);
    }

}
