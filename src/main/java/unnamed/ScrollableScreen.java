/*
 * Draws a three-band screen on MainCanvas and turns raw canvas key and pointer events into hook
 * calls for subclasses. paint lays out the bands on every call and stores headerHeight,
 * areaHeight, originX and width, which subclasses read while painting the body. The header and
 * footer backgrounds are built once from tiled resource images and shared by every screen under
 * imageLock until reset clears them. Pointer events in the body go to the scroll bar first, and
 * those in the footer go to the soft-key paths. Key events are filtered by platform, mapped to
 * game codes and counted in pressDepth, so releases and repeats reach the hooks only after a
 * matching press.
 */
package unnamed;

import com.quarevo.AbstractMIDlet;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base for full-screen views with a tiled header holding the title, a footer holding two soft-key
 * labels, and a clipped, scrollable body between them. Subclasses supply paintContent and may
 * override getContentHeight and getFooterIcon.
 */
public abstract class ScrollableScreen {
    /**
     * Captured by the first paint after start or after reset, and shared by every screen.
     */
    private static int initialWidth = 0;

    private static int initialHeight = 0;


    /**
     * Built on the first paint during a hold, sized to the footer height, then reused.
     */
    private Spinner overlay = null;

    private Timer timer = null;


    /**
     * Written by the timer thread and read by paint to choose between the spinner and the footer
     * icon.
     */
    public boolean holdActive = false;


    /**
     * Pixels of content scrolled past the top of the body; -1 means not yet set, and
     * paintScrollBar turns it into 0.
     */
    public int scrollOffset = -1;

    /**
     * Zero when no bar is drawn; paint takes it off the body width before paintContent, and
     * handlePointerScroll uses it as the hit zone.
     */
    private int scrollBarWidth;


    /**
     * Thumb top in body coordinates, written by paintScrollBar and handlePointerScroll.
     */
    private int thumbTop = -1;

    /**
     * Thumb top at the start of a drag, or -1 while no drag is in progress.
     */
    private int dragAnchor = -1;

    /**
     * Body y of the pointer press that began the current drag.
     */
    private int dragStart = 0;

    private int thumbLength = 0;


    /**
     * Number of presses not yet released; releases and repeats are passed on only while it is
     * above zero.
     */
    private int pressDepth = 0;

    /**
     * Static, so the timing of -10003 presses carries over from one screen to the next.
     */
    private static long lastBackTime = 0;

    private static boolean backPending = false;


    /**
     * areaHeight, headerHeight, width and originX are rewritten by each paint; width is narrowed
     * by the scroll bar before paintContent runs.
     */
    public int areaHeight = 0;

    public int headerHeight = 0;

    public int width = 0;

    public int originX = 0;


    private Font headerFont = null;

    /**
     * Half the difference between the header font's blank rows below and above its glyphs, added
     * to the title y so the ink sits centred.
     */
    private int headerBaseline = 0;

    private Font footerFont = null;

    private int footerBaseline = 0;


    private String title = "Example Remote";

    private String leftLabel = "";

    private String rightLabel = "";


    /**
     * A pressed label is drawn one pixel lower until its key is released.
     */
    private boolean rightPressed = false;

    private boolean leftPressed = false;


    /**
     * Static, so they are built once and shared by all screens; reset clears them.
     */
    private static Image headerImage = null;

    private static Image footerImage = null;

    private static Object imageLock = new Object();

    /**
     * True only while keyPressed sends itself a soft-key release.
     */
    private boolean replaying = false;


