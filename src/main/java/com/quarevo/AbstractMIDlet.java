/*
 * Runs the application lifecycle and its full-screen menu system. The constructor registers the
 * single shared instance and prepares the progress screen. startApp builds the main menu on first
 * start, and on later starts it resumes either the live session's screen or the menu. Menu
 * selections arrive through onItemChanged and are dispatched by item id to device search, a direct
 * socket connection, settings, about or help. A connection attempt creates a Session and a
 * StreamLink and shows the progress screen, whose select or back tears both down.
 */
package com.quarevo;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.ActionListener;
import unnamed.ActionScreen;
import unnamed.CommandHandler;
import unnamed.DeviceSearchScreen;
import unnamed.ListItem;
import unnamed.MainCanvas;
import unnamed.MenuList;
import unnamed.MenuListener;
import unnamed.PagedListScreen;
import unnamed.PlatformDetector;
import unnamed.PollingScreen;
import unnamed.ScrollableScreen;
import unnamed.Session;
import unnamed.SettingsStore;
import unnamed.StreamLink;
import unnamed.TextDialog;
import unnamed.ToggleItem;
import unnamed.UiHelper;

public abstract class AbstractMIDlet extends MIDlet implements ActionListener, MenuListener {
	/**
	 * Set by the constructor so static helpers and startApp can reach the running MIDlet; the menu
	 * branch of startApp goes through it.
	 */
	public static AbstractMIDlet instance = null;
	/**
	 * Holds the device search screen while a search is running; it is cleared on cancel, on the
	 * search callbacks and on exit, so exit only cancels a live search.
	 */
	private DeviceSearchScreen inquiry = null;
	public Display display = null;
	public PagedListScreen menu = null;
	public Session session = null;
	private PollingScreen progress = null;

	public AbstractMIDlet() {
		instance = this;
		MainCanvas mainCanvas = MainCanvas.getInstance();
		mainCanvas.setFullScreenMode(true);

		// If the progress screen cannot be built, progress stays null and showProgress becomes a
		// no-op instead of construction failing.
		try {
			progress = new PollingScreen(this);
		} catch (Throwable t) {
			progress = null;
		}
	}

	public void startApp() {
		// display is null only before the first start, so this tells a first launch apart from a
		// resume after pauseApp.
		if (null == display) {
			showMainMenu();
		} else if (null != session && null != session.connection) {
			CommandHandler widget = session.widget;
			widget.display();
		} else {
			instance.navigate(menu);
		}
	}

	public final void showScreen(Displayable displayable) {
		display.setCurrent(displayable);
	}

	/**
	 * True only when the shared canvas is visible and already hosts this screen; navigate uses it
	 * to skip redundant switches.
	 */
	public static boolean isShowing(ScrollableScreen screen) {
		MainCanvas mainCanvas = MainCanvas.getInstance();
		if (mainCanvas.isShown()) {
			if (mainCanvas.screen == screen) {
				return true;
			}
		}
		return false;
	}

	public final void navigate(ScrollableScreen screen) {
		if (isShowing(screen)) {
			return;
		}
		MainCanvas mainCanvas = MainCanvas.getInstance();
		Display disp = Display.getDisplay(this);
		// Every ScrollableScreen is drawn on the one shared canvas, so only its content is
		// swapped, and setCurrent is called only when the canvas is not already current.
		mainCanvas.setScreen(screen);
		Displayable current = disp.getCurrent();
		if (null == current || !current.equals(mainCanvas)) {
			disp.setCurrent(mainCanvas);
		}
	}

