// Stand-in for Nokia's sound API (com.nokia.mid.sound), which no registry serves: the speaker is a device,
// so this plays nothing and only keeps the state a tone would have.
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private long duration;
    private long playingUntil;
    private boolean released;

    public Sound(int freq, long duration) {
        init(freq, duration);
    }

    public void init(int freq, long duration) {
        this.duration = duration;
        playingUntil = 0;
    }

    /**
     * Gain is ignored here, unlike Nokia's Sound, which sets the playback volume.
     */
    public void setGain(int gain) {
    }

    public void play(int loops) {
        playingUntil = System.currentTimeMillis() + duration * loops;
    }

    public void stop() {
        playingUntil = 0;
    }

    public void release() {
        stop();
        released = true;
    }

    public int getState() {
        if (released) return SOUND_UNINITIALIZED;
        return System.currentTimeMillis() < playingUntil ? SOUND_PLAYING : SOUND_STOPPED;
    }
}
