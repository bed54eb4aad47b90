package app.deck;

import static app.deck.Deck.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the browsing jobs rest on, checked on the running deck. */
public class DeckRulesTest {
	@BeforeClass
	public static void start() {
		home();
	}

	/** Online bundles arrive gzip'd (and are cached so): the canvas inflates them byte for byte. */
	@Test
	public void inflateRestoresAGzipBundle() throws Exception {
		ByteArrayOutputStream bundle = new ByteArrayOutputStream();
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

	/** On a licensed start the home page is the first history entry; its right-hand link must work there. */
	@Test
	public void pageLinkAtTheFirstHistoryEntry() {
		DeckScreen s = screen();
		Settings.paused = true;
		try {
			Emulator.waitFor("the loop to hold", () -> {
				long ticks = s.ticks;
				Emulator.sleep(100);
				return ticks == s.ticks;
			});
			s.historyPos = 0;
			s.historyUrls[0] = "jar/d";
			assertEquals("consumed", Integer.MAX_VALUE, s.dispatchKey(s.page, 5));
			assertEquals(1, s.pageIndex);
		} finally {
			Settings.paused = false;
		}
	}
}
