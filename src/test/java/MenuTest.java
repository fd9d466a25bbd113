/*
 * Drives the main menu, pause, continue, the end of a game, the name entry, records and help with
 * key presses and planted fields. One game is started for the whole class, so each test first
 * returns to the main menu, and the records and saves a test stores stay for the tests after it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs around the game: the main menu, pause, continue, the end of a game, records and help. */
public class MenuTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	@Before
	public void mainMenu() throws Exception {
		Game.call("setScreen", 1, true);
	}

	static String[] menu() throws Exception {
		return (String[]) Game.get("menu");
	}

	/** Plays a game from the main menu to its end with the given popularity: the name entry. */
	static void endGame(int popularity) throws Exception {
		Game.newGame();
		Game.set("popularity", popularity);
		// Moving the day start back by the whole game duration plus 1 ms makes the elapsed time
		// exceed that duration, so the game ends and the name entry follows.
		Game.set("day_start", (Long) Game.get("gameTime") - Game.i("gameDurationMs") - 1);
		Game.waitScreen(9);
	}

	/** Types the name on the name entry's keyboard (row 0 or 1 letters) and ends with "ОК". */
	static void enterName(String name) throws Exception {
		Vector keys = (Vector) Game.get("keys");
		for (char c : name.toCharArray()) {
			// keys holds rows of one-letter strings; once the letter's row and column are found, 8
			// and 2 move the cursor down and up, 6 and 4 sideways, and 5 types the letter.
			for (int row = 0; row < keys.size(); row++) {
				int col = ((Vector) keys.elementAt(row)).indexOf("" + c);
				if (col >= 0) {
					while (Game.i("keyY") != row)
						Game.press(Game.i("keyY") < row ? '8' : '2');
					while (Game.i("keyX") != col)
						Game.press(Game.i("keyX") < col ? '6' : '4');
				}
			}
			Game.press('5');
		}
		// Pressing 8 once per row reaches the bottom row, where 6 then 5 ends the entry.
		for (int k = 0; k < keys.size(); k++)
			Game.press('8');
		Game.press('6');
		Game.press('5');
	}

	static void records(int... scores) throws Exception {
		Vector records = (Vector) Game.get("records");
		synchronized (Game.screen) {
			// Exactly ten pairs are written, names at even and scores at odd positions, and
			// saveOptions then stores them in the options store.
			for (int k = 0; k < 10; k++) {
				records.setElementAt("И" + k, k * 2);
				records.setElementAt(Integer.valueOf(scores[k]), k * 2 + 1);
			}
		}
		Game.call("BeerStoreGame.saveOptions");
	}

	static int[] storedScores() throws Exception {
		// Record 1 holds a count, then a UTF name and an int score per entry, the same layout
		// StartTest checks.
		DataInputStream in = Game.record("options", 1);
		int[] scores = new int[in.readInt()];
		for (int k = 0; k < scores.length; k++) {
			in.readUTF();
			scores[k] = in.readInt();
		}
		return scores;
	}

	@Test
	public void theMainMenuMovesBetweenItsItemsAndStopsAtTheEnds() throws Exception {
		int items = menu().length;
		Game.press('4');
		assertEquals(0, Game.i("selectedIdx"));
		// items + 1 presses of 6 overrun the last item, where the cursor must stay, just as 4 on
		// the first item keeps it at 0.
		for (int k = 0; k < items + 1; k++)
			Game.press('6');
		assertEquals(items - 1, Game.i("selectedIdx"));
		assertEquals(Game.text(10), menu()[items - 1]);
	}

	@Test
	public void pauseContinuesOrSavesAndContinueRestoresTheGame() throws Exception {
		Game.newGame();
		// The pound key opens pause, screen 11; 2 then 5 goes back to the shop, while 8 then 5
		// saves and leaves for the menu.
		Game.press(Game.KEY_POUND);
		assertEquals(11, Game.i("screen"));
		Game.press('2');
		Game.press('5');
		assertEquals(0, Game.i("screen"));

		Game.set("money", 1234);
		Game.set("popularity", 567);
		Game.set("price_A", 25);
		Game.set("price_C", 11);
		((String[]) Game.get("shop_text"))[8] = "1";
		((int[]) Game.get("popHistory"))[5] = 42;
		// A minute counts as already played; the 65 s bound leaves slack for time passing around
		// the save and the continue.
		Game.set("day_start", (Long) Game.get("gameTime") - 60000);
		Game.press(Game.KEY_POUND);
		Game.press('8');
		Game.press('5');
		Game.waitScreen(1);
		assertEquals(Game.text(11), menu()[0]);
		assertEquals(1, Game.record("SAVE", 2).readInt());

		// Clearing the same fields first proves that continue reads them back from the save.
		Game.set("money", 0);
		Game.set("popularity", 0);
		Game.set("price_A", 18);
		Game.set("price_C", 22);
		((String[]) Game.get("shop_text"))[8] = "0";
		((int[]) Game.get("popHistory"))[5] = 0;
		Game.choose(Game.text(11));
		assertEquals(0, Game.i("screen"));
		assertEquals(1234, Game.i("money"));
		assertEquals(567, Game.i("popularity"));
		assertEquals(25, Game.i("price_A"));
		assertEquals(11, Game.i("price_C"));
		assertEquals("1", ((String[]) Game.get("shop_text"))[8]);
		assertEquals(42, ((int[]) Game.get("popHistory"))[5]);
		long played = (Long) Game.get("gameTime") - (Long) Game.get("day_start");
		assertTrue(played + " ms played", played >= 60000 && played < 65000);
	}

	@Test
	public void nameEntryDeletesWithLessThanAndTakesTenLettersAtMost() throws Exception {
		records(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		endGame(500);
		// Eleven presses of 5 on the cursor's starting letter keep only ten letters.
		for (int k = 0; k < 11; k++)
			Game.press('5');
		assertEquals("АААААААААА", Game.get("userName"));
		for (int k = 0; k < ((Vector) Game.get("keys")).size(); k++)
			Game.press('8');
		Game.press('4');
		Game.press('5');
		assertEquals("ААААААААА", Game.get("userName"));
		// With nine letters left, the first letter typed fills the tenth place and the second is
		// dropped.
		enterName("БЯ");
		Game.waitScreen(10);
		Vector records = (Vector) Game.get("records");
		assertEquals("АААААААААБ", records.elementAt(0));
		assertEquals(500, records.elementAt(1));
	}

	@Test
	public void aScoreGoesInAtItsPlaceAndTheTableKeepsTen() throws Exception {
		// 750 lies between 800 and 700, so it takes third place and 50 drops off; its name is
		// element 4, the name of pair 2.
		records(900, 800, 700, 600, 500, 400, 300, 200, 100, 50);
		endGame(750);
		enterName("ПИВО");
		Game.waitScreen(10);
		assertArrayEquals(new int[] { 900, 800, 750, 700, 600, 500, 400, 300, 200, 100 }, storedScores());
		assertEquals("ПИВО", ((Vector) Game.get("records")).elementAt(4));

		Game.press('5');
		// 100 only ties the last score, so it does not enter, and the game returns to the main
		// menu instead of showing the records.
		endGame(100);
		enterName("НОЛЬ");
		Game.waitScreen(1);
		assertArrayEquals(new int[] { 900, 800, 750, 700, 600, 500, 400, 300, 200, 100 }, storedScores());
	}

	@Test
	public void aGameSavedToContinueAddsContinueAndOneThatEndedTakesItAway() throws Exception {
		for (int popularity : new int[] { 5000, 0 }) {
			records(1000, 0, 0, 0, 0, 0, 0, 0, 0, 0);
			Game.newGame();
			Game.press(Game.KEY_POUND);
			// confirm_selected 1 picks the saving choice of pause without moving the cursor to it.
			Game.set("confirm_selected", 1);
			Game.press('5');
			Game.waitScreen(1);
			assertEquals(Game.text(11), menu()[0]);

			Game.choose(Game.text(11));
			Game.set("popularity", popularity);
			Game.set("day_start", (Long) Game.get("gameTime") - Game.i("gameDurationMs") - 1);
			Game.waitScreen(9);
			enterName("");
			// 5000 beats the top score and shows the records, while 0 does not and returns to the
			// menu; either way Continue is gone afterwards.
			Game.waitFor(() -> Game.i("screen") == 1 || Game.i("screen") == 10);
			Game.call("setScreen", 1, true);
			assertEquals(popularity + " popularity", Game.text(2), menu()[0]);
		}
	}

	@Test
	public void recordsShowTheStoredTableAndAnyKeyGoesBack() throws Exception {
		records(90, 80, 70, 60, 50, 40, 30, 20, 10, 5);
		((Vector) Game.get("records")).setElementAt(Integer.valueOf(1), 1);
		// The in-memory top score was just set to 1; reading 90 after opening Records shows that
		// the screen reloads the table from the store.
		for (int key : new int[] { '5', Game.KEY_STAR, Game.SOFT_LEFT, Game.SOFT_RIGHT }) {
			Game.choose(Game.text(5));
			assertEquals(10, Game.i("screen"));
			assertEquals(90, ((Vector) Game.get("records")).elementAt(1));
			Game.press(key);
			assertEquals(1, Game.i("screen"));
		}
	}

	@Test
	public void helpTurnsItsPagesAndStopsAtTheFirstAndLast() throws Exception {
		Game.choose(Game.text(6));
		assertEquals(3, Game.i("screen"));
		int pages = ((Vector) Game.get("lines")).size();
		assertTrue(pages + " pages", pages > 1);
		Game.press('4');
		assertEquals(0, Game.i("textPage"));
		Game.press('6');
		assertEquals(1, Game.i("textPage"));
		// pages presses of 6, starting from page 1, overrun the last page, where the page must
		// stay.
		for (int k = 0; k < pages; k++)
			Game.press('6');
		assertEquals(pages - 1, Game.i("textPage"));
		Game.press('5');
		assertEquals(1, Game.i("screen"));
	}
}
