package app.deck;

import static app.deck.Deck.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the browsing jobs rest on, checked on the running deck. */
public class DeckRulesTest {
	/**
	 * Started once for the class, since each JVM runs a single MIDlet.
	 */
	@BeforeClass
	public static void start() {
		home();
	}

	/** Online bundles arrive gzip'd (and are cached so): the canvas inflates them byte for byte. */
	@Test
	public void inflateRestoresAGzipBundle() throws Exception {
		ByteArrayOutputStream bundle = new ByteArrayOutputStream();
		// The test gzips the /d bundle itself, so any mismatch is the canvas's inflate.
		try (InputStream in = DeckRulesTest.class.getResourceAsStream("/d")) {
			for (int b; (b = in.read()) >= 0;) {
				bundle.write(b);
			}
		}
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write(bundle.toByteArray());
		}
		assertArrayEquals(bundle.toByteArray(), DeckMIDlet.screen.inflate(gz.toByteArray()));
	}

	/**
	 * On a licensed start the home page is the first history entry; its right-hand link must work
	 * there, and Back (action 7) has nothing to go back to.
	 */
	@Test
	public void pageLinkAndBackAtTheFirstHistoryEntry() {
		DeckScreen s = screen();
		// Held so the loop does not run while this thread writes history fields and calls
		// dispatchKey. The finally lets it go even if an assertion fails.
		hold(true);
		try {
			s.historyPos = 0;
			s.historyUrls[0] = "jar/d";
			// dispatchKey returns Integer.MAX_VALUE when a node consumed the key; here the
			// right-hand link moves to page 1.
			assertEquals("consumed", Integer.MAX_VALUE, s.dispatchKey(s.page, 5));
			assertEquals(1, s.pageIndex);
			// At entry 0, Back returns false and changes neither the page nor the history.
			assertFalse(s.handleAction(7, true, true, null));
			assertEquals(1, s.pageIndex);
			assertEquals(0, s.historyPos);
		} finally {
			hold(false);
		}
	}
}