	private void showAbout() {
		boolean updateAvailable = false;
		try {
			String serverVersion = SettingsStore.getSetting("serverUpdateIsAvailable");
			String clickerVersion = instance.getAppProperty("MIDlet-Version");
			updateAvailable = clickerVersion.equals(serverVersion);
		} catch (Throwable t) {
		}
		String msg = "Copyright \u00a9 2005-2007 Example Company. All rights reserved.";
		// Codes 1 to 8 map to names; any other value leaves the label as N/A.
		int platform = PlatformDetector.detectPlatform();
		String platformStr = "N/A";
		switch (platform) {
		case 1:
			platformStr = "Nokia";
			break;
		case 2:
			platformStr = "Motorola";
			break;
		case 3:
			platformStr = "Sony Ericsson";
			break;
		case 4:
			platformStr = "Siemens";
			break;
		case 5:
			platformStr = "Samsung";
			break;
		case 6:
			platformStr = "iDEN";
			break;
		case 7:
			platformStr = "RIM";
			break;
		case 8:
			platformStr = "LG";
			break;
		}
		String midletVersion = getAppProperty("MIDlet-Version");
		msg += "\n\nDetected platform: " + platformStr;
		msg += "\nVersion: " + midletVersion;

		if (updateAvailable) {
			msg += "\n\nAn update is available; check Example Clicker on your computer(s).";
		}
		UiHelper.showMessage("About Example Clicker", msg, menu);
	}

	private void showHelp() {
		String msg = "Make sure Example Clicker is installed on your computer.";
		msg += "\n\nSelect \"Connect\" from the main menu of Example Clicker on your phone.";
		msg += "\n\nAdditional help is available from within Example Clicker on your computer.";
		UiHelper.showMessage("Help", msg, menu);
	}

	private void showSettings() {
		SettingsListener listener = new SettingsListener(this);
		PagedListScreen settings = new PagedListScreen(listener);
		settings.setTitle("Settings");
		// Entries are added only where the device supports them; ids 6, 7 and 8 are the values
		// SettingsListener.onItemChanged switches on.
		if (isSonyEricsson()) {
			settings.addItem("Backlight Control", 2, 7);
		}
		if (isLandscapeDevice()) {
			settings.addItem("Landscape Mode", 2, 6);
		}
		settings.addItem("Set Platform", 2, 8);
		settings.setRightLabel("Back");
		navigate(settings);
	}

	public final void onItemChanged(MenuList menu, int index) {
		// Dispatch uses the id given in addItem, not the list position, so an absent entry such as
		// TCP/IP Connect does not shift the cases.
		int id = menu.getItemId(index);
		switch (id) {
		case 1: // Connect
			startInquiry();
			return;
		case 2: {
			// The TCP-Address attribute names the computer; the literal is used when it is absent.
			String address = getAppProperty("TCP-Address");
			connect(null != address ? address : "socket://192.168.1.192:52131",
					System.getProperty("microedition.hostname"));
			break;
		}
		case 3: // Settings
			showSettings();
			return;
		case 4: // About
			showAbout();
			return;
		case 5: // Help
			showHelp();
			return;
		}
	}

	public final void onClosed() {
		confirmQuit();
	}

	public static boolean isLandscapeDevice() {
		boolean result = false;
		String ppl = System.getProperty("microedition.platform");
		if (null != ppl) {
			// Matches substrings of the platform string against a fixed set of model codes; a null
			// property yields false.
			result = (ppl.indexOf("W600") != -1) || (ppl.indexOf("K800") != -1) || (ppl.indexOf("K790") != -1)
					|| (ppl.indexOf("W830") != -1) || (ppl.indexOf("W850") != -1) || (ppl.indexOf("W550") != -1);
		}
		return result;
	}

	public static boolean isSonyEricsson() {
		boolean result = (PlatformDetector.detectPlatform() == 3);
		return result;
	}

	private void showMainMenu() {
		// Setting display here means startApp takes the first-launch branch only once.
		display = Display.getDisplay(this);
		menu = new PagedListScreen(this);
		menu.addItem("Connect", 2, 1);
		// A device that does not name its platform gets no TCP/IP entry.
		String platform = System.getProperty("microedition.platform");
		if (null != platform && platform.indexOf("SDK") != -1) {
			menu.addItem("TCP/IP Connect", 0, 2);
		}
		menu.addItem("Settings", 1, 3);
		menu.addItem("Help", 2, 5);
		menu.addItem("About", 2, 4);
		menu.setRightLabel("Exit");
		navigate(menu);
	}

