/*
 * Stand-in for the phone's own Nokia sound API, which no registry serves. The phone's sound
 * device is not rebuilt: this Sound stays silent, but tells its listener of state changes as the
 * phone does. A play with a finite loop count ends by itself shortly after play has returned.
 */
package com.nokia.mid.sound;

import java.util.Timer;
import java.util.TimerTask;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    /** How long one silent loop lasts. */
    private static final long LOOP_MILLIS = 100;
    private static final Timer timer = new Timer();

    private SoundListener listener;
    private boolean playing;
    private int playCount;

    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    /** loops 0 repeats until stop. */
    public void play(int loops) {
        final int thisPlay;
        synchronized (this) {
            thisPlay = ++playCount;
        }
        changeState(true);
        if (loops > 0)
            timer.schedule(new TimerTask() {
                public void run() {
                    synchronized (Sound.this) {
                        if (thisPlay != playCount)
                            return;
                    }
                    changeState(false);
                }
            }, LOOP_MILLIS * loops);
    }

    public void stop() {
        synchronized (this) {
            playCount++;
        }
        changeState(false);
    }

    private void changeState(boolean nowPlaying) {
        synchronized (this) {
            if (playing == nowPlaying)
                return;
            playing = nowPlaying;
        }
        if (listener != null)
            listener.soundStateChanged(this, nowPlaying ? SOUND_PLAYING : SOUND_STOPPED);
    }
}
