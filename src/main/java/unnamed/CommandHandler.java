/*
 * Contract for objects that claim, handle and show parsed AT commands.
 */
package unnamed;

public interface CommandHandler {
    public boolean accepts(AtCommandParser cmd);


    public boolean handle(AtCommandParser cmd) throws Exception;


    public void display();
}
