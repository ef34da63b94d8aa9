package unnamed;

/**
 * Provides interface for receiving menu-related events.
 */
public interface MenuListener {
    /**
     * Notifies the listener that the selected menu item has changed.
     *
     * @param menu   Sender.
     * @param offset Currently active item offset.
     */
    void onItemChanged(MenuList menu, int offset);

    /**
     * Notifies the listener that the menu is to be closed.
     */
    void onClosed();
}
