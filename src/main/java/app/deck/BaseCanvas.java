package app.deck;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.DitherRenderer;
import unnamed.Renderable;

/**
 * The framework canvas of the deck (MainCanvas) and the game (Globals). A Settings thread runs the
 * loop: it hands over system events (0 start, 1 hidden, 2 shown, 3 exit, 4 size changed, 5 sound
 * may resume), calls onTick and draws render into an off-screen frame that paint shows. Keys are
 * kept by logical code (1 up, 6 down, 2 left, 5 right, 8 fire, 16-25 digits, 26 '*', 28 '#', 27 and
 * 29 soft keys, 30-34 the raw navigation keys, 4 and 15 delete and clear) and latched by pollInput.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {
	/** Milliseconds one pass of the loop aims at. */
	static final int FRAME_MS = 40;

	/** Number of logical key codes. */
	static final int KEYS = 35;

	/**
	 * Four sizes so that any two-bit size field maps to a font; size 3 gives large as well.
	 */
	static final int[] FONT_SIZES = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE, Font.SIZE_LARGE };

	static final int[] FONT_STYLES = { Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_ITALIC, Font.STYLE_UNDERLINED };

	public MIDlet midlet;

	volatile HttpFetcher activeFetcher;

	public static String currentCall;

	public static byte[] readBuffer;

	public static int readPos;

	public static byte[] overrideData;

	public static int overrideOffset;

	public static byte[] writeBuffer;

	public static int writePos;

	/** Option bits flipped by toggleOption; bit 3 set turns vibration off. */
	static int options;

	/**
	 * Shared by every canvas, so the MIDlet is ended at most once.
	 */
	private static boolean ended;

	/**
	 * Stays null after a failed load, so the next getText tries again.
	 */
	private static String[] texts;

	private Thread loop;

	private volatile boolean running;

	private volatile boolean shown;

	private final Vector events = new Vector();

	private final Vector responses = new Vector();

	private long lastFrame;

	private int elapsed;

	private Image frame;

	private boolean redraw = true;

	private int viewWidth;

	private int viewHeight;

	private int topOffset;

	/**
	 * Also the lock for all the key arrays and the two any-press flags.
	 */
	private final boolean[] down = new boolean[KEYS];

	private final int[] presses = new int[KEYS];

	private final int[] releases = new int[KEYS];

	/**
	 * Counted on the platform's key thread and moved into presses and releases by pollInput.
	 */
	private final int[] pendingPresses = new int[KEYS];

	private final int[] pendingReleases = new int[KEYS];

	private boolean anyPress;

	private boolean pendingAnyPress;

	private final Vector pointerEvents = new Vector();

	private int[] pointerEvent = new int[3];

	private boolean pointerEnabled;

	private int pointerAreaX, pointerAreaY, pointerAreaW, pointerAreaH;

	private Font font = Font.getDefaultFont();

	private Sprite[] glyphs;

	private byte[] fontTable;

	private final Hashtable animations = new Hashtable();

	private final int[] animationIds = new int[16];

	private final int[] animationTimes = new int[16];

	private Renderable gradients;

	public BaseCanvas(MIDlet midlet) {
		this.midlet = midlet;
		// Full-screen mode is set before the size is read, so the view starts at the size of the
		// whole screen.
		setFullScreenMode(true);
		viewWidth = getWidth();
		viewHeight = getHeight();
		running = true;
	}

	/** Forgets all key and pointer input. */
	protected void init() {
		clearInput();
		clearPointerEvents();
	}

	/** Holds (true) or frees every Settings thread, the loop among them. */
	protected void setLocked(boolean locked) {
		Settings.paused = locked;
	}

	public void onState(int event) {
		// After being shown again or resized, the next render must draw the whole screen.
		if (event == 2 || event == 4) {
			refresh();
		}
	}

	public void onTick() {
	}

	public void render(Graphics g) {
	}

	public void onResponse(int status, byte[] data) {
	}

	/** Raises a system event now; 3 stops the loop and ends the MIDlet. */
	public void changeState(int event) {
		if (event == 3) {
			// A second exit returns here without reaching onState or notifyDestroyed.
			if (!running) {
				return;
			}
			running = false;
		}
		onState(event);
		if (event == 3 && !ended) {
			ended = true;
			// notifyDestroyed does not call destroyApp, so it is called here first.
			if (midlet instanceof DeckMIDlet) {
				((DeckMIDlet) midlet).destroyApp(true);
			}
			midlet.notifyDestroyed();
		}
	}

	/** Hands the URL to the platform; true when the MIDlet must exit first. */
	protected boolean platformRequest(String url) throws ConnectionNotFoundException {
		return midlet.platformRequest(url);
	}

	public void showNotify() {
		if (!shown) {
			shown = true;
			if (loop == null) {
				// Start goes to the front, so a size change queued before the first show is
				// handled after it.
				events.insertElementAt(new Integer(0), 0);
				loop = new Settings(this);
				loop.start();
			} else {
				// When shown again: first the shown event, then the event that lets sound resume.
				events.addElement(new Integer(2));
				events.addElement(new Integer(5));
			}
		}
	}

	public void hideNotify() {
		if (shown) {
			shown = false;
			events.addElement(new Integer(1));
		}
	}

	protected void sizeChanged(int w, int h) {
		events.addElement(new Integer(4));
	}

	public void run() {
		while (running) {
			long now = System.currentTimeMillis();
			// Events are handled before the tick; an exit raised by one stops the draining.
			while (running && events.size() > 0) {
				int event = ((Integer) events.elementAt(0)).intValue();
				events.removeElementAt(0);
				onState(event);
			}
			if (shown && running) {
				// On the first pass lastFrame is 0, so the gap is huge and reads as 100; a 2000 ms
				// stall also gives 100.
				elapsed = (int) Math.min(100, now - lastFrame);
				lastFrame = now;
				onTick();
				paintFrame();
				repaint();
				serviceRepaints();
			} else {
				// While hidden, lastFrame keeps pace, so the time spent hidden is not counted on
				// the first frame after.
				lastFrame = now;
			}
			try {
				// Sleeps the rest of the 40 ms, but at least 5: a pass of 12 ms sleeps 28, a pass
				// of 50 ms sleeps 5.
				sleepMillis(Math.max(5, FRAME_MS - (System.currentTimeMillis() - now)));
			} catch (InterruptedException e) {
				// the next pass comes sooner
			}
		}
	}

	private void paintFrame() {
		// A new frame after a size change starts empty, so the next render must draw everything.
		if (frame == null || frame.getWidth() != getWidth() || frame.getHeight() != getHeight()) {
			frame = Image.createImage(getWidth(), getHeight());
			redraw = true;
		}
		Graphics g = frame.getGraphics();
		g.translate(0, topOffset);
		// The clip starts at -topOffset, so the room above the view can still be drawn after the
		// translation.
		g.setClip(0, -topOffset, getWidth(), getHeight());
		render(g);
		// needsRedraw is true for one render only.
		redraw = false;
	}

	protected void paint(Graphics g) {
		if (frame != null) {
			// Nothing is drawn until the loop has made the first frame.
			g.drawImage(frame, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
	}

	/** Milliseconds between the last two frames, at most 100. */
	public int getElapsed() {
		return elapsed;
	}

	/** Latches the input since the last poll and hands over an HTTP answer. */
	public void pollInput() {
		synchronized (down) {
			for (int k = 0; k < KEYS; k++) {
				// A release that came with a press in the same frame shows one poll later, so the
				// press is seen before it.
				int deferred = pendingPresses[k] > 0 && pendingReleases[k] > 0 ? 1 : 0;
				presses[k] = pendingPresses[k];
				releases[k] = pendingReleases[k] - deferred;
				pendingPresses[k] = 0;
				pendingReleases[k] = deferred;
			}
			anyPress = pendingAnyPress;
			pendingAnyPress = false;
		}
		// Answers are handed over on the thread that polls, after the keys are latched.
		while (responses.size() > 0) {
			Object[] response = (Object[]) responses.elementAt(0);
			responses.removeElementAt(0);
			onResponse(((Integer) response[0]).intValue(), (byte[]) response[1]);
		}
	}

	public int getScreenWidth() {
		return getWidth();
	}

	public int getScreenHeight() {
		return getHeight();
	}

	public boolean isReady() {
		return shown;
	}

	public void releaseMemory() {
		System.gc();
	}

	/** Forgets the keys that opened the browser. */
	public void pauseForBrowser() {
		clearInput();
	}

	public void toggleOption(int option) {
		options ^= 1 << option;
	}

	// ------------------------------------------------------------------ keys

	/** The logical codes of a raw key code: its own code and, for the d-pad, the game action. */
	private int[] logicalKeys(int raw) {
		// The digit codes run in sequence: KEY_NUM5 gives 21.
		if (raw >= KEY_NUM0 && raw <= KEY_NUM9) {
			return new int[] { 16 + raw - KEY_NUM0 };
		}
		switch (raw) {
		case KEY_STAR:
			return new int[] { 26 };
		case KEY_POUND:
			return new int[] { 28 };
		// Each d-pad key gives its game action (UP 1, DOWN 6, LEFT 2, RIGHT 5, FIRE 8) and its raw
		// code 30-34.
		case -1:
			return new int[] { UP, 30 };
		case -2:
			return new int[] { DOWN, 31 };
		case -3:
			return new int[] { LEFT, 32 };
		case -4:
			return new int[] { RIGHT, 33 };
		case -5:
			return new int[] { FIRE, 34 };
		case -6:
			return new int[] { 27 };
		case -7:
			return new int[] { 29 };
		case -8:
			return new int[] { 15 };
		case 8:
			return new int[] { 4 };
		}
		// getGameAction throws on a code the device does not know; only actions 1-34 are kept.
		try {
			int action = getGameAction(raw);
			if (action > 0 && action < KEYS) {
				return new int[] { action };
			}
		} catch (Exception e) {
			// not a key of this device
		}
		// A key with no logical code is ignored.
		return new int[0];
	}

	protected void keyPressed(int raw) {
		int[] codes = logicalKeys(raw);
		synchronized (down) {
			for (int i = 0; i < codes.length; i++) {
				down[codes[i]] = true;
				pendingPresses[codes[i]]++;
				pendingAnyPress = true;
			}
		}
	}

	/** Takes a raw key code from the platform or a logical code (1-34) from the deck. */
	public void keyReleased(int code) {
		// Codes 1-34 are taken as logical; any other code is mapped through logicalKeys.
		int[] codes = code > 0 && code < KEYS ? new int[] { code } : logicalKeys(code);
		synchronized (down) {
			for (int i = 0; i < codes.length; i++) {
				down[codes[i]] = false;
				pendingReleases[codes[i]]++;
			}
		}
	}

	/** Down now or pressed since the last poll. */
	public boolean isKeyHeld(int code) {
		// A tap released before the poll still reads as held for that poll.
		return down[code] || presses[code] > 0;
	}

	public boolean hasKey(int code) {
		return presses[code] > 0;
	}

	public boolean wasKeyReleased(int code) {
		return releases[code] > 0;
	}

	public int getPressCount(int code) {
		return presses[code];
	}

	public boolean isAnyKeyPressed() {
		return anyPress;
	}

	/** Forgets all key input; keys still down count as up until pressed again. */
	public void clearInput() {
		synchronized (down) {
			for (int k = 0; k < KEYS; k++) {
				// A key still down reads as up; its later release only adds a release count.
				down[k] = false;
				presses[k] = 0;
				releases[k] = 0;
				pendingPresses[k] = 0;
				pendingReleases[k] = 0;
			}
			anyPress = false;
			pendingAnyPress = false;
		}
	}

	// ------------------------------------------------------------------ pointer

	private void addPointerEvent(int type, int x, int y) {
		// A pointer press counts as a key press even outside the area or while the pointer is off.
		if (type == 1) {
			pendingAnyPress = true;
		}
		// The area is half-open: x from pointerAreaX up to pointerAreaX + pointerAreaW - 1.
		if (pointerEnabled && x >= pointerAreaX && y >= pointerAreaY && x < pointerAreaX + pointerAreaW
				&& y < pointerAreaY + pointerAreaH) {
			pointerEvents.addElement(new int[] { type, x, y });
		}
	}

	protected void pointerPressed(int x, int y) {
		addPointerEvent(1, x, y);
	}

	protected void pointerDragged(int x, int y) {
		addPointerEvent(2, x, y);
	}

	protected void pointerReleased(int x, int y) {
		addPointerEvent(3, x, y);
	}

	public void resetPointer() {
		// After a reset, the type and both coordinates read 0.
		pointerEvent = new int[3];
	}

	public void setPointerArea(int x, int y, int w, int h) {
		pointerAreaX = x;
		pointerAreaY = y;
		pointerAreaW = w;
		pointerAreaH = h;
	}

	public void setPointerEnabled(boolean enabled) {
		pointerEnabled = enabled;
	}

	public void clearPointerEvents() {
		pointerEvents.removeAllElements();
	}

	public int getPointerEventCount() {
		return pointerEvents.size();
	}

	public void nextPointerEvent() {
		// Throws on an empty queue; check getPointerEventCount first.
		pointerEvent = (int[]) pointerEvents.elementAt(0);
		pointerEvents.removeElementAt(0);
	}

	public int getPointerEventType() {
		return pointerEvent[0];
	}

	public int getPointerX() {
		return pointerEvent[1];
	}

	public int getPointerY() {
		return pointerEvent[2];
	}

	// ------------------------------------------------------------------ fonts and text

	/**
	 * Selects a system font: (size << 2) | style, size 0 small, 1 medium, 2 large, style 0 plain, 1
	 * bold, 2 italic, 3 underlined. A font table from loadFont maps the id first.
	 */
	public void setFont(int id) {
		// Any font choice drops the bitmap font.
		glyphs = null;
		if (fontTable != null && id >= 0 && id < fontTable.length) {
			id = fontTable[id];
		}
		// Id 6 = (1 << 2) | 2: style 6 & 3 = 2, italic; size (6 >> 2) & 3 = 1, medium.
		font = Font.getFont(Font.FACE_SYSTEM, FONT_STYLES[id & 3], FONT_SIZES[(id >> 2) & 3]);
	}

	/** Draws text with these sprites, glyph = char - 32; null returns to the system font. */
	public void setBitmapFont(Sprite[] glyphs) {
		this.glyphs = glyphs;
	}

	/** Loads the font table (one id byte per font) of a resource and selects font 0. */
	public void loadFont(int id) {
		fontTable = loadResource(id);
		setFont(0);
	}

	private Sprite glyph(char c) {
		int index = c - 32;
		// A char outside the table is drawn with glyph 0, the one for ' '.
		return glyphs[index >= 0 && index < glyphs.length ? index : 0];
	}

	public int getFontHeight() {
		// Glyph 0 sets the line height of a bitmap font.
		return glyphs != null ? glyphs[0].height : font.getHeight();
	}

	public int charsWidth(char[] chars, int offset, int length) {
		if (glyphs == null) {
			return font.charsWidth(chars, offset, length);
		}
		int width = 0;
		for (int i = offset; i < offset + length; i++) {
			width += glyph(chars[i]).width;
		}
		return width;
	}

	public int getStringWidth(String s) {
		return charsWidth(s.toCharArray(), 0, s.length());
	}

	public int charWidth(char c) {
		return charsWidth(new char[] { c }, 0, 1);
	}

	public void drawChars(Graphics g, char[] chars, int offset, int length, int x, int y, int anchor) {
		if (glyphs == null) {
			g.setFont(font);
			g.drawChars(chars, offset, length, x, y, anchor);
			return;
		}
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= charsWidth(chars, offset, length);
		} else if ((anchor & Graphics.HCENTER) != 0) {
			// Centring moves x left by half the width, rounded down: 25 px moves it 12.
			x -= charsWidth(chars, offset, length) >> 1;
		}
		// BASELINE is placed like BOTTOM: the glyphs hang above y.
		if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
			y -= getFontHeight();
		}
		for (int i = offset; i < offset + length; i++) {
			Sprite s = glyph(chars[i]);
			s.paint(g, x, y, 0);
			x += s.width;
		}
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		drawChars(g, s.toCharArray(), 0, s.length(), x, y, anchor);
	}

	/** The game's text of this id, from the text table /texts (u16 count, count UTF strings). */
	public String getText(int id) {
		if (texts == null) {
			try {
				// A missing resource gives a null stream; the failure is caught, logged and
				// returns "".
				DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/texts"));
				String[] table = new String[in.readUnsignedShort()];
				for (int i = 0; i < table.length; i++) {
					table[i] = in.readUTF();
				}
				in.close();
				texts = table;
			} catch (Exception e) {
				logError(e, "Loading /texts");
				return "";
			}
		}
		// id must lie between 0 and the count minus 1.
		return texts[id];
	}

	// ------------------------------------------------------------------ the game's view

	public void setViewSize(int w, int h) {
		viewWidth = w;
		viewHeight = h;
	}

	public int getViewWidth() {
		return viewWidth;
	}

	public int getViewHeight() {
		return viewHeight;
	}

	/** Moves the bottom of the view (its height). */
	public void setViewHeight(int h) {
		viewHeight = h;
	}

	/** Room above the view: the frame's Graphics is moved down by it. */
	public void setTopOffset(int y) {
		topOffset = y;
	}

	/** Restores the frame's translation and clips to the view. */
	public void resetGraphics(Graphics g) {
		// Brings the translation back to (0, topOffset) from whatever it was.
		g.translate(-g.getTranslateX(), topOffset - g.getTranslateY());
		resetClip(g);
	}

	public void resetClip(Graphics g) {
		// The clip is in view coordinates, below the room kept by topOffset.
		g.setClip(0, 0, viewWidth, viewHeight);
	}

	/** True during a paint that must draw the whole screen. */
	public boolean needsRedraw() {
		return redraw;
	}

	public void refresh() {
		redraw = true;
	}

	/** A vertical gradient from color c1 at the top to c2 at the bottom. */
	public void drawGradient(Graphics g, int x, int y, int w, int h, int c1, int c2) {
		if (gradients == null) {
			gradients = new DitherRenderer();
		}
		gradients.paint(g, x, y, w, h, c1, c2, false);
	}

	public void drawGradient(Image image, int x, int y, int w, int h, int c1, int c2) {
		drawGradient(image.getGraphics(), x, y, w, h, c1, c2);
	}

	/** Vibrates for that many frames. */
	public void vibrate(int frames) {
		if (isVibrateEnabled()) {
			// 5 frames vibrate for 200 ms.
			Display.getDisplay(midlet).vibrate(frames * FRAME_MS);
		}
	}

	public boolean isVibrateEnabled() {
		// Vibration is on until toggleOption(3) sets bit 3.
		return (options & 8) == 0;
	}

	/** One byte per char of the string. */
	public static byte[] loadBytes(String s) {
		byte[] bytes = new byte[s.length()];
		for (int i = 0; i < bytes.length; i++) {
			// Only the low 8 bits of each char are kept.
			bytes[i] = (byte) s.charAt(i);
		}
		return bytes;
	}

	// ------------------------------------------------------------------ resources

	/** Reads a pack from the stream, or frees the pack on null. */
	public void openResourcePack(DataInputStream stream) {
		if (stream == null) {
			ResourceStore.closePack();
		} else {
			ResourceStore.openPack(stream);
		}
	}

	public byte[] loadResource(int id) {
		return ResourceStore.loadBytes(id);
	}

	public Sprite[] loadSprites(int id) {
		return ResourceStore.loadGobs(id);
	}

	public Image loadImage(int id) {
		return ResourceStore.loadImage(id);
	}

	/** An animation resource is u16 frame count, then per frame u16 sprite index and u16 ms. */
	public void loadAnimation(int id) {
		byte[] data = loadResource(id);
		// Count 3 gives 6 ints, read from bytes 2 to 13.
		int[] frames = new int[((data[0] & 255) << 8 | data[1] & 255) * 2];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = (data[2 + 2 * i] & 255) << 8 | data[3 + 2 * i] & 255;
		}
		animations.put(new Integer(id), frames);
	}

	public void startAnimation(int slot, int id, int start) {
		animationIds[slot] = id;
		animationTimes[slot] = start;
	}

	public void updateAnimation(int slot, int ms) {
		animationTimes[slot] += ms;
	}

	/** Draws the frame the slot's animation shows now with the given sprites. */
	public void drawAnimation(Graphics g, Sprite[] sprites, int slot, int x, int y, int transform) {
		int[] frames = (int[]) animations.get(new Integer(animationIds[slot]));
		if (frames == null || sprites == null) {
			return;
		}
		int total = 0;
		for (int i = 1; i < frames.length; i += 2) {
			total += frames[i];
		}
		// With durations 100, 50 and 100 the total is 250; at 380 ms, t = 130, past frame 0 by 30,
		// so frame 1 shows. A total of 0 shows frame 0.
		int t = total > 0 ? animationTimes[slot] % total : 0;
		int i = 0;
		// Stops at the last pair, so that pair takes any time left over.
		while (i < frames.length - 2 && t >= frames[i + 1]) {
			t -= frames[i + 1];
			i += 2;
		}
		// Each sprite index in the animation must lie within sprites.
		sprites[frames[i]].paint(g, x, y, transform);
	}

	// ------------------------------------------------------------------ HTTP

	public void post(String url, String headers, byte[] body) {
		HttpFetcher fetcher = new HttpFetcher();
		fetcher.owner = this;
		fetcher.url = url;
		fetcher.headers = headers;
		fetcher.body = body;
		// Only the latest request is kept for cancelPending.
		activeFetcher = fetcher;
		fetcher.start();
	}

	/** Aborts the request in flight and drops an answer not yet handed over. */
	public void cancelPending() {
		HttpFetcher fetcher = activeFetcher;
		activeFetcher = null;
		responses.removeAllElements();
		if (fetcher != null) {
			fetcher.closeStreams();
		}
	}

	public void stopRequests() {
		cancelPending();
	}

	/** Frees the framework's buffers and the resource pack and rewinds the byte cursors. */
	public void clearBuffers() {
		readPos = 0;
		writePos = 0;
		overrideData = null;
		overrideOffset = 0;
		responses.removeAllElements();
		ResourceStore.closePack();
	}

	/** Queues the answer; pollInput hands it to onResponse on the loop thread. */
	static void onHttpResponse(BaseCanvas owner, int status, byte[] content) {
		// Called from the fetcher's thread; Vector's methods are synchronized.
		owner.responses.addElement(new Object[] { new Integer(status), content });
	}

	public static void sleepMillis(long ms) throws InterruptedException {
		Settings.sleepUnlessPaused(ms);
	}

	public static void logError(Throwable t, String message) {
		// currentCall, when set, names the call in progress.
		System.out.println(currentCall != null ? message + " in " + currentCall : message);
		if (t != null) {
			t.printStackTrace();
		}
	}

	// ------------------------------------------------------------------ byte cursors

	public static byte readByte() {
		return readBuffer[readPos++];
	}

	public static short readShort() {
		// Operands are evaluated left to right, so the first byte is the high one: 0xFE, 0xD4
		// gives -300.
		return (short) ((readByte() & 255) << 8 | readByte() & 255);
	}

	public static int readInt() {
		// The low half is masked so its sign does not fill the upper bits.
		return readShort() << 16 | readShort() & 0xffff;
	}

	public static long readLong() {
		return (long) readInt() << 32 | readInt() & 0xffffffffL;
	}

	/** The next byte of the status data, 0 past its end or without data. */
	private static int statusByte() {
		if (overrideData == null || overrideOffset >= overrideData.length) {
			return 0;
		}
		return overrideData[overrideOffset++] & 255;
	}

	public static int nextStatusValue() {
		// Big-endian; bytes past the end read as 0: with 0x12, 0x34 left, the value is 0x12340000.
		return statusByte() << 24 | statusByte() << 16 | statusByte() << 8 | statusByte();
	}

	public static short statusValue() {
		return (short) (statusByte() << 8 | statusByte());
	}

	public static void writeByte(int value) {
		// Keeps the low 8 bits; writeShort, writeInt and writeLong write big-endian through it.
		writeBuffer[writePos++] = (byte) value;
	}

	public static void writeShort(int value) {
		writeByte(value >> 8);
		writeByte(value);
	}

	public static void writeInt(int value) {
		writeShort(value >> 16);
		writeShort(value);
	}

	public static void writeLong(long value) {
		writeInt((int) (value >> 32));
		writeInt((int) value);
	}

	/** A 2-byte length, then one byte per char. */
	public static void writeString(String s) {
		// For chars 1-127 this is the same as DataOutputStream.writeUTF.
		writeShort(s.length());
		for (int i = 0; i < s.length(); i++) {
			writeByte(s.charAt(i));
		}
	}

	// ------------------------------------------------------------------ records

	/** One record store per id. */
	private static String storeName(int id) {
		// Negative ids get their own name: -7 gives "sfffffff9", 7 gives "s7".
		return "s" + Integer.toHexString(id);
	}

	/** The record of this id, null when there is none. */
	public static byte[] readStorage(int id) {
		try {
			RecordStore store = RecordStore.openRecordStore(storeName(id), false);
			try {
				// Each store only ever holds one record, added to a new store, so its id is 1.
				return store.getRecord(1);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			// A store that is not there throws, which gives null.
			return null;
		}
	}

	/** Replaces the record of this id; null deletes it. */
	public static void writeStorage(int id, byte[] data) {
		// The whole store goes, so the new record gets id 1 again.
		deleteStorage(id);
		if (data != null) {
			try {
				RecordStore store = RecordStore.openRecordStore(storeName(id), true);
				store.addRecord(data, 0, data.length);
				store.closeRecordStore();
			} catch (Exception e) {
				logError(e, "Writing record " + storeName(id));
			}
		}
	}

	public static void deleteStorage(int id) {
		try {
			RecordStore.deleteRecordStore(storeName(id));
		} catch (Exception e) {
			// there was none
		}
	}
}
