import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Game Midlet. This Class contains main functions and minor functions to the Game.
 */
public class BeerStoreGame extends MIDlet {
	/** Screen object. */
	static GameScreen screen;

	/** Instance. */
	private static BeerStoreGame instance;

	/** Thread. */
	static Thread worker;

	static boolean firstRun = true;

	public BeerStoreGame() {
		instance = this;
		screen = new GameScreen(instance);

	}


	/** start game */
	protected final void startApp() throws MIDletStateChangeException {
		// Only create new thread and run it if not already running
		if (worker == null) {
			loadOptions();
			screen.initGame();
			screen.startThread();
		} else
			Display.getDisplay(this).setCurrent(screen);
	}

	/** sleep game on pause */
	protected final void pauseApp() {
	}

	/** quit game, save data */
	protected final synchronized void destroyApp(boolean u) throws MIDletStateChangeException {
		if (screen.screen == 0) {
			screen.state = 1;
			saveGame();
		}
		TextRenderer.runGarbageCollection();
		try {
			Thread.sleep(200L);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		notifyDestroyed();
	}

	/**
	 * Loads the options from Record store.
	 *
	 * @return true, if successful
	 */
	final static boolean loadOptions() {
		boolean success = false;
		if (TextRenderer.openRecord("options", 1)) {
			try {
				final int to = TextRenderer.readInt();
				screen.options = new Vector();
				for (int i = 0; i != to; i++) {
					String name = TextRenderer.readText();
					int value = TextRenderer.readInt();
					screen.options.addElement(name);
					screen.options.addElement(new Integer(value));
				}
				success = true;
			} catch (IOException e) {// Ooops.
			}
			TextRenderer.closeInput();
		} else { // there is no options record
			String a = "........";
			screen.options = new Vector();
			for (int i = 0; i != 10; i++) {
				screen.options.addElement(a);
				screen.options.addElement(new Integer(0));
			}
			saveOptions();
		}
		return success;
	}

	/**
	 * Saves the options to Record store.
	 */
	final static void saveOptions() {
		int i;

		TextRenderer.beginWrite();
		try {
			TextRenderer.writeInt(10);
			for (i = 0; i != screen.options.size() / 2; i++) {
				String t = (String) screen.options.elementAt(i * 2);
				Integer y = (Integer) screen.options.elementAt(i * 2 + 1);
				TextRenderer.writeText(t);
				TextRenderer.writeInt(y.intValue());
			}
			TextRenderer.saveRecord("options", 1);
		} catch (IOException e) {// Ooops.
		}
	}

	/**
	 * load game data from file. returns true if successful
	 */
	final static boolean loadGame() {
		boolean success = false;
		if (TextRenderer.openRecord("SAVE", 2)) {
			try {
				screen.state = TextRenderer.readInt();
				screen.money = TextRenderer.readInt();
				screen.popularity = TextRenderer.readInt();
				screen.stock = TextRenderer.readIntArray();
				screen.reserve = TextRenderer.readIntArray();
				GameScreen.gameTime = TextRenderer.readLong();
				screen.saveTime = TextRenderer.readLong();
				screen.priceA = TextRenderer.readInt();
				screen.priceB = TextRenderer.readInt();
				screen.priceC = TextRenderer.readInt();
				screen.shopData = TextRenderer.readStringArray();
				success = true;
			} catch (IOException e) {// Ooops.
			}
			TextRenderer.closeInput();
		} else { // there is no savegame
			screen.state = 0;
			saveOptions();
		}
		return success;
	}

	/**
	 * Saves game data to Storage.
	 */
	final static void saveGame() {
		TextRenderer.beginWrite();
		try {
			TextRenderer.writeInt(screen.state);
			TextRenderer.writeInt(screen.money);
			TextRenderer.writeInt(screen.popularity);
			TextRenderer.writeIntArray(screen.stock);
			TextRenderer.writeIntArray(screen.reserve);
			TextRenderer.writeTime(GameScreen.gameTime);
			TextRenderer.writeTime(screen.saveTime);
			TextRenderer.writeInt(screen.priceA);
			TextRenderer.writeInt(screen.priceB);
			TextRenderer.writeInt(screen.priceC);
			TextRenderer.writeStringArray(screen.shopData);
			TextRenderer.saveRecord("SAVE", 2);
		} catch (IOException e) {// Ooops.
		}
	}
}
