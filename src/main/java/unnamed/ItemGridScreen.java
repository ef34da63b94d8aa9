/*
 * Shows a list of wrapped text items, optionally with an image, as described by commands from a
 * session, and reports key presses back to that session as +CKEV lines. applyUpdate sets the
 * title, layout, selection and changed items, and may open an imageData buffer. Later command 22
 * chunks, arriving through applyUpdate or through handle, are appended until a nonzero final flag
 * starts decoding on a new thread. A timer then drives advanceAnimation, which raises animOffset
 * until no item is pending, and paintItems draws the items with that offset. The decoder thread,
 * applyUpdate and paintItems lock the screen object around their use of image.
 */
package unnamed;

import com.quarevo.AbstractMIDlet;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ItemGridScreen extends ScrollableScreen
{
    /**
     * True while input is ignored. It starts true, is set again after the back key is released,
     * and is cleared by each full update.
     */
    public boolean idle = true;

    /**
     * Announced image size from the last update. It is used to reserve the frame beside the
     * selected item before the decoded image exists.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;

    public Image image = null;
    /**
     * 0 and 1 centre the image in the area, 2 places it top-left, 3 frames it left of the items
     * from the selected one on, and 4 frames it on the right.
     */
    private int layoutMode = 0;
    private int selectedIndex = 0;
    /**
     * Base64 text of the image being received. It is non-null from an update announcing a positive
     * size until that buffer's decode finishes or a later update replaces it.
     */
    public StringBuffer imageData = null;

    public Session sender = null;
    private WrappedText[] items = null;
    public Timer animTimer = null;
    /**
     * Animation position passed to every item's paint. It advances at 40 per second and is reset
     * to 0 when new items arrive or the screen is hidden.
     */
    private int animOffset = 0;
    /**
     * Time of the last applied animation step; 0 means the next tick only records the time.
     */
    private long lastFrameTime = 0L;
    /**
     * Set when changed items arrive while an image is still expected, so the decoder thread starts
     * the timer once the image is ready.
     */
    public boolean pendingAnim = false;

    /**
     * Key names reported down and not yet reported up, so hideNotify can send a release for each.
     */
    private Hashtable pressedKeys = new Hashtable();

    public ItemGridScreen(Session sender)
    {
        this.sender = sender;
    }

    private void setActive(boolean active)
    {
        if ((!active) != this.idle)
        {
            this.idle = !active;
            if (active)
            {
                setLeftLabel("Menu");
                setRightLabel("Back");
            }
            else
            {
                setLeftLabel("");
                setRightLabel("");
            }
        }
    }

    public final void showNotify()
    {
        AbstractMIDlet.instance.startLightFlash();
        super.showNotify();
    }

    public final void hideNotify()
    {
        AbstractMIDlet.instance.stopLightFlash();

        // Stops the animation. showNotify does not restart it; only a later update or a deferred
        // image decode schedules a new timer.
        if (animTimer != null)
        {
            animTimer.cancel();
            animTimer = null;
            lastFrameTime = 0;
            animOffset = 0;
        }

        // Reports every key still held as released, so the session is not left with keys marked
        // down after the screen is hidden.
        for (Enumeration e = pressedKeys.keys(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            sender.send("+CKEV: " + key + ",0\r\n");
        }
        pressedKeys.clear();

        super.hideNotify();
    }

    public boolean handle(AtCommandParser in) throws Exception
    {
        // Only command 22 is valid here: argument 1 is a Base64 chunk, and a nonzero argument 3
        // marks the last one and starts decoding. accepts routes this only while imageData is
        // open. The method always returns false.
        switch (Integer.parseInt(in.getArg(0)))
        {
            case 22:
                imageData.append(in.getArg(1));
                if (Integer.parseInt(in.getArg(3)) != 0)
                    loadImageAsync(imageData);
                sender.send("OK\r\n");
                break;
            default:
                throw new Exception("Invalid command format");
        }

        return false;
    }

    /**
     * Decodes and builds the image on a new thread so the caller isn't blocked. The result is kept
     * only if imageData still refers to this buffer; if a later update opened a new buffer or
     * dropped it, the result is discarded.
     */
    private void loadImageAsync(final StringBuffer buffer)
    {
        Runnable r = new Runnable()
                {
                    public final void run()
                    {
                        Image image = null;
                        try
                        {
                            byte[] data = Base64Decoder.decode(buffer.toString());
                            image = Image.createImage(data, 0, data.length);

                            synchronized (lock)
                            {
                                if (imageData == buffer)
                                    ItemGridScreen.this.image = image;
                            }
                        }
                        catch (Exception e)
                        {
                            // Undecodable text or bad image bytes leave no image; a frame alone is
                            // then drawn in modes 3 and 4.
                            synchronized (lock)
                            {
                                if (imageData == buffer)
                                    ItemGridScreen.this.image = null;
                            }
                        }
                        repaintBody();
                        synchronized (lock)
                        {
                            // A newer buffer, begun by a later update, is left to fill.
                            if (imageData == buffer)
                                imageData = null;

                            // Items that arrived while the image loaded start animating now, after
                            // 1000 ms instead of the 4000 ms used when no image is awaited.
                            if (pendingAnim)
                            {
                                if (animTimer != null)
                                {
                                    animTimer.cancel();
                                    animTimer = null;
                                }
                                animTimer = new Timer();
                                animTimer.schedule(new TimerTask()
                                        {
                                            public final void run()
                                            {
                                                advanceAnimation();
                                            }
                                        }, 1000, 300);
                                pendingAnim = false;
                            }
                        }
                    }

                    // The outer screen is the monitor; applyUpdate and paintItems lock the same
                    // object when touching image.
                    private final ItemGridScreen lock = ItemGridScreen.this;
                };

        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Argument 0 selects the command; the update's own arguments start at index i.
     */
    public final void applyUpdate(AtCommandParser in, int i)
    {
        int command = Integer.parseInt(in.getArg(0));

        // A new update ends the wait for a reply, so the hold timer is stopped before the screen
        // is made active again.
        stopHoldTimer();
        switch (command)
        {
            case 22:
                // Chunk layout here is Base64 text, a number, then the last-chunk flag. Unlike
                // handle, no OK is sent.
                imageData.append(in.getArg(i++));
                // Parsed only so that a non-numeric field throws; its value is discarded.
                Integer.parseInt(in.getArg(i++));
                if (Integer.parseInt(in.getArg(i)) != 0)
                    loadImageAsync(imageData);
                break;
            default:
                // Any other command is a full update: title, layout mode, selected index, item
                // count, number of changed items, then six arguments per changed item and an
                // optional image width and height.
                setTitle(in.getArg(i++));

                int lastLayoutMode = layoutMode;
                int lastSelectedIndex = selectedIndex;
                layoutMode = Integer.parseInt(in.getArg(i++));
                selectedIndex = Integer.parseInt(in.getArg(i++));

                int count = Integer.parseInt(in.getArg(i++));
                int updated = Integer.parseInt(in.getArg(i++));
                // The changed items must fit in what remains, e.g. 14 remaining arguments allow at
                // most 2 items.
                if ((count < 0) || (updated < 0) || (updated > count)
                        || (updated > ((in.getArgCount() - i) / 6)))
                    throw new IllegalArgumentException("Invalid command format");
                // The array is reallocated only when the count changes. Items not listed keep
                // their old value, or stay null in a new array.
                if ((items == null) || (count != items.length))
                    items = new WrappedText[count];

                for (int j = 0; j < updated; ++j)
                {
                    int index = Integer.parseInt(in.getArg(i++));
                    if ((index < 0) || (index >= count))
                        throw new IllegalArgumentException("Invalid command format");
                    // Each changed item is its index followed by text, a flag (nonzero is true)
                    // and three integers passed to WrappedText.
                    items[index] =
                        new WrappedText(in.getArg(i++),
                                        Integer.parseInt(in.getArg(i++)) != 0,
                                        Integer.parseInt(in.getArg(i++)),
                                        Integer.parseInt(in.getArg(i++)),
                                        Integer.parseInt(in.getArg(i++)));
                }

                // Indent and frame spacing in paintItems depend on layout and selection, and every
                // item is reset when either changes.
                if ((lastLayoutMode != layoutMode)
                        || (lastSelectedIndex != selectedIndex))
                    for (int j = 0; j < count; ++j)
                        items[j].reset();

                // Trailing width and height replace the image. A positive size opens a fresh
                // buffer for command 22 chunks; any other size expects no image.
                if (i < in.getArgCount())
                {
                    imageWidth = Integer.parseInt(in.getArg(i++));
                    imageHeight = Integer.parseInt(in.getArg(i));
                    synchronized (this)
                    {
                        image = null;
                    }
                    imageData = ((imageWidth > 0)
                                 && (imageHeight > 0)) ? new StringBuffer() : null;
                }

                // Changed items restart animation from offset 0. If an image is still expected,
                // starting is left to the decoder thread through pendingAnim.
                if (updated > 0)
                {
                    if (animTimer != null)
                    {
                        animTimer.cancel();
                        animTimer = null;
                    }
                    lastFrameTime = 0;
                    animOffset = 0;
                    if (imageData == null)
                    {
                        // First tick after 4 s, then every 300 ms.
                        animTimer = new Timer();
                        animTimer.schedule(new TimerTask()
                        {
                            public final void run()
                            {
                                advanceAnimation();
                            }
                        }, 4000, 300);
                        pendingAnim = false;
                    }
                    else
                    {
                        pendingAnim = true;
                    }
                }

                // Makes the screen accept keys again and shows the Menu and Back labels.
                setActive(true);
        }
    }

    /**
     * Timer callback. It stops the timer once no item is pending; otherwise it adds 40 units per
     * elapsed second, e.g. 300 ms since the last step gives (300*40)/1000 = 12.
     */
    public final void advanceAnimation()
    {
        boolean settled = true;
        for (int i = 0; i < items.length; ++i)
        {
            if (items[i].pending)
            {
                settled = false;
                break;
            }
        }
        if (settled)
        {
            if (animTimer != null)
            {
                animTimer.cancel();
                animTimer = null;
            }
            return;
        }

        long now = System.currentTimeMillis();
        // The first tick after a reset only records the time and moves nothing.
        if (lastFrameTime == 0)
            lastFrameTime = now;
        long delta = ((now - lastFrameTime) * 40) / 1000;
        // Under 25 ms rounds to 0 and leaves lastFrameTime unchanged, so the short interval
        // carries into the next tick.
        if (delta > 0)
        {
            animOffset += delta;
            lastFrameTime = now;
            repaintBody();
        }
    }

    /**
     * Claims only code 16, subcommand 22, while an image buffer is open. Subcommand 22 without a
     * buffer falls through to default and returns false.
     */
    public boolean accepts(AtCommandParser in)
    {
        switch (in.getCommandCode())
        {
            case 16:
                int command = Integer.parseInt(in.getArg(0));
                switch (command)
                {
                    case 22:
                        if (imageData != null)
                            return true;
                }
            default:
                return false;
        }
    }

    /**
     * Draws items downward from y offset, stopping after the item that takes the total height past
     * limit, and returns one pixel above the y where drawing ended.
     */
    public final int paintItems(Graphics g, int offset, int limit)
    {
        Image temp = null;
        // Reads image under the lock so the decoder thread can't swap it mid-paint.
        synchronized (this)
        {
            temp = image;
        }
        // Modes 0 to 2 draw the image before the items, so the text paints over it.
        if ((temp != null) && (layoutMode < 3))
        {
            int imageWidth = temp.getWidth();
            int imageHeight = temp.getHeight();
            switch (layoutMode)
            {
                case 0:
                    g.drawImage(temp, originX + ((width - imageWidth) / 2),
                                headerHeight + ((areaHeight - imageHeight) / 2),
                                Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                    g.drawImage(temp, originX + ((width - imageWidth) / 2),
                                headerHeight + ((areaHeight - imageHeight) / 2),
                                Graphics.TOP | Graphics.LEFT);
                    break;
                case 2:
                    g.drawImage(temp, originX, headerHeight, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Saves the caller's clip, which is narrowed below to the item area and restored at the
        // end.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        g.clipRect(originX, offset - 2, width, limit + 2);

        int indent = 0;

        // Height of the image frame still left beside the following items. It is set at the
        // selected item in modes 3 and 4 and reduced by each item drawn.
        int space = 0;
        // vertical position of the image frame beside the selected item
        int imageTop = offset;
        int done = 0;
        int total = 0;
        for (int i = 0; i < items.length; ++i)
        {
            // E.g. mode 3 with a 40x30 image gives an indent of 46, putting the text right of the
            // frame, and 34 rows of space.
            if ((i == selectedIndex) && (imageWidth > 0) && (imageHeight > 0)
                    && (layoutMode >= 3))
            {
                if (layoutMode == 3)
                    indent = imageWidth + 6;
                else if (layoutMode == 4)
                    indent = -(imageWidth + 6);
                imageTop = offset;
                space = imageHeight + 4;
                done = 1;
            }

            WrappedText item = items[i];
            // An item with its flag set doesn't sit beside the frame: it is moved down past the
            // frame's remaining height.
            if ((item.enabled) && (space > 0))
            {
                offset += space;
                space = 0;
            }
            int height = item.measureHeight(width, indent, space);
            total += height;

            item.paint(g, width, offset, indent, offset + space, animOffset);
            offset += height;

            // Until the frame is placed, imageTop follows the bottom of the items drawn so far.
            if (done == 0)
                imageTop = offset;
            if (total > limit)
                break;
            space -= height;
        }

        // Modes 3 and 4 draw a grey outline two pixels larger than the image with the image inset
        // by one, e.g. a 40x30 image gets a 42x32 outline, on the left in mode 3 and flush right
        // otherwise.
        if ((temp != null) && (layoutMode >= 3))
        {
            int imageWidth = temp.getWidth();
            int imageHeight = temp.getHeight();
            g.setStrokeStyle(Graphics.SOLID);
            g.setColor(0xa0a0a0);
            if (layoutMode == 3)
            {
                g.drawRect(originX + 2, imageTop, imageWidth + 1, imageHeight + 1);
                g.drawImage(temp, originX + 3, imageTop + 1, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                g.drawRect(originX + width - 4 - imageWidth, imageTop,
                           imageWidth + 1, imageHeight + 1);
                g.drawImage(temp, originX + width - 3, imageTop + 1,
                            Graphics.TOP | Graphics.RIGHT);
            }
        }
        else if ((imageWidth > 0) && (imageHeight > 0) && (layoutMode >= 3))
        {
            g.setStrokeStyle(Graphics.SOLID);
            g.setColor(0xa0a0a0);
            if (layoutMode == 3)
                g.drawRect(originX + 2, imageTop, imageWidth + 1, imageHeight + 1);
            else
                g.drawRect(originX + width - 4 - imageWidth, imageTop,
                           imageWidth + 1, imageHeight + 1);
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);

        return offset - 1;
    }

    public final void onKeyPressed(int keyCode)
    {
        // Keys are ignored while idle, so nothing is reported between a back release and the next
        // update.
        if (idle)
            return;

        AbstractMIDlet.instance.startLightFlash();

        // Both back codes report as "e"; other keys are named by keyName.
        String value = ((keyCode == -10001) || (keyCode == -10003)) ? "e"
                       : keyName(keyCode);

        pressedKeys.put(value, "down");
        sender.send("+CKEV: " + value + ",1\r\n");
    }

    public final void onKeyReleased(int keyCode)
    {
        if (idle)
            return;

        String value = ((keyCode == -10001) || (keyCode == -10003)) ? "e"
                       : keyName(keyCode);

        // Only keys recorded as down are reported released, so a release without a matching press
        // sends nothing.
        if (pressedKeys.containsKey(value))
        {
            // Reference comparison holds because the literal "e" assigned above is the same
            // interned string. Releasing back makes the screen idle until the next update.
            if (value == "e")
            {
                setActive(false);
                startHoldTimer();
            }
            pressedKeys.remove(value);
            sender.send("+CKEV: " + value + ",0\r\n");
        }
    }

    /**
     * Codes from 32 up become their character. Negative codes map by game action to :j, <, >, ^ or
     * v. Otherwise -10000 gives f, -10002 gives :j, and any other code its decimal text, e.g. 5
     * gives "5".
     */
    private String keyName(int keyCode)
    {
        String temp = null;

        if (keyCode >= 32)
            return String.valueOf((char) keyCode);

        if (keyCode < 0)
        {
            try
            {
                switch (getGameAction(keyCode))
                {
                    case Canvas.FIRE:
                        temp = ":j";
                        break;
                    case Canvas.LEFT:
                        temp = "<";
                        break;
                    case Canvas.RIGHT:
                        temp = ">";
                        break;
                    case Canvas.UP:
                        temp = "^";
                        break;
                    case Canvas.DOWN:
                        temp = "v";
                        break;
                }
            }
            catch (IllegalArgumentException ex)
            {
            }
        }

        if (temp == null)
        {
            switch (keyCode)
            {
                case -10000:
                    temp = "f";
                    break;
                case -10002:
                    temp = ":j";
                    break;
            }
        }

        if (temp == null)
            temp = Integer.toString(keyCode);

        return temp;
    }
}