	/**
	 * Cancels a running search and closes the session before notifyDestroyed, so destroyApp and
	 * the quit dialog release resources the same way.
	 */
	public void exit() {
		if (null != inquiry) {
			inquiry.cancelSearch(true);
			inquiry = null;
		}
		if (null != session) {
			session.close();
			session = null;
		}
		notifyDestroyed();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		exit();
	}

	public abstract void startLightFlash();

	public abstract void stopLightFlash();

	public abstract void vibrate();

	public abstract void playTone();

	/**
	 * Asks for confirmation only while a session has an open connection and otherwise quits at
	 * once; back returns to the session widget if there is one, else to the main menu.
	 */
	public final void confirmQuit() {
		if (null != session && null != session.connection) {
			ActionListener listener = new ActionListener() {
				public final void onSelect(ActionScreen screen) {
					exit();
				}

				public final void onBack(ActionScreen screen) {
					if (session != null) {
						CommandHandler widget = session.widget;
						if (widget != null) {
							widget.display();
							return;
						}
					}
					menu.display();
				}

			};
			TextDialog dialog = new TextDialog(listener);
			dialog.setText("Really Quit?");
			dialog.display();
		} else {
			exit();
		}
	}

	/**
	 * Select and back on the progress screen both abort: any search is cancelled, the session is
	 * closed and the main menu is shown, while events from other screens are ignored.
	 */
	public final void onSelect(ActionScreen screen) {
		if (screen == progress) {
			cancelInquiry();
			if (null != session) {
				session.close();
				session = null;
			}
			menu.display();
		}
	}

	public final void onBack(ActionScreen screen) {
		if (screen == progress) {
			cancelInquiry();
			if (null != session) {
				session.close();
				session = null;
			}
			menu.display();
		}
	}

	/**
	 * Title and status are set before activating and showing, so the first frame already carries
	 * the new text.
	 */
	public final void showProgress(String title, String status) {
		if (null == progress) {
			return;
		}
		progress.setTitle(title);
		progress.message = status;
		progress.setActive(true);
		progress.display();
	}

	public final void cancelInquiry() {
		if (null != inquiry) {
			inquiry.cancelSearch(true);
			inquiry = null;
		}
	}

	public final void startInquiry() {
		try {
			inquiry = new DeviceSearchScreen(this);
			navigate(inquiry);
		} catch (Throwable t) {
			UiHelper.showMessage("Cannot connect", "Device inquiry failed.", menu);
		}
	}

	/**
	 * Any previous session is closed first, and the StreamLink is attached to the session before
	 * open; on any exception the half-built session is closed and dropped and an error is shown
	 * over the menu.
	 */
	public final void connect(String address, String hostname) {
		try {
			if (null != session) {
				session.close();
			}
			session = new Session(hostname);
			StreamLink streamLink = new StreamLink(address, session);
			session.connection = streamLink;
			showProgress("Connecting...", "Preparing");
			streamLink.open();
		} catch (Exception exception) {
			if (null != session) {
				session.close();
			}
			session = null;
			UiHelper.showMessage("Cannot connect", "Connection initialization failed.", menu);
		}
	}

	/**
	 * Drops the search reference without cancelling it, then connects the same way as the menu
	 * entry.
	 */
	public final void connectAfterInquiry(String address, String hostname) {
		inquiry = null;
		connect(address, hostname);
	}

	/**
	 * The search ended without a connection, so the reference is dropped and the message is shown
	 * over the main menu.
	 */
	public final void onConnectFailed(String message) {
		inquiry = null;
		UiHelper.showMessage("Connect failed", message, menu);
	}

	public final void onConnectCancelled() {
		inquiry = null;
		navigate(menu);
	}

	/**
	 * Handles the settings list; each entry opens a form whose listener saves the choice and then
	 * redisplays the list the event came from.
	 */
	private static final class SettingsListener implements MenuListener {
		public final AbstractMIDlet midlet;

		public SettingsListener(AbstractMIDlet midlet) {
			this.midlet = midlet;
		}

