/*
 * Text entry screen that is filled from an AT command and reports back through its Session. handle
 * takes the title, length limit and text from arguments 3, 4 and 5 and answers OK. display then
 * adds Ok and Cancel and shows the box. The first of those commands sends either the entered text
 * or a cancel reply, after which done blocks any further report. accepts returns false for every
 * command.
 */
package unnamed;

import com.quarevo.AbstractMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class InputBox
        extends TextBox
        implements CommandHandler,
        CommandListener {
    public Session owner = null;


    /**
     * Set once either Ok or Cancel has sent its reply; it is never cleared, so a box reports at
     * most once.
     */
    public boolean done = false;


    private Command okCommand =
            new Command("Ok", Command.OK, 1);

    private Command cancelCommand =
            new Command("Cancel", Command.BACK, 1);

    public InputBox(Session owner) {
        // 300 is only the starting limit; handle replaces it with the one the command asks for.
        super(null, null, 300, TextField.ANY);
        this.owner = owner;
    }


    public final void display() {
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        AbstractMIDlet.instance.showScreen(this);
    }


    public final boolean accepts(AtCommandParser cmd) {
        return (false);
    }


    public final boolean handle(AtCommandParser cmd) {
        String title = cmd.getArg(3);
        // A non-numeric argument 4 throws NumberFormatException here, before the box or the
        // session is changed.
        int maxLength = Integer.parseInt(cmd.getArg(4));
        String text = cmd.getArg(5);
        // The limit is raised to fit the text first, as the box starts with room for 300; the
        // asked-for limit then cuts a longer text to fit.
        setMaxSize(Math.max(maxLength, text.length()));
        setString(text);
        setTitle(title);
        setMaxSize(maxLength);
        owner.send("OK\r\n");
        return (true);
    }


    public final void commandAction(
            Command command,
            Displayable screen) {
        // Events raised for any other screen are ignored.
        if (screen != this) return;

        if (command == okCommand) {
            if (done) return;
            owner.send("*EAII: 11,\"" + getString() + "\"\r\n");
        } else if (command == cancelCommand) {
            if (done) return;
            owner.send("*EAII: 0\r\n");
        } else return;

        // Both commands are then removed, so no second choice can be made on this box.
        done = true;

        removeCommand(okCommand);
        removeCommand(cancelCommand);
    }
}
