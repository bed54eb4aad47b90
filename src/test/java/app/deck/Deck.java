package app.deck;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jg.node.PooledNode;
import standin.VendorServer;

/**
 * Browses the deck as a user does, with keys sent to the canvas, and reads what DeckScreen shows:
 * the text lines of the page and of the focused row.
 */
final class Deck {
	/**
	 * Raw key codes, passed straight to keyPressed and keyReleased; StatusScreenTest taps -1 and
	 * -2 for up and down the same way.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	private Deck() {
	}

	/**
	 * Read on every call rather than kept, so it always follows whatever MainCanvas.currentPage
	 * holds now.
	 */
	static DeckScreen screen() {
		return MainCanvas.currentPage;
	}

	/** Starts the MIDlet, waits for page r and opens the deck home with its first row. */
	static void home() {
		Emulator.start();
		waitShown("No licence");
		key(FIRE);
		waitPage(0, "Read about the deck");
	}

	/** Presses and releases a raw key on the shown canvas, each seen by a tick of its own (however slow the loop runs). */
	static void key(int raw) {
		Emulator.waitFor("the canvas", () -> DeckMIDlet.screen.isShown());
		DeckMIDlet.screen.keyPressed(raw);
		// Two ticks, not one: a tick already under way when the press lands may miss it, but the
		// next one is sure to see it.
		ticks(2);
		DeckMIDlet.screen.keyReleased(raw);
		ticks(2);
	}

	private static void ticks(int n) {
		for (int k = 0; k < n; k++) {
			long ticks = screen().ticks;
			// Also stops if the canvas is no longer shown, so a key that hands over to a TextBox
			// or a game does not time out here.
			Emulator.waitFor("a tick", () -> screen().ticks != ticks || !DeckMIDlet.screen.isShown());
		}
	}

	/** Holds the deck's loop once the tick under way is done; false lets it go on. */
	static void hold(boolean on) {
		// Set before waiting. Letting go needs no wait, so only holding waits.
		Settings.paused = on;
		DeckScreen s = screen();
		if (on) {
			// The loop counts as held once its tick count stays the same across 100 ms.
			Emulator.waitFor("the loop to hold", () -> {
				long ticks = s.ticks;
				Emulator.sleep(100);
				return ticks == s.ticks;
			});
		}
	}

	/** The text lines under a node, in order. */
	static String lines(PooledNode node) {
		StringBuffer b = new StringBuffer();
		// Only type-6 nodes add text: params 0 and 1 are a [start, end) range into screen().text.
		// Other nodes add only their children's text, depth first.
		if (node.type == 6) {
			b.append(screen().text, node.getParam(0), node.getParam(1) - node.getParam(0));
		}
		for (PooledNode c = node.firstChild; c != null; c = c.nextSibling) {
			b.append(lines(c));
		}
		return b.toString();
	}

	/** The text of the shown page. */
	static String shown() {
		return lines(screen().page);
	}

	/** The text of the row (type 8 or 10) that has the focus. */
	static String focused() {
		PooledNode n = screen().page.getLastNode();
		// With no type-8 or type-10 ancestor, the walk stops at the root and the whole page's text
		// comes back.
		while (n.parent != null && n.type != 8 && n.type != 10) {
			n = n.parent;
		}
		return lines(n).trim();
	}

	static void waitShown(String text) {
		waitPage(-1, text);
	}

	/** Waits until the page (any page for -1) shows the text, then for the next tick, so its layout is done. */
	static void waitPage(int index, String text) {
		// Checked once more after the tick, since the page may have moved on during that tick.
		Emulator.Condition shows = () -> screen().state == DeckScreen.STRANS && (index < 0 || screen().pageIndex == index)
				&& shown().contains(text);
		Emulator.waitFor("page " + index + " showing " + text, shows);
		ticks(1);
		Emulator.waitFor("page " + index + " showing " + text, shows);
	}

	/** Moves the selection of the focused list to the row with this label. */
	static void moveTo(String label) {
		Emulator.waitFor("a list", () -> list() != null);
		PooledNode list = list();
		int target = 0;
		// If no row has this label, the walk runs past the last row and fails on null.
		for (PooledNode row = list.firstChild; !lines(row).trim().equals(label); row = row.nextSibling) {
			target++;
		}
		// One key per step, waiting until list.value moves, so presses never pile up ahead of the
		// loop.
		while (list.value != target) {
			int from = list.value;
			key(from < target ? DOWN : UP);
			Emulator.waitFor("the next row", () -> list.value != from);
		}
		assertEquals(label, focused());
	}

	private static PooledNode list() {
		PooledNode n = screen().page.getLastNode();
		// Returns null while no type-7 node holds the focus; the wait in moveTo retries until one
		// does.
		while (n != null && n.type != 7) {
			n = n.parent;
		}
		return n;
	}

	/** Moves to the row and presses fire. */
	static void select(String label) {
		moveTo(label);
		key(FIRE);
	}

	/** The page, slider, checkbox and field values a request sent to the server carries, by label. */
	static Map<String, String> sent(int request) throws IOException {
		// The server keeps two entries per request: the request line at even index, the body bytes
		// at odd index. So request k's body is at 2k + 1.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) VendorServer.requests.elementAt(2 * request + 1)));
		// The first 32 bytes are the header that LicenceCheckTest reads field by field: five ints,
		// two shorts and a long (20 + 4 + 8).
		in.skipBytes(32);
		// Each bit says whether a section follows, in this fixed order: 1 a skipped block, 2
		// slider bytes, 4 checkboxes, 8 text fields, 0x10 the payload.
		int flags = in.readUnsignedByte();
		Map<String, String> values = new HashMap<>();
		values.put("type", "" + in.readByte());
		if ((flags & 1) != 0) {
			in.skipBytes(in.readInt());
		}
		for (int n = (flags & 2) != 0 ? in.readInt() : 0; n > 0; n--) {
			values.put(in.readUTF(), "" + in.readByte());
		}
		for (int n = (flags & 4) != 0 ? in.readInt() : 0; n > 0; n--) {
			values.put(in.readUTF(), "" + in.readBoolean());
		}
		for (int n = (flags & 8) != 0 ? in.readInt() : 0; n > 0; n--) {
			values.put(in.readUTF(), in.readUTF());
		}
		if ((flags & 0x10) != 0) {
			byte[] payload = new byte[in.readInt()];
			in.readFully(payload);
			// ISO-8859-1 maps each byte to one char, so the payload's bytes come back unchanged.
			values.put("payload", new String(payload, "ISO-8859-1"));
		}
		return values;
	}

	/** Opens the online news page from the deck home and waits for its request; returns its number. */
	static int requestNews() {
		// The number of requests so far is also the index the next one gets.
		int before = VendorServer.requests.size() / 2;
		select("Links");
		waitPage(7, "Online pages need a connection.");
		select("News (online page)");
		Emulator.waitFor("the page request", () -> VendorServer.requests.size() / 2 > before);
		return before;
	}
}
