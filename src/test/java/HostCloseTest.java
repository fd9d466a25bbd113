/*
 * Checks that when the host destroys the MIDlet mid-game, the game is written to the SAVE store:
 * record 2 starts with the int 1, then the money, here 777.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HostCloseTest {
	@Test
	public void theHostClosingTheMidletInAGameSavesItToContinue() throws Exception {
		Game.start();
		Game.newGame();
		Game.set("money", 777);
		MIDletBridge.getMIDletAccess((MIDlet) Game.midlet).destroyApp(true);
		DataInputStream save = Game.record("SAVE", 2);
		assertEquals(1, save.readInt());
		assertEquals(777, save.readInt());
	}
}
