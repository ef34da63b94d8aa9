package unnamed;

/**
 * An Off/On list: AT*EAID=3 over a session, or a local setting such as Landscape Mode for a
 * listener. Item 0 is Off and item 1 is On.
 */
public final class ToggleItem extends ListItem {
    public ToggleItem(final Session connection) {
        super(connection);
        // The order matters: index 0 is Off and 1 is On, matching setOn and the reply.
        items = new String[] { "Off", "On" };
    }

    public ToggleItem(final MenuListener listener) {
        super(listener);
        items = new String[] { "Off", "On" };
    }

    /**
     * Selects On when on is true, otherwise Off.
     */
    public final void setOn(final boolean on) {
        setSelectedIndex(on ? 1 : 0);
    }

    /**
     * Argument 2 is the title and argument 3 the value, 1 for On.
     */
    public final boolean handle(final AtCommandParser at) {
        setTitle(at.getArg(2));
        // Any value other than 1 selects Off; a non-numeric value throws before the screen is
        // activated or OK is sent.
        setOn(Integer.parseInt(at.getArg(3)) == 1);
        setActive(true);
        connection.send("OK\r\n");
        return true;
    }

    /**
     * The reply is the item index itself: 0 for Off, 1 for On.
     */
    public final String getReply(final int index) {
        // Choosing Off gives "*EAII: 3,0".
        return "*EAII: 3," + Integer.toString(index) + "\r\n";
    }
}
