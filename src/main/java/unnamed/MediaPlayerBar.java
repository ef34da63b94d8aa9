/*
 * Renders a media player screen: a row of status icons (shuffle or repeat, loop, source, star
 * rating) above the item grid, and a time bar at the bottom that the user can drag to seek.
 * Sub-commands 22 and 30 of command code 16 set mode, flags, position, duration, progress and
 * rating under the instance lock, then pass the remaining arguments to applyUpdate and repaint.
 * paintContent loads the icons lazily, lays out the grid between the icon row and the bar, and
 * uses drawTimeBar to pick either the seek bar or a short-lived progress box. drawPlaybackBar
 * records the bar rectangle, and the pointer handlers use it to turn touches into a +MPOS seek.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MediaPlayerBar extends ItemGridScreen implements
        CommandHandler {
    /**
     * Shared by every instance; the small plain system font draws the time labels, and
     * getLabelHeight measures the digit ink of this font.
     */
    private static Font labelFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Vertical gap in pixels, added in full to the bottom area height and halved above the time
     * labels.
     */
    private static int spacing = 4;
    /**
     * Icon images are static and loaded once, so all instances share them; they stay null until
     * the first paint or volume icon lookup.
     */
    private static Image shuffleIcon;
    private static Image repeatIcon;
    private static Image loopIcon;
    private static Image sourceIconTwo;
    private static Image sourceIconOne;
    private static Image starFilledIcon;
    private static Image starEmptyIcon;
    private static Image volumeLowIcon;
    private static Image volumeHighIcon;
    private static Image emptyBarImage;
    private static Image filledBarImage;
    /**
     * Rows of blank space above the digit ink in labelFont, found by getLabelHeight; labels are
     * drawn this many pixels higher so their ink starts at the intended y.
     */
    private int labelOffset = 0;
    private int position;
    private int duration;
    private int mode;
    /**
     * Bit 4 shows shuffle, otherwise bit 2 shows repeat; bit 1 shows loop.
     */
    private int flags;
    /**
     * Percent shown in the progress box; it is -1 until the first update, so the first value
     * received does not open the three-second box.
     */
    private int progressPercent;
    /**
     * Star rating in which each full 20 fills one star; -1 or 0 draws no stars.
     */
    private int rating;
    /**
     * Bar rectangle saved by drawPlaybackBar for pointer hit tests; all values are zero before the
     * first paint, so no press can land on the bar until then.
     */
    private int barLeft;
    private int barTop;
    private int barWidth;
    private int barHeightPx;
    private int rowHeight;
    /**
     * Time in milliseconds until which the progress box replaces the seek bar; 0 means no box is
     * pending.
     */
    private long messageExpiry;
    private int digitHeight = 0;
    /**
     * Seek percent 0..100 while the user drags, -1 when no drag is active; it also serves as the
     * drag-in-progress flag.
     */
    private int dragPercent = -1;

    /**
     * Picks a sheet by screen width and cuts it into seven equal columns, in order: empty star,
     * filled star, shuffle, loop, repeat, sourceIconTwo, sourceIconOne. Any exception is
     * swallowed, so icons cut before a failure keep their images and the rest stay null.
     */
    private static void loadPlayerIcons() {
        try {
            Image icons = null;
            String path = ScrollableScreen.getInitialWidth() > 340 ? "/resources/LargeMPIcons.png"
                    : (ScrollableScreen.getInitialWidth() > 220 ? "/resources/MediumMediaplayerIcons.png"
                            : "/resources/MPIcons.png");
            icons = Image.createImage(path);
            int iconWidth = icons.getWidth() / 7;
            starEmptyIcon = Image.createImage(icons, 0 * iconWidth, 0, iconWidth,
                    icons.getHeight(), 0);
            starFilledIcon = Image.createImage(icons, 1 * iconWidth, 0, iconWidth,
                    icons.getHeight(), 0);
            shuffleIcon = Image.createImage(icons, 2 * iconWidth, 0, iconWidth,
                    icons.getHeight(), 0);
            loopIcon = Image.createImage(icons, 3 * iconWidth, 0, iconWidth,
                    icons.getHeight(), 0);
            repeatIcon = Image.createImage(icons, 4 * iconWidth, 0, iconWidth,
                    icons.getHeight(), 0);
            sourceIconTwo = Image.createImage(icons, 5 * iconWidth, 0, iconWidth,
                    icons.getHeight(), 0);
            sourceIconOne = Image.createImage(icons, 6 * iconWidth, 0, iconWidth,
                    icons.getHeight(), 0);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * rowHeight is computed from the bold small font and snapped to 10, 14 or 17, the three
     * heights that the bar tile resources cover.
     */
    public MediaPlayerBar(Session session) {
        super(session);
        this.progressPercent = -1;
        this.rating = -1;
        this.rowHeight = -1;
        this.messageExpiry = 0L;
        this.position = 0;
        this.duration = 0;
        this.flags = 0;
        this.sender = session;
        // A font height of 16 gives 13, which snaps to 14; 20 gives 17, which stays 17; a font
        // height of 13 or less, or a screen 130 px tall or less, gives 10.
        this.rowHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                Font.SIZE_SMALL).getHeight() - 3;
        this.rowHeight = this.rowHeight > 10
                && ScrollableScreen.getInitialHeight() > 130 ? (this.rowHeight <= 14 ? 14
                : 17)
                : 10;
    }

    /**
     * Returns true only for sub-command 30. Sub-command 22 is processed the same way but returns
     * false, and other sub-commands go to the superclass while this method still returns false.
     */
    @Override
    public final boolean handle(AtCommandParser command) throws Exception {
        boolean handled = false;
        synchronized (this) {
            int index = 1;
            switch (Integer.parseInt(command.getArg(0))) {
                case 22:
                case 30:
                    // Sub-command 30 carries an extra argument at index 1, so its player fields
                    // start at index 2 instead of 1.
                    if (Integer.parseInt(command.getArg(0)) == 30) {
                        handled = true;
                        index = 2;
                    }
                    this.mode = Integer.parseInt(command.getArg(index++));
                    this.flags = Integer.parseInt(command.getArg(index++));
                    this.position = Integer.parseInt(command.getArg(index++));
                    this.duration = Integer.parseInt(command.getArg(index++));
                    int newProgress = Integer.parseInt(command.getArg(index++));
                    // Only a change from an earlier known value opens the box; repeated equal
                    // values leave any running timer alone.
                    if (this.progressPercent != -1
                            && this.progressPercent != newProgress) {
                        this.messageExpiry = System.currentTimeMillis() + 3000L;
                    }
                    this.progressPercent = newProgress;
                    this.rating = Integer.parseInt(command.getArg(index++));
                    // Arguments after rating, starting at the advanced index, go to the grid
                    // update before the repaint and the OK reply.
                    this.applyUpdate(command, index);
                    this.repaintBody();
                    this.sender.send("OK\r\n");
                    break;
                default:
                    super.handle(command);
            }
            return handled;
        }
    }

    /**
     * Only command code 16 is considered; sub-command 30 is claimed here, and every other
     * sub-command, 22 included, is left to the superclass.
     */
    @Override
    public final boolean accepts(AtCommandParser command) {
        if (command.getCommandCode() != 16) {
            return false;
        }
        return Integer.parseInt(command.getArg(0)) == 30 ? true : super
                .accepts(command);
    }

    /**
     * Left-pads values under ten with a zero, so 7 becomes 07 and 42 stays 42.
     */
    private static String twoDigits(int value) {
        if (value >= 10) {
            return Integer.toString(value);
        }
        return "0" + Integer.toString(value);
    }

    /**
     * Hours appear only when at least one full hour is present: 3725 gives 01:02:05 and 125 gives
     * 02:05. The negative flag adds a leading minus for the remaining time.
     */
    private String formatTime(int seconds, boolean negative) {
        String text = "";
        if (negative) {
            text = text + "-";
        }
        int hours;
        if ((hours = seconds / 3600) > 0) {
            text = text + twoDigits(hours) + ":";
        }
        int rest = seconds - hours * 3600;
        int minutes = rest / 60;
        int secs = rest - minutes * 60;
        return text + twoDigits(minutes) + ":" + twoDigits(secs);
    }

    /**
     * Returns the height of the bottom area: row height plus label height plus spacing. The label
     * height is the measured digit height, or the low volume icon's height if that is taller and
     * the screen is over 130 px.
     */
    private int getLabelHeight() {
        Graphics graphics;
        int height;
        int y;
        // Measured once and cached in digitHeight; a value of 0 means not yet measured.
        if (this.digitHeight == 0) {
            // Measure the inked rows of the digit glyphs to find their real height and top offset
            height = labelFont.getHeight();
            Image image;
            int[] pixels = new int[30 * height];
            image = Image.createImage(30, height);
            (graphics = image.getGraphics()).setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 30, height);
            graphics.setFont(labelFont);
            graphics.setColor(0);
            // All ten digits are drawn at the same origin, so the inked rows are the union over
            // every digit.
            graphics.drawString("1", 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("2", 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("3", 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("4", 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("5", 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("6", 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("7", 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("8", 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("9", 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("0", 0, 0, Graphics.TOP | Graphics.LEFT);
            image.getRGB(pixels, 0, 30, 0, 0, 30, height);
            int top = -1;
            int bottom = -1;
            // top is the first row with any inked pixel and bottom is the first later row with
            // none; digits that reach the last row leave bottom at height - 1.
            for (y = 0; y < height; ++y) {
                boolean rowEmpty = true;
                for (int column = 0; column < 30; ++column) {
                    boolean inked = (pixels[column + y * 30] & 0xFFFFFF) != 0xFFFFFF;
                    if (top == -1 && inked) {
                        top = y;
                    } else if (inked) {
                        rowEmpty = false;
                    }
                }
                if (rowEmpty && top != -1 && bottom == -1) {
                    bottom = y;
                }
            }
            if (bottom == -1) {
                bottom = y - 1;
            }
            this.digitHeight = bottom - top;
            this.labelOffset = top;
        }
        height = this.rowHeight;
        y = this.digitHeight;
        // If the volume icons failed to load, the NullPointerException is caught and the digit
        // height alone is used.
        try {
            if (y < this.getVolumeLowIcon().getHeight()
                    && ScrollableScreen.getInitialHeight() > 130) {
                y = this.getVolumeLowIcon().getHeight();
            }
        } catch (NullPointerException e) {
            ;
        }
        // Example: rowHeight 14, digit height 9 and a 12 px icon give 14 + 12 + 4 = 30.
        return height + y + spacing;
    }

    /**
     * While messageExpiry lies in the future the progress box is drawn; once it has passed, the
     * seek bar is drawn and the expiry is reset to 0. Returns the y below what was drawn.
     */
    private int drawTimeBar(Graphics g, int top, int bottom) {
        if (this.messageExpiry == 0L
                || this.messageExpiry <= System.currentTimeMillis()) {
            top = this.drawPlaybackBar(g, top);
            this.messageExpiry = 0L;
            return top;
        }
        return this.drawPlaceholderBar(g, top);
    }

    /**
     * Draws a framed box in theme colors 3 and 2, filled to progressPercent. On screens over 130
     * px it then draws the low and high volume icons below the box, at its left and right ends.
     */
    private int drawPlaceholderBar(Graphics g, int top) {
        g.setFont(labelFont);
        int rowH = this.rowHeight;
        int width = ScrollableScreen.getScreenWidth() - 4;
        int fontHeight = labelFont.getHeight();
        int background = ScrollableScreen.getColor(3);
        int foreground = ScrollableScreen.getColor(2);
        g.setColor(background);
        g.fillRect(2, top, width, rowH - 1);
        g.setColor(foreground);
        g.drawRect(2, top, width, rowH - 1);
        if (this.progressPercent > 0) {
            int percent = this.progressPercent;
            g.setColor(foreground);
            // The fill spans the inner width: a 236 px box at 50 percent fills 50 * 233 / 100 =
            // 116 px.
            int fillWidth = percent * (width - 3) / 100;
            g.fillRect(4, top + 2, fillWidth, rowH - 4);
        }
        int y = top + rowH;
        int iconY;
        if (ScrollableScreen.getInitialHeight() > 130) {
            iconY = y + spacing / 2;
            try {
                g.drawImage(this.getVolumeLowIcon(), 2, iconY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.getVolumeHighIcon(), 2 + width, iconY,
                        Graphics.TOP | Graphics.RIGHT);
            } catch (NullPointerException e) {
                ;
            }
            y = iconY + fontHeight;
        }
        return y;
    }

    /**
     * Builds and caches a screen-wide empty bar by tiling the resource whose height fits
     * rowHeight; the cache is static, so the first build serves every later instance.
     */
    private Image buildEmptyBar() {
        if (emptyBarImage != null) {
            return emptyBarImage;
        }
        Image tile = null;
        int height = this.rowHeight;
        try {
            // rowHeight 10, 14 and 17 map to tiles 11, 16 and 20 px tall, so the bar image is
            // taller than the row it starts in.
            if (this.rowHeight == 10) {
                tile = Image.createImage("/resources/ProgressEmpty11.png");
                height = 11;
            } else if (this.rowHeight == 14) {
                tile = Image.createImage("/resources/ProgressEmpty16.png");
                height = 16;
            } else if (this.rowHeight == 17) {
                tile = Image.createImage("/resources/ProgressEmpty20.png");
                height = 20;
            }
        } catch (IOException e) {
            ;
        }
        int width = ScrollableScreen.getScreenWidth();
        emptyBarImage = Image.createImage(width, height);
        Graphics graphics = emptyBarImage.getGraphics();
        if (tile != null) {
            int tileWidth = tile.getWidth();
            for (int x = 0; x < width; x += tileWidth) {
                graphics.drawImage(tile, x, 0, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            graphics.setColor(0xB0B0B0);
            graphics.fillRect(0, 0, width, height);
        }
        return emptyBarImage;
    }

    /**
     * Works like buildEmptyBar but uses the filled tiles and a blue fallback, cached in
     * filledBarImage.
     */
    private Image buildFilledBar() {
        if (filledBarImage != null) {
            return filledBarImage;
        }
        Image tile = null;
        int height = this.rowHeight;
        try {
            if (this.rowHeight == 10) {
                tile = Image.createImage("/resources/ProgressFilled11.png");
                height = 11;
            } else if (this.rowHeight == 14) {
                tile = Image.createImage("/resources/ProgressFilled16.png");
                height = 16;
            } else if (this.rowHeight == 17) {
                tile = Image.createImage("/resources/ProgressFilled20.png");
                height = 20;
            }
        } catch (IOException e) {
            ;
        }
        int width = ScrollableScreen.getScreenWidth();
        filledBarImage = Image.createImage(width, height);
        Graphics graphics = filledBarImage.getGraphics();
        if (tile != null) {
            int tileWidth = tile.getWidth();
            for (int x = 0; x < width; x += tileWidth) {
                graphics.drawImage(tile, x, 0, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            graphics.setColor(0x7070FF);
            graphics.fillRect(0, 0, width, height);
        }
        return filledBarImage;
    }

    /**
     * Loads both volume icons on first use; it can still return null if loading failed.
     */
    private Image getVolumeLowIcon() {
        if (volumeLowIcon == null) {
            loadVolumeIcons();
        }
        return volumeLowIcon;
    }

    private Image getVolumeHighIcon() {
        if (volumeHighIcon == null) {
            loadVolumeIcons();
        }
        return volumeHighIcon;
    }

    /**
     * Chooses the small sheet when labelFont is at most 10 px tall and splits it into two equal
     * halves, low then high; on IOException both icons stay null.
     */
    private static void loadVolumeIcons() {
        try {
            if (volumeLowIcon != null && volumeHighIcon != null) {
                return;
            }
            Image icons = null;
            String path = labelFont.getHeight() <= 10 ? "/resources/VolumeIcons.png"
                    : "/resources/LargeVolumeIcons.png";
            icons = Image.createImage(path);
            int iconWidth = icons.getWidth() / 2;
            volumeLowIcon = Image.createImage(icons, 0 * iconWidth, 0, iconWidth,
                    icons.getHeight(), 0);
            volumeHighIcon = Image.createImage(icons, 1 * iconWidth, 0, iconWidth,
                    icons.getHeight(), 0);
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Repeats the image across width pixels and clips the last copy: width 100 with a 30 px image
     * draws full copies at 0, 30 and 60 and a 10 px slice at 90.
     */
    private static void tileImage(Graphics g, int x, int y, int width,
            Image image) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        for (int offset = 0; offset < width; offset += imageWidth) {
            int drawX = x + offset;
            if (offset + imageWidth > width) {
                g.drawRegion(image, 0, 0, width - offset, imageHeight, 0, drawX, y,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(image, drawX, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws the seek bar split at the current or dragged time, then the elapsed and negative
     * remaining labels under it, and returns the y below the labels.
     */
    private int drawPlaybackBar(Graphics g, int top) {
        g.setFont(labelFont);
        int rowH = this.rowHeight;
        int width = ScrollableScreen.getScreenWidth() - 4;
        int fontHeight = labelFont.getHeight();
        int lightColor = 0xFFFFFF;
        int darkColor = 0x1F1F1F;
        int time = this.position;
        Image emptyBar;
        if (this.duration > 0 && time >= 0) {
            // During a drag, the bar and labels preview the dragged time instead of the reported
            // position.
            if (this.dragPercent != -1) {
                time = this.dragPercent * this.duration / 100;
            }
            emptyBar = this.buildEmptyBar();
            Image filledBar = this.buildFilledBar();
            if (emptyBar != null && filledBar != null) {
                // The bar is split by time over duration: 50 of 200 seconds on a 236 px bar fills
                // 59 px and leaves 177 px empty.
                int filledWidth = time * width / this.duration;
                int emptyWidth = width - filledWidth;
                tileImage(g, 2, top, filledWidth, filledBar);
                tileImage(g, 2 + filledWidth, top, emptyWidth, emptyBar);
            }
        } else if ((emptyBar = this.buildEmptyBar()) != null) {
            tileImage(g, 2, top, width, emptyBar);
        }
        // The hit rectangle uses the bar image height, which is taller than rowHeight, so touches
        // slightly below the row still count.
        emptyBar = this.buildEmptyBar();
        this.barLeft = 2;
        this.barTop = top;
        this.barWidth = width;
        this.barHeightPx = emptyBar.getHeight();
        int y = top + rowH;
        // Labels fall back to --:-- when the time is negative, and the remaining label also does
        // so when the duration is not positive.
        String elapsed = time >= 0 ? this.formatTime(time, false) : "--:--";
        String remaining = time >= 0 && this.duration > 0 ? this.formatTime(
                this.duration - time, true) : "--:--";
        int textY = y + spacing / 2;
        // Dark text with a light outline; the y is lifted by labelOffset so that the digit ink,
        // not the font cell, starts at textY.
        UiHelper.drawOutlinedString(g, elapsed, 2, textY - this.labelOffset,
                Graphics.TOP | Graphics.LEFT, darkColor, lightColor);
        UiHelper.drawOutlinedString(g, remaining, 2 + width, textY
                - this.labelOffset, Graphics.TOP | Graphics.RIGHT, darkColor, lightColor);
        textY += fontHeight;
        return textY;
    }

    /**
     * Stores the new position locally and reports it to the session as +MPOS in seconds.
     */
    private void sendPosition(int seconds) {
        if (this.duration >= 0) {
            this.position = seconds;
            this.sender.send("+MPOS: " + seconds + "\r\n");
        }
    }

    /**
     * Clamps to 0..100, so a drag past either end pins the seek at the start or the end.
     */
    private void setDragValue(int percent) {
        if (percent < 0) {
            percent = 0;
        }
        if (percent > 100) {
            percent = 100;
        }
        this.dragPercent = percent;
    }

    private void clearDrag() {
        this.dragPercent = -1;
    }

    /**
     * Only updates an active drag; once started, the drag follows x even when the pointer leaves
     * the bar. barWidth is non-zero here because a drag can only begin from a press inside the
     * bar.
     */
    @Override
    public final void onPointerDragged(int x, int y) {
        boolean onBar = x > this.barLeft && x < this.barLeft + this.barWidth
                && y > this.barTop && y < this.barTop + this.barHeightPx;
        if (!onBar && this.dragPercent == -1) {
            return;
        }
        if (this.dragPercent != -1) {
            int percent = (x - this.barLeft) * 100 / this.barWidth;
            this.setDragValue(percent);
            this.repaintBody();
        }
    }

    /**
     * A press strictly inside the bar starts a drag at the touched percent, but only when the
     * duration is known.
     */
    @Override
    public final void onPointerPressed(int x, int y) {
        boolean onBar = x > this.barLeft && x < this.barLeft + this.barWidth
                && y > this.barTop && y < this.barTop + this.barHeightPx;
        if (!onBar && this.dragPercent == -1) {
            return;
        }
        if (this.duration > 0) {
            // Example: a bar at x 2 with width 236 and a touch at x 120 give 118 * 100 / 236 = 50
            // percent.
            int percent = (x - this.barLeft) * 100 / this.barWidth;
            this.setDragValue(percent);
            this.repaintBody();
        }
    }

    /**
     * Ends an active drag by converting its percent to seconds and sending that as the new
     * position.
     */
    @Override
    public final void onPointerReleased(int x, int y) {
        boolean onBar = x > this.barLeft && x < this.barLeft + this.barWidth
                && y > this.barTop && y < this.barTop + this.barHeightPx;
        if (!onBar && this.dragPercent == -1) {
            return;
        }
        int percent;
        if ((percent = this.dragPercent) != -1) {
            // The drag is cleared first so the repaint draws the sent position rather than the
            // drag preview.
            this.clearDrag();
            // Example: 40 percent of a 250 s track seeks to 100 s.
            int newPosition = percent * this.duration / 100;
            this.sendPosition(newPosition);
            this.repaintBody();
        }
    }

    /**
     * Lays out three bands: the icon row at the top, the item grid in the middle, and the bottom
     * area sized by getLabelHeight, which holds the time bar.
     */
    @Override
    public final void paintContent(Graphics g) {
        if (shuffleIcon == null) {
            loadPlayerIcons();
        }
        // The icon row is as tall as the sheet icons plus 3 px; the grid gets the area height
        // minus this row and minus the bottom area.
        int iconRowHeight = shuffleIcon.getHeight() + 3;
        this.paintItems(g, this.headerHeight + iconRowHeight, this.areaHeight - iconRowHeight
                - this.getLabelHeight());
        int right = ScrollableScreen.getScreenWidth() - 1;
        // Status icons are placed right to left from the right edge; shuffle takes precedence over
        // repeat, and loop can appear with either.
        if ((this.flags & 4) != 0) {
            g.drawImage(shuffleIcon, right, this.headerHeight + 1, Graphics.TOP | Graphics.RIGHT);
            right -= shuffleIcon.getWidth() + 1;
        } else if ((this.flags & 2) != 0) {
            g.drawImage(repeatIcon, right, this.headerHeight + 1, Graphics.TOP | Graphics.RIGHT);
            right -= repeatIcon.getWidth() + 1;
        }
        if ((this.flags & 1) != 0) {
            g.drawImage(loopIcon, right, this.headerHeight + 1, Graphics.TOP | Graphics.RIGHT);
            right -= loopIcon.getWidth() + 1;
        }
        int rightEdge = right;
        Image sourceIcon = null;
        // Mode 2 shows sourceIconOne and mode 3 shows sourceIconTwo; other modes show no source
        // icon.
        switch (this.mode) {
            case 2:
                sourceIcon = sourceIconOne;
                break;
            case 3:
                sourceIcon = sourceIconTwo;
        }
        int left = 1;
        if (sourceIcon != null) {
            g.drawImage(sourceIcon, 1, this.headerHeight + 1, Graphics.TOP | Graphics.LEFT);
            // All sheet icons share one width, so the shuffle width advances past the source icon.
            left += shuffleIcon.getWidth() + 1;
        }
        if (this.rating > 0) {
            // Five star slots are centred between the source icon and the leftmost status icon.
            int starX = left
                    + (rightEdge - left - 5 * (starFilledIcon.getWidth() + 1)) / 2;
            int filledStars = 0;
            // One filled star per full 20 of rating: 65 passes levels 20, 40 and 60, giving three
            // filled and two empty stars.
            for (int level = 20; level <= this.rating; ++filledStars) {
                g.drawImage(starFilledIcon, starX, this.headerHeight + 1,
                        Graphics.TOP | Graphics.LEFT);
                starX += starFilledIcon.getWidth() + 1;
                level += 20;
            }
            for (int i = 0; i < 5 - filledStars; ++i) {
                g.drawImage(starEmptyIcon, starX, this.headerHeight + 1,
                        Graphics.TOP | Graphics.LEFT);
                starX += starFilledIcon.getWidth() + 1;
            }
        }
        // The time bar starts at the top of the bottom area, which ends at the bottom of the
        // content area.
        this.drawTimeBar(g, this.headerHeight + this.areaHeight
                - this.getLabelHeight(), this.headerHeight + this.areaHeight);
    }
}
