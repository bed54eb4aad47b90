package app.deck;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.microemu.app.Headless;

import standin.VendorServer;

/**
 * Starts the real DeckMIDlet in MicroEmulator's headless host inside the test's JVM (one MIDlet per
 * JVM: every test class runs in a fresh one) and drives it through its canvas. The emulator's HTTP
 * goes through the vendor server stand-in, as with run.sh.
 */
public final class Emulator {
	private Emulator() {
	}

	/** Starts the MIDlet with the shipped deck.jad. */
	public static void start() {
		start("deck.jad");
	}

	public static void start(String jad) {
		try {
			// Port 0 lets the OS pick a free port for the server.
			startWithProxyPort(jad, new VendorServer(0).getPort());
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the MIDlet with its HTTP going to a local port where nothing listens. */
	public static void startWithoutServer() throws IOException {
		// Opening then closing a socket on port 0 yields a port number where nothing listens.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		closed.close();
		startWithProxyPort("deck.jad", closed.getLocalPort());
	}

	private static void startWithProxyPort(String jad, int port) {
		// Set before Headless.main, so the emulator's HTTP goes through this proxy from the first
		// request.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
		// The system class loader puts the MIDlet's classes in the test's own loader, so tests can
		// read its static fields.
		Headless.main(new String[] { "--usesystemclassloader", "--device", "org/microemu/device/large/device.xml",
				"--propertiesjad", jad, "app.deck.DeckMIDlet" });
		// Waited for here, since every later helper dereferences DeckMIDlet.screen.
		waitFor("the deck canvas", () -> DeckMIDlet.screen != null);
	}

	/** A copy of deck.jad with one property changed. */
	public static String jadWith(String property, String value) throws IOException {
		File jad = File.createTempFile("deck", ".jad");
		jad.deleteOnExit();
		StringBuilder text = new StringBuilder();
		for (String line : new String(java.nio.file.Files.readAllBytes(new File("deck.jad").toPath()), "UTF-8").split("\n")) {
			// Only a line starting with "property:" is replaced. An absent property is not added.
			// An empty value leaves "property: " with nothing after.
			text.append(line.startsWith(property + ":") ? property + ": " + value : line).append('\n');
		}
		try (FileWriter out = new FileWriter(jad)) {
			out.write(text.toString());
		}
		return jad.getPath();
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to 20 s for the condition. */
	public static void waitFor(String what, Condition condition) {
		// Checks every 20 ms, up to 20000 ms, then fails.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			try {
				if (condition.holds()) {
					return;
				}
			} catch (Exception e) {
				// not yet
			}
			sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}

	/** Presses and releases a raw key within one frame: the loop sees one press and no hold. */
	public static void quickTap(BaseCanvas canvas, int raw) {
		canvas.keyPressed(raw);
		canvas.keyReleased(raw);
		// Three frames' wait so the loop handles this tap before the next one comes.
		sleep(3 * BaseCanvas.FRAME_MS);
	}

	/** Presses and releases a raw key as the platform does, a few frames apart. */
	public static void tap(BaseCanvas canvas, int raw) {
		canvas.keyPressed(raw);
		sleep(3 * BaseCanvas.FRAME_MS);
		canvas.keyReleased(raw);
		sleep(3 * BaseCanvas.FRAME_MS);
	}
}