    /**
     * Touch screens get the large fonts and others the medium ones. Each font is measured here
     * with FontMeasure, which renders offscreen images, so building a screen has that cost.
     */
    public ScrollableScreen() {
        if (MainCanvas.getInstance().hasPointerEvents()) {
            headerFont = Font.getFont(
                    Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            footerFont = Font.getFont(
                    Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        } else {
            headerFont = Font.getFont(
                    Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            footerFont = Font.getFont(
                    Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        }
        int headerTop = FontMeasure.getTopOffset(headerFont);
        int headerBottom = FontMeasure.getBottomOffset(headerFont);
        headerBaseline = (headerBottom - headerTop) / 2;

        int footerTop = FontMeasure.getTopOffset(footerFont);
        int footerBottom = FontMeasure.getBottomOffset(footerFont);
        footerBaseline = (footerBottom - footerTop) / 2;
    }


    /**
     * Returns 0 (black) for any index outside 0 to 6. In this class, 0 colours the footer labels,
     * 1 the title, 2 the title shadow and 3 the body fill.
     */
    public static int getColor(int index) {
        int color = 0;
        switch (index) {
            case 0:
                color = 0xFFFFFF;
                break;

            case 1:
                color = 0xFFFFFF;
                break;

            case 2:
                color = 0x404040;
                break;

            case 3:
                color = 0xFFFFFF;
                break;

            case 4:
                color = 0xAAAAAA;
                break;

            case 5:
                color = 0xAAAAAA;
                break;

            case 6:
                color = 0x333333;
                break;
        }
        return (color);
    }


    public final void display() {
        AbstractMIDlet.instance.navigate(this);
    }


    public static int getInitialWidth() {
        return (initialWidth);
    }


    public static int getInitialHeight() {
        return (initialHeight);
    }


    /**
     * The canvas's logical size, which is turned in landscape mode.
     */
    public static int getScreenWidth() {
        return (MainCanvas.getInstance().getLogicalWidth());
    }


    public static int getScreenHeight() {
        return (MainCanvas.getInstance().getLogicalHeight());
    }


    public static int getGameAction(int key) {
        return (MainCanvas.getInstance().getGameAction(key));
    }


    public static void repaintRegion(
            int x,
            int y,
            int width,
            int height) {
        MainCanvas.getInstance()
                .repaintRegion(x, y, width, height);
    }


    /**
     * Clears the shared band images so the next paint rebuilds them at the current screen width,
     * and zeroes the initial sizes so that paint records them again.
     */
    public void reset() {
        synchronized (imageLock) {
            headerImage = null;
            footerImage = null;
        }
        clearScroll();
        areaHeight = 0;
        headerHeight = 0;
        width = 0;
        originX = 0;
        initialWidth = 0;
        initialHeight = 0;
    }


    public static void repaintScreen() {
        MainCanvas.getInstance().repaint();
    }


    public final void repaintHeader() {
        // Builds the header image if needed only to learn its height, then repaints a strip that
        // wide and that high.
        Image header = createHeaderImage();
        int headerHeight = header.getHeight();
        repaintRegion(0, 0, getScreenWidth(), headerHeight);
    }


    public final void setTitle(String text) {
        // The comparison is by reference, so passing the same String object does nothing and an
        // equal copy still repaints. Null or empty falls back to the default title.
        if (text == title) return;
        if (text == null || text.length() == 0)
            text = "Example Remote";

        title = text;
        repaintHeader();
    }


    /**
     * Any running timer is cancelled first, so only one is ever active. The first tick comes after
     * 1000 ms and then one every 500 ms; each sets holdActive and repaints the footer, which draws
     * the next spinner frame.
     */
    public final void startHoldTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            repaintFooter();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
                           public final void run() {
                               holdActive = true;
                               repaintFooter();
                           }
                       }, 1000,
                500);

    }


    /**
     * The flag is cleared again after cancel because Timer.cancel does not stop a tick that is
     * already running, and that tick can set it back to true.
     */
    public final void stopHoldTimer() {
        holdActive = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
            repaintFooter();
        }
        holdActive = false;
    }


    public final void setLeftLabel(String label) {
        // Same-reference labels skip the repaint.
        if (leftLabel == label) return;
        leftLabel = label;
        repaintFooter();
    }


    public final boolean hasLeftLabel() {
        if (leftLabel.length() > 0) return (true);
        return (false);
    }


    public final boolean hasRightLabel() {
        if (rightLabel.length() > 0) return (true);
        return (false);
    }


