/*
 * Stand-in for the Nokia UI API's Sound, which no package registry serves. The buzzer is a
 * device, so this only keeps the tune it was given and whether it is playing.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private final byte[] data;
    private final int type;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loops) {
        // Stays playing; Nokia's stops when done.
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
