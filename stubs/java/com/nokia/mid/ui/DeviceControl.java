/*
 * Stand-in for the phone's Nokia UI API class (com.nokia.mid.ui.DeviceControl), which no package serves.
 * Only the call the app makes, setLights, is here; the emulator has no backlight, so it just records the level.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    /** The level last set for each light, as a phone would hold it. */
    private static final int[] levels = new int[4];

    public static void setLights(int num, int level) {
        levels[num] = level;
    }
}
