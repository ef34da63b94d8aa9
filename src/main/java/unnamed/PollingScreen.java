/*
 * Shows a waiting screen with a centred message over an animated spinner and a Cancel soft key.
 * Showing the screen starts a thread that repaints every 500 ms until hiding sets the finished
 * flag, and each repaint advances the spinner one frame. Incoming commands replace the message
 * with argument 2, and cancelling sends *EAII: 13,1 to the session.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class PollingScreen extends ActionScreen implements CommandHandler {
    private volatile boolean finished = false;
    public String message = null;
    private Spinner spinner = null;

    public PollingScreen(Session session) {
        super(session, "", "Cancel");
        // A spinner image that fails to load is ignored, and spinner stays null.
        try {
            this.spinner = new Spinner(0);
        } catch (IOException e) {
            ;
        }
    }

    public PollingScreen(ActionListener listener) {
        super(listener, "", "Cancel");
        try {
            this.spinner = new Spinner(0);
        } catch (IOException e) {
            ;
        }
    }

    @Override
    public final void showNotify() {
        super.showNotify();
        // Reset before the thread starts, so a screen shown again after hideNotify starts polling
        // again.
        this.finished = false;
        new Thread() {
            @Override
            public final void run() {
                // finished is volatile, so the stop set on the UI thread is seen here.
                while (!finished) {
                    PollingScreen.this.repaintBody();
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }.start();
    }

    @Override
    public final void hideNotify() {
        super.hideNotify();
        this.finished = true;
    }

    @Override
    public final boolean handle(AtCommandParser command) throws Exception {
        // Any command routed here sets the message and is always reported as handled.
        this.message = command.getArg(2);
        super.handle(command);
        return true;
    }

    @Override
    public final void onSelect() {
        // Either soft key cancels, so both send the same AT notification.
        sender.send("*EAII: 13,1\r\n");
    }

    @Override
    public final void onBack() {
        sender.send("*EAII: 13,1\r\n");
    }

    @Override
    public final void paintContent(Graphics g) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setColor(ScrollableScreen.getColor(2));
        g.setFont(font);
        int centerY = this.headerHeight + this.areaHeight / 2;
        // The message ends 4 px above the vertical middle, and the spinner starts 4 px below it.
        g.drawString(this.message, this.originX + this.width / 2, centerY - 4,
                Graphics.BOTTOM | Graphics.HCENTER);
        this.spinner.drawNextFrame(g, this.originX + this.width / 2, centerY + 4,
                Graphics.TOP | Graphics.HCENTER);
    }
}
