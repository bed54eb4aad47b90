package unnamed;

public interface ActionHandler {
	
	boolean isReady();
	
	void setPaused(boolean flag);
	
	void drawRegion(int x, int y, int width, int dir);
	
	void moveTo(int panel, int state);
	
	void setState(int state);

	void resize(int width, int height);
	
	boolean isAllowed(int command);
}
