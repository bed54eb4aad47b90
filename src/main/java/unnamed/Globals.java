/*
 * Runs a MIDP game canvas as a state machine keyed by an integer scene: updateFrame reads keys and
 * calls one update method for the current scene, and drawScene draws that scene. onTick and render
 * first run a splash and loading sequence, and the game proper starts only once loading ends.
 * Menus come from a packed int program loaded from a resource; pc, a four-slot return stack and
 * the layoutText/drawLines line tables are static state shared across methods. High scores and one
 * saved game are packed into a 63-byte storage record. Every scene change goes through setScene,
 * which resets phase, timers, input and the menu track.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.deck.BaseCanvas;
import app.deck.DeckMIDlet;

/**
	Main game canvas. Holds the game state machine, the menu program,
	text layout, high scores and all in-game rendering.

	Other notable variables:
	- offsetX = number of pixels of padding on the left of the game view
	- showStatus = whether the top bar is visible
	- heldKey = key last held during updateFrame()
	- wide = whether the screen is 240x320
**/
public final class Globals extends BaseCanvas
{
	// timers used by the level goals
	public int timerA;
	public int timerB;

	// current level
	public static int level = 0;

	// milliseconds of the last frame
	public static int frameTime;

	// accumulated frame time, used for key repeat and name entry timing
	public static int idleTime;

	// score reached at the end of the last game (for high score)
	public static int lastScore;

	/**
	 * Sound control used throughout: the on/off flag plus loading, playing, stopping and volume.
	 * Channel 0 carries sound 14, which setScene and onState start for the menu scene.
	 */
	public ActionHandler actions = new ActionQueue(this, 15);

	/**
	 * Set by render at the start of each frame, so drawStatus, drawMenu, drawName and the other
	 * helpers that use it only work while a frame is being drawn.
	 */
	private static Graphics currentGraphics;
	private Image topBar;
	/**
	 * Sprite sets filled by preloadAssets, except frameSprites, which loadLevel picks. digits also
	 * holds the HUD icons at 53 and 54 and the digit glyphs from 55 up.
	 */
	public Sprite[] sprites;
	public Sprite[] frameSprites;
	public Sprite[] meteorSprites;
	public Sprite[] digits;
	public Sprite[] icons;
	public Player player;
	public Vector balls;
	public Vector bullets;
	public Vector sparks;
	public Vector meteors;
	public Vector pieces;
	public Stage stage;
	public TileRenderer tileRenderer;
	public DrawList drawList;

	// screen state
	private volatile int scene;
	private volatile int phase;

	// custom UI text colors
	private int textColor;
	private int shadowColor;

	private int blinkTime = 0;
	private boolean lastBlink;
	private boolean blinkState;
	/**
	 * Base for getTimeElapsed; timeReset and every setScene reset it, so scene timeouts count from
	 * the moment the scene was entered.
	 */
	private volatile long startTime;
	/**
	 * Set per level by loadLevel in milliseconds and reduced by each frame of the play scene.
	 */
	private long timeRemaining;

	// level completion sequence
	private int countdownTime;
	/**
	 * Bonus points still waiting to be moved into the score during the tally scene.
	 */
	private int winAmount;
	private String countdownText = "";

	public static Random rng = new Random(System.currentTimeMillis());
	public static GameScreen gc;
	/**
	 * Set by relayout when 40 spare pixels remain after the large HUD; it takes 40 pixels from the
	 * menu area and makes menu scenes draw the top bar.
	 */
	private static boolean midbar;
	/**
	 * True only for a 240 by 320 screen; it picks 320 instead of 240 as the height of the menu
	 * area.
	 */
	public boolean wide;
	public boolean largeHud;
	public boolean showStatus;

	// ---- TEXT RENDERING ----
	private int textFg = -1;
	private int textBg = 0xFF000000;
	private boolean outlineText = true;
	/**
	 * Pairs of (dx, dy): (0,-1), (-1,0), (1,0), (0,1). drawTextAt draws the text once at each
	 * offset in the outline colour and then draws it on top in the text colour.
	 */
	private static byte[] outlineOffsets = new byte[] { 0, -1, -1, 0, 1, 0, 0, 1 };

	private boolean init;

	public int heldKey = 0;
	public int pressedKey = 0;

	private static final String[] DEFAULT_SCORE_NAMES = new String[] {
	                                                         "XAV", "JUL", "DAV", "EMI", "ALX", "RIC", "JON", "BER"
	};
	/**
	 * Kept in descending order, because insertScore and assessScore both depend on that order.
	 * These values are used whenever the stored record is missing or fails its check.
	 */
	private static final int[] DEFAULT_SCORES = new int[] {
	                                                         3000, 2500, 2250, 2000, 1750, 1500, 1250, 1000
	};
	/**
	 * Eight slots, highest first; insertScore keeps this order and saveScores writes the slots in
	 * this order.
	 */
	public String[] highNames = new String[8];
	public int[] highScores = new int[8];
	/**
	 * -1 means no saved game; isSaved and the Resume entry in drawMenu test for it.
	 */
	public static int savedLevel;
	public static int savedLives;
	public static int savedScore;
	/**
	 * -1 until insertScore stores the rank of the new entry.
	 */
	public static int newRank = -1;

	// menu program and its return stack
	public static int[] program;
	/**
	 * Pushes do sPtr++ before they store, and sPtr stops at 3, so slot 0 is never written by a
	 * push and keeps 0. A return at the bottom therefore goes to instruction 0.
	 */
	public static int[] stack = new int[4];
	public static int sPtr = 0;
	// current menu instruction
	public static int pc;

	/**
	 * Set to the loaded font height on the first tick; it sets menu row spacing and the soft-key
	 * bar height.
	 */
	public static int rowHeight;
	/**
	 * Height of the menu area: 320 or 240, minus one row, minus 40 more when midbar is set.
	 */
	public static int contentHeight;
	public static Sprite activeIcon;
	/**
	 * Text id picked by layoutEntryText; drawMenu uses it as the title when the menu header's
	 * label is 117.
	 */
	public static int iconIdx;

	public String leftLabel;
	public String rightLabel;

	private int pauseSelection = 0;
	private String[] pauseOptions = { "Continue", "Main Menu" };

	// ---- NAME ENTRY ----
	public static String playerName;
	/**
	 * letterPos is the cursor in nameBuf and letterIndex an index into alpha. lastKey is the digit
	 * of the previous key, or -1 when the next key must start a new letter at the cursor.
	 */
	public static int letterPos = 0;
	public static int letterIndex = 0;
	public static int lastKey = -1;
	public static int keyPress;
	public static int lastPress;
	public static byte[] nameBuf;

	// characters per numeric key, negative values separate the keys
	public static final byte[] alpha =
	{ '0', '_', -2, '1', -1, 'A', 'B', 'C', '2', -4, 'D', 'E', 'F', '3', -4, 'G', 'H', 'I', '4', -4, 'J',
	  'K', 'L', '5', -4, 'M', 'N', 'O', '6', -4, 'P', 'Q', 'R', 'S', '7', -5, 'T', 'U', 'V', '8', -4, 'W',
	  'X', 'Y', 'Z', '9', -5, };

	// ---- TEXT LAYOUT (set by layoutText and used by drawLines) ----
	public static int fontSize;
	public static int iDigitWidth;
	public static int textX;
	public static int textY;
	public static int textWidth;
	public static int textHeight;
	public static int scrollLines = 0;
	public static String[] textLines;
	public static String[] dynText;
	/**
	 * One style byte per line. 0x10 selects the large font; 0x20 puts the next line on the same
	 * row and leaves this line out of visibleLines; 0x40 uses colorBorder; 0x80 adds a shadow; 2
	 * aligns left, 8 aligns right, and anything else centres.
	 */
	public static byte[] lineFlags;
	public static int lineCount;
	public static int colorAccent;
	public static int colorBorder;
	/**
	 * Index of the first scrolled line. drawLines sets atEnd once the last line has been drawn,
	 * and that stops further downward scrolling.
	 */
	public static int firstLine;
	public static int visibleLines;
	public static boolean atEnd;

	/**
	 * Lets onTick load the font and run the first layout exactly once.
	 */
	private boolean firstFrame = true;
	private Image gradient = null;

	// HUD state
	private boolean showScore;
	private boolean showLives;
	/**
	 * Values last drawn into the large HUD band; drawHud redraws only the half whose value has
	 * changed.
	 */
	private int lcdScore;
	private int lcdLives;
	public int hudTime;
	/**
	 * drawHud computes the icon and digit positions once, on its first call.
	 */
	private boolean hudLayoutDone;
	private int digitsY;
	private int scoreIconX;
	private int scoreIconY;
	private int scoreX;
	private int livesIconX;
	private int livesIconY;
	private int livesX;

	// screen size and position
	public int offsetX;

	// loading / splash screen
	private boolean loading = true;
	/**
	 * Counts ticks of the splash cycle: the image is shown for the first three, loading work runs
	 * on the fourth, and later ticks wait for time or a key.
	 */
	private int cel;
	private long endTime;
	private int splashDelay;
	private boolean doneLoading;
	private int splashColor;
	private Image loadingImage;

	private boolean foreground;

	/**
	 * Restarts the scene clock and asks for a full redraw.
	 */
	public void timeReset()
	{
		startTime = System.currentTimeMillis();
		refresh();
	}

	public long getTimeElapsed()
	{
		return System.currentTimeMillis() - startTime;
	}

	/**
	 * The base class gets DeckMIDlet.instance only when a screen is passed. The canvas then stores
	 * the screen in the static field and registers itself as GameObject.globals, so game objects
	 * can reach it.
	 */
	public Globals(GameScreen gc)
	{
		super((gc != null) ? DeckMIDlet.instance : null);

		Globals.gc = gc;
		GameObject.globals = this;
	}

	/**
	 * Marks the game as running, which makes the Resume entry show the running game and lets
	 * onState save progress.
	 */
	public void restart(boolean isNew)
	{
		start(isNew);
		setForeground(true);
	}

	public boolean isForeground()
	{
		return foreground;
	}

	public void setForeground(boolean foreground)
	{
		this.foreground = foreground;
	}

