/*
 * Loads six WAV resources into Nokia Sound objects at construction and plays one at a time: each
 * play method stops every sound first, then starts the chosen one once. The sounds sit in static
 * fields, so all instances share them and a later construction replaces them.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

public class SoundManager {
	public SoundManager(MIDlet m) {
		try {
			// One scratch buffer serves every file, and loadSound copies out only the bytes one
			// read returns, so a file is cut at 5000 bytes.
			byte raw[] = new byte[5000];
			menuSound = loadSound(m, "/menu.wav", raw, Sound.FORMAT_WAV);
			beatSound = loadSound(m, "/beat.wav", raw, Sound.FORMAT_WAV);
			shootSound = loadSound(m, "/shoot.wav", raw, Sound.FORMAT_WAV);
			weavSound = loadSound(m, "/weav.wav", raw, Sound.FORMAT_WAV);
			bulwalkSound = loadSound(m, "/bulwalk.wav", raw, Sound.FORMAT_WAV);
			breakSound = loadSound(m, "/break.wav", raw, Sound.FORMAT_WAV);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Sound loadSound(MIDlet m, String fileName, byte raw[], int type) throws Exception {
		InputStream is = m.getClass().getResourceAsStream(fileName);
		DataInputStream dis = new DataInputStream(is);
		int length = dis.read(raw);
		byte soundData[] = new byte[length];
		System.arraycopy(raw, 0, soundData, 0, soundData.length);
		Sound s = new Sound(soundData, type);
		dis.close();
		return s;
	}

	public void stopAll() {
		menuSound.stop();
		beatSound.stop();
		shootSound.stop();
		weavSound.stop();
		bulwalkSound.stop();
		breakSound.stop();
	}
	
	public void playBulwalk() {
		stopAll();
		playSound(bulwalkSound);
	}
	
	public void playMenu() {
		stopAll();
		playSound(menuSound);
	}
	
	public void playBeat() {
		stopAll();
		playSound(beatSound);
	}
	
	public void playShoot() {
		stopAll();
		playSound(shootSound);
	}
	
	public void playWeav() {
		stopAll();
		playSound(weavSound);
	}
	
	public void playBreak() {
		stopAll();
		playSound(breakSound);
	}
	
	public void playSound(Sound s) {
		if (s.getState() != Sound.SOUND_PLAYING) {
			s.play(1);
		}
	}
	
	static Sound menuSound;
	static Sound beatSound;
	static Sound shootSound;
	static Sound weavSound;
	static Sound bulwalkSound;
	static Sound breakSound;
}
