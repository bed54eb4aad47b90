package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

import app.deck.BaseCanvas;

/**
 * The game's sounds, one MMAPI player per slot, played one at a time. Where the audio fails
 * (no device) the game goes on silently.
 */
public final class ActionQueue implements ActionHandler {

	/** The loaded sounds and how often each plays (-1 for ever). */
	private javax.microedition.media.Player[] players;
	/**
	 * Passed to setLoopCount, where 0 is refused and that sound does not play.
	 */
	private int[] loops;

	/** The sound playing or last played. */
	private javax.microedition.media.Player current;

	/** Whether sound is on. */
	private boolean soundOn;

	/** Volume in percent. */
	private int volume = 100;

	public ActionQueue(BaseCanvas owner, int slots) {
		players = new javax.microedition.media.Player[slots];
		loops = new int[slots];
	}

	/** Loads the sound resource resId into the slot; flag is not used. */
	public void loadSound(int slot, int resId, int loopCount, int flag) {
		byte[] data = SpriteBank.getBytes(resId);
		loops[slot] = loopCount;
		try {
			// MIDI data starts with "MThd"; anything else is played as WAV. Data shorter than 4
			// bytes leaves the slot empty.
			String type = "MThd".equals(new String(data, 0, 4)) ? "audio/midi" : "audio/x-wav";
			players[slot] = Manager.createPlayer(new ByteArrayInputStream(data), type);
			// If prefetch fails, the player is still kept in the slot.
			players[slot].prefetch();
		} catch (Throwable e) {
			// no sound
		}
	}

	/** Plays the slot, when sound is on, in place of what plays. */
	public void playSound(int channel, int slot) {
		if (!soundOn) {
			return;
		}
		// Only one sound plays; the one before is stopped and wound back.
		stop();
		current = players[slot];
		if (current == null) {
			return;
		}
		try {
			current.setLoopCount(loops[slot]);
			// The volume belongs to each player, so it is set again on every play.
			applyVolume();
			current.start();
		} catch (Throwable e) {
			// no sound
		}
	}

	/** Stops the sound. */
	public void stopSound(int state) {
		stop();
	}

	/** Turns sound on (true) or off (false, which stops it). */
	public void setSoundOn(boolean on) {
		soundOn = on;
		if (!on) {
			stop();
		}
	}

	/** Whether sound is on. */
	public boolean isSoundOn() {
		return soundOn;
	}

	/** Whether the slot is playing. */
	public boolean isPlaying(int slot) {
		return players[slot] != null
				&& players[slot].getState() == javax.microedition.media.Player.STARTED;
	}

	/** Sets the volume in percent. */
	public void setVolume(int channel, int percent) {
		// Kept even if it cannot be applied now; the next play applies it.
		volume = percent;
		try {
			applyVolume();
		} catch (Throwable e) {
			// no volume control
		}
	}

	private void applyVolume() {
		if (current != null) {
			VolumeControl control = (VolumeControl) current.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
			}
		}
	}

	/** Stops what plays and winds it back to its start. */
	private void stop() {
		if (current != null) {
			try {
				current.stop();
				current.setMediaTime(0);
			} catch (Throwable e) {
				// nothing to stop
			}
		}
	}
}
