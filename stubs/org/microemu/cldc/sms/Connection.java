/*
 * Stand-in for the phone's SMS service: the emulator's "sms:" protocol class. Sending prints one
 * line with the address and the text to standard output; nothing leaves the machine.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		this.address = name;
		return this;
	}

	public Message newMessage(String type) {
		return new Text(this.address);
	}

	public void send(Message message) throws IOException {
		Text text = (Text) message;
		System.out.println("SMS to " + text.address + ": " + text.payload);
	}

	public void close() {
	}

	private static final class Text implements TextMessage {
		private String address;
		private String payload;

		Text(String address) {
			this.address = address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public void setPayloadText(String text) {
			this.payload = text;
		}
	}
}
