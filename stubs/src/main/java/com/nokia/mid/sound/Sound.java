/*
 * Stand-in for the handset's Nokia sound API (com.nokia.mid.sound), which no registry serves. It
 * keeps the sound's state and hands sampled sound on to MMAPI; tone data (Nokia ringing tones) has
 * no MMAPI player here, so it only changes state.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private int state = SOUND_UNINITIALIZED;
    private Player player;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        stop();
        player = null;
        if (type == FORMAT_WAV && data != null) {
            try {
                player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            } catch (Exception e) {
                player = null;
            }
        }
        state = SOUND_STOPPED;
    }

    /** Plays the sound loop times; 0 plays it until stop(). */
    public void play(int loop) {
        state = SOUND_PLAYING;
        if (player != null) {
            try {
                player.setLoopCount(loop == 0 ? -1 : loop);
                player.start();
            } catch (Exception e) {
                // A sound that cannot play stays silent, as on a handset without audio.
            }
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                // nothing is playing
            }
        }
        if (state == SOUND_PLAYING) {
            state = SOUND_STOPPED;
        }
    }

    public int getState() {
        if (state == SOUND_PLAYING && player != null && player.getState() != Player.STARTED) {
            state = SOUND_STOPPED;
        }
        return state;
    }
}
