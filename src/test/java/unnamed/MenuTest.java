/*
 * Checks the main menu and the screens it opens: the entries with and without a platform property,
 * the Help and About texts, and the settings for platform, backlight time and landscape mode. Each
 * test begins on the menu, but the emulator and its record stores live for the whole JVM, so tests
 * put back any setting a later test would see. The backlight test runs the MIDlet's timer task by
 * hand and reads what each tick prints to tell when the light flashes and when it goes off.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import com.quarevo.AbstractMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;

/**
 * The main menu and what it opens, on the K800 SDK profile (a Sony Ericsson landscape model).
 */
public class MenuTest {
    @Before
    public void startOnTheMenu() {
        // start launches the emulator only on its first call, so state left by earlier tests
        // carries over; only the shown screen is reset.
        start();
        toMenu();
    }

    private static String items(MenuList list) {
        StringBuilder text = new StringBuilder();
        // Joins the item texts with '|', for example "Off|On" for a two-item toggle.
        for (int i = 0; i < list.getItemCount(); i++) text.append(i > 0 ? "|" : "").append(list.getItemText(i));
        return text.toString();
    }

    private static void settings() {
        choose("Settings");
        // Excludes the main menu, which would otherwise pass the type check while it is still
        // showing.
        until("the settings", () -> screen() != AbstractMIDlet.instance.menu && screen() instanceof PagedListScreen);
    }

    /**
     * Runs the light loop's ticks one by one, as its timer would every 10 s, and notes the ticks at
     * which the light flashes and goes off.
     */
    private static String lightTicks(int count) throws Exception {
        // Stops any flash already running so that it does not mix with the ticks run here.
        AbstractMIDlet.instance.stopLightFlash();
        // Takes the first declared constructor of the MIDlet's first anonymous class and builds
        // the task with the MIDlet as its outer instance.
        Constructor<?> loop = Class.forName("com.quarevo.ClickerMIDlet$1").getDeclaredConstructors()[0];
        loop.setAccessible(true);
        TimerTask task = (TimerTask) loop.newInstance(AbstractMIDlet.instance);
        StringBuilder seen = new StringBuilder();
        PrintStream out = System.out;
        try {
            for (int tick = 1; tick <= count; tick++) {
                ByteArrayOutputStream printed = new ByteArrayOutputStream();
                // System.out is replaced on each tick so the captured text belongs to that tick
                // alone; the finally puts the real stream back even when a tick throws.
                System.setOut(new PrintStream(printed, true));
                task.run();
                // A tick that both flashes and turns the light off appends flash before off.
                if (printed.toString().contains("flashLights")) seen.append(" flash ").append(tick);
                if (printed.toString().contains("setLights(0, 0)")) seen.append(" off ").append(tick);
            }
        } finally {
            System.setOut(out);
        }
        return seen.toString();
    }

    @Test
    public void mainMenuListsEveryEntryOnAnSdk() {
        assertEquals("Connect|TCP/IP Connect|Settings|Help|About", items(AbstractMIDlet.instance.menu));
    }

    @Test
    public void aDeviceThatNamesNoPlatformStartsWithoutTcp() {
        // clearProperty returns the old value so the finally can restore it; startApp is run again
        // with display cleared, first without the platform and then with it back, so later tests
        // again see the TCP entry.
        String platform = System.clearProperty("microedition.platform");
        try {
            AbstractMIDlet.instance.display = null;
            AbstractMIDlet.instance.startApp();
            assertEquals("Connect|Settings|Help|About", items(AbstractMIDlet.instance.menu));
        } finally {
            System.setProperty("microedition.platform", platform);
            AbstractMIDlet.instance.display = null;
            AbstractMIDlet.instance.startApp();
        }
    }

    @Test
    public void helpShowsTextAndOkGoesBack() throws Exception {
        choose("Help");
        until("the help", () -> screen() instanceof TextScreen);
        assertTrue(text(screen()).startsWith("Make sure Example Clicker is installed"));
        key(LEFT_SOFT);
        until("the main menu", () -> showing(AbstractMIDlet.instance.menu));
    }

    @Test
    public void aboutShowsPlatformAndVersion() throws Exception {
        // Clears the update flag, which a session test can set, so that About shows no update
        // line.
        SettingsStore.putSetting("serverUpdateIsAvailable", "");
        choose("About");
        until("the about text", () -> screen() instanceof TextScreen);
        String about = text(screen());
        assertTrue(about, about.contains("Detected platform: Sony Ericsson\nVersion: 3.5.0"));
        assertFalse(about, about.contains("update"));
    }

    @Test
    public void setPlatformStoresTheChoiceAndDetectsAgain() throws Exception {
        settings();
        // The settings list has exactly these three entries.
        assertEquals("Backlight Control|Landscape Mode|Set Platform", items((MenuList) screen()));
        choose("Set Platform");
        until("the platform list", () -> screen() instanceof ListItem);
        // Nine platforms are offered.
        assertEquals(9, ((MenuList) screen()).getItemCount());
        choose("Nokia");
        until("the settings again", () -> screen() instanceof PagedListScreen);
        // Choosing Nokia stores 1, and detection then returns the stored value.
        assertEquals(1, SettingsStore.getInt("PLATFORM", 0));
        assertEquals(1, PlatformDetector.detectPlatform());
        // Storing 0 and setting the cached platform to -1 makes detection run again; on this
        // emulator profile it finds 3.
        SettingsStore.putInt("PLATFORM", 0);
        PlatformDetector.setPlatform(-1);
        assertEquals(3, PlatformDetector.detectPlatform());
    }

    @Test
    public void backlightControlStoresSeconds() throws Exception {
        settings();
        choose("Backlight Control");
        until("the backlight list", () -> screen() instanceof ListItem);
        // The backlight list opens with index 3 selected; choosing 2 minutes stores 120 seconds.
        assertEquals(3, ((MenuList) screen()).selected);
        choose("2 minutes");
        until("the settings again", () -> screen() instanceof PagedListScreen);
        assertEquals(120, SettingsStore.getInt("SCREENSAVER_SUPPRESSION", 600));
        // Two minutes of 10 s ticks: a flash each minute, and the light goes off at the 12th.
        assertEquals(" flash 6 flash 12 off 12", lightTicks(12));
    }

    @Test
    public void landscapeModeTurnsTheCanvas() throws Exception {
        settings();
        choose("Landscape Mode");
        until("the toggle", () -> screen() instanceof ToggleItem);
        assertEquals("Off|On", items((MenuList) screen()));
        choose("On");
        until("the settings again", () -> screen() instanceof PagedListScreen);
        MainCanvas canvas = MainCanvas.getInstance();
        try {
            // The settings come back before the canvas turns, and the store is read once more then.
            until("the canvas to turn", () -> canvas.getHeight() == canvas.getLogicalWidth());
            assertTrue(SettingsStore.getBoolean("LANDSCAPE_MODE", false));
        } finally {
            // Puts portrait back both in the store and on the canvas, so later tests see the usual
            // width and height.
            SettingsStore.putBoolean("LANDSCAPE_MODE", false);
            canvas.setLandscape(false);
        }
    }
}
