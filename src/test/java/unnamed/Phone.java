/*
 * Starts the MIDlet once per JVM in MicroEmulator's headless emulator and gives tests ways to
 * drive and observe it. start deletes the record stores under the home directory, launches the
 * emulator with the built JAD and waits for the main menu. The other helpers press keys, tap, drag
 * and run commands through the emulator's display, and read which screen the MainCanvas holds.
 * until is the polling wait used here and by the tests, and it fails the test after 15 s.
 */
package unnamed;

import static org.junit.Assert.fail;

import com.quarevo.AbstractMIDlet;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * The MIDlet as the user sees it: started once per test run in MicroEmulator's headless emulator
 * on the K800 profile with the built JAD, and driven through the emulator's own key, pointer and
 * command events.
 */
final class Phone {
    /**
     * Key codes passed to the emulator: negative values are the special keys, and tests also pass
     * plain characters such as '5'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Set at the end of start, so a non-null value means the emulator is already running.
     */
    private static DisplayAccess display = null;

    static synchronized void start() {
        if (display != null) return;
        // Deleting the emulator's saved record stores makes each JVM start with no saved settings
        // or device.
        deleteRecordStores(new File(System.getProperty("user.home"), ".microemulator"));
        Headless.main(new String[] { "--rms", "file", "--device",
                "org/microemu/device/default/SonyEricssonK800i.xml", "--usesystemclassloader",
                "com.quarevo.ClickerMIDlet", "--propertiesjad", "target/ExampleClicker.jad" });
        // AbstractMIDlet.instance is checked first because it stays null until the MIDlet has been
        // created.
        until("the main menu", () -> AbstractMIDlet.instance != null && showing(AbstractMIDlet.instance.menu));
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void toMenu() {
        AbstractMIDlet.instance.menu.display();
        until("the main menu", () -> showing(AbstractMIDlet.instance.menu));
    }

    /**
     * Deletes children first, because File.delete removes a directory only once it is empty;
     * failed deletes are ignored.
     */
    private static void deleteRecordStores(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteRecordStores(child);
        file.delete();
    }

    static void until(String what, BooleanSupplier condition) {
        // Checks the condition every 20 ms; fail throws, so the loop ends there once 15 s have
        // passed.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The text a TextScreen shows. */
    static String text(ScrollableScreen screen) throws Exception {
        Field field = TextScreen.class.getDeclaredField("text");
        field.setAccessible(true);
        return (String) field.get(screen);
    }

    static ScrollableScreen screen() {
        return MainCanvas.getInstance().screen;
    }

    static boolean showing(ScrollableScreen screen) {
        // A screen counts as shown only when the canvas holds it and the canvas itself, not a
        // native form, is the current displayable.
        return MainCanvas.getInstance().screen == screen && display().getCurrent() == MainCanvas.getInstance();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void key(int keyCode) {
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
    }

    static void tap(int x, int y) {
        display.pointerPressed(x, y);
        display.pointerReleased(x, y);
    }

    static void drag(int fromX, int fromY, int toX, int toY) {
        display.pointerPressed(fromX, fromY);
        display.pointerDragged(toX, toY);
        display.pointerReleased(toX, toY);
    }

    /** Moves down the list shown to the item with this text and selects it with the left soft key. */
    static void choose(String text) {
        MenuList list = (MenuList) screen();
        // Presses DOWN until the selected item has this text, waiting after each press for the
        // selection to move; the test fails once the count of presses passes the item count, so
        // the loop cannot run forever when the text is absent.
        for (int i = 0; !list.getItemText(list.selected).equals(text); i++) {
            if (i > list.getItemCount()) fail("no item " + text);
            int before = list.selected;
            key(DOWN);
            until("the selection to move", () -> list.selected != before);
        }
        key(LEFT_SOFT);
    }

    /** Waits for a native screen and runs its command with this label. */
    static void command(String label) {
        until("a screen with " + label, () -> find(label) != null);
        // find is called again here so that the Command passed is the one the current screen has
        // registered.
        display.commandAction(find(label), current());
    }

    private static Command find(String label) {
        // Returns the registered Command object itself, because the MIDlet matches commands by
        // identity, as DatePicker does with ==.
        for (Object ui : display.getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) return command;
        }
        return null;
    }
}
