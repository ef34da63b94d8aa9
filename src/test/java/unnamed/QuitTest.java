package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import com.quarevo.AbstractMIDlet;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Quitting ends the MIDlet, so each case runs in an emulator of its own in a new JVM.
 */
public class QuitTest {
    /** Starts the phone, quits it the way the argument names, and exits 0 once the MIDlet is gone. */
    public static void main(String[] args) throws Exception {
        try {
            // The argument is "idle" or "connected".
            quitPhone(args[0]);
        } catch (Throwable failure) {
            failure.printStackTrace();
            // Any failure, assertion or not, becomes exit code 1 for quit to see.
            System.exit(1);
        }
        // The result reaches the parent process only as the exit code.
        System.exit(0);
    }

    private static void quitPhone(String how) throws Exception {
        start();
        if (how.equals("connected")) {
            Computer computer = new Computer(0);
            AbstractMIDlet.instance.connect(computer.address(), "test-phone");
            computer.accept();
            computer.expect("LoveMe", "OK");
            // Shows an accessory menu, so that quitting asks first.
            computer.ask("AT*EASM=\"Menu\",1,1,1,\"A\",0,0,1,1", "OK");
            until("the menu", () -> screen() instanceof PagedListScreen && screen() != AbstractMIDlet.instance.menu
                    && !((PagedListScreen) screen()).idle);
            // The canvas takes the menu just before it resets the menu's key state.
            Thread.sleep(100);
            // The right soft key asks "Really Quit?" while connected; the left soft key below
            // answers Yes.
            key(RIGHT_SOFT);
            until("the question", () -> screen() instanceof TextDialog);
            key(LEFT_SOFT);
        } else {
            // With no session the right soft key quits at once.
            key(RIGHT_SOFT);
        }
        // The MIDlet has ended once the bridge no longer reports it as current.
        until("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != AbstractMIDlet.instance);
    }

    private static int quit(String how) throws Exception {
        Process phone = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
                + "java", "-Duser.home=" + System.getProperty("user.home") + File.separator + how, "-cp",
                System.getProperty("java.class.path"), QuitTest.class.getName(), how).inheritIO().start();
        // Kills the phone after 60 s; the second waitFor then returns its exit code, which is
        // non-zero after a kill.
        if (!phone.waitFor(60, TimeUnit.SECONDS)) phone.destroyForcibly();
        return phone.waitFor();
    }

    @Test
    public void exitQuitsAtOnceWithNoSession() throws Exception {
        assertEquals(0, quit("idle"));
    }

    @Test
    public void yesOnReallyQuitEndsTheSessionAndQuits() throws Exception {
        assertEquals(0, quit("connected"));
    }
}
