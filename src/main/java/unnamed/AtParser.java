package unnamed;

import java.io.IOException;
import java.io.Reader;

/**
 * Splits the computer's character stream into AT command lines. The text before '=' or ':' is
 * the command, commas split the arguments and double quotes group one (commas inside it are kept,
 * the quotes dropped). CR or LF ends a line; empty lines are skipped. The state carries over
 * between calls, so a line may arrive in pieces.
 */
public final class AtParser {
    /**
     * The parser's state lives in these fields, so a line cut across two reads is joined; only one
     * reader should feed it at a time.
     */
    private Session session = null;
    private AtCommandParser command = new AtCommandParser();
    private boolean inArgs = false;
    private boolean quoted = false;

    public AtParser(Session session) {
        this.session = session;
    }

    public final void process(Reader reader) {
        try {
            int c;
            while ((c = reader.read()) != -1) {
                char ch = (char) c;
                if (ch == '\r' || ch == '\n') {
                    // A line ends only once it has a command or has reached its arguments, so the
                    // LF of a CR LF pair, or an empty line, gives no second command.
                    if (inArgs || command.command.length() > 0) {
                        // Swap in a fresh parser and reset the state before handing the line over,
                        // so the handler owns the finished line and the next character starts a
                        // new one.
                        AtCommandParser line = command;
                        command = new AtCommandParser();
                        inArgs = false;
                        quoted = false;
                        session.handleCommand(this, line);
                    }
                } else if (!inArgs) {
                    // Only the first '=' or ':' opens the arguments; later ones are kept as
                    // argument text.
                    if (ch == '=' || ch == ':') {
                        inArgs = true;
                        command.startArg();
                    } else {
                        command.appendToCommand(ch);
                    }
                } else if (ch == '"') {
                    // Quotes only switch the mode and are never stored, so "a""b" gives ab.
                    quoted = !quoted;
                } else if (ch == ',' && !quoted) {
                    command.startArg();
                } else {
                    command.appendToLastArg(ch);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