	/**
	 * Handles base-class state codes. 0 and 4 recompute wide; 1 pauses an active play scene; 2
	 * drops input; 3 saves progress; 4 also lays out again and rebuilds the gradient once loading
	 * is over; 5 restarts the menu track in the menu scene. The base handler always runs last.
	 */
	public final void onState(int type)
	{
		switch (type)
		{
			case 0:
			{
				wide = (240 == getScreenWidth()) && (320 == getScreenHeight());
				actions.setSoundOn(false);
				break;
			}
			case 1:
			{
				if (scene == 2)
				{
					setScene(1);
				}
				break;
			}
			case 2:
			{
				clearInput();
				break;
			}
			case 3:
			{
				// A running game that is left is kept for Resume (act 98) on the next start; one
				// that is over (GAME OVER, scene 3) is not.
				if (isForeground() && scene != 3)
				{
					savedLevel = level;
					savedLives = player.lives;
					savedScore = player.score;
					saveScores();
				}
				break;
			}
			case 4:
			{
				wide = (240 == getScreenWidth()) && (320 == getScreenHeight());
				relayout();

				if (!loading)
				{
					// Example: wide screen, rowHeight 16 and midbar set give 320 - 16 - 40 = 264.
					contentHeight = (wide ? 320 : 240) - rowHeight;
					contentHeight -= midbar ? 40 : 0;
					int width = getScreenWidth() >>> 3;
					gradient = Image.createImage(width, contentHeight);
					// The upper half takes the rounded-up half of an odd height, so the two
					// gradient halves leave no gap.
					drawGradient(gradient, 0, 0, width, contentHeight / 2 + contentHeight % 2, 0xFF7B79B9, 0xFFF0FFFF);
					drawGradient(gradient, 0, contentHeight >> 1, width, contentHeight / 2 + contentHeight % 2, 0xFFF0FFFF, 0xFF7B79B9);
				}
				break;
			}
			case 5:
			{
				if (actions.isSoundOn() && (14 == scene))
				{
					actions.playSound(0, 14);
				}
				break;
			}
			default:
				break;
		} // switch

		super.onState(type);

	} // onState

	/**
	 * Example for a 240x320 screen with rowHeight 16, taking the view height as the 240 just set.
	 * barY starts at 224 and spare room is 320 - 224 - 16 = 80. The large HUD takes 24, leaving
	 * 56; midbar and the top bar take 40, leaving 16; barY becomes 240 + (16 - 16) = 240.
	 */
	public void relayout()
	{
		// layout view
		int off = Math.min(wide ? 240 : 240, getScreenHeight());
		setViewSize(getScreenWidth(), off);

		GameObject.barY = getViewHeight() - rowHeight;
		GameObject.screenWidth = wide ? 240 : 240;
		System.out.println(GameObject.screenWidth + "," + GameObject.barY);

		// spare room below the game view
		off = getScreenHeight() - GameObject.barY - rowHeight;
		if (off > 0)
		{
			// enough room for the large HUD bar ?
			if (off >= 24)
			{
				largeHud = true;
				off -= 24;
			}
			else largeHud = false;

			if (off >= 40) midbar = true;
			else midbar = false;

			// enough room to draw the top bar ?
			if (off >= 40)
			{
				showStatus = true;
				off -= 40;
			}
			else showStatus = false;

			if (off > 0)
			{
				GameObject.barY = getViewHeight() + (off - rowHeight);
				setViewHeight(GameObject.barY);
			}

			setTopOffset(showStatus ? 40 : 0);
		}
		else
		{
			showStatus = false;
			midbar = false;
			largeHud = false;
		}
		// center game view horizontally
		offsetX = getViewWidth() - GameObject.screenWidth >> 1;
		// realign player to the new bar position
		if (player != null && !player.flying) player.setPosition(player.x, GameObject.barY - 22);

		// realign frozen balls as needed
		if (balls != null)
		{
			// Frozen balls sit 7 pixels above the player's line, 29 above the bar.
			off = GameObject.barY - 22;
			for (int x = 0; x < balls.size(); x++)
			{
				Ball b = (Ball) balls.elementAt(x);
				if (b.frozen) b.setPosition(b.x, off - 7);
			}
		}

		// Starts the next object update with zero elapsed time.
		GameObject.frameTime = 0;
	}

	/**
	 * Called once, from the first initProgress call, before any level exists; reset and updatePlay
	 * rely on these vectors being non-null.
	 */
	private void createObjects()
	{
		setOutline(true);
		drawList = new DrawList(this, false);
		player = new Player();
		balls = new Vector();
		bullets = new Vector();
		sparks = new Vector();
		meteors = new Vector();
		pieces = new Vector();
	}

	/**
	 * Two-step protocol driven by onTick. The first call creates objects, starts the second splash
	 * and returns true, so the splash cycle repeats. The second call loads assets and returns
	 * false, which lets onTick end loading once that splash has had its time.
	 */
	public boolean initProgress()
	{
		if (!init)
		{
			init = true;
			createObjects();
			showSplash(1032, 2500, 0xFF000000);
			return true;
		}

		preloadAssets();
		return false;

	} // initProgress

	/**
		Load / reset game. fresh = new game, otherwise continue saved game
	**/
	public void start(boolean fresh)
	{
		// A fresh game wipes the stored save and resets level, lives and score; otherwise the
		// saved values are restored. Either way scene 11 follows, and it loads the level.
		clearScene();

		// reset custom UI text colors
		textColor = 0xFFFFA0E0;
		shadowColor = 0xFF000000;

		if (fresh)
		{
			clearSave();
			resetProgress();
		}
		// restore level and score from the saved game
		else
		{
			restoreSaved();
		}

		player.start();

		setScene(11);
	}

	private void clearScene()
	{
		if (drawList != null) drawList.clear();
		frameSprites = null;
		stage = null;
		tileRenderer = null;
	}

	private void loadLevel()
	{
		clearScene();

		// Levels repeat after 40: level 41 loads map 1.
		int levelIndex = level % 40;

		// load level map
		byte[] data = SpriteBank.getBytes(3081);
		stage = new Stage(levelIndex, data);
		stage.tallyCells();

		// select random frame tile set
		frameSprites = SpriteBank.create(3073 + Math.abs(rng.nextInt()) % 4);

		tileRenderer = new TileRenderer(this);
		tileRenderer.setSprites(frameSprites);
		tileRenderer.setMap(stage);

		// level time limit (sec -> ms)
		timeRemaining = 1000 * Math.min(200, 45 + stage.moveCount);
	}

	/**
		Load asset images, sounds and the menu program
	**/
	private void preloadAssets()
	{
		digits = SpriteBank.create(1025);
		topBar = SpriteBank.createImage(1029);
		sprites = SpriteBank.create(1024);
		icons = SpriteBank.create(1026);
		meteorSprites = SpriteBank.create(1035);

		// Sounds 0 to 13 come from consecutive resources; the last argument is 0 for the first two
		// and 1 for the rest.
		for (int x = 0; x < 14; x++)
		{
			actions.loadSound(x, 2048 + x, 1, (x > 1) ? 1 : 0);
		}

		for (int x = 0; x < 1; x++)
		{
			actions.loadSound(14 + x, 4096 + x, -1, 1);
		}

		// The menu program must be loaded before the menu scene runs, because getInstr and
		// drawMenu index program directly.
		loadProgram(3072);
		// retrieve high score values stored in RMS
		loadScores();
	}

	/**
		Reset player and all game objects
	**/
	private void reset()
	{
		player.reset();
		Missile.resetMissileCounters();

		balls.removeAllElements();
		bullets.removeAllElements();
		sparks.removeAllElements();
		meteors.removeAllElements();
		pieces.removeAllElements();

		// new main ball
		Ball s = new Ball();
		s.frozen = true;
		balls.addElement(s);
	}

	/**
	 * timerA and timerB are the 7 s and 8 s grace periods that updatePlay counts down once the
	 * stage reports 1 or 2 moves left.
	 */
	private void resetLevel()
	{
		Meteor.configureSpawner(stage.difficulty, stage.checksum * 1000);
		timerA = 7000;
		timerB = 8000;
		reset();
	}

	/**
		Prepare the next level for the play phase
	**/
	private void prep()
	{
		loadLevel();
		resetLevel();
		timeReset();

		// run through the first level frame
		updatePlay();

		System.gc();
		timeReset();
	}

	/**
	 * Folds several key codes into one code, checked in a fixed priority order, so only one held
	 * key is reported per frame; e.g. holding 21 or 34 reports 8.
	 */
	public final void getKeyState()
	{
		if (isKeyHeld(8) || isKeyHeld(21) || isKeyHeld(34))
		{
			heldKey = 8;
		}
		else if (isKeyHeld(4) || isKeyHeld(15))
		{
			heldKey = 4;
		}
		else if (isKeyHeld(26))
		{
			heldKey = 26;
		}
		else if (isKeyHeld(27))
		{
			heldKey = 27;
		}
		else if (isKeyHeld(29))
		{
			heldKey = 29;
		}
		else if (isKeyHeld(5) || isKeyHeld(22) || isKeyHeld(33))
		{
			heldKey = 5;
		}
		else if (isKeyHeld(2) || isKeyHeld(20) || isKeyHeld(32))
		{
			heldKey = 2;
		}
		else if (isKeyHeld(1) || isKeyHeld(18) || isKeyHeld(30))
		{
			heldKey = 1;
		}
		else if (isKeyHeld(6) || isKeyHeld(24) || isKeyHeld(31))
		{
			heldKey = 6;
		}
		else if (isKeyHeld(17))
		{
			heldKey = 17;
		}
		else if (isKeyHeld(19))
		{
			heldKey = 19;
		}
		else if (isKeyHeld(23))
		{
			heldKey = 23;
		}
		else if (isKeyHeld(25))
		{
			heldKey = 25;
		}
		else if (isKeyHeld(16))
		{
			heldKey = 16;
		}
		else if (isKeyHeld(10))
		{
			heldKey = 10;
		}
		else if (isKeyHeld(3))
		{
			heldKey = 3;
		}
		else heldKey = 0;
	}

