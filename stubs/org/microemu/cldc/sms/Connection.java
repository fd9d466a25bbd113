/*
 * Stand-in for the phone's SMS service, which MicroEmulator lacks: Connector.open("sms://...")
 * finds this class, and every text message sent through it is printed on standard output,
 * one line a message: the address, then the text.
 */
package org.microemu.cldc.sms;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
	private String address;

	public javax.microedition.io.Connection open(String name) {
		Connection c = new Connection();
		c.address = name;
		return c;
	}

	public Message newMessage(String type) {
		return new TextMessage() {
			String text;

			public void setPayloadText(String t) {
				text = t;
			}

			public String toString() {
				return text;
			}
		};
	}

	public void send(Message msg) {
		System.out.println(address + " " + msg);
	}

	public void close() {
	}
}
