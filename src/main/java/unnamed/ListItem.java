package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu list which is used when the remote side requests a selection from a
 * short list.
 * 
 */
public class ListItem extends MenuList implements CommandHandler {

    /** Connection object to send responses to */
    public Session connection = null;

    /** <b>true</b> if this screen is in idle state, else <b>false</b> */
    public boolean idle = true;

    /** Selected list item's index */
    public int selectedIndex = 0;

    /** List items */
    public String[] items = null;

    /**
     * Bullet images are cached after the first successful load and reused whatever height is asked
     * for later.
     */
    private Image selectedImage = null;

    private Image normalImage = null;

    /**
     * Creates a new ListItem which sends its responses over the given
     * connection.
     * 
     * @param connection Connection object to send responses to
     */
    public ListItem(final Session connection) {
        this.connection = connection;
    }

    /**
     * Creates a new ListItem which reports its results to the given listener.
     * 
     * @param listener Listener to notify
     */
    public ListItem(final MenuListener listener) {
        // With a listener the list starts active, with OK and Cancel labels showing.
        this.listener = listener;
        setActive(true);
    }

    /** {@inheritDoc} */
    public final boolean accepts(final AtCommandParser message) {
        return false;
    }

    /**
     * @param itemHeight Item height in pixels
     * @return Image for the highlighted item, or <b>null</b> if none
     */
    private Image loadSelectedImage(final int itemHeight) {
        if (selectedImage != null) {
            return selectedImage;
        }
        try {
            // Only heights 18, 22, 26, 40 and 50 have images; any other height leaves the image
            // null.
            if (itemHeight == 26) {
                selectedImage = Image
                        .createImage("/resources/OptionItemSel26.png");
            } else if (itemHeight == 22) {
                selectedImage = Image
                        .createImage("/resources/OptionItemSel22.png");
            } else if (itemHeight == 18) {
                selectedImage = Image
                        .createImage("/resources/OptionItemSel18.png");
            } else if (itemHeight == 40) {
                selectedImage = Image
                        .createImage("/resources/OptionItemSel40.png");
            } else if (itemHeight == 50) {
                selectedImage = Image
                        .createImage("/resources/OptionItemSel50.png");
            }
        } catch (Throwable t) {
            // ignore
        }
        return selectedImage;
    }

    /**
     * @param itemHeight Item height in pixels
     * @return Image for a non-highlighted item, or <b>null</b> if none
     */
    private Image loadNormalImage(final int itemHeight) {
        if (normalImage != null) {
            return normalImage;
        }
        try {
            if (itemHeight == 26) {
                normalImage = Image.createImage("/resources/OptionItem26.png");
            } else if (itemHeight == 22) {
                normalImage = Image.createImage("/resources/OptionItem22.png");
            } else if (itemHeight == 18) {
                normalImage = Image.createImage("/resources/OptionItem18.png");
            } else if (itemHeight == 40) {
                normalImage = Image.createImage("/resources/OptionItem40.png");
            } else if (itemHeight == 50) {
                normalImage = Image.createImage("/resources/OptionItem50.png");
            }
        } catch (Throwable t) {
            // ignore
        }
        return normalImage;
    }

    /**
     * Sets the softkey state. <b>true</b> activates the softkeys and leaves
     * the idle state; <b>false</b> clears the softkey labels and sets the
     * screen idle.
     * 
     * @param enable If true, softkeys are active
     */
    public final void setActive(final boolean enable) {
        // Labels change only when the state actually flips, so repeat calls with the same value do
        // nothing.
        if (!enable != idle) {
            idle = !enable;
            if (enable) {
                setLeftLabel("OK");
                setRightLabel("Cancel");
            } else {
                setLeftLabel("");
                setRightLabel("");
            }
        }
    }

    /** {@inheritDoc} */
    public boolean handle(final AtCommandParser at) {
        final String title = at.getArg(2);
        // The remote index is 1-based and stored 0-based; "1" selects item 0.
        final int selectedIndex = Integer.parseInt(at.getArg(3)) - 1;
        // inititalize items
        final int l = (at.getArgCount() - 5);
        final String[] sl = new String[l];
        for (int i = 5; i < at.getArgCount(); i++) {
            sl[i - 5] = at.getArg(i);
        }
        items = sl;
        setTitle(title);
        setSelectedIndex(selectedIndex);
        setActive(true);
        // OK is sent only after items, title and selection are in place.
        connection.send("OK\r\n");
        return true;
    }

    /**
     * @param index Index of the item to select
     */
    public final void setSelectedIndex(final int index) {
        setSelected(index);
        this.selectedIndex = index;
    }

    /** {@inheritDoc} */
    public final int getItemRight(final int left, final int itemHeight) {
        // Returns left minus the bullet width, or left unchanged when no image exists for this
        // height.
        Image normal = loadNormalImage(itemHeight);
        if (normal == null) {
            return left;
        }
        return left - normal.getWidth();
    }

    /** {@inheritDoc} */
    public final void drawItemText(final Graphics g, final int row,
            final String substring, final int itemHeight, final int left,
            final int top, final int right) {
        // The height passed as right picks the bullet; when no image exists for it, bullet is null
        // and, as in getItemRight, takes no room.
        Image bullet = (row == selected) ? loadSelectedImage(right)
                : loadNormalImage(right);
        if (row == selectedIndex && bullet != null) {
            // The bullet is drawn only on the currently chosen item, while the image type follows
            // the highlight.
            g.drawImage(bullet, left, top, Graphics.TOP | Graphics.LEFT);
        }
        // The text is vertically centred in the row and shifted right past the bullet width.
        g.drawSubstring(substring, 0, itemHeight,
                left + (bullet == null ? 0 : bullet.getWidth()), top
                + (right - font.getHeight()) / 2 + textOffset, Graphics.TOP
                | Graphics.LEFT);
    }

    /** {@inheritDoc} */
    public final int getItemType(final int index) {
        return 0;
    }

    /** {@inheritDoc} */
    public final int getItemId(final int index) {
        return 0;
    }

    /** {@inheritDoc} */
    public final String getItemText(final int index) {
        return items[index];
    }

    /** {@inheritDoc} */
    public final int getItemCount() {
        return items.length;
    }

    /** {@inheritDoc} */
    public final void onSelectionChanged(final int newIndex) {
        // none
    }

    public void onItemActivated(final int index) {
        // Once idle, further activations are ignored, so one choice is reported only once.
        if (idle) {
            return;
        }
        setActive(false);
        selectedIndex = index;
        ScrollableScreen.repaintScreen();
        if (listener != null) {
            listener.onItemChanged(this, index);
        } else {
            connection.send(getReply(index));
        }
        startHoldTimer();
    }

    /**
     * The reply uses a 1-based index, matching what handle receives; item 0 is sent as 5,1.
     */
    public String getReply(final int index) {
        return "*EAII: 5," + Integer.toString(index + 1) + "\r\n";
    }

    /** {@inheritDoc} */
    public final void onKeyReleased(final int keyCode) {
        // These two key codes count as cancel; any other key gets the normal list handling.
        if (keyCode == -10001 || keyCode == -10003) {
            // if idle, do nothing
            if (idle) {
                return;
            }
            // report cancellation
            setActive(false);
            if (listener != null) {
                // With a listener, dismissing is left to it; only the connection path dismisses
                // here.
                listener.onClosed();
            } else {
                connection.send("*EAII: 0\r\n");
                startHoldTimer();
            }
        } else {
            super.onKeyReleased(keyCode);
        }
    }
}
