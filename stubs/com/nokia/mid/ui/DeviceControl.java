package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API, which no registry serves: the backlight control. The
 * emulator has no backlight, so it does nothing.
 */
public class DeviceControl {

    public static void setLights(int light, int level) {
    }
}