    public final void setRightLabel(String label) {
        if (rightLabel == label) return;
        rightLabel = label;
        repaintFooter();
    }


    /**
     * Hook for a picture in the footer centre, given the footer height so it can be sized; null
     * draws nothing.
     */
    public Image getFooterIcon(int footerHeight) {
        return (null);
    }


    /**
     * The height is the font height plus 2, rounded up to the next size among 18, 22, 26, 31, 40
     * and 50 that has a matching tile; a 20 px font gives 22 and Header22.png. Above 50 no tile is
     * loaded and the unrounded height is kept. If a load throws, the height is still unrounded,
     * because the assignment after it is skipped. Either way the background is a flat fill.
     */
    private Image createHeaderImage() {
        synchronized (imageLock) {
            if (headerImage != null)
                return (headerImage);

            int targetWidth = getScreenWidth();

            int imageHeight = headerFont.getHeight() + 2;

            Image srcImage = null;
            try {
                if (imageHeight <= 18) {
                    srcImage = Image.createImage("/resources/Header18.png");
                    imageHeight = 18;
                } else if (imageHeight <= 22) {
                    srcImage = Image.createImage("/resources/Header22.png");
                    imageHeight = 22;
                } else if (imageHeight <= 26) {
                    srcImage = Image.createImage("/resources/Header26.png");
                    imageHeight = 26;
                } else if (imageHeight <= 31) {
                    srcImage = Image.createImage("/resources/Header31.png");
                    imageHeight = 31;
                } else if (imageHeight <= 40) {
                    srcImage = Image.createImage("/resources/Header40.png");
                    imageHeight = 40;
                } else if (imageHeight <=
                        50) {
                    srcImage = Image.createImage("/resources/Header50.png");
                    imageHeight = 50;
                }
            } catch (Throwable t) {
            }
            headerImage = Image.createImage(targetWidth, imageHeight);
            Graphics graphics = headerImage.getGraphics();
            if (srcImage != null) {
                int tileWidth = srcImage.getWidth();
                // Tiles are laid left to right until the width is covered; the last one is clipped
                // by the image edge.
                for (int x = 0; x < targetWidth; x += tileWidth)
                    graphics.drawImage(
                            srcImage,
                            x,
                            0,
                            Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setColor(0x6666FF);
                graphics.fillRect(
                        0,
                        0,
                        targetWidth,
                        imageHeight);
            }

            return (headerImage);
        }
    }


    /**
     * With pointer events the height is the font height plus half of it, so a 20 px font gives 30
     * and then Footer31.png at 31; otherwise it is the font height plus 2. The rounding and
     * fallback work as in the header.
     */
    private Image createFooterImage() {
        synchronized (imageLock) {
            if (footerImage != null)
                return (footerImage);

            int targetWidth = getScreenWidth();

            int imageHeight = footerFont.getHeight();
            if (MainCanvas.getInstance().hasPointerEvents()) {
                imageHeight += imageHeight / 2;
            } else imageHeight += 2;

            Image srcImage = null;
            try {
                if (imageHeight <= 18) {
                    srcImage = Image.createImage("/resources/Footer18.png");
                    imageHeight = 18;
                } else if (imageHeight <=
                        22) {
                    srcImage = Image.createImage("/resources/Footer22.png");
                    imageHeight = 22;
                } else if (imageHeight <=
                        26) {
                    srcImage = Image.createImage("/resources/Footer26.png");
                    imageHeight = 26;
                } else if (imageHeight <=
                        31) {
                    srcImage = Image.createImage("/resources/Footer31.png");
                    imageHeight = 31;
                } else if (imageHeight <=
                        40) {
                    srcImage = Image.createImage("/resources/Footer40.png");
                    imageHeight = 40;
                } else if (imageHeight <=
                        50) {
                    srcImage = Image.createImage("/resources/Footer50.png");
                    imageHeight = 50;
                }
            } catch (Throwable t) {
            }
            footerImage = Image.createImage(targetWidth, imageHeight);
            Graphics graphics = footerImage.getGraphics();
            if (srcImage != null) {
                int tileWidth = srcImage.getWidth();
                for (int x = 0; x < targetWidth; x += tileWidth)
                    graphics.drawImage(
                            srcImage,
                            x,
                            0,
                            Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setColor(0xB0B0B0);
                graphics.fillRect(
                        0,
                        0,
                        targetWidth,
                        imageHeight);
            }

            return (footerImage);
        }
    }


    public void showNotify() {
        pressDepth = 0;
    }


    /**
     * Cancels the hold timer and forgets pending presses, so a release arriving after the screen
     * comes back is not passed to onKeyReleased.
     */
    public void hideNotify() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        pressDepth = 0;
    }


    /**
     * The order matters: header and title, then layout fields, then the body clipped to its band,
     * then the footer and labels outside that clip. paintScrollBar runs before width is narrowed
     * because it is what sets scrollBarWidth.
     */
    public final void paint(Graphics graphics) {
        int screenWidth = getScreenWidth();
        int screenHeight = getScreenHeight();

        Image header = createHeaderImage();
        int headerTextHeight = headerFont.getHeight();
        int headerHeight = header.getHeight();
        graphics.drawImage(
                header,
                0,
                0,
                Graphics.TOP | Graphics.LEFT);

        graphics.setFont(headerFont);
        int titleX = 0;
        int titleY = 0;
        int titleAnchor = 0;
        int titleWidth = headerFont.stringWidth(title);

        // A title that fits within the width less 2 is centred; a longer one starts at x = 2 and
        // runs off the right edge.
        if (titleWidth <= screenWidth - 2) {
            titleX = screenWidth / 2;
            // Centres the font box in the header and adds the ink correction; header 22, font 18
            // and baseline -1 give (22-18)/2-1 = 1.
            titleY =
                    (headerHeight - headerTextHeight) / 2 + headerBaseline;
            titleAnchor = Graphics.TOP | Graphics.HCENTER;
        } else {
            titleX = 2;
            titleY =
                    (headerHeight - headerTextHeight) / 2 + headerBaseline;
            titleAnchor = Graphics.TOP | Graphics.LEFT;
        }

        graphics.setColor(getColor(2));
        // The shadow is drawn one pixel down and to the right in colour 2 before the title itself
        // in colour 1.
        graphics.drawString(
                title,
                titleX + 1,
                titleY + 1,
                titleAnchor);
        graphics.setColor(getColor(1));
        graphics.drawString(
                title,
                titleX,
                titleY,
                titleAnchor);

        Image footer = createFooterImage();
        int footerTextHeight = footerFont.getHeight();
        int footerHeight = footer.getHeight();

        // The field is written here rather than by a local so that subclasses see it during
        // paintContent.
        this.headerHeight = headerHeight;
        areaHeight =
                screenHeight - headerHeight - footerHeight;
        originX = 0;
        width = screenWidth;

        // Only the first paint after start or reset records these values.
        if (initialWidth == 0)
            initialWidth = width;

        if (initialHeight == 0)
            initialHeight = areaHeight;

        // clipRect can only narrow the clip, so the caller's clip is saved and set back before the
        // footer is drawn.
        int storedClipX = graphics.getClipX();
        int storedClipY = graphics.getClipY();
        int storedClipW = graphics.getClipWidth();
        int storedClipH = graphics.getClipHeight();
        graphics.clipRect(
                originX,
                this.headerHeight,
                width,
                areaHeight);
        graphics.setColor(getColor(3));
        graphics.fillRect(
                originX,
                this.headerHeight,
                width,
                areaHeight);
        paintScrollBar(graphics);
        width = width - scrollBarWidth;
        // The second clip leaves out the bar so that content cannot draw over it.
        graphics.clipRect(
                originX,
                this.headerHeight,
                width,
                areaHeight);
        paintContent(graphics);
        graphics.setClip(storedClipX, storedClipY, storedClipW, storedClipH);

        graphics.drawImage(
                footer,
                0,
                screenHeight - footerHeight,
                Graphics.TOP | Graphics.LEFT);

        graphics.setFont(footerFont);
        graphics.setColor(getColor(0));
        if (leftPressed)
            graphics.drawString(
                    leftLabel,
                    2,
                    screenHeight - footerHeight +
                            (footerHeight - footerTextHeight) / 2 + 1 +
                            footerBaseline,
                    Graphics.TOP | Graphics.LEFT);
        else
            graphics.drawString(
                    leftLabel,
                    2,
                    screenHeight - footerHeight +
                            (footerHeight - footerTextHeight) / 2 +
                            footerBaseline,
                    Graphics.TOP | Graphics.LEFT);

        if (rightPressed)
            graphics.drawString(
                    rightLabel,
                    screenWidth - 2,
                    screenHeight - footerHeight +
                            (footerHeight - footerTextHeight) / 2 + 1 +
                            footerBaseline,
                    Graphics.TOP | Graphics.RIGHT);
        else
            graphics.drawString(
                    rightLabel,
                    screenWidth - 2,
                    screenHeight - footerHeight +
                            (footerHeight - footerTextHeight) / 2 +
                            footerBaseline,
                    Graphics.TOP | Graphics.RIGHT);

        // While a hold is active, the spinner takes the place of the footer icon and shows the next
        // frame on each repaint.
        if (holdActive) {
            try {
                if (overlay == null) {
                    overlay = new Spinner(footerHeight);
                }
                overlay.drawNextFrame(
                        graphics,
                        screenWidth / 2,
                        screenHeight - footerHeight,
                        Graphics.TOP | Graphics.HCENTER);
            } catch (IOException e) {
            }
        } else {
            // Without a hold, the subclass icon, if any, is centred in the footer.
            Image footerIcon = getFooterIcon(footerHeight);
            if (footerIcon != null)
                graphics.drawImage(
                        footerIcon,
                        screenWidth / 2,
                        screenHeight - footerHeight / 2,
                        Graphics.VCENTER | Graphics.HCENTER);
        }
    }


    public void resetScroll() {
        scrollOffset = 0;
    }


    /**
     * -1 makes the next paintScrollBar restart at the top.
     */
    public final void clearScroll() {
        scrollOffset = -1;
    }


    /**
     * Matches the bar widths that paintScrollBar draws.
     */
    public static int getScrollBarWidth() {
        if (MainCanvas.getInstance().hasPointerEvents()) return (16);
        else return (5);
    }


    /**
     * Draws a bar only when the content is taller than the body. Thumb length is area² / total.
     * Example: a 100 px area with 400 px of content gives a 25 px thumb; at offset 150 its
     * position is 150*75/300 = 37. The thumb position is computed from scrollOffset and kept in
     * thumbTop, so a press finds the thumb where it is drawn.
     */
    public final void paintScrollBar(Graphics graphics) {
        // The first paint after clearScroll starts at offset 0.
        if (scrollOffset == -1)
            resetScroll();

        int total = getContentHeight();
        // Stays zero when the content fits, so the body keeps the full width.
        scrollBarWidth = 0;
        if (total > areaHeight) {
            int position = 0;
            thumbLength = areaHeight;
            if (total > 0) {
                thumbLength = areaHeight * areaHeight / total;
                if (total - areaHeight > 0)
                    position = scrollOffset *
                            (areaHeight - thumbLength) /
                            (total - areaHeight);
            }
            // Stored so that handlePointerScroll hit-tests the thumb where it was last drawn.
            thumbTop = position;

            if (MainCanvas.getInstance().hasPointerEvents()) {
                int barWidth = 16;
                int trackColor = 0xEEEEEE;
                int activeThumbColor = 0xD8D8D8;
                int thumbColor = 0xD0D0D0;
                int arrowColor = 0xB0B0B0;
                int pressedArrowColor = 0xC0C0C0;
                int borderColor = 0xBBBBBB;

                {
                    int trackX = getScreenWidth() - barWidth;
                    int trackY = headerHeight;
                    int trackH = areaHeight;
                    graphics.setColor(trackColor);
                    graphics.fillRect(trackX, trackY, barWidth, trackH);
                    int x = getScreenWidth() - barWidth;
                    int y = headerHeight + position;
                    int h = thumbLength;
                    // The thumb is lighter while it is being dragged.
                    if (dragAnchor != -1)
                        graphics.setColor(activeThumbColor);
                    else graphics.setColor(thumbColor);
                    graphics.fillRect(x, y, barWidth, h);
                    graphics.setColor(borderColor);
                    graphics.drawLine(trackX, trackY, trackX, trackY + trackH);
                    if (dragAnchor != -1) {
                        int lineX = x + 3;
                        int lineY = y + thumbLength / 2 - 4;
                        int lineW = x + barWidth - 4;
                        int lineH = y + thumbLength / 2 - 4;
                        graphics.setColor(pressedArrowColor);
                        graphics.drawLine(lineX, lineY, lineW, lineH);
                        graphics.drawLine(
                                lineX,
                                lineY + 2,
                                lineW,
                                lineH + 2);
                        graphics.drawLine(
                                lineX,
                                lineY + 4,
                                lineW,
                                lineH + 4);
                        graphics.drawLine(
                                lineX,
                                lineY + 6,
                                lineW,
                                lineH + 6);
                        graphics.drawLine(
                                lineX,
                                lineY + 8,
                                lineW,
                                lineH + 8);
                    } else {
                        int lineX = x + 3;
                        int lineY = y + thumbLength / 2 - 4;
                        int lineW = x + barWidth - 4;
                        int lineH = y + thumbLength / 2 - 4;
                        graphics.setColor(arrowColor);
                        graphics.drawLine(lineX, lineY, lineW, lineH);
                        graphics.drawLine(
                                lineX,
                                lineY + 2,
                                lineW,
                                lineH + 2);
                        graphics.drawLine(
                                lineX,
                                lineY + 4,
                                lineW,
                                lineH + 4);
                        graphics.drawLine(
                                lineX,
                                lineY + 6,
                                lineW,
                                lineH + 6);
                        graphics.drawLine(
                                lineX,
                                lineY + 8,
                                lineW,
                                lineH + 8);
                    }
                    scrollBarWidth = barWidth;
                }
            } else {
                // Without pointer events a 5 px bar is drawn: grey track, darker left border,
                // black thumb.
                graphics.setColor(0xCCCCCC);
                graphics.fillRect(
                        getScreenWidth() - 5,
                        headerHeight,
                        5,
                        areaHeight);
                graphics.setColor(0x888888);
                graphics.drawLine(
                        getScreenWidth() - 5,
                        headerHeight,
                        getScreenWidth() - 5,
                        headerHeight + areaHeight);
                graphics.setColor(0x000000);
                graphics.fillRect(
                        getScreenWidth() - 5,
                        headerHeight + position,
                        5,
                        thumbLength);
                scrollBarWidth = 5;
            }
        }
    }


    /**
     * The default of 0 means no scroll bar and no pointer scrolling.
     */
    public int getContentHeight() {
        return (0);
    }


    public abstract void paintContent(Graphics graphics);


    /**
     * Repaints the band between header and footer, building either image if needed to learn its
     * height.
     */
    public final void repaintBody() {
        Image header = createHeaderImage();
        int headerHeight = 0;
        if (header != null)
            headerHeight = header.getHeight();
        Image footer = createFooterImage();
        int footerHeight = 0;
        if (footer != null)
            footerHeight = footer.getHeight();
        repaintRegion(
                0,
                headerHeight,
                getScreenWidth(),
                getScreenHeight() -
                        headerHeight - footerHeight);
    }


    public final void repaintFooter() {
        Image footer = createFooterImage();
        if (footer == null) return;
        int footerHeight = footer.getHeight();
        repaintRegion(
                0,
                getScreenHeight() - footerHeight,
                getScreenWidth(),
                footerHeight);
    }


    /**
     * Returns true when the event was used for scrolling, after a full repaint has been scheduled;
     * it acts only when the content is taller than the last painted body. y is moved into body
     * coordinates. Example: total 400, body 100, thumb 25 and a target top of 30 give offset
     * 30*400/100 = 120, which paint maps back to 120*75/300 = 30.
     */
    public final boolean handlePointerScroll(int x, int y) {
        Image footer = createFooterImage();
        int footerHeight = footer.getHeight();
        Image header = createHeaderImage();
        int headerHeight = header.getHeight();
        int rightEdge = getScreenWidth();
        int scrollableHeight =
                getScreenHeight() - headerHeight - footerHeight;
        y -= headerHeight;

        int total = getContentHeight();
        if (total > areaHeight) {
            // Once a drag has begun it follows the pointer anywhere; a new drag must start in the
            // rightmost scrollBarWidth pixels.
            if (dragAnchor != -1 ||
                    (x >= rightEdge - scrollBarWidth && x <= rightEdge)) {
                if (dragAnchor == -1) {
                    // A press on the thumb keeps it under the same spot of the pointer; a press on
                    // the track centres the thumb on the pointer.
                    if (y >= thumbTop && y <= thumbTop + thumbLength) {
                        dragStart = y;
                        dragAnchor = thumbTop;
                    } else {
                        dragStart = y;
                        dragAnchor = dragStart - thumbLength / 2;
                    }
                }
                int targetTop = dragAnchor + (y - dragStart);
                // Clamps the thumb inside the body, then the offset to the range 0 to total less
                // body height.
                if (targetTop + thumbLength > scrollableHeight)
                    targetTop = scrollableHeight - thumbLength;

                if (targetTop < 0)
                    targetTop = 0;

                scrollOffset =
                        targetTop * total / scrollableHeight;
                if (scrollOffset + scrollableHeight > total)
                    scrollOffset = total - scrollableHeight;

                if (scrollOffset < 0)
                    scrollOffset = 0;

                thumbTop = targetTop;
                repaintScreen();
                return (true);
            }
        }

        return (false);
    }


    /**
     * Drags inside the footer are ignored; soft keys act on press and release instead.
     */
    public final void pointerDragged(int x, int y) {
        Image footer = createFooterImage();
        int footerHeight = footer.getHeight();
        if (y < getScreenHeight() - footerHeight) {
            if (!handlePointerScroll(x, y))
                onPointerDragged(x, y);
        } else return;
    }


    /**
     * In the footer, the left half acts as the -10000 soft key and the right half as -10001; a
     * press exactly at the middle does nothing.
     */
    public final void pointerPressed(int x, int y) {
        Image footer = createFooterImage();
        int footerHeight = footer.getHeight();
        if (y < getScreenHeight() - footerHeight) {
            if (!handlePointerScroll(x, y))
                onPointerPressed(x, y);
        } else {
            if (x < getScreenWidth() / 2) keyPressed(-10000);
            else if (x > getScreenWidth() / 2) keyPressed(-10001);
            else return;
        }
    }


    public final void pointerReleased(int x, int y) {
        Image footer = createFooterImage();
        int footerHeight = footer.getHeight();
        if (y < getScreenHeight() - footerHeight) {
            // A release in the body is also sent through handlePointerScroll, so a drag ends with
            // the thumb at the release point before the drag state is cleared.
            if (!handlePointerScroll(x, y))
                onPointerReleased(x, y);
            if (dragAnchor != -1)
                dragAnchor = -1;
        } else {
            // A thumb drag that ends in the footer ends too.
            dragAnchor = -1;
            if (x < getScreenWidth() / 2) keyReleased(-10000);
            else if (x > getScreenWidth() / 2) keyReleased(-10001);
            else return;
        }
    }


    /**
     * The pointer hooks are empty by default and get only body events that the scroll bar did not
     * take.
     */
    public void onPointerPressed(int x, int y) {
    }


    public void onPointerDragged(int x, int y) {
    }


    public void onPointerReleased(int x, int y) {
    }


    public final void keyPressed(int keyCode) {
        // platform 3 ignores these raw key codes
        if (PlatformDetector
                .detectPlatform() == 3) {
            switch (keyCode) {
                case -43:
                case -44:
                case -20:
                case -10:
                case -34:
                case -35:
                case -12:
                case -32:
                case -33:
                case -30:
                case -31:
                    return;

                default:
                    break;
            }
        }
        int gameCode = keyCode;
        // Codes from -10000 down, which the footer pointer paths send, are used as they are; every
        // other code is mapped by the canvas.
        if (keyCode > -10000)
            gameCode = MainCanvas
                    .getInstance()
                    .mapSoftKey(keyCode);

        // a second press within 500 ms is swallowed together with its release
        if (gameCode == -10003) {
            long time = System.currentTimeMillis();
            // lastBackTime also moves on a swallowed press, so a quick run keeps being swallowed;
            // presses at 0, 300 and 900 ms drop only the one at 300.
            if (time - lastBackTime < 500) {
                lastBackTime = time;
                backPending = true;
                return;
            }
            lastBackTime = time;
        }
        // A soft key with an empty label shows no pressed state, but its press is still counted
        // and passed on.
        if (gameCode == -10000 && leftLabel != "") {
            leftPressed = true;
            repaintFooter();
        } else if (gameCode == -10001 && rightLabel != "") {
            rightPressed = true;
            repaintFooter();
        }
        pressDepth++;
        onKeyPressed(gameCode);
        // When detectPlatform returns 5, each soft-key press is followed at once by its release,
        // sent with replaying set; keyReleased drops the platform's own soft-key releases there.
        if (PlatformDetector
                .detectPlatform() == 5) {
            if (gameCode == -10000 || gameCode == -10001) {
                replaying = true;
                keyReleased(keyCode);
                replaying = false;
            }
        }
    }


    public final void keyRepeated(int keyCode) {
        if (PlatformDetector
                .detectPlatform() == 3) {
            switch (keyCode) {
                case -43:
                case -44:
                case -20:
                case -10:
                case -34:
                case -35:
                case -12:
                case -32:
                case -33:
                case -30:
                case -31:
                    return;

                default:
                    break;
            }
        }

        // A repeat with no counted press is ignored.
        if (pressDepth <= 0) return;
        int gameCode = keyCode;
        if (keyCode > -10000)
            gameCode = MainCanvas
                    .getInstance()
                    .mapSoftKey(keyCode);
        onKeyRepeated(gameCode);
    }


    public final void keyReleased(int keyCode) {
        if (PlatformDetector
                .detectPlatform() == 3) {
            switch (keyCode) {
                case -43:
                case -44:
                case -20:
                case -10:
                case -34:
                case -35:
                case -12:
                case -32:
                case -33:
                case -30:
                case -31:
                    return;

                default:
                    break;
            }
        }

        int gameCode = keyCode;
        if (keyCode > -10000)
            gameCode = MainCanvas
                    .getInstance()
                    .mapSoftKey(keyCode);

        if (!replaying && PlatformDetector
                .detectPlatform() == 5)
            if (gameCode == -10000 || gameCode == -10001)
                return;

        // Drops the release of a -10003 press that keyPressed swallowed.
        if (gameCode == -10003 && backPending) {
            backPending = false;
            return;
        }
        // The pressed look is cleared even when no press was counted.
        if (gameCode == -10000) {
            leftPressed = false;
            repaintFooter();
        } else if (gameCode == -10001) {
            rightPressed = false;
            repaintFooter();
        }

        // Releases with no counted press, for example from a key held while the screen was shown,
        // stop here.
        if (pressDepth <= 0) return;
        pressDepth--;
        onKeyReleased(gameCode);
    }


    /**
     * The key hooks are empty by default and receive mapped game codes.
     */
    public void onKeyPressed(int gameCode) {
    }


    public void onKeyRepeated(int gameCode) {
    }


    public void onKeyReleased(int gameCode) {
    }
}
