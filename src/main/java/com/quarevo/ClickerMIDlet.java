/*
 * Supplies device-specific feedback for the abstract MIDlet: a timer that keeps the backlight on
 * and flashes it periodically on platform code 3, vibration through the Display, and a short tone
 * through the media Manager, with any failure swallowed.
 */
package com.quarevo;

import com.nokia.mid.ui.DeviceControl;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.media.Manager;

import unnamed.PlatformDetector;
import unnamed.SettingsStore;

public class ClickerMIDlet extends AbstractMIDlet {
	public Timer lightTimer = null;

	public final void exit() {
		super.exit();
	}

	public final void startLightFlash() {
		int platform = PlatformDetector.detectPlatform();
		// Backlight control runs only on platform code 3, and an existing timer is cancelled first
		// so two never run at once.
		if (platform != 3) {
			return;
		}
		if (null != lightTimer) {
			lightTimer.cancel();
			lightTimer = null;
		}
		lightTimer = new Timer();
		// Ticks every 10 s after a 10 s delay. It flashes every 6th tick (one minute) and stops
		// after suppression/10 ticks. For example, 600 gives 60 ticks, so 10 minutes.
		lightTimer.schedule(new TimerTask() {
			public int ticks = 0;

			public final void run() {
				try {
					// Read on every tick, so a change made in settings takes effect while the
					// timer runs.
					int suppression = SettingsStore.getInt("SCREENSAVER_SUPPRESSION", 600);
					if (suppression == 0) {
						cancel();
					}
					DeviceControl.setLights(0, 100);
					ticks++;
					if (ticks % 6 == 0) {
						DeviceControl.flashLights(1000);
					}
					if (ticks >= suppression / 10) {
						DeviceControl.setLights(0, 0);
						cancel();
					}
				} catch (Throwable t) {
				}
			}
		}, 10000L, 10000L);
	}

	public final void stopLightFlash() {
		if (null != lightTimer) {
			lightTimer.cancel();
			lightTimer = null;
		}
	}

	public final void vibrate() {
		try {
			display.vibrate(200);
		} catch (Throwable t) {
		}
	}

	public final void playTone() {
		try {
			Manager.playTone(100, 1000, 100);
		} catch (Throwable t) {
		}
	}
}
