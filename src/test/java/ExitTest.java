import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitEndsTheLoopAndTheMidletIsDestroyed() throws Exception {
		Game.start();
		Thread loop = (Thread) Game.get("BeerStoreGame.worker");
		// From the first item, one '6' fewer than the menu's length lands on its last item.
		for (int k = 1; k < ((String[]) Game.get("menu")).length; k++)
			Game.press('6');
		// the loop ends on this key, so no frame follows it
		Game.call("keyPressed", (int) '5');
		// Ten seconds at most for the loop thread to finish.
		loop.join(10000);
		assertFalse(loop.isAlive());
		Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Game.midlet);
	}
}
