/*
 * Stand-in for the phone's light control API, which no emulator here has: it prints what it is
 * asked to do.
 */
package com.nokia.mid.ui;

/**
 * Prints only; touches no lights.
 */
public class DeviceControl {
    public static void setLights(int num, int level) {
        System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
    }

    public static void flashLights(long duration) {
        System.out.println("DeviceControl.flashLights(" + duration + ")");
    }
}
