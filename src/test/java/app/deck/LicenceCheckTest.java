package app.deck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import standin.VendorServer;

/** No licence record: the status request goes to the server, is refused, and page r shows. */
public class LicenceCheckTest {
	@Test
	public void refusedStatusRequestEndsOnTheRegisterPage() throws Exception {
		Emulator.start();
		Deck.waitShown("No licence");
		assertEquals("POST http://wap.samplecorp.example/mrq", VendorServer.requests.elementAt(0));
		DataInputStream body = new DataInputStream(new ByteArrayInputStream((byte[]) VendorServer.requests.elementAt(1)));
		// The fields must be read in exactly this order and width; the skipped long and byte bring
		// the reader to the request kind.
		assertEquals(102, body.readInt());
		assertEquals(0xdeadbeef, body.readInt());
		assertEquals("JG-XP-L", 1, body.readInt());
		assertEquals(535, body.readInt());
		assertEquals("JG-XP-UID", 0, body.readInt());
		assertEquals(240, body.readShort());
		assertEquals(320, body.readShort());
		body.readLong();
		body.readByte();
		assertEquals("a status request", 2, body.readByte());
		// The refusal leaves no record in storage under this key.
		assertNull("no licence record", BaseCanvas.readStorage(0xfeedbee5));

		Deck.key(Deck.FIRE);
		Deck.waitPage(0, "Read about the deck");
	}
}