	/**
	 * Same mapping as getKeyState, but for keys newly pressed instead of held.
	 */
	public final void getKey()
	{
		if (hasKey(8) || hasKey(21) || hasKey(34)) pressedKey = 8;
		else if (hasKey(4) || hasKey(15)) pressedKey = 4;
		else if (hasKey(26)) pressedKey = 26;
		else if (hasKey(27)) pressedKey = 27;
		else if (hasKey(29)) pressedKey = 29;
		else if (hasKey(5) || hasKey(22) || hasKey(33)) pressedKey = 5;
		else if (hasKey(2) || hasKey(20) || hasKey(32)) pressedKey = 2;
		else if (hasKey(1) || hasKey(18) || hasKey(30)) pressedKey = 1;
		else if (hasKey(6) || hasKey(24) || hasKey(31)) pressedKey = 6;
		else if (hasKey(17)) pressedKey = 17;
		else if (hasKey(19)) pressedKey = 19;
		else if (hasKey(23)) pressedKey = 23;
		else if (hasKey(25)) pressedKey = 25;
		else if (hasKey(16)) pressedKey = 16;
		else if (hasKey(10)) pressedKey = 10;
		else if (hasKey(3)) pressedKey = 3;
		else pressedKey = 0;
	}

	public boolean isTapped()
	{
		return super.isAnyKeyPressed();
	}

	/**
	 * Record layout: byte 0 holds version 1, bytes 1-24 eight 3-byte names, bytes 25-56 eight
	 * 4-byte scores, byte 57 the saved level, byte 58 the saved lives, and bytes 59-62 the saved
	 * score. A new record is 63 zero bytes, so version 0 makes it load the defaults.
	 */
	public void loadScores()
	{
		// create score record if none exists
		if (readStorage(0) == null) writeStorage(0, new byte[63]);
		byte[] data = readStorage(0);

		// validate existing record data
		if ((data[0] != 1) || (data.length != 63))
		{
			// reset high scores to defaults
			for (int i = 0; i < 8; i++)
			{
				highNames[i] = DEFAULT_SCORE_NAMES[i];
				highScores[i] = DEFAULT_SCORES[i];
			}
			savedLevel = -1;
			savedLives = 0;
			savedScore = 0;
		}
		else
		{
			// load existing high scores from record store
			int i, j;

			// skip version byte
			j = 1;
			for (i = 0; i < 8; i++)
			{
				StringBuffer name = new StringBuffer(3);

				// read 3 bytes per name
				for (int k = 0; k < 3; k++)
				{
					char c = (char) data[k + j];
					name.append(c);
				}
				j += 3;
				// trim drops the zero bytes that pad names shorter than three characters.
				highNames[i] = name.toString().trim();
			}
			for (i = 0; i < 8; i++)
			{
				int s = 0;

				// read each 32-bit score value, least significant byte first
				for (int k = 0; k < 32; k += 8)
				{
					int b = data[(k >> 3) + j];
					// convert to unsigned byte
					if (b < 0) b += 256;
					s |= (b << k);
				}

				highScores[i] = s;
				// 4 bytes per loop
				j += 4;
			}

			// Read as signed bytes, so a stored 0xFF comes back as -1 and keeps meaning no saved
			// game.
			savedLevel = data[j++];
			savedLives = data[j++];

			for (int k = 0; k < 32; k += 8)
			{
				int b = data[(k >> 3) + j];
				// convert to unsigned byte
				if (b < 0) b += 256;
				savedScore |= (b << k);
			}
		}
	}

	/**
	 * Writes the layout that loadScores reads. Names shorter than three characters leave zero
	 * bytes, and the saved score is stored least significant byte first.
	 */
	public void saveScores()
	{
		int i, j;
		byte[] data = new byte[63];

		// version
		data[0] = 1;
		j = 1;

		for (i = 0; i < 8; i++)
		{
			StringBuffer name = new StringBuffer(highNames[i]);

			for (int k = 0; k < name.length(); k++)
			{
				data[k + j] = (byte) name.charAt(k);
			}
			// 3 bytes per name
			j += 3;
		}

		for (i = 0; i < 8; i++)
		{
			// score: least significant byte stored first
			for (int k = 0; k < 32; k += 8)
			{
				data[(k >> 3) + j] = (byte) ((highScores[i] >> k) & 0xff);
			}

			// 4 bytes per loop
			j += 4;
		}

		data[j++] = (byte) savedLevel;
		data[j++] = (byte) savedLives;

		// score: least significant byte stored first
		for (int k = 0; k < 32; k += 8)
		{
			data[(k >> 3) + j] = (byte) ((savedScore >> k) & 0xff);
		}

		writeStorage(0, data);
	}

	/**
	 * A score equal to the eighth entry also qualifies, which matches insertScore placing ties
	 * ahead.
	 */
	public boolean assessScore(int score)
	{
		if (score >= highScores[7]) return true;
		else return false;
	}

	/**
	 * Inserts above the first equal or lower score, so a new score ranks ahead of an equal old
	 * one. The last entry drops off. newRank records the rank that was inserted.
	 */
	public void insertScore(String name, int score)
	{
		int i;

		for (i = 0; i < 8; i++)
		{
			// insert score entry at first point of match
			if (score >= highScores[i])
			{
				// push down all scores below
				for (int j = 7; j > i; j--)
				{
					highNames[j] = highNames[j - 1];
					highScores[j] = highScores[j - 1];
				}
				// insert new
				highNames[i] = name.toUpperCase();
				highScores[i] = score;
				newRank = i;
				return;
			}
		}
	}

	/**
	 * Each entry has two lines. The name has flag 50 (large, left aligned, shares a row) and the
	 * score flag 24 (large, right aligned), so one row shows both. The 32-line table holds the 16
	 * lines plus the closing empty line.
	 */
	public void buildScoreList()
	{
		// name + score per entry
		dynText = new String[16];
		int[] ids = new int[dynText.length];
		byte[] styles = new byte[dynText.length];
		int j = 0;
		for (int i = 0; i < 8; i++)
		{
			dynText[j] = highNames[i];
			ids[j] = -3;
			styles[j++] = 50;
			StringBuffer buffer = new StringBuffer();
			buffer.append(highScores[i]);
			dynText[j] = buffer.toString();
			ids[j] = -3;
			styles[j++] = 24;
		}

		layoutText(ids, styles, 0, rowHeight, GameObject.screenWidth - 4, contentHeight - rowHeight, 32, 0xFF000000, 0xFF483D8B);
	}

	/**
	 * Reads big-endian 32-bit words: bytes 00 00 01 05 give 261. Each word is a menu instruction:
	 * bits 0-7 act or label, bits 8-15 goto address or index, bits 16-20 icon, bit 22 last entry,
	 * bit 23 first entry, bit 24 drawn, bit 25 selectable, bits 26 and up type.
	 */
	public final void loadProgram(int id)
	{
		byte[] bin = SpriteBank.getBytes(id);
		int length = bin.length >> 2;
		program = new int[length];

		for (int i = length - 1; i >= 0; i--)
		{
			// retrieve signed integer from 4 byte binary chunk
			int offset = i << 2;
			program[i] = ((bin[offset] & 0xff) << 24) + ((bin[offset + 1] & 0xff) << 16) + ((bin[offset + 2] & 0xff) << 8) + ((bin[offset + 3] & 0xff));
		}
	}

	/**
	 * Runs each menu frame with the held key in key and the new press in repeatKey. Select on type
	 * 0 pushes pc and jumps to the goto address, except act 99 starts a new game and act 98
	 * resumes. Type 1 pops and type 4 pushes and jumps to 55. Key 29 pops, or from the bottom
	 * pushes and goes to 58.
	 */
	public final void getInstr(int key, int repeatKey)
	{
		// retrieve type, goto, and label value from the current instruction
		int away = pc;
		int instr = program[pc];
		int act = instr & 0xff;
		int type = instr >> 26;
		int goAddr = (instr >> 8) & 0xff;

		// Any new press drops pending input and forces a redraw, so the menu and its texts are
		// drawn again.
		if (repeatKey != 0) clearInput();
		// The menu is drawn only on a full redraw: a key may change it.
		if (repeatKey != 0) refresh();

		switch (key)
		{
			case 1:
				idleTime = 0;
				if (type == 1)
				{
					scrollText(true);
					break;
				}
				away = seekPrev(away);
				break;
			case 6:
				idleTime = 0;
				if (type == 1)
				{
					scrollText(false);
					break;
				}
				away = seekNext(away);
				break;

			case 8:
				switch (type)
				{
					case 0:
						if (sPtr < 3) sPtr++;
						stack[sPtr] = pc;
						if (act == 99)
						{
							restart(true);
						}
						if (act == 98)
						{
							if (isForeground())
							{
								refresh();
								setScene(2);
								break;
							}
							restart(false);
							break;
						}
						away = goAddr;
						break;

					// return
					case 1:
						away = stack[sPtr];
						if (sPtr > 0) sPtr--;
						break;

					case 4:
						if (sPtr < 3) sPtr++;
						stack[sPtr] = pc;
						away = 55;
						break;

					// toggle option
					case 5:
						if (act == 62)
						{
							// Toggling sound: stop, turn sound on or off, and restart the menu
							// track when sound is now on.
							if (actions.isSoundOn())
							{
								actions.stopSound(0);
							}
							actions.setSoundOn(!actions.isSoundOn());

							if (actions.isSoundOn())
							{
								actions.playSound(0, 14);
							}
						}
						break;

					default:
						break;
				}
				break;

			case 27:
				if ((instr & 0xff) == 113)
				{
					actions.setSoundOn(false);
					gc.onStop(true);
				}
				break;

			case 29:
				away = (sPtr <= 0) ? 58 : stack[sPtr--];
				if (away == 58)
				{
					if (sPtr < 3) sPtr++;
					stack[sPtr] = pc;
				}
				if (scene != 14)
				{
					setScene(14);
				}
				break;

			default:
				break;
		}
		// key repeat
		switch (repeatKey)
		{
			// Repeat steps happen at most once per 250 ms of idleTime; a first press in the switch
			// above has just set idleTime to 0, so it is not counted twice.
			case 1:
				if (idleTime >= 250)
				{
					idleTime = 0;
					if (type == 1)
					{
						scrollText(true);
						break;
					}
					away = seekPrev(away);
				}
				break;
			case 6:
				if (idleTime >= 250)
				{
					idleTime = 0;
					if (type == 1)
					{
						scrollText(false);
						break;
					}
					away = seekNext(away);
				}
				break;
			default:
				break;
		}
		// update index to point to new menu option or same value if no change
		pc = away;
	}

