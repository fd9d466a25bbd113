import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

public class SoftKeysTest {
	/**
	 * Presses a button of the device as a click on the skin does, and waits until the game loop has
	 * read it and shows the given screen (the host hands the key on later, from its own thread).
	 */
	static void click(String name, int screen) throws Exception {
		// Finds the button by its name in the device file; press and release go through the input
		// method, as a click on the skin does.
		for (Object b : DeviceFactory.getDevice().getButtons()) {
			J2SEButton button = (J2SEButton) b;
			if (button.getName().equals(name)) {
				J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
				input.buttonPressed(button, '\0');
				input.buttonReleased(button, '\0');
			}
		}
		Game.waitScreen(screen);
	}

	@Test
	public void theDevicesSoftKeysOpenAndCloseTheShopBarAndPause() throws Exception {
		Game.start("--device", "org/microemu/device/default/beerstore.xml");
		Game.newGame();
		click("SOFT1", 6);
		click("SOFT2", 0);
		// In the shop SOFT2 opens pause; in the bar it goes back.
		click("SOFT2", 11);
	}
}
