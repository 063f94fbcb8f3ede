import com.nokia.mid.sound.Sound;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer implements Runnable {
	public static boolean soundEnabled = true, vibrationEnabled = true;

	public static int lastPlayed, pendingSound = -1, queuedSound = -1;

	private static long lastPlayTime; // Sound rate limiting

	public static Player[] midiPlayers = new Player[2]; // MIDI sounds

	public static Sound[] sounds = new Sound[12];

	public static SoundPlayer instance; // Static instance

	public SoundPlayer() {
		instance = this;

		// The created player is not kept
		try {
			Manager.createPlayer(
					AppContext.activity.getClass()
							.getResourceAsStream("/1.mid"), "audio/midi");
		} catch (Exception e) {
		}
	}

	public static final void loadSounds() {
		byte soundBytes[] = null;

		// Load MIDI sounds
		for (int i = 0; i < 1; i++) {
			try {
				midiPlayers[i] = Manager.createPlayer(AppContext.activity
						.getClass().getResourceAsStream("/" + i + ".mid"),
						"audio/midi");

				Thread.yield();
				// Prefetching during loading leaves the player ready before its first start.
				midiPlayers[i].prefetch();
				Thread.yield();
			} catch (Exception exception) {
			}

			AppContext.activity.loadingStep();
		}

		// Load sampled sounds
		for (int i = 2; i < 12; i++) {
			try {
				int length = 0;
				// Each sound gets a fresh 10000-byte buffer, read until it is full or the file ends.
				soundBytes = new byte[10000];
				InputStream in = AppContext.activity
						.getClass()
						.getResourceAsStream("/" + i + ".amr");
				try {
					int n;
					while (length < soundBytes.length && (n = in.read(soundBytes, length, soundBytes.length - length)) > 0) {
						length += n;
					}
				} finally {
					in.close();
				}
				Thread.yield();
			} catch (Exception exception) {
			}
			try {
				sounds[i] = new Sound(soundBytes, 5);

				Thread.yield();
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Calls within 1000 ms of the last play return before pendingSound is cleared, so the request
	 * stays pending for a later call.
	 */
	public static final void triggerSound() {
		// Nothing pending: nothing to play, and the last sound and the window stay as they are
		if (pendingSound == -1)
			return;

		// Sound rate limiter
		if (System.currentTimeMillis() - lastPlayTime < 1000)
			return;

		// Vibration
		if (vibrationEnabled
				&& (pendingSound == 3 || pendingSound == 10))
			try {
				Hardware.display.vibrate(200);
			} catch (Exception exception) {
			}

		// Sound 3 only vibrates
		if (soundEnabled && pendingSound != 3) { 
			// Queue up sound and enable sound player thread
			queuedSound = pendingSound;
			// Each played sound gets its own thread, which reads the single shared queuedSound
			// slot.
			new Thread(instance).start();
			
		}

		// Clear sound and set play time
		pendingSound = -1;
		// The window restarts even when only vibration ran or sound is off.
		lastPlayTime = System.currentTimeMillis();
	}

	public static final void stopSound() {
		if (soundEnabled)
			try {
				// Stop sound currently playing
				if (lastPlayed == 0) {
					midiPlayers[lastPlayed].stop();
					
				} else {
					sounds[lastPlayed].stop();
				}
			} catch (Exception exception) {
			}
	}

	public void run() {
		// Set sound priority
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

		// Start sound
		try {
			// Index 0 and below selects a MIDI player; higher indices select sampled sounds in
			// sounds[].
			if (queuedSound <= 0) {
				// MIDI sound
				midiPlayers[queuedSound].setMediaTime(0);
				midiPlayers[queuedSound].start();
			} else {
				// Sampled sound
				if (lastPlayed >= 0) // Is a sound is already playing?
				{
					try {
						// Stop sound currently playing
						if (lastPlayed <= 0)
							midiPlayers[lastPlayed].stop();
						else
							sounds[lastPlayed].stop();
					} catch (Exception exception) {
					}
				}
				System.out.println("play " + queuedSound);
				// Play the sound
				sounds[queuedSound].play(1);
			}
		} catch (Exception exception) {
		}

		// Recorded even if starting failed, so stopSound targets this index next.
		lastPlayed = queuedSound;
		queuedSound = -1;
	}
}
