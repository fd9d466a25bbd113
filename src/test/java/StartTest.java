/*
 * Checks that a start reaches the main menu with its five items and that record 1 of the options
 * store holds ten default records, each a dotted name with score 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class StartTest {
	@Test
	public void startReachesTheMainMenuWithDefaultRecords() throws Exception {
		Game.start();
		assertEquals(1, Game.i("screen"));
		assertArrayEquals(new String[] { "Новая игра", "Помощь", "Рекорды", "Конкурс", "Выход" }, (String[]) Game.get("menu"));
		DataInputStream in = Game.record("options", 1);
		assertEquals(10, in.readInt());
		for (int k = 0; k < 10; k++) {
			assertEquals("........", in.readUTF());
			assertEquals(0, in.readInt());
		}
	}
}
