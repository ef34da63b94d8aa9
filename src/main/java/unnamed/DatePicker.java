package unnamed;

import com.quarevo.AbstractMIDlet;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Native date editor. Only one answer, OK or Cancel, is ever sent back.
 */
public final class DatePicker extends Form implements CommandHandler, CommandListener {
    /**
     * Every answer, OK or Cancel, goes to this session.
     */
    public Session owner = null;

    public boolean done = false;

    /**
     * Dates are kept at midnight GMT, so the day does not shift with the phone's time zone.
     */
    private static TimeZone zone = TimeZone.getTimeZone("GMT");

    /**
     * The field uses the same GMT zone as the calendars below, so reading a date back gives the
     * day that was set.
     */
    private DateField field = new DateField(null, DateField.DATE, zone);

    private Command okCommand = new Command("Ok", Command.OK, 1);

    private Command cancelCommand = new Command("Cancel", Command.BACK, 1);

    public DatePicker(Session owner) {
        super(null);
        this.owner = owner;
        append(field);
    }

    public final void display() {
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        AbstractMIDlet.instance.showScreen(this);
    }

    public final boolean accepts(AtCommandParser cmd) {
        return false;
    }

    /**
     * Argument 2 is the title and argument 3 the date as YYYY-MM-DD. A date without both dashes or
     * with a non-numeric part throws before anything changes.
     */
    public final boolean handle(AtCommandParser cmd) {
        // For "2026-03-07": first is 4 and second is 7, giving year 2026, month 3 and day 7. With
        // no dash, first is -1 and the substring throws.
        String value = cmd.getArg(3);
        int first = value.indexOf('-');
        int second = value.indexOf('-', first + 1);
        int year = Integer.parseInt(value.substring(0, first));
        int month = Integer.parseInt(value.substring(first + 1, second));
        int day = Integer.parseInt(value.substring(second + 1));
        Calendar date = Calendar.getInstance(zone);
        // Starting from the epoch leaves hours, minutes and seconds at zero, so the date is
        // midnight GMT.
        date.setTime(new Date(0));
        date.set(Calendar.YEAR, year);
        // Calendar months count from 0, so March (3) is set as 2.
        date.set(Calendar.MONTH, month - 1);
        date.set(Calendar.DAY_OF_MONTH, day);
        field.setDate(date.getTime());
        setTitle(cmd.getArg(2));
        // OK is sent only after the field and title are set, so a date that does not parse leaves
        // it unsent.
        owner.send("OK\r\n");
        return true;
    }

    private static String twoDigits(int value) {
        // 7 becomes "07"; 12 stays "12".
        return (value < 10 ? "0" : "") + Integer.toString(value);
    }

    public final void commandAction(Command command, Displayable screen) {
        // Commands from another screen, or after an answer was sent, are ignored.
        if (screen != this || done) return;

        if (command == okCommand) {
            Calendar date = Calendar.getInstance(zone);
            date.setTime(field.getDate());
            // The month goes back to counting from 1, giving for example *EAII: 9,"2026-03-07".
            owner.send("*EAII: 9,\"" + date.get(Calendar.YEAR) + "-"
                    + twoDigits(date.get(Calendar.MONTH) + 1) + "-"
                    + twoDigits(date.get(Calendar.DAY_OF_MONTH)) + "\"\r\n");
        } else if (command == cancelCommand) {
            // Cancel answers without a widget number.
            owner.send("*EAII: 0\r\n");
        } else return;

        // Removes both commands, so no second reply can be sent.
        done = true;
        removeCommand(okCommand);
        removeCommand(cancelCommand);
    }
}
