package unnamed;

/**
 * A wrapped question with Yes and No soft keys: AT*EAID=2 over a session, or a local question such
 * as "Really Quit?" for a listener.
 */
public final class TextDialog extends MessageScreen {
    public TextDialog(ActionListener listener) {
        super(listener, "Yes", "No");
    }

    public TextDialog(Session session) {
        super(session, "Yes", "No");
    }

    public final void onSelect() {
        // Yes answers *EAII: 2,1 and No *EAII: 2,0; No is an answer, not a cancel.
        sender.send("*EAII: 2,1\r\n");
    }

    public final void onBack() {
        sender.send("*EAII: 2,0\r\n");
    }
}
