package unnamed;

public interface ActionHandler {
	
	boolean isReady();
	
	void setPaused(boolean on);
	
	void drawRegion(int slot, int resId, int loopCount, int flag);
	
	void moveTo(int channel, int slot);
	
	void setState(int state);

	void resize(int channel, int percent);
	
	boolean isAllowed(int slot);
}
