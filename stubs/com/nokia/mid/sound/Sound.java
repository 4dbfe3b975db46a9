package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia UI API, which no registry serves: the speaker. It is silent, and a
 * sound is over as soon as it is played.
 */
public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void play(int loops) {
    }

    public void stop() {
    }

    public int getState() {
        // 1 is stopped, 0 playing
        return 1;
    }

    public void setGain(int gain) {
    }
}
