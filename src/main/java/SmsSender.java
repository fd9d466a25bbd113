/*
 * Background thread that sends one text message through the wireless messaging API and then raises
 * the done flag for a poller.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSender extends Thread {
	private String msg;
	public boolean done;
	private String addr;

	public SmsSender(String address, String text) {
		msg = text;
		addr = address;
		done = false;
	}

	public final void run() {
		MessageConnection c = null;
		try {
			// Builds an sms URL targeting port 5000.
			addr = new StringBuffer().append("sms://").append(addr).append(":5000").toString();
			TextMessage m;
			c = (MessageConnection) Connector.open(addr);
			m = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
			m.setPayloadText(msg);
			c.send(m);
		} catch (Exception e) {
			done = true;
		}
		try {
			if (c != null) {
				c.close();
			}
			done = true;
		} catch (Exception e) {
		}
		// Set on every path, so done marks completion only, not successful delivery.
		done = true;
	}
}
