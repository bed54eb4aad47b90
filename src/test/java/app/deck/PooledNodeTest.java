/*
 * Writes element byte streams with a DataOutputStream and parses them with PooledNode.parse
 * against a 200-node pool. It then checks the tree's shape and how many pool nodes are still free.
 * Each test calls initPool before parsing, and the After hook clears the pool, so counts start
 * fresh. free() drains the pool, so it comes last in a test.
 */
package app.deck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;

import jg.node.PooledNode;

/** The element parser and the node pool that every page rests on (no MIDlet needed). */
public class PooledNodeTest {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(bytes);

	@After
	public void freePool() {
		PooledNode.clearPool();
	}

	/** A type-5 text node over text[start, end), font 0, no padding, empty optional byte. */
	private void text(int start, int end) throws IOException {
		// Fields in the order the parser reads them: type 5, start, end, a font byte, an int
		// padding, then the optional byte.
		out.writeByte(5);
		out.writeInt(start);
		out.writeInt(end);
		out.writeByte(0);
		out.writeInt(0);
		out.writeByte(0);
	}

	/** Free nodes left in the 200-node pool (taking them all). */
	private static int free() {
		// Counts by acquiring until acquire returns null, which leaves the pool empty afterwards.
		int n = 0;
		while (PooledNode.acquire() != null) {
			n++;
		}
		return n;
	}

	@Test
	public void templateReferenceAtTheTopBecomesTheTemplateWithItsSlotFilled() throws IOException {
		out.write(new byte[] { 2, 0, 0, 1, 2, 0, 0, 2 }); // template 0: wrapper box [ box [ text, slot ] ]
		text(0, 5);
		out.write(new byte[] { 20, 0, 0 });
		int pageOffset = bytes.size();
		out.write(new byte[] { 19, 0, 0, 0, 1 }); // page: reference to template 0 holding one text
		text(6, 10);
		PooledNode.initPool(true);

		PooledNode page = PooledNode.parse(bytes.toByteArray(), pageOffset, new int[] { 0 }, new String[0], null);
		assertEquals(2, page.type);
		assertNull(page.parent);
		assertEquals(5, page.firstChild.getParam(1));
		assertEquals("the page's text in the slot", 6, page.firstChild.nextSibling.getParam(0));
		assertEquals(page.firstChild.nextSibling, page.lastChild);
		// Three nodes stay in use: the inner box, which becomes the page, and its two texts.
		// Everything else parsed goes back to the pool.
		assertEquals("the wrapper and the reference are freed", 200 - 3, free());
	}

	@Test
	public void parsingIntoANodeLeavesTheNodesAfterIt() throws IOException {
		out.write(new byte[] { 2, 0, 0, 2, 2, 0, 0, 0 }); // box [ box, text ]
		text(0, 5);
		int lineOffset = bytes.size();
		text(6, 10);
		PooledNode.initPool(true);
		byte[] data = bytes.toByteArray();
		PooledNode page = PooledNode.parse(data, 0, new int[0], new String[0], null);
		// Passing page.firstChild as the last argument parses the line as that box's child, and
		// the box's following sibling stays in place.
		PooledNode line = PooledNode.parse(data, lineOffset, new int[0], new String[0], page.firstChild);
		assertEquals(page.firstChild, line.parent);
		assertEquals(6, line.getParam(0));
		assertEquals("the text after the box is kept", 0, page.lastChild.getParam(0));
		// Four nodes stay in use: the outer box, the inner box, the first text and the line parsed
		// into the inner box.
		assertEquals(200 - 4, free());
	}

	@Test
	public void clearChildrenFreesEveryLine() throws IOException {
		text(0, 9);
		PooledNode.initPool(true);
		PooledNode node = PooledNode.parse(bytes.toByteArray(), 0, new int[0], new String[0], null);
		for (int k = 0; k < 3; k++) {
			PooledNode.addNode(node, 3 * k, 3 * k + 3, 0);
		}
		node.clearChildren();
		assertNull(node.firstChild);
		assertEquals(5, node.type);
		// clearChildren frees the three lines from addNode, so only the parsed text node is still
		// taken.
		assertEquals(200 - 1, free());
	}
}