	/**
	 * Moves forward; at an entry with the last-entry bit it walks back to the entry with the
	 * first-entry bit, and it stops only on a selectable entry. With first 10 and last 12,
	 * stepping from 12 goes to 10, or to 11 if 10 is not selectable. A menu with no selectable
	 * entry never ends the loop.
	 */
	public static int seekNext(int away)
	{
		// until next selectable option found
		do
		{
			// last entry of the menu: wrap back to its first entry
			if ((program[away] & 0x400000) == 0x400000)
			{
				while ((program[away] & 0x800000) != 0x800000)
				{
					away--;
				}
			}
			else away++;

		} while ((program[away] & 0x2000000) != 0x2000000);
		return away;
	}

	/**
	 * Mirror of seekNext: it goes backward and wraps from the first-entry bit forward to the
	 * last-entry bit.
	 */
	public static int seekPrev(int away)
	{
		do
		{
			// first entry of the menu: wrap forward to its last entry
			if ((program[away] & 0x800000) != 0)
			{
				while ((program[away] & 0x400000) == 0)
				{
					away++;
				}
			}
			else away--;

		} while ((program[away] & 0x2000000) != 0x2000000);

		return away;
	}

	/**
	 * Lays out the text for the entry currently under a held select key. Actions 0-30 also
	 * choose an icon and a text id from three ranges of 11, 13 and 7 entries, offset by the entry
	 * index.
	 */
	public final void layoutEntryText()
	{
		int instr = program[pc];
		int act = instr & 0xff;
		int t = 10;
		int[] text = new int[1];
		byte[] bytes = { 18 };

		if (heldKey == 8)
		{
			switch (act)
			{
				case 65:
					text[0] = 79;
					t = 50;
					break;
				case 66:
					text[0] = 80;
					t = 60;
					break;
				case 101:
					buildScoreList();
					break;
				case 102:
					text[0] = 81;
					t = 30;
					break;
				default:
					break;
			}
			if (act != 101) layoutText(text, bytes, 0, rowHeight, GameObject.screenWidth - 4, contentHeight - rowHeight, t, 0xFF000000, 0xFF483D8B);

			// Example: act 12 with index 2 falls in the middle range and gives text 44, iconIdx 13
			// and digits[2] as the icon. The text then starts the icon's height plus 5 pixels
			// below the top row.
			int index = (instr >> 8) & 0xff;

			// entries with an icon above their text
			if (act >= 0 && act <= 30)
			{
				if (act <= 10)
				{
					text[0] = 31;
					iconIdx = 0;
					activeIcon = sprites[19 + index];
				}
				else if (act <= 23)
				{
					text[0] = 42;
					iconIdx = 11;
					activeIcon = digits[0 + index];
				}
				else
				{
					text[0] = 55;
					iconIdx = 24;
					activeIcon = digits[13 + index];
				}

				text[0] += index;
				iconIdx += index;
				layoutText(text, bytes, 0, rowHeight + activeIcon.height + 5, GameObject.screenWidth - 4, contentHeight - activeIcon.height - rowHeight, 20, 0xFF000000, 0xFF483D8B);
			}
		}

		// exit prompt in first menu only
		if (heldKey == 29 && sPtr <= 0)
		{
			text[0] = 113;
			layoutText(text, bytes, 0, rowHeight, GameObject.screenWidth - 4, getViewHeight() - rowHeight, 50, 0xFF000000, 0xFF483D8B);
		}
	}

	/**
	 * Turns two text ids into the soft-key strings that drawStatus draws.
	 */
	public void setLabels(int left, int right)
	{
		leftLabel = new StringBuffer(String.valueOf(getText(left))).append("").toString();
		rightLabel = new StringBuffer(String.valueOf(getText(right))).append("").toString();
	}

