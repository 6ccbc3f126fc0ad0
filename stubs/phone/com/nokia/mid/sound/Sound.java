// Stand-in for Nokia's com.nokia.mid.sound.Sound, the phone's sound device, which no registry serves and these
// machines lack: it keeps the sound, its gain and whether it is playing, and makes no noise.
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 2;

    private byte[] data;
    private int type;
    private int gain = 255;
    private boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
        this.playing = false;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }
}
