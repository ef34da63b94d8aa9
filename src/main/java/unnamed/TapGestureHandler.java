/*
 * Relays touch input to the session as line reports: +CPST 1 and 0 on press and release, +CTAP for
 * a quick tap, +CPEN with relative movement on drag, and +CHLD when a press that follows a tap
 * within 300 ms is first dragged inside its start zone. Press position and pointerDown are tracked
 * even while not reporting, so deltas are correct as soon as reporting turns on.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Screen that turns pointer events into relayed touch reports; reporting only happens while
 * reporting is set by sub-command 21.
 */
public final class TapGestureHandler extends ItemGridScreen implements CommandHandler {
    private boolean pointerDown;
    private int lastX;
    private int lastY;
    private long pressTime;
    private long lastTapTime;
    /**
     * Hit box around the press point; because the bounds are strict, a release counts as a tap
     * only within 1 px of the press.
     */
    private int hitX;
    private int hitY;
    private int hitWidth;
    private int hitHeight;
    /**
     * True after a press that came less than 300 ms after the last tap; cleared by the first drag
     * event.
     */
    private boolean inTapZone;
    private int tapZoneX;
    private int tapZoneY;
    private int tapZoneWidth;
    private int tapZoneHeight;
    private boolean reporting = false;

    public TapGestureHandler(Session session) {
        super(session);
    }

    @Override
    public final boolean handle(AtCommandParser command) throws Exception {
        boolean handled = false;
        synchronized (this) {
            switch (Integer.parseInt(command.getArg(0))) {
                case 20:
                case 21:
                    handled = true;
                    // Sub-command 21 turns reporting on and 20 turns it off; the grid update reads
                    // arguments from index 2.
                    this.reporting = Integer.parseInt(command.getArg(0)) == 21;
                    this.applyUpdate(command, 2);
                    this.repaintBody();
                    this.sender.send("OK\r\n");
                    break;
                default:
                    super.handle(command);
            }
            return handled;
        }
    }

    @Override
    public final boolean accepts(AtCommandParser command) {
        if (command.getCommandCode() != 16) {
            return false;
        }
        int code = Integer.parseInt(command.getArg(0));
        if (code == 20 || code == 21) {
            return true;
        }
        return super.accepts(command);
    }

    @Override
    public final void onPointerDragged(int x, int y) {
        if (this.pointerDown) {
            int deltaX = x - this.lastX;
            int deltaY = y - this.lastY;
            this.lastX = x;
            this.lastY = y;
            if (this.reporting) {
                // Only the first drag event after such a press can send +CHLD, since inTapZone is
                // cleared right after it.
                if (x > this.tapZoneX
                        && x < this.tapZoneX + this.tapZoneWidth
                        && y > this.tapZoneY && y < this.tapZoneY + this.tapZoneHeight
                        && this.inTapZone) {
                    this.sender.send("+CHLD\r\n");
                }
                this.inTapZone = false;
                // Deltas are measured from the previous pointer event; moving from (10, 10) to
                // (13, 8) sends +CPEN: 3,-2.
                this.sender.send("+CPEN: " + deltaX + "," + deltaY + "\r\n");
            }
        }
    }

    @Override
    public final void onPointerPressed(int x, int y) {
        this.pressTime = System.currentTimeMillis();
        if (this.reporting) {
            this.sender.send("+CPST: 1\r\n");
            // The zone is 8 x 8 px around the press, but the strict bounds accept only points
            // within 3 px of it.
            if (this.pressTime - this.lastTapTime < 300L) {
                this.inTapZone = true;
                this.tapZoneX = x - 4;
                this.tapZoneY = y - 4;
                this.tapZoneWidth = 8;
                this.tapZoneHeight = 8;
            } else {
                this.inTapZone = false;
            }
            this.hitX = x - 2;
            this.hitY = y - 2;
            this.hitWidth = 4;
            this.hitHeight = 4;
        }
        this.lastX = x;
        this.lastY = y;
        this.pointerDown = true;
    }

    @Override
    public final void onPointerReleased(int x, int y) {
        if (this.reporting) {
            this.sender.send("+CPST: 0\r\n");
            long now = System.currentTimeMillis();
            // A tap needs a release under 200 ms after the press and inside the hit box; its time
            // feeds the 300 ms check on the next press.
            if (now - this.pressTime < 200L
                    && x > this.hitX && x < this.hitX + this.hitWidth && y > this.hitY
                    && y < this.hitY + this.hitHeight) {
                this.sender.send("+CTAP\r\n");
                this.lastTapTime = now;
            }
        }
        this.pointerDown = false;
    }

    @Override
    public final void paintContent(Graphics g) {
        this.paintItems(g, this.headerHeight + 2, this.areaHeight - 2);
    }
}
