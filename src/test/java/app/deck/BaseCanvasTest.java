/*
 * Drives one static canvas through its public input, record and byte-cursor calls. Key tests feed
 * raw codes to keyPressed and keyReleased, then check what pollInput latched. The record test
 * writes, replaces and deletes stores by id. The cursor test compares the write helpers with
 * DataOutputStream and reads the bytes back. Most key tests call clearInput first, because the
 * canvas and its key state outlive each test.
 */
package app.deck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The framework rules the jobs rest on: key edges and counts, records by id, byte cursors. */
public class BaseCanvasTest {
	/** A canvas that is never shown, so no loop polls behind the test's back. */
	static BaseCanvas canvas;

	@BeforeClass
	public static void startHost() {
		Emulator.start();
		canvas = new BaseCanvas(DeckMIDlet.instance) {
		};
	}

	@Test
	public void pressesAreLatchedAndCountedUntilTheNextPoll() {
		canvas.clearInput();
		// Press, release, press in one frame: the first poll gives presses 2 and releases 1 - 1 =
		// 0, and carries the release to the next poll; down stays true because the last event was
		// a press.
		canvas.keyPressed(Canvas.KEY_NUM5);
		canvas.keyReleased(Canvas.KEY_NUM5);
		canvas.keyPressed(Canvas.KEY_NUM5);
		assertFalse("nothing before the poll", canvas.hasKey(21));
		canvas.pollInput();
		assertTrue(canvas.hasKey(21));
		assertEquals(2, canvas.getPressCount(21));
		assertTrue(canvas.isAnyKeyPressed());
		canvas.pollInput();
		assertFalse("an edge lasts one poll", canvas.hasKey(21));
		assertTrue("the release shows after the presses", canvas.wasKeyReleased(21));
		assertTrue("still down", canvas.isKeyHeld(21));
		assertFalse(canvas.isAnyKeyPressed());
	}

	@Test
	public void aQuickTapIsHeldForOnePollAndReleasedInTheNext() {
		canvas.clearInput();
		// -6 maps to logical 27. After the release, down is false, but isKeyHeld still reads true
		// through presses[27] = 1 until the next poll.
		canvas.keyPressed(-6);
		canvas.keyReleased(-6);
		canvas.pollInput();
		assertTrue(canvas.isKeyHeld(27));
		assertFalse(canvas.wasKeyReleased(27));
		canvas.pollInput();
		assertFalse(canvas.isKeyHeld(27));
		assertTrue(canvas.wasKeyReleased(27));
	}

	@Test
	public void theDpadGivesTheGameActionAndItsRawCode() {
		canvas.clearInput();
		// -1 sets both UP (1) and the raw code 30; 18 is digit 2 (16 + 2) and must stay clear.
		canvas.keyPressed(-1);
		canvas.pollInput();
		assertTrue(canvas.hasKey(1));
		assertTrue(canvas.hasKey(30));
		assertFalse(canvas.hasKey(18));
	}

	@Test
	public void aLogicalReleaseEndsTheHold() {
		canvas.clearInput();
		canvas.keyPressed(-5);
		canvas.pollInput();
		// 8 lies in 1..34, so it is taken as the logical FIRE code and not looked up as a raw key;
		// only code 8 goes up, and 34 stays down.
		canvas.keyReleased(8);
		assertFalse(canvas.isKeyHeld(8) && !canvas.hasKey(8));
		canvas.pollInput();
		assertFalse(canvas.isKeyHeld(8));
		assertTrue(canvas.wasKeyReleased(8));
		assertTrue("the raw centre key is still down", canvas.isKeyHeld(34));
	}

	@Test
	public void clearedKeysReadUpUntilPressedAgain() {
		canvas.keyPressed(-3);
		canvas.pollInput();
		// clearInput drops down[2] although the key was never released, so it reads up until a new
		// press.
		canvas.clearInput();
		assertFalse(canvas.isKeyHeld(2));
		canvas.pollInput();
		assertFalse(canvas.isKeyHeld(2));
		canvas.keyPressed(-3);
		canvas.pollInput();
		assertTrue(canvas.isKeyHeld(2));
	}

	@Test
	public void recordsAreKeptPerIdReplacedAndDeleted() {
		BaseCanvas.writeStorage(7, new byte[] { 1, 2, 3 });
		// Id -7 becomes the store name "s" + "fffffff9", apart from "s7".
		BaseCanvas.writeStorage(-7, new byte[] { 9 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, BaseCanvas.readStorage(7));
		BaseCanvas.writeStorage(7, new byte[] { 4 });
		assertArrayEquals(new byte[] { 4 }, BaseCanvas.readStorage(7));
		assertArrayEquals(new byte[] { 9 }, BaseCanvas.readStorage(-7));
		BaseCanvas.writeStorage(7, null);
		assertNull(BaseCanvas.readStorage(7));
		BaseCanvas.deleteStorage(-7);
		assertNull(BaseCanvas.readStorage(-7));
		assertNull("never written", BaseCanvas.readStorage(8));
	}

	@Test
	public void theWriteCursorIsReadBackBigEndian() throws Exception {
		// 1 + 2 + 4 + 8 + (2 + 2) = 19 bytes. writeString matches writeUTF here only because "ab"
		// is ASCII.
		BaseCanvas.writeBuffer = new byte[19];
		BaseCanvas.writePos = 0;
		BaseCanvas.writeByte(-2);
		BaseCanvas.writeShort(-300);
		BaseCanvas.writeInt(0xdeadbeef);
		BaseCanvas.writeLong(-5L);
		BaseCanvas.writeString("ab");
		assertEquals(19, BaseCanvas.writePos);
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(expected);
		out.writeByte(-2);
		out.writeShort(-300);
		out.writeInt(0xdeadbeef);
		out.writeLong(-5L);
		out.writeUTF("ab");
		assertArrayEquals(expected.toByteArray(), BaseCanvas.writeBuffer);
		BaseCanvas.readBuffer = BaseCanvas.writeBuffer;
		BaseCanvas.readPos = 0;
		assertEquals(-2, BaseCanvas.readByte());
		assertEquals(-300, BaseCanvas.readShort());
		assertEquals(0xdeadbeef, BaseCanvas.readInt());
		assertEquals(-5L, BaseCanvas.readLong());
		// 15 = 1 + 2 + 4 + 8; the string is left unread.
		assertEquals(15, BaseCanvas.readPos);
	}
}
