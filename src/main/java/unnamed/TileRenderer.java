package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders the tile map with its background into an offscreen image.
 */
public final class TileRenderer {

	private Globals world;
	
	/** The map to draw. It is used to know what tiles to paint. */
	private Stage tileMap;
	
	/** The sprites painted over the tiles. */
	private Sprite[] sprites;

	/** The offscreen image holding the rendered map. */
	private Image buffer;

	/** A helper Graphics for the image instance. */
	private Graphics bufferGraphics;

	/** A background column as wide as a tile and as high as the screen. */
	private Image columnImage;
	
	/** The number of extra columns drawn left of the map. */
	public int offsetColumns;
	
	/** The pixel width of a tile. */
	private static int TILE_W = 30;
	
	/** The number of tile rows in the buffer. */
	private int tileRows;

	public TileRenderer(Globals g) {
		int h = Math.max(320, 240);
		h -= (g.showStatus ? 40 : 0);
		h -= (g.largeHud ? 24 : 0);
		this.world = g;
		this.tileRows = (h + 15 - 1) / 15;
		this.buffer = Image.createImage(GameObject.screenWidth, h);
		this.bufferGraphics = buffer.getGraphics();
	}

	/** Halves the brightness of the map's background colors and rebuilds it. */
	public void dimTileColors() {
		int gray = 0x7f7f7f;

		/* Keeps the alpha byte: */
		gray |= (0xff << 24);
		
		/* The mask drops the bits shifted in from the neighbouring channel: */
		tileMap.topColor = (tileMap.topColor >> 1) & gray;
		tileMap.middleColor = tileMap.middleColor >> 1 & gray;
		tileMap.bottomColor = tileMap.bottomColor >> 1 & gray;

		setMap(tileMap);
	}

	/** Sets the map to draw, builds its background and repaints. */
	public void setMap(Stage tileMap) {
		this.tileMap = tileMap;
		buildBackground(tileMap.topColor, tileMap.middleColor, tileMap.bottomColor);
		repaintIfReady();
	}

	/**
	 * Creates the background column with two gradients.
	 * @param x,y&z the colors at the top, the middle and the bottom.
	 */
	private void buildBackground(int x, int y, int z) {
		/* Frees the previous column before creating the new one: */
		columnImage = null;
		System.gc();
		
		int h = GameObject.barY;
		
		columnImage = Image.createImage(TILE_W, h);
		
		int half = h >> 1;
		world.drawGradient(columnImage, 0, 0, TILE_W, half, x, y);
		world.drawGradient(columnImage, 0, half, TILE_W, h - half, y, z);
	}

	/** Sets the sprites to paint over the tiles and repaints. */
	public void setSprites(Sprite[] s) {
		this.sprites = s;
		for (int i = 0; i < s.length; i++) {
			Sprite sprite = s[i];
			sprite.y = 0;
			sprite.x = 0;
		}
		repaintIfReady();
	}

	/** Repaint a cell area (if map r/c IDs have changed for example). */
	public void paintCell(int row, int col) {
		drawCell(row, col);
	}

	/** Paints the rendered map to the given Graphics object. */
	public void paint(Graphics g, int x, int y) {
		world.resetClip(g);
		g.drawImage(buffer, x, y, Graphics.LEFT | Graphics.TOP);
	}

	public Image getBuffer() {
		return buffer;
	}

	/** Repaint the map only if the settings have been done. */
	private void repaintIfReady() {
		if (tileMap == null || sprites == null || columnImage == null) {
			return;
		}
		paintAll();
	}

	/** Paints the whole map, with extra background columns on wide screens. */
	private void paintAll() {
		
		/* Columns that do not fit the map's 8 columns: */
		int blocks = GameObject.screenWidth / TILE_W - 8;
		if (GameObject.screenWidth % TILE_W > 0) {
			blocks++;
		}
		
		/* The left side gets the odd column: */
		int left = (blocks >> 1) + (blocks % 2);
		int right = blocks >> 1;
		
		if (blocks > 0) {
			offsetColumns = left;
			paintExtraColumns(left, 0);
		}

		for (int x = 0; x < 8; x++) {
			for (int y = 0; y < tileRows; y++) {
				drawCell(y, x);
			}
		}
		
		if (blocks > 0) {
			paintExtraColumns(right, left + 8);
		}
	}
	
	/**
	 * Paints background columns without tiles.
	 * @param strips the count of columns.
	 * @param pos the first column.
	 */
	private void paintExtraColumns(int strips, int pos) {
		System.out.println(new StringBuffer("Painting ").append(strips)
					.append(" extra column(s)").toString());
		for (int x = pos; x < strips + pos; x++) {
			for (int y = 0; y < tileRows; y++) {
				drawStrip(y, x);
			}
		}
	}

	/**
	 * Paints the background and the objects of one map cell.
	 * Cells outside the map are ignored.
	 */
	private void drawCell(int row, int col) {
		if (row < 0 || row >= tileRows || col < 0 || col >= 8) {
			return;
		}
		
		int spriteGroup = tileMap.getCell(row, col);
		if (spriteGroup != 0) {
			int row2 = 15 * row;
			int col2 = TILE_W * (col + offsetColumns);
			drawStrip(row, col + offsetColumns);
			drawObjects(spriteGroup, col2, row2);
		} else {
			drawStrip(row, col + offsetColumns);
		}
	}
	
	/** Paints the background of one cell of the buffer. */
	private void drawStrip(int row, int col) {
		int dy = 15 * row;
		int dx = TILE_W * col;
		bufferGraphics.setClip(dx, dy, TILE_W, 15);
		bufferGraphics.drawImage(columnImage, dx, 0,
				Graphics.LEFT | Graphics.TOP);
		world.resetClip(bufferGraphics);
	}
	
	/**
	 * Draws the objects of a cell value at the given position.
	 * @param serial the cell value of the map.
	 */
	private void drawObjects(int serial, int dx, int dy) {
		int status = Stage.lowByte(serial);
		if (status != 0) {
			int groupBase = Stage.rangeOf(status);
			sprites[groupBase].drawAt(bufferGraphics, dx, dy, 0);
		}

		if (Stage.highByte(serial) != 0) {
			sprites[2].drawAt(bufferGraphics, dx, dy, 0);
		}
		
		int rotation = Stage.decodeCount(status);
		if (rotation > 1) {
			rotation = (rotation == 2 ? 0 : 1);
			sprites[rotation].drawAt(bufferGraphics, dx, dy, 0);
		}
	}
}
