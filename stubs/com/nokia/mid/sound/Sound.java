// Stand-in for the phone's Nokia Sound API, a device API that no registry serves:
// it hands the WAV bytes to MMAPI. Where the machine has no audio line the sound stays
// silent, and its state still follows play() and stop().
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {
	public static final int FORMAT_WAV = 5;
	public static final int SOUND_PLAYING = 0;
	private static final int SOUND_STOPPED = 1;

	private Player player;
	private int state = SOUND_STOPPED;

	// WAV is the only format the game uses
	public Sound(byte[] data, int type) {
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
		} catch (Exception noAudio) {
			player = null;
		}
	}

	// The game plays each sound once (loops 1), as an MMAPI Player does by default; from its start.
	public void play(int loops) {
		state = SOUND_PLAYING;
		try {
			if (player != null) {
				player.setMediaTime(0);
				player.start();
			}
		} catch (Exception noAudio) {
		}
	}

	public void stop() {
		state = SOUND_STOPPED;
		try {
			if (player != null)
				player.stop();
		} catch (Exception noAudio) {
		}
	}

	/**
	 * Stays playing after the sound ends, unlike Nokia's Sound, which turns to stopped.
	 */
	public int getState() {
		return state;
	}
}
