/*
 * Stand-in for the Nokia UI API's DeviceControl, which no package registry serves. The vibrator
 * is a device, so this only keeps the state of the last request.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static int vibraFrequency;
    public static long vibraDuration;

    public static void startVibra(int frequency, long duration) {
        vibraFrequency = frequency;
        vibraDuration = duration;
    }
}
