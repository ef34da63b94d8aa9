package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import com.quarevo.AbstractMIDlet;

import org.junit.Before;
import org.junit.Test;

/**
 * The main menu and what it opens, on the K800 SDK profile (a Sony Ericsson landscape model).
 */
public class MenuTest {
    @Before
    public void startOnTheMenu() {
        start();
        toMenu();
    }

    private static String items(MenuList list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getItemCount(); i++) text.append(i > 0 ? "|" : "").append(list.getItemText(i));
        return text.toString();
    }

    private static void settings() {
        choose("Settings");
        until("the settings", () -> screen() != AbstractMIDlet.instance.menu && screen() instanceof PagedListScreen);
    }

    @Test
    public void mainMenuListsEveryEntryOnAnSdk() {
        assertEquals("Connect|TCP/IP Connect|Settings|Help|About", items(AbstractMIDlet.instance.menu));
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
        assertEquals("Backlight Control|Landscape Mode|Set Platform", items((MenuList) screen()));
        choose("Set Platform");
        until("the platform list", () -> screen() instanceof ListItem);
        assertEquals(9, ((MenuList) screen()).getItemCount());
        choose("Nokia");
        until("the settings again", () -> screen() instanceof PagedListScreen);
        assertEquals(1, SettingsStore.getInt("PLATFORM", 0));
        assertEquals(1, PlatformDetector.detectPlatform());
        SettingsStore.putInt("PLATFORM", 0);
        PlatformDetector.setPlatform(-1);
        assertEquals(3, PlatformDetector.detectPlatform());
    }

    @Test
    public void backlightControlStoresSeconds() throws Exception {
        settings();
        choose("Backlight Control");
        until("the backlight list", () -> screen() instanceof ListItem);
        assertEquals(3, ((MenuList) screen()).selected);
        choose("2 minutes");
        until("the settings again", () -> screen() instanceof PagedListScreen);
        assertEquals(120, SettingsStore.getInt("SCREENSAVER_SUPPRESSION", 600));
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
            assertTrue(SettingsStore.getBoolean("LANDSCAPE_MODE", false));
            assertEquals(canvas.getHeight(), canvas.getLogicalHeight());
        } finally {
            SettingsStore.putBoolean("LANDSCAPE_MODE", false);
            canvas.setLandscape(false);
        }
    }
}
