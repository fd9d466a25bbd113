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

	/** The game loop runs while this holds. */
	static boolean running = true;

	static boolean firstRun = true;

	public BeerStoreGame() {
		instance = this;
		screen = new GameScreen(instance);

	}


	/** start game */
	protected final void startApp() throws MIDletStateChangeException {
		// Only create new thread and run it if not already running
		if (worker == null) {
			// Options load before initGame, so the game starts with the stored records.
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
		// Progress is saved only when quitting from the game screen.
		if (screen.screen == GameScreen.SCREEN_GAME) {
			// The flag is set before saving so the stored record shows a game in progress.
			screen.savedGame = 1;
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
				// Records alternate a String name and an Integer value, so a count of n fills 2n
				// elements.
				final int count = TextRenderer.readInt();
				screen.records = new Vector();
				for (int i = 0; i != count; i++) {
					String name = TextRenderer.readText();
					int value = TextRenderer.readInt();
					screen.records.addElement(name);
					screen.records.addElement(new Integer(value));
				}
				// On an IOException this stays false and records keeps whatever pairs were read
				// before the failure.
				success = true;
			} catch (IOException e) {// Ooops.
			}
			TextRenderer.closeInput();
		} else { // there is no options record
			String a = "........";
			screen.records = new Vector();
			// Without a stored record, 10 placeholder names with score 0 are created and written
			// at once, and false is still returned.
			for (int i = 0; i != 10; i++) {
				screen.records.addElement(a);
				screen.records.addElement(new Integer(0));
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
			// The header is always 10, so records must hold exactly 10 name/value pairs or
			// loadOptions will read a count that does not match the stored pairs.
			TextRenderer.writeInt(10);
			for (i = 0; i != screen.records.size() / 2; i++) {
				String t = (String) screen.records.elementAt(i * 2);
				Integer y = (Integer) screen.records.elementAt(i * 2 + 1);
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
				// Fields are read in exactly the order saveGame writes them; readLong pairs with
				// writeTime.
				screen.savedGame = TextRenderer.readInt();
				screen.money = TextRenderer.readInt();
				screen.popularity = TextRenderer.readInt();
				screen.popHistory = TextRenderer.readIntArray();
				screen.moneyHistory = TextRenderer.readIntArray();
				GameScreen.gameTime = TextRenderer.readLong();
				screen.day_start = TextRenderer.readLong();
				screen.price_A = TextRenderer.readInt();
				screen.price_B = TextRenderer.readInt();
				screen.price_C = TextRenderer.readInt();
				screen.shop_text = TextRenderer.readStringArray();
				success = true;
			} catch (IOException e) {// Ooops.
			}
			TextRenderer.closeInput();
		} else { // there is no savegame
			screen.savedGame = 0;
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
			TextRenderer.writeInt(screen.savedGame);
			TextRenderer.writeInt(screen.money);
			TextRenderer.writeInt(screen.popularity);
			TextRenderer.writeIntArray(screen.popHistory);
			TextRenderer.writeIntArray(screen.moneyHistory);
			TextRenderer.writeTime(GameScreen.gameTime);
			TextRenderer.writeTime(screen.day_start);
			TextRenderer.writeInt(screen.price_A);
			TextRenderer.writeInt(screen.price_B);
			TextRenderer.writeInt(screen.price_C);
			TextRenderer.writeStringArray(screen.shop_text);
			TextRenderer.saveRecord("SAVE", 2);
		} catch (IOException e) {// Ooops.
		}
	}
}
