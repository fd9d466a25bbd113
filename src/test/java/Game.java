import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs BeerStoreGame in MicroEmulator headless, as the host starts it, and reaches the running
 * MIDlet's objects by reflection (their classes come from MicroEmulator's MIDlet class loader).
 */
final class Game {
	static final int KEY_STAR = 42, KEY_POUND = 35, SOFT_LEFT = 21, SOFT_RIGHT = 22;

	static Object midlet;
	static Object screen;

	/** Starts the game with the host's arguments and waits for its main menu. */
	static void start(final String... args) throws Exception {
		// The host's options go first and the MIDlet class name last.
		String[] all = new String[args.length + 1];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = "BeerStoreGame";
		Thread host = new Thread(() -> Headless.main(all));
		// A daemon, so the emulator's thread does not keep the JVM running after the tests.
		host.setDaemon(true);
		host.start();
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
			&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("BeerStoreGame"));
		midlet = MIDletBridge.getCurrentMIDlet();
		// The static screen field stays null for a while after the MIDlet is current.
		waitFor(() -> (screen = field(midlet.getClass(), "screen").get(null)) != null);
		waitFor(() -> i("screen") == 1);
		frame();
	}

	static Field field(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A field of the GameScreen, or of another class of the game when named "Class.field". */
	static Object get(String name) throws Exception {
		int dot = name.indexOf('.');
		if (dot > 0)
			return field(screen.getClass().getClassLoader().loadClass(name.substring(0, dot)), name.substring(dot + 1)).get(null);
		return field(screen.getClass(), name).get(screen);
	}

	static int i(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static void set(String name, Object value) throws Exception {
		// Under the screen's lock, so a write cannot land in the middle of key handling that holds
		// it.
		synchronized (screen) {
			field(screen.getClass(), name).set(screen, value);
		}
	}

	/** Calls a method of the GameScreen (or "Class.method", a static one) with int or other arguments. */
	static Object call(String name, Object... args) throws Exception {
		Class c = screen.getClass();
		Object target = screen;
		int dot = name.indexOf('.');
		if (dot > 0) {
			c = c.getClassLoader().loadClass(name.substring(0, dot));
			name = name.substring(dot + 1);
			target = null;
		}
		// Matched by name and argument count only, so of two overloads with the same count the
		// first found is called.
		for (Method m : c.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				synchronized (screen) {
					return m.invoke(target, args);
				}
			}
		throw new NoSuchMethodException(name);
	}

	/** Presses a key as the host does and waits until the game loop has read it and run a whole frame after it. */
	static void press(int key) throws Exception {
		call("keyPressed", key);
		waitFor(() -> i("prevKeycodeTranslated") == 1000);
		frame();
		// Two frames: the first read may fall in a frame already under way, and the second makes a
		// whole frame follow the key.
		frame();
	}

	/** Waits until the game loop has read one more (unused) key. */
	static void frame() throws Exception {
		set("prevKeycodeTranslated", 999);
		waitFor(() -> i("prevKeycodeTranslated") == 1000);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 5 ms for up to 10 seconds; an exception from the condition ends the wait and
		// the test.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5))
			if (condition.call())
				return;
		fail("timed out");
	}

	/** Waits until the game shows the given screen and no key handling is under way. */
	static void waitScreen(int n) throws Exception {
		waitFor(() -> {
			// Taking the lock waits out any key handling that holds it.
			synchronized (screen) {
				return i("screen") == n;
			}
		});
	}

	/** From the main menu, chooses the item with the given text. */
	static void choose(String item) throws Exception {
		String[] menu = (String[]) get("menu");
		// As many '4' presses as there are items reach the top from anywhere; an item not in the
		// menu runs past its end and throws.
		for (int k = 0; k < menu.length; k++)
			press('4');
		for (int k = 0; !menu[k].equals(item); k++)
			press('6');
		press('5');
	}

	/** From the main menu, a new game in the shop. */
	static void newGame() throws Exception {
		choose(text(2));
		waitScreen(0);
	}

	static String text(int index) throws Exception {
		return (String) call("TextRenderer.getString", index, false);
	}

	/** A record of one of the game's record stores. */
	static DataInputStream record(String store, int id) throws Exception {
		// The store is not created here, so a missing one throws.
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
		} finally {
			rs.closeRecordStore();
		}
	}
}