		private void showLandscapeForm(final ScrollableScreen settings) {
			MenuListener listener = new MenuListener() {
				public final void onItemChanged(MenuList list, int index) {
					try {
						// Index 1 means on and any other index stores false; the canvas is then
						// set from the stored value, so it matches what was saved.
						SettingsStore.putBoolean("LANDSCAPE_MODE", index == 1);
						settings.display();
						MainCanvas mainCanvas = MainCanvas.getInstance();
						boolean landscapeMode = SettingsStore.getBoolean("LANDSCAPE_MODE", false);
						mainCanvas.setLandscape(landscapeMode);
					} catch (Throwable t) {
					}
				}

				public final void onClosed() {
					settings.display();
				}
			};
			ToggleItem form = new ToggleItem(listener);
			form.setTitle("Landscape Mode");
			try {
				form.setOn(SettingsStore.getBoolean("LANDSCAPE_MODE", false));
			} catch (Throwable t) {
			}
			midlet.navigate(form);
		}

		private void showBacklightForm(final ScrollableScreen settings) {
			MenuListener listener = new MenuListener() {
				public final void onItemChanged(MenuList list, int index) {
					try {
						// Maps the list index to seconds: 0, 120, 300 or 600; any other index
						// stores nothing. The backlight timer reads this value.
						switch (index) {
						case 0:
							SettingsStore.putInt("SCREENSAVER_SUPPRESSION", 0);
							break;
						case 1:
							SettingsStore.putInt("SCREENSAVER_SUPPRESSION", 120);
							break;
						case 2:
							SettingsStore.putInt("SCREENSAVER_SUPPRESSION", 300);
							break;
						case 3:
							SettingsStore.putInt("SCREENSAVER_SUPPRESSION", 600);
							break;
						}
						settings.display();
					} catch (Throwable t) {
					}
				}

				public final void onClosed() {
					settings.display();
				}
			};
			ListItem form = new ListItem(listener);
			form.setTitle("Backlight Control");
			form.items = new String[] { "None", "2 minutes", "5 minutes", "10 minutes" };
			try {
				// Defaults to 600 seconds when unset; a stored value outside the four choices
				// leaves the selection as it is.
				int suppression = SettingsStore.getInt("SCREENSAVER_SUPPRESSION", 600);
				switch (suppression) {
				case 0:
					form.setSelectedIndex(0);
					break;
				case 120:
					form.setSelectedIndex(1);
					break;
				case 300:
					form.setSelectedIndex(2);
					break;
				case 600:
					form.setSelectedIndex(3);
					break;
				}
			} catch (Throwable t) {
			}
			midlet.navigate(form);
		}

		private void showPlatformForm(final ScrollableScreen settings) {
			MenuListener listener = new MenuListener() {
				public final void onItemChanged(MenuList list, int index) {
					try {
						// Stores the list index itself, so 0 is Auto-detect and the order of names
						// below must match the detector codes 1 to 8 used in showAbout.
						SettingsStore.putInt("PLATFORM", index);
						PlatformDetector.setPlatform(-1);
						MainCanvas mainCanvas = MainCanvas.getInstance();
						mainCanvas.reset();
						settings.display();
					} catch (Throwable t) {
					}
				}

				public final void onClosed() {
					settings.display();
				}
			};
			ListItem form = new ListItem(listener);
			form.setTitle("Set Platform");
			form.items = new String[] { "Auto-detect", "Nokia", "Motorola", "Sony Ericsson", "Siemens", "Samsung", "iDEN",
					"Blackberry", "LG" };
			// The stored index is used directly as the selection, and the default 0 is
			// Auto-detect.
			int platform = SettingsStore.getInt("PLATFORM", 0);
			form.setSelectedIndex(platform);
			midlet.navigate(form);
		}

		public final void onItemChanged(MenuList list, int index) {
			int id = list.getItemId(index);
			switch (id) {
			case 6:
				showLandscapeForm(list);
				return;
			case 7:
				showBacklightForm(list);
				return;
			case 8:
				showPlatformForm(list);
				return;
			}
		}

		/**
		 * Closing settings always returns to the main menu.
		 */
		public final void onClosed() {
			midlet.menu.display();
		}
	}
}
