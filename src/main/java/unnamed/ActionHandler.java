/*
 * The sound controls of the game: an on/off switch, loading, playing, stopping, volume and play
 * status.
 */
package unnamed;

public interface ActionHandler {
	
	boolean isSoundOn();
	
	void setSoundOn(boolean on);
	
	void loadSound(int slot, int resId, int loopCount, int flag);
	
	void playSound(int channel, int slot);
	
	void stopSound(int state);

	void setVolume(int channel, int percent);
	
	boolean isPlaying(int slot);
}
