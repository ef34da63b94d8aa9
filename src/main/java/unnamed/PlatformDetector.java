package unnamed;

public final class PlatformDetector {

	/**
	 * -1 means not yet detected; every path through detectPlatform stores a code, so detection
	 * runs at most once unless setPlatform is called again.
	 */
	private static int platform = -1;

	public static int setPlatform(int value) {
		platform = value;
		return platform;
	}

	public static int detectPlatform() {
		String platformString;
		int platformNo;
		
		// return quickly if we already know the platform
		if (platform != -1)
			return platform;
		
		// without this property the platform is unknown
		if ((platformString = System.getProperty("microedition.platform")) == null) {
			return setPlatform(0);
		}
		// look up saved platform, if overridden
		else if ((platformNo = SettingsStore.getInt("PLATFORM", 0)) != 0) {
			return setPlatform(platformNo);
		}
		// known platform exceptions
		else if (platformString.indexOf("Nokia") != -1) {
			return setPlatform(1);
		} else if (platformString.indexOf("SonyEricsson") != -1) {
			return setPlatform(3);
		} else if (platformString.indexOf("RIM Wireless Handheld") != -1) {
			return setPlatform(7);
		}
		
		// need to detect "proprietary" platforms
		else if (System.getProperty("com.siemens.IMEI") != null) {
			return setPlatform(4);
		} else if (System.getProperty("iden.device.model") != null) {
			return setPlatform(6);
		} 
		else {
			try {
				// Samsung
				Class.forName("com.samsung.util.Vibration");
				return setPlatform(5);
			} catch (ClassNotFoundException err) {
				// now we can be Moto
				if (System.getProperty("funlights.product") != null) {
					return setPlatform(2);
				} else if (System.getProperty("Cell ID") != null) {
					return setPlatform(2);
				} else if (System.getProperty("Battery Level") != null) {
					return setPlatform(2);
				} else {
					try {
						Class.forName("com.motorola.multimedia.Vibrator");
						return setPlatform(2);
					} catch (ClassNotFoundException err2) {
						try {
							Class.forName("com.motorola.multimedia.Lighting");
							return setPlatform(2);
						} catch (ClassNotFoundException err3) {
							try {
								Class.forName("com.motorola.funlight.FunLight");
								return setPlatform(2);
							} catch (ClassNotFoundException err4) {
								try {
									// Sprint
									Class.forName("com.sprintpcs.util.System");
									return setPlatform(8);
								} catch (ClassNotFoundException err5) {
								}
							}
						}
					}
				}
			}
		}

		//If we can't detect precisely, then default to j2me for J2ME-standard devices
		if (System.getProperty("microedition.platform").equals("j2me")) {
			return setPlatform(2);
		} else 
			return setPlatform(0);
	}
}
