package com.quarevo;

import unnamed.ListItem;
import unnamed.MainCanvas;
import unnamed.MenuList;
import unnamed.MenuListener;
import unnamed.PlatformDetector;
import unnamed.ScrollableScreen;
import unnamed.SettingsStore;
import unnamed.ToggleItem;

/**
 * Settings-menu listener. It dispatches on item ids 6, 7 and 8 and returns to the main menu on
 * close.
 */
public final class AbstractMIDlet$2 implements MenuListener {
	public final AbstractMIDlet midlet;

	public AbstractMIDlet$2(AbstractMIDlet midlet) {
		this.midlet = midlet;
	}

	/**
	 * Toggle index 1 means landscape on. The value is read back from the store before it is
	 * applied to the canvas.
	 */
	private void showLandscapeForm(ScrollableScreen duck) {
		MenuListener listener = new MenuListener() {
			private final ScrollableScreen form;

			{
				this.form = duck;
			}

			public final void onItemChanged(MenuList list, int index) {
				// Store or display errors are ignored, so the setting may be left unapplied.
				try {
					SettingsStore.putBoolean("LANDSCAPE_MODE", index == 1);
					form.display();
					MainCanvas mainCanvas = MainCanvas.getInstance();
					boolean landscapeMode = SettingsStore.getBoolean("LANDSCAPE_MODE", false);
					mainCanvas.setLandscape(landscapeMode);
				} catch (Throwable t) {
				}
			}

			public final void onClosed() {
				form.display();
			}
		};
		ToggleItem form = new ToggleItem(listener);
		form.setTitle("Landscape Mode");
		try {
			form.moveSelection(SettingsStore.getBoolean("LANDSCAPE_MODE", false));
		} catch (Throwable t) {
		}
		midlet.navigate(form);
	}

	/**
	 * List indexes 0-3 map to 0, 120, 300 and 600 seconds. These must stay in step with the items
	 * array and the reverse mapping below.
	 */
	private void showBacklightForm(ScrollableScreen duck) {
		MenuListener listener = new MenuListener() {
			private final ScrollableScreen form;

			{
				this.form = duck;
			}

			public final void onItemChanged(MenuList list, int index) {
				try {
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
					form.display();
				} catch (Throwable t) {
				}
			}

			public final void onClosed() {
				form.display();
			}
		};
		ListItem form = new ListItem(listener);
		form.setTitle("Backlight Control");
		form.items = new String[] { "None", "2 minutes", "5 minutes", "10 minutes" };
		try {
			// The default is 600 (10 minutes). Any other stored value leaves the selection
			// unchanged.
			int suppression = SettingsStore.getInt("SCREENSAVER_SUPPRESSION", 600);
			switch (suppression) {
			case 0:
				form.setSelected2(0);
				break;
			case 120:
				form.setSelected2(1);
				break;
			case 300:
				form.setSelected2(2);
				break;
			case 600:
				form.setSelected2(3);
				break;
			}
		} catch (Throwable t) {
		}
		midlet.navigate(form);
	}

	private void showPlatformForm(ScrollableScreen duck) {
		MenuListener listener = new MenuListener() {
			private final ScrollableScreen form;

			{
				this.form = duck;
			}

			// The list index is stored directly as the platform code, with 0 meaning auto-detect.
			// setPlatform(-1) comes before the canvas reset.
			public final void onItemChanged(MenuList list, int index) {
				try {
					SettingsStore.putInt("PLATFORM", index);
					PlatformDetector.setPlatform(-1);
					MainCanvas mainCanvas = MainCanvas.getInstance();
					mainCanvas.reset();
					form.display();
				} catch (Throwable t) {
				}
			}

			public final void onClosed() {
				form.display();
			}
		};
		ListItem form = new ListItem(listener);
		form.setTitle("Set Platform");
		// The order must match the platform codes 1-8 used in showAbout.
		form.items = new String[] { "Auto-detect", "Nokia", "Motorola", "Sony Ericsson", "Siemens", "Samsung", "iDEN",
				"Blackberry", "LG" };
		int platform = SettingsStore.getInt("PLATFORM", 0);
		form.setSelected2(platform);
		midlet.navigate(form);
	}

	public final void onItemChanged(MenuList list, int index) {
		int id = list.getItemState(index);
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

	public final void onClosed() {
		midlet.menu.display();
	}
}
