package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents a simple scrollable menu list.
 */
public abstract class MenuList extends ScrollableScreen {
    /** Menu item font. */
    public Font font = null;
    /** Text baseline vertical offset from the top of the line. */
    public int textOffset = 0;

    /** Currently selected item. */
    public int selected = 0;

    /** Height of a menu item. */
    private int rowHeight = 0;
    /** Image with list selection graphics. */
    private static Image listSelImage = null;
    /** Image with submenu arrows. */
    private static Image submenuImage = null;
    /** Image with submenu arrows for the selected item. */
    private static Image submenuSelImage = null;
    /** Listener for menu-related actions. */
    public MenuListener listener = null;

    /**
     * Initializes a new instance of the MenuList class.
     */
    public MenuList() {
        // Touch devices get a large plain font for bigger targets, and other devices get a bold
        // medium font.
        boolean hasPointer = MainCanvas.getInstance().hasPointerEvents();
        if (hasPointer) {
            font = Font.getFont(
                    Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        } else {
            font = Font.getFont(
                    Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        }
        int topOffset = FontMeasure.getTopOffset(font);
        int bottomOffset = FontMeasure.getBottomOffset(font);
        textOffset = (bottomOffset - topOffset) / 2;
        rowHeight = font.getHeight() + 2;
        // Round the row height up to the next available image size
        if (rowHeight <= 18) rowHeight = 18;
        else if (rowHeight <= 22) rowHeight = 22;
        else if (rowHeight <= 26) rowHeight = 26;
        else if (rowHeight <= 40) rowHeight = 40;
        else if (rowHeight <= 50) rowHeight = 50;
        else return;
    }

    /**
     * Gets the number of menu items.
     *
     * @return Number of items in the menu.
     */
    public abstract int getItemCount();

    /**
     * Gets the text of the specified item.
     *
     * @param itemOffset Item offset.
     * @return Text of the item at the specified offset.
     */
    public abstract String getItemText(int itemOffset);

    /**
     * Gets the type of the specified menu item.
     *
     * @param itemOffset Item offset.
     * @return Type of the item at the specified offset.
     */
    public abstract int getItemType(int itemOffset);

    /**
     * Gets the id of the specified menu item.
     *
     * @param itemOffset Item offset.
     * @return Id of the item at the specified offset.
     */
    public abstract int getItemId(int itemOffset);

    /**
     * Clears scrolling and sets the left softkey label.
     */
    public final void updateLeftLabel() {
        clearScroll();
        // The left label is empty when the menu has no items, matching the activation guard on key
        // release.
        setLeftLabel(getItemCount() > 0 ? "Select" : "");
    }

    /**
     * Notifies the menu that the selected item has changed.
     *
     * @param newSelected Offset of the newly selected item.
     */
    public abstract void onSelectionChanged(final int newSelected);

    /**
     * Notifies the menu that an item has been activated.
     *
     * @param buttonOffset Offset of the activated item.
     */
    public abstract void onItemActivated(final int buttonOffset);

    /**
     * Gets the submenu arrow image for the selected item.
     *
     * @return Submenu arrow image, or null if none is available.
     */
    private Image getSubmenuSelImage() {
        // The image cache is static and shared by all menus, but it is keyed on the first loaded
        // instance's row height. A failed load leaves it null, so the load is tried again on every
        // later call.
        if (null != submenuSelImage) {
            return submenuSelImage;
        } else {
            try {
                if (rowHeight == 26)
                    submenuSelImage = Image.createImage("/resources/SubmenuSel26.png");
                else if (rowHeight == 22)
                    submenuSelImage = Image.createImage("/resources/SubmenuSel22.png");
                else if (rowHeight == 18)
                    submenuSelImage = Image.createImage("/resources/SubmenuSel18.png");
                else if (rowHeight == 40)
                    submenuSelImage = Image.createImage("/resources/SubmenuSel40.png");
                else if (rowHeight == 50)
                    submenuSelImage = Image.createImage("/resources/SubmenuSel50.png");
            } catch (Throwable t) {
                // Ignore; a missing image stays null
            }
            return submenuSelImage;
        }
    }


    /**
     * Gets the submenu arrow image for unselected items.
     *
     * @return Submenu arrow image, or null if none is available.
     */
    private Image getSubmenuImage() {
        if (null != submenuImage) {
            return submenuImage;
        } else {
            try {
                if (rowHeight == 26)
                    submenuImage = Image.createImage("/resources/Submenu26.png");
                else if (rowHeight == 22)
                    submenuImage = Image.createImage("/resources/Submenu22.png");
                else if (rowHeight == 18) 
                    submenuImage = Image.createImage("/resources/Submenu18.png");
                else if (rowHeight == 40) 
                    submenuImage = Image.createImage("/resources/Submenu40.png");
                else if (rowHeight == 50) 
                    submenuImage = Image.createImage("/resources/Submenu50.png");
            } catch (Throwable t) {
                // Ignore; a missing image stays null
            }
            return submenuImage;
        }
    }

    /**
     * Gets list selection image for the menu.
     *
     * @return List selection background image.
     */
    private Image getListSelImage() {
        Image subImg = null;

        if (null != listSelImage) {
            return listSelImage;
        } else {
            final int screenWidth = getScreenWidth();
            try {
                 if (rowHeight == 26)
                    subImg = Image.createImage("/resources/ListSel26.png");
                else if (rowHeight == 22)
                    subImg = Image.createImage("/resources/ListSel22.png");
                else if (rowHeight == 18)
                    subImg = Image.createImage("/resources/ListSel18.png");
                else if (rowHeight == 40)
                    subImg = Image.createImage("/resources/ListSel40.png");
                else if (rowHeight == 50)
                    subImg = Image.createImage("/resources/ListSel50.png");
            } catch (Throwable t) {
                // Ignore; a plain background is drawn instead
            }
            // The selection bar is built once at the current screen width and row height. reset
            // clears only this image, so it is rebuilt after a size change, while the arrow images
            // stay cached.
            listSelImage = Image.createImage(screenWidth, rowHeight);
            // Draw background
            Graphics g = listSelImage.getGraphics();
            if (null != subImg) {
                int subWidth = subImg.getWidth();
                // Tile the subimage to fill the entire screen
                for (int x = 0; x < screenWidth; x += subWidth) {
                    g.drawImage(subImg, x, 0, 
                                Graphics.LEFT | Graphics.TOP);
                }
            } else {
                // Draw some kind of static image...
                g.setColor(0x00BBBBBB); // border
                // The fallback bar is a 1-pixel border colour top and bottom with the content
                // colour filling the rows in between.
                g.fillRect(0, 0, screenWidth, rowHeight);
                g.setColor(0x00eeeeee); // content
                g.fillRect(0, 1, screenWidth, rowHeight - 2);
            }
            return listSelImage;
        }
    }

    /**
     * Gets the vertical offset of the last menu item (which is the height of
     * the menu).
     *
     * @return The height of all menu items.
     */
    public final int getContentHeight() {
        return getItemCount() * rowHeight;
    }

    /**
     * Resets the image cache.
     */
    public final void reset() {
        // The static selection image is dropped so it is rebuilt at the current width.
        listSelImage = null;
        super.reset();
    }

    /**
     * Paints the menu list on the screen.
     *
     * @param g Destination Graphics.
     */
    public synchronized void paintContent(final Graphics g) {
        int canvasWidth = getScreenWidth();

        int scrollXPos = 0;
        int menuItemCount = getItemCount();
        int listWidth = width; // this.width

        g.clipRect(0, headerHeight, listWidth, areaHeight);

        g.setFont(font);

        final int colorContent = getColor(2);
        final int colorBackground = getColor(3);

        // The first visible item and its partial offset both come from scrollOffset. For example,
        // offset 50 with 22-pixel rows starts at item 2, drawn from y = -6 below the header.
        int startIdx = (scrollOffset / rowHeight);
        int offset = (-scrollOffset % rowHeight);
        
        // Draw the list
        for (int i = startIdx; i < menuItemCount; ++i) {
            String menuItemText = getItemText(i);
            int itemType = getItemType(i);
            // This is recomputed per item so that overriding classes can reserve room on the
            // right, such as for icons.
            int drawXRight = getItemRight(listWidth, rowHeight);

            if (i == selected) {
                // Fill highlight stain
                g.drawImage(getListSelImage(),
                            0, offset + headerHeight,
                            Graphics.LEFT | Graphics.TOP);
            } else {
                g.setColor(colorBackground);
                // Fill the entire list row
                g.fillRect(0, offset + headerHeight, getScreenWidth(), rowHeight);
            }

            // Draw submenu arrow
            g.setColor(colorContent);
            if (itemType == 1) {
                Image submenuImg = null;
                if (i == selected) {
                    submenuImg = getSubmenuSelImage();
                } else {
                    submenuImg = getSubmenuImage();
                }
                if (null != submenuImg) {
                    // Draw the arrow
                    g.drawImage(submenuImg, drawXRight - 
                                submenuImg.getWidth() - 3,
                                headerHeight + offset + 
                                (rowHeight - submenuImg.getHeight()) / 2,
                                Graphics.LEFT | Graphics.TOP);
                    // Adjust item right so as to not overlap item text
                    drawXRight -= submenuImg.getWidth() + 6;
                }
            } else if (itemType == 2) {
                // Add space to make room for ellipsis
                drawXRight -= font.stringWidth("...");
            }
            int menuItemLen = menuItemText.length();
            int menuItemWidth;

            // Truncate the menu item text if necessary
            if (menuItemLen > 0) {
                menuItemWidth = font.substringWidth(menuItemText, 0, menuItemLen);
                // Characters are dropped from the end until the text fits with a 4-pixel left
                // margin. The ellipsis width was already taken off the limit above.
                while (menuItemWidth > drawXRight - 4) {
                    menuItemWidth =
                            font.substringWidth(menuItemText, 0, --menuItemLen);
                }
            }
            // Items of type 2 get an ellipsis
            if (itemType == 2) {
                // The ellipsis is appended to the kept prefix after truncation, and the length
                // grows by its 3 characters, so exactly the kept prefix plus "..." gets drawn.
                menuItemText = menuItemText.substring(0, menuItemLen) + "...";
                menuItemLen += 3;
            }
            if (menuItemLen > 0) {
                drawItemText(g, i, menuItemText, menuItemLen,
                             4,
                             headerHeight + offset, rowHeight);
            }

            offset += rowHeight;
            // Painting stops once the next row would start below the visible area.
            if (offset > areaHeight) {
                return;
            }
        }
    }

    /**
     * Gets the right bound of the text area of a menu item.
     * Provided to be overridden.
     *
     * @param listWidth Actual width of the list.
     * @param rowHeight Height of the row.
     * @return The right bound of the text area of a menu item.
     */
    public int getItemRight(final int listWidth, final int rowHeight) {
        return listWidth;
    }

    /**
     * Draws the item text.
     *
     * @param g          Destination graphics.
     * @param itemOffset Item offset.
     * @param text       Item text to be drawn.
     * @param textLength Text length to be drawn.
     * @param xPosition  X coordinate for the text, starting from the left.
     * @param yPosition  Y coordinate for the text, starting from top of the
     *                   list area.
     * @param rowHeight  Height of the row.
     */
    public void drawItemText(
            final Graphics g,
            final int itemOffset,
            final String text,
            final int textLength,
            final int xPosition,
            final int yPosition,
            final int rowHeight
    ) {
        g.drawSubstring(text, 0, textLength,
                        xPosition,
                        yPosition + (this.rowHeight - font.getHeight()) / 2 +
                        textOffset,
                        Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Moves the current selection one item up.
     *
     * @param wrap Wrap around or not.
     */
    private void moveUp(final boolean wrap) {
        if (selected > 0) {
            --selected;
            resetScroll();
            repaintBody();
        } else if (wrap) {
            selected = getItemCount() - 1;
            resetScroll();
            repaintBody();
        }

        // Listeners are notified even when the selection did not move, such as at the top without
        // wrap.
        onSelectionChanged(selected);
    }

    /**
     * Resets scrolling so that the selected item is centered if possible.
     */
    public final void resetScroll() {
        int menuHeight = 0;
        menuHeight = getItemCount() * rowHeight;
        // The selected row is centered, then clamped so the list neither scrolls past its end nor
        // goes above 0. A menu shorter than the area ends up at 0.
        scrollOffset = selected * rowHeight - areaHeight / 2 + rowHeight / 2;
        if (scrollOffset + areaHeight > menuHeight) {
            scrollOffset = menuHeight - areaHeight;
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    /**
     * Moves the current selection one item down.
     *
     * @param wrap Wrap around or not.
     */
    private void moveDown(final boolean wrap) {
        if (selected < getItemCount() - 1) {
            ++selected;
            resetScroll();
            repaintBody();
        } else if (wrap) {
            selected = 0;
            resetScroll();
            repaintBody();
        }

        onSelectionChanged(selected);
    }

    /**
     * Selects item at the specified y coordinate.
     *
     * @param y Vertical coordinate.
     */
    public final void selectAtY(final int y) {
        // A screen y is turned into an item index, clamped to the valid range. With no items the
        // index is clamped to 0.
        int newSel = (y - headerHeight + scrollOffset) / rowHeight;
        if (newSel >= getItemCount()) {
            newSel = getItemCount() - 1;
        }
        if (newSel < 0) {
            newSel = 0;
        }
        if (newSel != selected) {
            setSelected(newSel);
            repaintBody();
        }
    }

    /**
     * Called when the pointer was pressed.
     *
     * @param x Pointer x coordinate.
     * @param y Pointer y coordinate.
     */
    public final void onPointerPressed(final int x, final int y) {
        selectAtY(y);
    }

    /**
     * Called when the pointer was dragged.
     *
     * @param x Pointer x coordinate.
     * @param y Pointer y coordinate.
     */
    public final void onPointerDragged(final int x, final int y) {
        selectAtY(y);
    }

    /**
     * Called when the pointer was released.
     *
     * @param x Pointer x coordinate.
     * @param y Pointer y coordinate.
     */
    public final void onPointerReleased(final int x, final int y) {
        selectAtY(y);
        // As on the key path, an empty menu has no item to activate.
        if (getItemCount() > 0) {
            onItemActivated(selected);
        }
    }

    /**
     * Called when a key is pressed.
     *
     * @param keyCode Code of the key that was pressed.
     */
    public void onKeyPressed(final int keyCode) {
        try {
            int gameAction = getGameAction(keyCode);
            switch (gameAction) {
            case Canvas.UP:
                moveUp(true);
                break;
            case Canvas.DOWN:
                moveDown(true);
                break;
            }
        } catch (IllegalArgumentException iae) {
            // Ignore
        }
    }

    /**
     * Called when a key is repeated.
     *
     * @param keyCode Code of the key that was pressed.
     */
    public void onKeyRepeated(final int keyCode) {
        try {
            int gameAction = getGameAction(keyCode);
            switch (gameAction) {
            case Canvas.UP:
                moveUp(false);
                break;
            case Canvas.DOWN:
                moveDown(false);
                break;
            }
        } catch (IllegalArgumentException iae) {
            // Ignore
        }
    }

    /**
     * Called when a key is released.
     *
     * @param keyCode Code of the key that was released.
     */
    public void onKeyReleased(int keyCode) {
        try {
            int gameAction = getGameAction(keyCode);
            if (gameAction == Canvas.FIRE) {
                // Fire is mapped onto -10002, so it shares activation with the -10000 key code.
                keyCode = -10002;
            }
        } catch (IllegalArgumentException iae) {
            // Ignore
        }

        switch (keyCode) {
        case -10000:
        case -10002:
            if (getItemCount() > 0) {
                // No items no select!
                onItemActivated(selected);
            }
            break;
        }
    }

    /**
     * Sets the selected menu item.
     *
     * @param newSelected Offset of the item which should become active.
     */
    public final void setSelected(final int newSelected) {
        if (newSelected != selected) {
            selected = newSelected;
            int itemCount = getItemCount();
            // The clamp uses the item count, but listeners receive the unclamped requested value.
            if (selected >= itemCount) selected = itemCount - 1;
            if (selected < 0) selected = 0;
            // Notify all affected parties
            onSelectionChanged(newSelected);
        }
    }
}
