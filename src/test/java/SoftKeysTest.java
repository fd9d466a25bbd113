import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

public class SoftKeysTest {
	/** Presses a button of the device as a click on the skin does. */
	static void click(String name) throws Exception {
		for (Object b : DeviceFactory.getDevice().getButtons()) {
			J2SEButton button = (J2SEButton) b;
			if (button.getName().equals(name)) {
				J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
				input.buttonPressed(button, '\0');
				input.buttonReleased(button, '\0');
			}
		}
		Game.waitFor(() -> Game.i("prevKeycodeTranslated") == 1000);
		Game.frame();
	}

	@Test
	public void theDevicesSoftKeysOpenAndCloseTheShopBarAndPause() throws Exception {
		Game.start("--device", "org/microemu/device/default/beerstore.xml");
		Game.newGame();
		click("SOFT1");
		assertEquals(6, Game.i("screen"));
		click("SOFT2");
		assertEquals(0, Game.i("screen"));
		click("SOFT2");
		assertEquals(11, Game.i("screen"));
	}
}
