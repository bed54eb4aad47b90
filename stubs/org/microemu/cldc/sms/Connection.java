package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's SMS stack. MicroEmulator's Connector opens "sms://..." with the class
 * org.microemu.cldc.sms.Connection; the one in microemu-jsr-120 returns null from open and
 * newMessage, so nothing can be sent. This class comes first on the class path and is found
 * instead: it hands out text messages and sends them. A message to a phone number (digits, an
 * optional leading +) is delivered: it is kept in {@link #sent} and printed. Any other address
 * (an empty or non-numeric number) cannot be delivered and send throws, as a phone's stack does.
 */
public class Connection implements MessageConnection, ClosedConnection {
	/** The text messages delivered so far, oldest first. */
	public static final Vector sent = new Vector();

	private String address;

	private boolean closed;

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, String address) {
		// This stub refuses binary messages, which a JSR 120 MessageConnection creates.
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("the stand-in sends text messages only: " + type);
		}
		TextMessageImpl message = new TextMessageImpl();
		message.setAddress(address);
		return message;
	}

	public void send(Message message) throws IOException {
		String address = message.getAddress();
		String number = address != null && address.startsWith("sms://") ? address.substring(6) : "";
		boolean deliverable = number.length() > (number.startsWith("+") ? 1 : 0);
		for (int i = number.startsWith("+") ? 1 : 0; i < number.length(); i++) {
			deliverable &= number.charAt(i) >= '0' && number.charAt(i) <= '9';
		}
		if (closed || !deliverable) {
			throw new IOException("SMS stand-in: cannot deliver to " + address);
		}
		sent.addElement(message);
		System.out.println("SMS stand-in: sent to " + number + ": " + ((TextMessage) message).getPayloadText());
	}

	public int numberOfSegments(Message message) {
		// This stub throws; JSR 120 returns the message's segment count.
		throw new RuntimeException("not used by the deck");
	}

	public Message receive() throws IOException {
		throw new IOException("not used by the deck");
	}

	public void setMessageListener(MessageListener listener) throws IOException {
		throw new IOException("not used by the deck");
	}

	public void close() {
		closed = true;
	}
}