	/**
	 * The bar is one row high; it sits above the 40 pixels kept for the top bar when status or
	 * midbar is on, with one label at each end.
	 */
	public void drawStatus()
	{
		int yO = getScreenHeight() - (showStatus ? 40 : midbar ? 40 : 0) - rowHeight;
		currentGraphics.setClip(0, yO, getScreenWidth(), rowHeight);
		setFont(4);
		currentGraphics.setColor(0xFF000000);
		currentGraphics.fillRect(0, yO, getScreenWidth(), rowHeight);
		currentGraphics.setColor(0xFFFFFFFF);
		// draw soft key labels
		drawString(currentGraphics, leftLabel, 2, yO + rowHeight, Graphics.BOTTOM | Graphics.LEFT);
		drawString(currentGraphics, rightLabel, getViewWidth() - 2, yO + rowHeight, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * The upper gradient takes the rounded-down half and the lower one the rest: a content height
	 * of 265 splits into 132 and 133.
	 */
	private void drawPanels()
	{
		currentGraphics.setClip(0, 0, getViewWidth(), contentHeight);
		int width = getScreenWidth();
		int y1Grad1 = contentHeight >> 1;
		int y2Grad1 = contentHeight - y1Grad1;

		drawGradient(currentGraphics, 0, 0, width, y1Grad1, 0xFF7B79B9, 0xFFF0FFFF);
		drawGradient(currentGraphics, 0, y1Grad1, width, y2Grad1, 0xFFF0FFFF, 0xFF7B79B9);
	}

	/**
	 * Draws the menu that contains pc. It finds the last entry, walks back to the header, sets or
	 * clears the show bits of optional entries, picks the first row so the selection stays in
	 * view, and then draws the title, the scroll bar and the rows.
	 */
	public final void drawMenu()
	{
		// Rows that fit below the title in the menu area (320 or 240 high), at least one. half keeps
		// the selection near the middle of the visible rows.
		int visible = ((wide ? 320 : 240) - (midbar ? 40 : 0) - rowHeight - (rowHeight + (fontSize >> 2))) / rowHeight;
		// Example: wide, midbar, rowHeight and fontSize 16 give (320 - 40 - 16 - 20) / 16 = 15
		// rows, so half is 7.
		if (visible < 1) visible = 1;
		int half = visible >> 1;

		// find the last entry of the current menu
		int last;
		for (last = pc; (program[last] & 0x400000) != 0x400000; last++)
		{
		}
		int count = 0;
		int hidden = 0;
		// walk back to the menu header, updating optional entries
		for (; program[last - count] >> 26 != 2; count++)
		{
			switch (program[last - count] & 0xff)
			{
				case 63:
					program[last - count] &= 0xfcffffff;
					hidden++;
					break;
				case 98:
					if (!isForeground() && !isSaved())
					{
						program[last - count] &= 0xfcffffff;
						hidden++;
						break;
					}
					program[last - count] |= 0x3000000;
					break;
				default:
					break;
			}
		}
		int entries = count;
		int header = last - count;
		int first;
		for (first = header; (program[first] & 0x2000000) != 0x2000000 && program[first] >> 26 != 3; first++)
		{
		}
		// first entry drawn, keeps the selection in view
		int row = pc >= first + half && entries >= visible ? pc > last - half ? last - visible + 1 : pc - half : first;
		// The cursor may sit on an entry just hidden, so it moves on to the next selectable one.
		while ((program[pc] & 0x2000000) != 0x2000000)
		{
			pc = seekNext(pc);
		}
		int drawn = 0;
		int top = 0;
		int title = program[header] & 0xff;
		if (title == 117)
		{
			title = iconIdx;
		}
		currentGraphics.setColor(0xFF000000);
		setFont(4);
		if (!midbar)
		{
			drawString(currentGraphics, getText(118), (GameObject.screenWidth >> 1) + offsetX, top + (fontSize >> 2), 17);
		}
		else if (title == 118)
		{
			drawString(currentGraphics, getText(120), (GameObject.screenWidth >> 1) + offsetX, top + (fontSize >> 2), 17);
		}
		else
		{
			drawString(currentGraphics, getText(title), (GameObject.screenWidth >> 1) + offsetX, top + (fontSize >> 2), 17);
		}
		int y = top + (rowHeight + (fontSize >> 2));

		// scroll bar
		if (entries > visible)
		{
			int barOffset = -(fontSize >> 2);
			int barHeight = contentHeight - rowHeight - 1;
			int thumbHeight = visible * barHeight / entries;
			int barX = GameObject.screenWidth - 4 - 1 + offsetX;
			// The thumb is proportional to visible/entries, and its position is rounded by adding
			// entries/2. With a 247-pixel bar and 15 of 20 entries, it is 185 high and entry 10
			// puts it 31 pixels down.
			int thumbY = y + barOffset + ((pc - first) * (barHeight - thumbHeight) + (entries >> 1)) / entries;
			currentGraphics.setColor(0xFF483D8B);
			currentGraphics.drawRect(barX, y + barOffset, 4, barHeight);
			currentGraphics.fillRect(barX, thumbY, 4, thumbHeight);
		}
		currentGraphics.setClip(offsetX, 0, GameObject.screenWidth, contentHeight);
		currentGraphics.setColor(0xFF000000);
		setFont(1);
		for (; drawn < visible && row <= last; row++)
		{
			int entry = program[row];
			int type = entry >> 26;
			// Only entries with the drawn bit, or icon rows of type 3, use a visible row; hidden
			// entries are skipped without counting.
			if ((entry & 0x1000000) == 0x1000000 || type == 3)
			{
				int label = entry & 0xff;
				int iconIndex = entry >> 16 & 0x1f;
				Sprite icon = iconIndex != 5 ? icons[iconIndex] : null;
				if (row == pc && type != 1)
				{
					// highlight the selection
					currentGraphics.setColor(0xFF483D8B);
					currentGraphics.fillRect(offsetX, y, GameObject.screenWidth - 4 - 3, rowHeight - (rowHeight >> 3) + 1);
					currentGraphics.setColor(0xFFFFFFFF);
				}
				else
				{
					currentGraphics.setColor(0xFF000000);
				}
				switch (type)
				{
					case 0:
					case 4:
					case 5:
						icon.drawAt(currentGraphics, offsetX + 2, y + (rowHeight - icon.height >> 1), 0);
						drawString(currentGraphics, getText(label), icon.width + offsetX + 5, y, 20);
						// on / off state of toggle options
						if (type == 5)
						{
							int state = 117;
							if (label == 62 && actions.isSoundOn())
							{
								state = 116;
							}
							if (label == 63 && isVibrateEnabled())
							{
								state = 116;
							}
							drawString(currentGraphics, getText(state), GameObject.screenWidth - 4 + offsetX - 3, y, 24);
						}
						y += rowHeight;
						break;
					case 1:
						drawLines(currentGraphics);
						break;
					case 3:
						activeIcon.drawAt(currentGraphics, (activeIcon.width >> 1) + offsetX + 2, y, 0);
						break;
					default:
						break;
				}
				drawn++;
			}
		}
		// The soft-key labels follow the menu header: 112 gets 114/115, 118 and 120 get 119/71,
		// and all others 119/72.
		int menuId = program[header] & 0xff;
		if (menuId != 120 && menuId != 118)
		{
			if (menuId == 112)
			{
				setLabels(114, 115);
			}
			else
			{
				setLabels(119, 72);
			}
		}
		else
		{
			setLabels(119, 71);
		}
	}

	/**
	 * Fills the margins left and right of the 240-pixel game view; a 320-wide screen gets 40-pixel
	 * bars at x 0 and x 280.
	 */
	private void drawSideBars()
	{
		// fill in side bars
		int barWidth = getScreenWidth() - 240 >> 1;
		int y1Grad1 = contentHeight >> 1;
		int y2Grad1 = contentHeight - y1Grad1;
		int x = 240 + barWidth;

		currentGraphics.setClip(0, 0, getViewWidth(), contentHeight);
		drawGradient(currentGraphics, 0, 0, barWidth, y1Grad1, 0xFF7B79B9, 0xFFF0FFFF);
		drawGradient(currentGraphics, 0, y1Grad1, barWidth, y2Grad1, 0xFFF0FFFF, 0xFF7B79B9);
		drawGradient(currentGraphics, x, 0, barWidth, y1Grad1, 0xFF7B79B9, 0xFFF0FFFF);
		drawGradient(currentGraphics, x, y1Grad1, barWidth, y2Grad1, 0xFFF0FFFF, 0xFF7B79B9);
	}

	/**
		Update the high score name entry page
	**/
	public void updateNameScreen()
	{
		if (heldKey != 0)
		{
			boolean digitHeld = isKeyHeld(16) | isKeyHeld(17) | isKeyHeld(18) | isKeyHeld(19) | isKeyHeld(20) | isKeyHeld(21) | isKeyHeld(22) | isKeyHeld(23) | isKeyHeld(24) | isKeyHeld(25);
			// getKeyState folds these digit keys into other codes (18 becomes 1, 21 becomes 8, and
			// so on), so the raw digit is read again here.
			if (isKeyHeld(18)) heldKey = 18;
			else if (isKeyHeld(20)) heldKey = 20;
			else if (isKeyHeld(21)) heldKey = 21;
			else if (isKeyHeld(22)) heldKey = 22;
			else if (isKeyHeld(24)) heldKey = 24;

			if (digitHeld)
			{
				// decode key => offset from numeric key code 16
				int k = heldKey - 16;
				keyPress = 0;
				while (k != 0)
				{
					k--;
					keyPress++;
				}

				if (lastKey != -1)
				{
					// same key again in time: next letter of the key
					if (lastKey == keyPress && (idleTime - lastPress) <= 500)
					{
						moveLetter(false);
						writeLetter();
						return;
					}
					// advance cursor
					if (letterPos < nameBuf.length - 1) letterPos++;

					lastKey = keyPress;
					moveLetter(true);
					writeLetter();
					return;
				}
				lastKey = keyPress;
				moveLetter(true);
				writeLetter();
				return;
			}
			if (heldKey != 29 && heldKey != 15 && (heldKey != 4 || digitHeld))
			{
				if (heldKey == 5 && !digitHeld)
				{
					// Setting lastPress to 0 makes the next press of the same key count as late,
					// so it moves to a new position instead of cycling.
					lastPress = 0;
				}
				// name done
				else if (heldKey == 27)
				{
					playerName = new String(nameBuf).trim();
					insertScore(playerName, lastScore);
					saveScores();
					buildScoreList();
					pc = 13;
					setScene(14);
				}
			}
			// delete last character
			else
			{
				// Example: "AB" has its cursor at 2, so 'B' at 1 is cleared. A full "ABC" keeps
				// the cursor at 2 with a letter there, so 'C' is cleared. An empty name clears
				// slot 0.
				findNameEnd();
				int k = letterPos - 1;
				if ((letterPos == (nameBuf.length - 1)) && (nameBuf[letterPos] != 0))
				{
					k++;
				}
				nameBuf[Math.max(0, k)] = 0;

				findNameEnd();
				dynText[0] = new String(nameBuf);
				showNameBox();
			}
		}
	}

	public void writeLetter()
	{
		// store last valid write time
		lastPress = idleTime;

		// add character to name string and show in text box
		nameBuf[letterPos] = alpha[letterIndex];
		dynText[0] = new String(nameBuf);
		showNameBox();
	}

	/**
	 * With reset, it scans alpha and counts separators until keyPress of them are passed: keyPress
	 * 2 passes -2 and -1 and stops on 'A' at index 5. Without reset, it steps once and wraps at a
	 * separator, e.g. from '2' at 8 to the -4 at 9 and back to 5.
	 */
	public void moveLetter(boolean reset)
	{
		if (reset)
		{
			// first character of the pressed key
			letterIndex = 0;

			int k = 0;
			while (keyPress > k)
			{
				if (alpha[letterIndex++] < 0)
				{
					k++;
				}
			}
			return;
		}
		// next character of the same key, wrapping at the separator
		letterIndex++;
		if (alpha[letterIndex] < 0)
		{
			letterIndex += alpha[letterIndex];
		}
	}

	/**
	 * Puts the cursor on the first empty slot, or on the last slot when all are full. It clears
	 * lastKey, so the next digit writes at the cursor without moving it on.
	 */
	public void findNameEnd()
	{
		letterPos = 0;
		// seek end of the typed name
		while (nameBuf[letterPos] != 0)
		{
			if (letterPos >= (nameBuf.length - 1)) break;
			letterPos++;
		}
		lastKey = -1;
	}

	public void drawName()
	{
		currentGraphics.setClip(offsetX, 0, GameObject.screenWidth, contentHeight);
		currentGraphics.setColor(0xFFFFFFFF);
		currentGraphics.fillRect(offsetX, 0, GameObject.screenWidth, contentHeight);

		currentGraphics.setColor(0xFF000000);
		setFont(4);
		drawString(currentGraphics, getText(82), (GameObject.screenWidth >> 1) + offsetX, 0, 17);
		setFont(1);
		drawLines(currentGraphics);

		setLabels(73, 121);
	}

	/**
	 * Text 77 with flag 18 (large, left) above the name from dynText[0] with flag 20 (large,
	 * centred).
	 */
	public void showNameBox()
	{
		layoutText(new int[]
		        {
		                77, -3
		        }, new byte[]
		        {
		                18, 20
		        }, 0, rowHeight, GameObject.screenWidth - 4, 240 - (rowHeight << 1), 50, 0xFF000000, 0xFF483D8B);
		// The name screen is drawn only on a full redraw.
		refresh();
	}

	public void drawSoundPrompt()
	{
		int width = getViewWidth();
		int height = getScreenHeight();
		currentGraphics.setClip(0, 0, width, height);
		currentGraphics.setColor(0xFF7B79B9);
		currentGraphics.fillRect(0, 0, width, height);
		currentGraphics.setColor(0xFF000000);
		setFont(1);
		drawString(currentGraphics, "Do you want sounds?", width >> 1, height >> 1, 17);
		setLabels(114, 115);
		drawStatus();
	}

	/**
	 * Only bit 0x10 matters: 18 (0x12) gives the large font, and 2 gives the small one.
	 */
	public static int fontForStyle(byte style)
	{
		// large font flag set ?
		if ((style & 0x10) == 0)
		{
			return 0;
		}
		return 1;
	}

	/**
	 * Splits texts into lines that fit width - 5 pixels and stores them in textLines and
	 * lineFlags. tableSize must cover every line plus the closing empty line,
	 * or the array overflows. Id -1 adds a blank line, -2 the version, -3 the next dynText entry,
	 * and 81 adds a version header.
	 */
	public final void layoutText(int[] elem, byte[] flags, int x, int y, int width, int height, int tableSize, int colorAccent, int colorBorder)
	{
		// The table is sized by the caller and is not checked.
		textLines = new String[tableSize];
		lineFlags = new byte[tableSize];

		textX = x;
		textY = y;
		textWidth = width;
		textHeight = height;
		Globals.colorAccent = colorAccent;
		Globals.colorBorder = colorBorder;
		visibleLines = 0;

		int offset = 0;
		clearInput();
		int line = 0;
		String text = "";

		for (int i = 0; i < elem.length; i++)
		{
			byte flag = flags[i];

			setFont(fontForStyle(flag) == 1 ? 1 : 0);
			fontSize = getFontHeight();
			iDigitWidth = getStringWidth(" ");

			int id = elem[i];
			// game version shown before this text
			if (id == 81) text = new StringBuffer(String.valueOf("Break 'M Candy\n v.2.1.44\n\n")).append(getText(elem[i])).toString();
			else if (id >= 0) text = getText(elem[i]);
			else if (id == -1)
			{
				// blank line
				textLines[line] = "";
				lineFlags[line++] = flag;
				text = "";
			}
			else if (id == -2) text = "2.1.44";
			else if (id == -3)
			{
				text = dynText[offset++];
			}
			int length = text.length();

			int start = 0;
			int pos = 0;
			// The inner loop adds characters while the width is within width - 5, so it can pass
			// one character beyond that limit before the break point is chosen.
			int maxWidth = width - 1 - 4;

			while (start < length)
			{
				boolean breaking = false;

				int w0 = 0;
				while (w0 <= maxWidth && pos < length)
				{
					char character = text.charAt(pos);

					// line feed forces a line break
					if (character == '\n')
					{
						breaking = true;
						break;
					}

					w0 += charWidth(character);
					pos++;
				}

				int end;

				// A line feed is kept in the substring and then removed by trim. Otherwise the
				// break moves back to the last space or period before pos; with no such character
				// the word is split at pos, and with one only before the line start the break is
				// at pos - 1.
				if (breaking) end = pos;
				else if (pos == length) end = length - 1;
				// backtrack to last space or period
				else
				{
					end = Math.max(text.lastIndexOf(32, pos - 1), text.lastIndexOf(46, pos - 1));

					if (end == -1) end = Math.min(pos, length - 1);
					else if (end < start) end = pos - 1;
				}
				textLines[line] = text.substring(start, end + 1).trim();
				lineFlags[line++] = flag;

				// Lines that share a row with the next one are not counted, so visibleLines counts
				// screen rows.
				if ((flag & 0x20) != 0x20) visibleLines++;

				start = end + 1;
				pos = start;
			}
		}
		// The closing empty line is counted in lineCount.
		textLines[line++] = "";

		// total number of entries in line table
		lineCount = line;
		firstLine = 0;
		atEnd = false;
	}

	/**
	 * Lines flagged 0x20 are skipped as a group, so rows such as name and score move together. In
	 * the score list, scrolling down from 0 gives 2, and scrolling up from 2 gives 0. Downward
	 * moves stop once drawLines has reached the last line.
	 */
	public final void scrollText(boolean upDirection)
	{
		if (upDirection)
		{
			if (firstLine > 0)
			{
				// skip lines that share a row with the previous one
				while ((lineFlags[firstLine] & 0x20) == 0x20)
				{
					firstLine--;
				}
				if (firstLine > 0) firstLine--;
				clearInput();
				return;
			}
		}
		else if (firstLine < lineCount - 1 && !atEnd)
		{
			while ((lineFlags[firstLine] & 0x20) == 0x20)
			{
				firstLine++;
			}
			firstLine++;
			clearInput();
		}
	}

	/**
	 * Draws from firstLine until the next row would pass the content area. A line flagged 0x20
	 * does not move down, so the following line shares its row.
	 */
	public final void drawLines(Graphics g)
	{
		g.setClip(offsetX, textY, GameObject.screenWidth, textHeight);

		// no scroll bar when all lines fit: shift text instead
		int textShift = 0;
		// When every visible line fits, the text shifts 2 pixels right and no scroll bar is drawn.
		if ((textHeight / getFontHeight() > visibleLines ? 1 : 0) != 0)
		{
			textShift = 2;
		}
		int offset = textY;
		int j = 0;
		int barTop = textY;
		int i;
		for (i = firstLine; i < lineCount && offset + rowHeight <= contentHeight; i++)
		{
			// fixed lines at the top of the list
			int k = i;
			if (j < scrollLines) k = j;

			byte flags = lineFlags[k];
			int style = 0x10 | ((flags & 2) != 0 ? 4 : (flags & 8) != 0 ? 8 : 1);

			setFont(fontForStyle(flags));

			int lX = textX + textShift + offsetX + ((flags & 2) != 0 ? 0 : ((flags & 8) != 0 ? textWidth - 4 - 2 : (textWidth - 4) / 2) + 1);

			// drop shadow
			if ((flags & 0x80) != 0)
			{
				g.setColor(0xFF000000);
				drawString(g, textLines[k], lX + 1, offset + 1, style);
			}

			g.setColor((lineFlags[k] & 0x40) != 0 ? colorBorder : colorAccent);
			drawString(g, textLines[k], lX + 2, offset, style);

			if ((lineFlags[k] & 0x20) == 0) offset += fontSize;

			if (j++ < scrollLines) barTop = offset;
		}

		atEnd = (i == lineCount);

		g.setClip(offsetX, 0, GameObject.screenWidth, contentHeight + rowHeight);
		// scroll bar
		if (textShift == 0)
		{
			g.setColor(colorBorder);
			int barHeight = textHeight - (barTop - textY) - 1;
			g.drawRect(textX + textWidth + offsetX - 1, barTop, 4, barHeight);
			int y1 = barTop + firstLine * barHeight / lineCount;
			int y2 = barTop + i * barHeight / lineCount;
			g.fillRect(textX + textWidth + offsetX, y1, 3, y2 - y1);
		}
	}

	/**
	 * Order per frame: pause and menu keys, HUD timer, meteor spawn, then updates of bullets,
	 * player, balls, meteors, pieces and sparks. Then the level checks run, then the check for
	 * lost balls.
	 */
	private void updatePlay()
	{
		if (scene == 2 && heldKey == 27)
		{
			setScene(1);
		}
		if (scene == 2 && heldKey == 29)
		{
			sPtr--;
			setScene(14);
		}
		hudTime += GameObject.frameTime;
		// The score and lives overlay shows for the first 4 s of a scene; drawHud slides it out
		// from 3 s.
		boolean show = hudTime <= 4000;
		showLives = show;
		showScore = show;
		Meteor.spawnIfNeeded();
		GameObject.updateAll(bullets);
		player.update();
		GameObject.updateAll(balls);
		GameObject.updateAll(meteors);
		GameObject.updateAll(pieces);
		GameObject.updateAll(sparks);
		int status = stage.getMoveCount();
		if (status <= 2)
		{
			if (status == 2)
			{
				timerB -= GameObject.frameTime;
			}
			else if (status == 1)
			{
				timerA -= GameObject.frameTime;
			}
			// level complete
			if (meteors.size() == 0 && (status == 0 || timerB <= 0 || timerA <= 0))
			{
				setScene(9);
			}
		}
		// all balls lost
		if (balls.size() == 0 && meteors.size() == 0)
		{
			// With 0 lives left, losing all balls ends the game.
			player.lives--;
			if (player.lives >= 0)
			{
				// The life-lost scene starts with a new frozen ball, and one more update runs at
				// once so the scene draws the reset state; the ball list is no longer empty, so no
				// second life is taken.
				reset();
				setScene(8);
				updatePlay();
			}
			else
			{
				setScene(3);
			}
		}
	}

	/**
	 * Every scene change goes through here: it resets phase, the HUD timer, the scene clock, input
	 * and blinking. Scene 14 starts the menu track at volume 25 if it is not already playing, and
	 * scenes 11, 2 and 5 stop it and set volume 100.
	 */
	public void setScene(int scene)
	{
		this.scene = scene;
		GameObject.frameTime = 0;
		phase = 0;
		hudTime = 0;
		clearInput();
		timeReset();
		refresh();
		lastBlink = false;
		blinkState = true;
		if (scene == 14 && !actions.isPlaying(14))
		{
			actions.setVolume(0, 25);
			actions.playSound(0, 14);
		}
		else if (scene == 11 || scene == 2 || scene == 5)
		{
			actions.setVolume(0, 100);
			actions.stopSound(0);
		}
		if (scene == 2 || scene == 11)
		{
			setLabels(97, 120);
		}
	}

	/**
	 * Key 29 returns to the menu and drops one return-stack level; any other key resumes play.
	 */
	private void updatePause()
	{
		if (heldKey == 29)
		{
			sPtr--;
			setScene(14);
		}
		else if (isTapped())
		{
			setScene(2);
		}
	}

	private void updateLevelIntro()
	{
		if (isTapped())
		{
			setScene(2);
		}
	}

	private void updateReady()
	{
		// The ready scene ends after 2 s or on a key.
		if (getTimeElapsed() > 2000L || isTapped())
		{
			setScene(2);
		}
	}

	private void updateGameOverWait()
	{
		// Both 3 s and a key are needed here, unlike the life-lost and ready scenes, which take
		// either.
		if (getTimeElapsed() > 3000L && isTapped())
		{
			endGame();
		}
	}

	private void updateGameOver()
	{
		// Keeping hudTime at 0 stops drawHud from sliding the score and lives away while game over
		// shows.
		hudTime = 0;
		showScore = true;
		showLives = true;
		if (isTapped())
		{
			endGame();
		}
	}

	/**
	 * Ends the run: the save is removed and the game is no longer running, so Resume hides and
	 * onState saves nothing. A score below the table shows a message at menu entry 60; a
	 * qualifying one opens name entry with a 3-letter buffer.
	 */
	private void endGame()
	{
		lastScore = player.score;
		setLabels(119, 73);
		clearSave();
		setScene(14);
		setForeground(false);

		if (!assessScore(lastScore))
		{
			pc = 60;
			dynText = new String[1];
			dynText[0] = new StringBuffer(String.valueOf(getText(74))).append(" ").append(Integer.toString(lastScore)).append(" ").append(getText(75)).append("\n\n").toString();
			int[] elem = { -3, 76 };

			byte[] flags = new byte[elem.length];
			for (int i = 0; i < elem.length; i++)
			{
				flags[i] = 18;
			}
			layoutText(elem, flags, 0, rowHeight, GameObject.screenWidth - 4, contentHeight - rowHeight, 30, 0xFF000000, 0xFF483D8B);
			return;
		}
		// new high score: enter name
		idleTime = 0;
		dynText = new String[1];
		dynText[0] = "";
		nameBuf = new byte[3];
		findNameEnd();
		showNameBox();
		setScene(15);
	}

	/**
	 * Bonus sequence: phase 0 sets the clear bonus, odd phases count it into the score, phase 2
	 * sets the combo bonus (10 per item), and phase 4 waits, then moves to the next level.
	 */
	private void tally()
	{
		switch (phase)
		{
			case 0:
			{
				int percent;
				if (stage.moveCount == 0)
				{
					winAmount = 125;
					percent = 100;
				}
				else if (stage.moveCount == 1)
				{
					winAmount = 85;
					percent = 98;
				}
				else
				{
					winAmount = 45;
					percent = 95;
				}
				countdownText = new StringBuffer(String.valueOf(percent)).append("% ").append(getText(108)).toString();
				countdownTime = 0;
				phase++;
				break;
			}
			case 2:
				countdownTime = 0;
				winAmount = player.itemCount * 10;
				countdownText = new StringBuffer(String.valueOf(getText(109))).append(" X ").append(player.itemCount).toString();
				phase++;
				break;
			case 4:
				if (getTimeElapsed() > 3000L || isTapped())
				{
					level++;
					setScene(5);
				}
				return;
			default:
				if (getTimeElapsed() > 1500L)
				{
					// move the bonus into the score, one point per 20 ms
					countdownTime += GameObject.frameTime;
					while (countdownTime >= 20)
					{
						countdownTime -= 20;

						if (winAmount > 0)
						{
							winAmount--;
							player.score++;
						}

						// skip the count on tap
						if (isTapped())
						{
							player.score += winAmount;
							winAmount = 0;
							countdownTime = 0;
						}
					}
					if (winAmount == 0)
					{
						// Resetting the clock makes each phase wait its own 1.5 s, and phase 4 its
						// own 3 s.
						timeReset();
						phase++;
					}
				}
				break;
		}
	}

	/**
	 * Uses new presses, not held keys; either answer leads to the menu.
	 */
	private void updateSoundPrompt()
	{
		if (pressedKey == 29)
		{
			actions.setSoundOn(false);
			setScene(14);
		}
		else if (pressedKey == 27)
		{
			actions.setSoundOn(true);
			setScene(14);
		}
	}

	/**
	 * Phase 1 waits 4 s or for a key. It then draws the player, balls and HUD into the tile buffer
	 * over dimmed tiles, so the tally scene, which paints only that buffer, shows the final frame.
	 */
	private void updateLevelComplete()
	{
		switch (phase)
		{
			case 0:
				phase++;
				break;
			case 1:
			{
				if (getTimeElapsed() <= 4000L && !isTapped())
				{
					break;
				}
				// draw the final state into the background buffer
				drawList.clear();
				player.paintSprite(drawList);
				GameObject.renderAll(drawList, balls);
				tileRenderer.dimTileColors();
				currentGraphics = null;
				Graphics g = tileRenderer.getBuffer().getGraphics();
				drawList.draw(g);
				drawList.clear();
				clearInput();
				hudTime = 0;
				showScore = false;
				showLives = true;
				drawHud(g);
				drawList.draw(g);
				drawList.clear();
				setScene(10);
				break;
			}
			default:
				break;
		}
	}

	private void updateStartLoad()
	{
		updateNextLevel();
	}

	/**
	 * Phase 0 only advances, which gives one frame for the loading text of scene 5 or 11 before
	 * prep blocks to load the level; the level intro follows.
	 */
	private void updateNextLevel()
	{
		switch (phase)
		{
			case 0:
				phase++;
				break;
			case 1:
				prep();
				setScene(6);
				break;
			default:
				break;
		}
	}

	/**
	 * After 3 s the ready scene follows; a key goes straight back to play.
	 */
	private void updateLifeLost()
	{
		if (getTimeElapsed() > 3000L)
		{
			setScene(7);
		}
		else if (isTapped())
		{
			setScene(2);
		}
	}

	/**
	 * The first tick loads the font, lays out and shows the first splash. In loading, the fourth
	 * tick of a cycle drops the image and calls initProgress; later ticks wait for the splash
	 * delay or a key. The first initProgress returns true and restarts the cycle with its own
	 * splash; the second returns false, and loading ends in the sound prompt.
	 */
	public final void onTick()
	{
		if (firstFrame)
		{
			firstFrame = false;
			loadFont(1033);
			fontSize = getFontHeight();
			rowHeight = fontSize;
			relayout();
			showSplash(1028, 1500, 0xFFFFFFFF);
			setLabels(119, 119);
		}

		if (!loading)
		{
			updateFrame();
		}
		else
		{
			long curTime = System.currentTimeMillis();
			cel++;

			if (cel >= 4)
			{
				if (cel == 4)
				{
					loadingImage = null;
					contentHeight = (wide ? 320 : 240) - rowHeight;
					contentHeight -= midbar ? 40 : 0;
					endTime = splashDelay + curTime;
					doneLoading = initProgress();
				}
				else
				{
					pollInput();
					// minimum display time passed or key pressed
					if (curTime > endTime || isTapped())
					{
						if (loading && !doneLoading)
						{
							loading = false;
							setScene(16);
						}
						else
						{
							cel = 0;
						}
					}
				}
			}
		}
	}

	/**
	 * Reads time and keys for this frame, vibrates while key 26 is held, then runs the update for
	 * the current scene. The menu scene gets the held key and the new press.
	 */
	public void updateFrame()
	{
		frameTime = getElapsed();
		idleTime += frameTime;

		pollInput();

		getKeyState();
		getKey();

		if (heldKey == 26)
		{
			vibrate(3);
		}

		// GameObject.frameTime is what object updates, timers and tally counting read.
		int frameDelta = getElapsed();
		blinkTime += frameDelta;
		GameObject.frameTime = frameDelta;

		switch (scene)
		{
			case 1:
				updatePause();
				break;
			case 2:
				timeRemaining -= GameObject.frameTime;
				updatePlay();
				break;
			case 3:
				updateGameOver();
				break;
			case 4:
				updateGameOverWait();
				break;
			case 5:
				updateNextLevel();
				break;
			case 6:
				updateLevelIntro();
				break;
			case 7:
				updateReady();
				break;
			case 8:
				updateLifeLost();
				break;
			case 9:
				updateLevelComplete();
				break;
			case 10:
				tally();
				break;
			case 11:
				updateStartLoad();
				break;
			case 14:
				layoutEntryText();
				getInstr(heldKey, pressedKey);
				break;
			case 15:
				updateNameScreen();
				break;
			case 16:
				updateSoundPrompt();
				break;
			default:
				break;
		} // switch scene
	}

	/**
	 * 10 to the power e; e of 0 gives 1.
	 */
	private int pow(int e)
	{
		int result = 1;
		for (int i = 0; i < e; i++)
		{
			result = result * 10;
		}
		return result;
	}

	/**
	 * Counts the digits first, so 0 still draws one digit: 1234 gives 4, 0 gives 1.
	 */
	public int drawInt(Graphics g, int x, int offset, int i)
	{
		int p = 0;
		int j = i;
		do
		{
			p += 1;
			j /= 10;
		} while (j > 0);
		return drawInt(g, x, offset, i, p);
	}

	private int drawInt(Graphics g, int x, int offset, int i, int p0)
	{
		// Keeps the low p0 digits and draws from the highest: 305 draws 3, 0 and 5, each step
		// moving right by the glyph width plus 1. The return value is the x after the last digit.
		i = i % pow(p0);
		p0--;
		while ((p0 >= 0) || (i > 0))
		{
			int q = pow(p0);
			int p1 = i / q;
			Sprite m = digits[p1 + 55];
			if (largeHud) m.drawAt(g, x, offset, 0);
			else drawList.add(m, x, offset, 0);

			x = x + m.width + 1;
			i = i - p1 * q;
			p0--;
		}

		return x;
	}

	/**
	 * Positions are set once from the glyph for 0: the score on the left, the lives on the right,
	 * and a gap of half a glyph. The large HUD draws straight into its own 24-pixel band; the
	 * small one queues sprites over the playfield.
	 */
	private void drawHud(Graphics g)
	{
		Sprite scoreIcon = digits[54];
		Sprite livesIcon = digits[53];
		Sprite digit = digits[55];

		if (!hudLayoutDone)
		{
			hudLayoutDone = true;
			short barHeight = largeHud ? 24 : digit.height;
			digitsY = (barHeight - digit.height) / 2;
			int gap = (digit.width + 1) / 2;
			scoreIconX = gap - scoreIcon.x;
			scoreIconY = (barHeight - scoreIcon.height) / 2 - scoreIcon.y;
			scoreX = gap + scoreIcon.width + gap;
			livesIconX = GameObject.screenWidth - livesIcon.width - gap - livesIcon.x;
			livesIconY = (barHeight - livesIcon.height) / 2 - livesIcon.y;
			livesX = GameObject.screenWidth - digit.width - gap - livesIcon.width - gap;
		}

		int y = GameObject.barY;
		if (largeHud)
		{
			if (needsRedraw())
			{
				// force a redraw of both values
				lcdScore = ~player.score;
				lcdLives = ~player.lives;
			}
			if (lcdScore != player.score || lcdLives != player.lives)
			{
				int barY = GameObject.barY;
				// The view is briefly extended by the 24-pixel band so drawing below barY is
				// possible, and it is restored right after.
				setViewHeight(GameObject.barY + 24);
				resetGraphics(g);
				g.setColor(((stage == null) ? -1 : stage.bottomColor) | 0xff000000);
				if (lcdScore != player.score)
				{
					lcdScore = player.score;
					g.fillRect(0, GameObject.barY, GameObject.screenWidth >> 1, 24);
					scoreIcon.drawAt(g, scoreIconX, scoreIconY + y, 0);
					drawInt(g, scoreX, digitsY + y, lcdScore);
				}
				if (lcdLives != player.lives)
				{
					lcdLives = player.lives;
					g.fillRect(GameObject.screenWidth >> 1, GameObject.barY, GameObject.screenWidth >> 1, 24);
					livesIcon.drawAt(g, livesIconX, livesIconY + y, 0);
					drawInt(g, livesX, digitsY + y, Math.max(0, lcdLives));
				}
				setViewHeight(barY);
				resetGraphics(g);
			}
		}
		else
		{
			int hudY = y - (digit.height + 1);
			// slide the bar out after 3 seconds
			if (hudTime > 3000)
			{
				// With a glyph 9 pixels high, the bar starts 10 pixels above barY and at 3.5 s has
				// moved down 5.
				hudY += (digit.height + 1) * (hudTime - 3000) / 1000;
			}

			if (showScore)
			{
				drawList.add(scoreIcon, scoreIconX, scoreIconY + hudY, 0);
				drawInt(g, scoreX, digitsY + hudY, player.score);
			}
			if (showLives)
			{
				drawList.add(livesIcon, livesIconX, livesIconY + hudY, 0);
				drawInt(g, livesX, digitsY + hudY, Math.max(0, player.lives));
			}
		}
	}

	/**
	 * A full redraw paints the whole tile layer; otherwise only the background stored in the draw
	 * list is restored. The sprites are added in this order: bullets, meteors, player, balls,
	 * pieces, sparks; the HUD comes last.
	 */
	public void drawGame(Graphics g)
	{
		if (needsRedraw())
		{
			tileRenderer.paint(g, offsetX, 0);
			g.translate(offsetX, 0);
		}
		else
		{
			g.translate(offsetX, 0);
			drawList.drawBackground(g, tileRenderer.getBuffer());
		}
		GameObject.renderAll(drawList, bullets);
		GameObject.renderAll(drawList, meteors);
		player.paintSprite(drawList);
		GameObject.renderAll(drawList, balls);
		GameObject.renderAll(drawList, pieces);
		GameObject.renderAll(drawList, sparks);

		drawHud(g);
		drawList.draw(g);
		g.translate(-offsetX, 0);

		if (GameObject.screenWidth < getScreenWidth())
		{
			drawSideBars();
		}
		drawStatus();
	}

	/**
	 * The blink state flips every 500 ms when redraw is true. The text is drawn only while it is
	 * visible, and only on a full redraw or just after it has changed.
	 */
	private void drawBlink(Graphics g, String text, boolean redraw, int xPercent, int yPercent)
	{
		if (redraw && blinkTime > 500L)
		{
			blinkTime = 0;
			blinkState = !blinkState;
			if (!blinkState)
			{
				clearInput();
			}
		}
		if ((needsRedraw() || lastBlink != blinkState) && blinkState)
		{
			drawTextAt(g, text, xPercent, yPercent);
		}
	}

	private void drawMenuText(Graphics g, String text, boolean draw)
	{
		drawColorText(g, text, draw, textColor, shadowColor);
	}

	/**
	 * Text is centred at 50% across and 25% down; drawShadowText uses 50% down.
	 */
	private void drawColorText(Graphics g, String text, boolean draw, int colorScheme0, int colorScheme1)
	{
		setFont(5);
		setTextColors(colorScheme0, colorScheme1);
		drawBlink(g, text, draw, 50, 25);
	}

	private void drawShadowText(Graphics g, String text, boolean draw)
	{
		setFont(0);
		setTextColors(0xFFFFFFFF, 0xFF000000);
		drawBlink(g, text, draw, 50, 50);
	}

	/**
	 * During loading the splash fills the view plus the top bar and HUD areas, and the image is
	 * centred in that clip.
	 */
	public final void render(Graphics g)
	{
		currentGraphics = g;

		if (!loading)
		{
			drawScene(currentGraphics);
		}
		else
		{
			// display loading screen if image present
			Image img = this.loadingImage;
			if (img != null && cel < 4)
			{
				currentGraphics.setClip(0, showStatus ? -40 : 0, getViewWidth(), getViewHeight() + (showStatus ? 40 : 0) + (largeHud ? 24 : 0));

				if (GameObject.screenWidth < getScreenWidth() && init)
				{
					drawPanels();
				}
				else
				{
					currentGraphics.setColor(splashColor);
					currentGraphics.fillRect(0, currentGraphics.getClipY(), getViewWidth(), getViewHeight() + (showStatus ? 40 : 0) + (largeHud ? 24 : 0));
					currentGraphics.fillRect(0, showStatus ? -40 : 0, GameObject.screenWidth, 240);
				}
				// loading image centered in the current clip
				int xi = getViewWidth() - img.getWidth() >> 1;
				int yi = currentGraphics.getClipY() + (getViewHeight() + (showStatus ? 40 : 0) + (largeHud ? 24 : 0) - img.getHeight() >> 1);

				currentGraphics.drawImage(img, xi, yi, Graphics.TOP | Graphics.LEFT);
				if (GameObject.screenWidth < getScreenWidth())
				{
					drawStatus();
				}
			}
		}
	}

	/**
	 * With the status bar on, the top bar sits above the view origin, so it is drawn after moving
	 * up 40 pixels. In menu scenes with midbar, it is drawn at the top and the menu is moved down
	 * 40.
	 */
	public void drawScene(Graphics g)
	{
		boolean dirty = needsRedraw();
		if (showStatus)
		{
			if (dirty)
			{
				g.translate(0, -40);
				g.setClip(0, 0, GameObject.screenWidth, 40);
				g.drawImage(topBar, 0, 0, Graphics.LEFT | Graphics.TOP);
				g.translate(0, 40);
			}
		}
		else if ((scene == 14 || scene == 16) && midbar && dirty)
		{
			g.setClip(0, 0, GameObject.screenWidth, 40);
			g.drawImage(topBar, 0, 0, Graphics.LEFT | Graphics.TOP);
			g.translate(0, 40);
		}

		lastBlink = blinkState;

		switch (scene)
		{
			case 1:
				if (dirty)
				{
					drawGame(g);
				}
				drawColorText(g, getText(97), true, 0xFF00FFFF, 0xFF007F80);
				drawShadowText(g, getText(83), true);
				break;
			case 2:
				drawGame(g);
				break;
			case 3:
				if (dirty)
				{
					drawGame(g);
				}
				drawMenuText(g, getText(82), true);
				drawShadowText(g, getText(83), true);
				break;
			case 4:
				if (dirty)
				{
					drawGame(g);
				}
				drawMenuText(g, getText(89), true);
				drawShadowText(g, getText(90), true);
				break;
			case 5:
				if (dirty)
				{
					tileRenderer.paint(g, offsetX, 0);
					g.translate(offsetX, 0);
					if (largeHud) drawHud(g);
					g.translate(-offsetX, 0);
					if (GameObject.screenWidth < getScreenWidth()) drawSideBars();
					drawStatus();
				}
				drawMenuText(g, getText(111), false);
				drawShadowText(g, getText(110), false);
				break;

			// entering a new level
			case 6:
				if (dirty) drawGame(g);

				drawMenuText(g, new StringBuffer(String.valueOf(getText(70))).append("  ").append(level + 1).toString(), true);
				drawShadowText(g, getText(83), true);
				break;

			case 7:
				if (dirty)
				{
					drawGame(g);
				}
				drawMenuText(g, getText(88), true);
				break;
			case 8:
				if (dirty) drawGame(g);

				drawMenuText(g, getText(84), false);
				if (player.lives == 0) drawShadowText(g, getText(87), false);
				break;
			case 9:
			{
				if (dirty) drawGame(g);
				// The two text pairs depend on whether the level ended with no moves left.
				boolean msg = (0 == stage.moveCount) ? true : false;
				drawMenuText(g, getText(msg ? 93 : 95), true);
				drawShadowText(g, getText(msg ? 94 : 96), true);
				break;
			}

			// bonus tally
			case 10:
				// Painted every frame, since winAmount and the score change each step.
				tileRenderer.paint(g, offsetX, 0);
				g.translate(offsetX, 0);
				if (largeHud) drawHud(g);
				g.translate(-offsetX, 0);
				setTextColors(textColor, shadowColor);
				setFont(1);
				drawTextAt(g, countdownText, 50, 20);
				setOutline(true);

				setFont(1);
				drawTextAt(g, new StringBuffer(String.valueOf(getText(106))).append(" : ").toString(), 33, 45);
				if (!largeHud) drawTextAt(g, new StringBuffer(String.valueOf(getText(105))).append(" : ").toString(), 33, 70);

				setOutline(false);

				setFont(5);
				drawTextAt(g, Integer.toString(winAmount), 66, 45);
				if (!largeHud) drawTextAt(g, Integer.toString(player.score), 66, 70);

				setOutline(true);
				if (dirty && GameObject.screenWidth < getScreenWidth()) drawSideBars();
				drawStatus();
				break;

			case 11:
				if (dirty)
				{
					resetGraphics(g);
					g.translate(offsetX, 0);
					if (largeHud) drawHud(g);

					g.setColor(0xFFFFFFFF);
					g.fillRect(0, 0, GameObject.screenWidth, GameObject.barY);
					g.translate(-offsetX, 0);

					if (GameObject.screenWidth < getScreenWidth())
					{
						drawSideBars();
					}
					drawStatus();
				}
				drawMenuText(g, getText(111), false);
				drawShadowText(g, getText(110), false);
				break;

			case 14:
				if (dirty)
				{
					drawPanels();
					drawMenu();
					drawStatus();
				}
				break;

			// name entry
			case 15:
				if (dirty)
				{
					drawName();
					if (GameObject.screenWidth < getScreenWidth()) drawSideBars();
					drawStatus();
				}
				break;

			// sound prompt
			case 16:
				if (dirty)
				{
					drawSoundPrompt();
				}
				break;

			default:
				break;
		} // scene

		resetGraphics(g);
	}

	public static boolean isSaved()
	{
		return savedLevel != -1;
	}

	/**
	 * Without a saved game, the values set by resetProgress stay.
	 */
	public void restoreSaved()
	{
		// restore stored values
		if (savedLevel != -1)
		{
			level = savedLevel;
			player.lives = savedLives;
			player.score = savedScore;
		}
		timeReset();
	}

	/**
	 * The record is written at once, so the removed save is gone even if the game never saves
	 * again.
	 */
	public void clearSave()
	{
		savedLevel = -1;
		saveScores();
		timeReset();
		resetProgress();
	}

	/**
	 * Two lives; updatePlay ends the game only when lives drop below 0, so the player has three
	 * tries.
	 */
	public void resetProgress()
	{
		level = 0;
		player.lives = 2;
		player.score = 0;
	}

	public void setOutline(boolean outline)
	{
		outlineText = outline;
	}

	public void setTextColors(int textColor, int highlightColor)
	{
		textFg = textColor;
		textBg = highlightColor;
	}

	/**
		Draw text at a position given in percent of the view size
	**/
	public void drawTextAt(Graphics g, String str, int xPercent, int yPercent)
	{
		resetGraphics(g);
		int w0 = getStringWidth(str);
		int fX = (getViewWidth() * xPercent / 100) - (w0 / 2);
		int yO = (getViewHeight() - getFontHeight()) * yPercent / 100;

		if (fX < 0) fX = 0;

		if (outlineText)
		{
			g.setColor(textBg);
			int i = 0;
			int length = outlineOffsets.length;
			while (i < length)
			{
				drawString(g, str, fX + outlineOffsets[i++], yO + outlineOffsets[i++], Graphics.LEFT | Graphics.TOP);
			}
		}

		g.setColor(textFg);
		drawString(g, str, fX, yO, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * onTick shows the image for the first three ticks of a splash cycle and waits at least delay
	 * ms after the fourth.
	 */
	public void showSplash(int id, int delay, int backgroundColor)
	{
		// show the loading screen
		loading = true;
		loadingImage = SpriteBank.createImage(id);

		splashDelay = delay;
		splashColor = backgroundColor;
	}
}
