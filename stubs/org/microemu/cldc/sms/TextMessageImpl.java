package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

/** Stand-in for the phone's text message (see Connection): an address and a text. */
public class TextMessageImpl implements TextMessage {
	private String address;

	private String text;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/** Null: the stand-in keeps no time for outgoing messages. */
	public Date getTimestamp() {
		return null;
	}

	public String getPayloadText() {
		return text;
	}

	public void setPayloadText(String text) {
		this.text = text;
	}
}
