/*
 * Stand-in for the phone's JSR 120 (Wireless Messaging API), which no registry serves:
 * only the types and members that SmsSender uses.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * JSR 120 also defines binary messages, receiving and listeners, which this stub lacks.
 */
public interface MessageConnection extends Connection {
	String TEXT_MESSAGE = "text";

	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
