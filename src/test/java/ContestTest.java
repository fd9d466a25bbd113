/*
 * Puts a score of 812 in the top record, opens screen 12 from the menu item with text 20 and
 * checks that key 5 sends one SMS line, caught by pointing System.out at a buffer because the SMS
 * connection prints each message it sends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class ContestTest {
	@Test
	public void sendSmsesTheBestRecordWithItsChecksum() throws Exception {
		Game.start();
		Vector records = (Vector) Game.get("records");
		synchronized (Game.screen) {
			records.setElementAt("ИВАН", 0);
			records.setElementAt(Integer.valueOf(812), 1);
		}
		Game.choose(Game.text(20));
		assertEquals(12, Game.i("screen"));

		PrintStream out = System.out;
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		System.setOut(new PrintStream(sent, true, "UTF-8"));
		try {
			Game.press('5');
		} finally {
			System.setOut(out);
		}
		// the host logs on the same stream: keep the lines the SMS service printed
		Object[] lines = Arrays.stream(sent.toString("UTF-8").split("\n")).filter(l -> l.startsWith("sms:")).toArray();
		// The score goes out padded to four digits, 812 as 0812, and the checksum is taken over
		// that same string.
		assertArrayEquals(new String[] { "sms://1111:5000 BKVGAME 0812 " + new Crc32().checksum("0812") + " ИВАН" }, lines);
	}
}
