/*
 * Plays the shop with key presses and planted fields: serving, the order timeout, the shop bar,
 * prices, statistics and upgrades. One game serves the whole class, and before each test a new
 * game with a cleared order and fixed prices gives every test the same start. Customers are read
 * as slots of ten ints at the offsets below.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs in the shop: serving, the order timeout, the shop bar, prices, statistics and upgrades. */
public class ShopTest {
	// offsets of a customer's ints in GameScreen.customers
	static final int STATE = 0, TIME = 1, TYPE = 2, TARGET = 5, FROM = 6, STAGE = 7, WAIT = 8, MOOD = 9, SIZE = 10;

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	@Before
	public void newGame() throws Exception {
		// Passing the loading screen, 2, on the way to the shop, 0, shows that a fresh game was
		// begun.
		Game.call("setScreen", 1, true);
		Game.choose(Game.text(2));
		assertEquals("the loading screen", 2, Game.i("screen"));
		Game.waitScreen(0);
		// an order that an earlier test left running would go on into the new game
		Game.call("gameMode_endOrder");
		// Prices go back to 18, 16 and 22, which the money checks below count on.
		Game.set("price_A", 18);
		Game.set("price_B", 16);
		Game.set("price_C", 22);
	}

	static void walkTo(int stand) throws Exception {
		// Each press moves one stand, and the loop waits for the walk to finish before checking
		// again; stand 0 is the cash desk and stands 1 to 3 are the fridges of beers A to C.
		while (Game.i("stand_idx") != stand) {
			Game.press(Game.i("stand_idx") < stand ? '6' : '4');
			Game.waitFor(() -> Game.i("walk_state") == 0);
		}
	}

	/** The only customer waits at the cash desk for an order that the hero holds part of. */
	static int[] order(int needA, int needB, int needC, int beerA, int beerB, int beerC) throws Exception {
		// Under the lock, the loop sees the whole order at once: a fresh 15 s turn, the needed and
		// held beers, and slot 0 as the waiting customer.
		synchronized (Game.screen) {
			Game.set("turn_start", Game.get("gameTime"));
			Game.set("turn_timeout", 15000L);
			Game.set("beerA_need", needA);
			Game.set("beerB_need", needB);
			Game.set("beerC_need", needC);
			Game.set("beerA", beerA);
			Game.set("beerB", beerB);
			Game.set("beerC", beerC);
			Game.call("clearCustomers");
			int[] customers = (int[]) Game.get("customers");
			customers[STATE] = 4;
			customers[STAGE] = 5;
			customers[TYPE] = 1;
			Game.set("orderStarted", true);
			return customers;
		}
	}

	@Test
	public void newGameOpensTheShopWithCustomersWalkingIn() throws Exception {
		assertEquals(1000, Game.i("money"));
		assertEquals(0, Game.i("popularity"));
		assertTrue(Game.get("menuBackground") != null);
		int[] customers = (int[]) Game.get("customers");
		Game.waitFor(() -> customers[TYPE] != 0 && customers[STATE] == 1);
	}

	@Test
	public void aCustomerWhoLeftTheShopFreesHisSlotForGood() throws Exception {
		int[] customers = (int[]) Game.get("customers");
		synchronized (Game.screen) {
			Game.call("clearCustomers");
			// gameTime is a long, but the slots hold ints.
			int now = (int) (long) (Long) Game.get("gameTime");
			// one walks out to the last stage, off screen, while another stands at the door, so that no one comes in
			customers[TYPE] = 1;
			customers[STATE] = 1;
			customers[FROM] = 6;
			customers[TARGET] = 7;
			// This walk started a full walk time ago, so it ends at once.
			customers[TIME] = now - Game.i("customerWalkTimeMs");
			customers[SIZE + TYPE] = 1;
			customers[SIZE + STATE] = 0;
			customers[SIZE + STAGE] = 0;
			// A huge wait keeps this second customer standing at the door.
			customers[SIZE + WAIT] = 1000000;
			customers[SIZE + TIME] = now;
		}
		// Three frames after the slot is freed, it must not have started again: stage and target
		// stay at 7.
		Game.waitFor(() -> customers[TYPE] == 0);
		Game.frame();
		Game.frame();
		Game.frame();
		assertEquals(7, customers[STAGE]);
		assertEquals(7, customers[TARGET]);
	}

	@Test
	public void walkingBetweenKeyframesRoundsToTheNearestPercent() throws Exception {
		// Gives 100 × a / b rounded: 1/2 gives 50, 2/3 gives 66.67 and so 67, and -1/2 gives -50.
		assertEquals(50, Game.call("TextRenderer.divideRounded", 1, 2));
		assertEquals(67, Game.call("TextRenderer.divideRounded", 2, 3));
		assertEquals(-50, Game.call("TextRenderer.divideRounded", -1, 2));
	}

	@Test
	public void servingTheRightOrderPaysItsPricesAndPopularity() throws Exception {
		// 60 ms walks and waits bring a customer to the counter quickly.
		Game.set("customerWalkTimeMs", 60);
		Game.set("customerWaitTimeMs", 60);
		walkTo(0);
		Game.waitFor(() -> (Boolean) Game.call("hasCustomerAtCounter"));
		Game.press('5');
		Game.waitFor(() -> (Boolean) Game.get("orderStarted"));
		int[] need = { Game.i("beerA_need"), Game.i("beerB_need"), Game.i("beerC_need") };
		// Fridge n serves the beer counted in need[n - 1], one bottle per press of 5.
		for (int fridge = 1; fridge <= 3; fridge++) {
			walkTo(fridge);
			for (int k = 0; k < need[fridge - 1]; k++)
				Game.press('5');
		}
		walkTo(0);
		Game.press('5');
		// Needs of 1, 2 and 0, for example, would pay 1000 + 18 + 32 = 1050, with 100 popularity.
		assertEquals(1000 + need[0] * 18 + need[1] * 16 + need[2] * 22, Game.i("money"));
		assertEquals(100, Game.i("popularity"));
		assertFalse((Boolean) Game.get("orderStarted"));
		int[] customers = (int[]) Game.get("customers");
		boolean leaving = false;
		// Some slot must hold a customer walking at stage 5 with mood 1.
		for (int c = 0; c < customers.length; c += 10)
			leaving |= customers[c + TYPE] != 0 && customers[c + STAGE] == 5 && customers[c + STATE] == 1 && customers[c + MOOD] == 1;
		assertTrue("the customer leaves with the beer", leaving);
	}

	@Test
	public void aFridgeGivesFourBottlesAtMostThenNone() throws Exception {
		order(1, 0, 0, 0, 0, 0);
		walkTo(1);
		for (int k = 1; k <= 5; k++)
			Game.press('5');
		assertEquals(0, Game.i("beerA"));
	}

	@Test
	public void highPricesHalveThePopularityAndBothStopAt9999() throws Exception {
		// At 30 each, money of 9990 + 30 stops at 9999, and the popularity gain is halved: 1000 +
		// 50 = 1050.
		Game.set("price_A", 30);
		Game.set("price_B", 30);
		Game.set("price_C", 30);
		Game.set("money", 9990);
		Game.set("popularity", 1000);
		order(1, 0, 0, 1, 0, 0);
		Game.press('5');
		assertEquals(9999, Game.i("money"));
		assertEquals(1050, Game.i("popularity"));
		Game.set("popularity", 9950);
		order(0, 2, 0, 0, 2, 0);
		Game.press('5');
		// 9950 + 50 would be 10000, so popularity stops at 9999.
		assertEquals(9999, Game.i("popularity"));
	}

	@Test
	public void aWrongOrderTakes200PopularityDownToZeroAndPaysNothing() throws Exception {
		Game.set("money", 300);
		Game.set("popularity", 450);
		int[] customers = order(1, 1, 0, 1, 0, 0);
		Game.press('5');
		// Holding A but not B is wrong: popularity falls 450 - 200 = 250, and money is untouched.
		assertEquals(250, Game.i("popularity"));
		assertEquals(300, Game.i("money"));
		assertEquals("the customer leaves", 1, customers[STATE]);
		Game.set("popularity", 150);
		// Holding too many is wrong as well, and 150 - 200 stops at 0.
		order(1, 1, 0, 2, 1, 0);
		Game.press('5');
		assertEquals(0, Game.i("popularity"));
	}

	@Test
	public void anOrderThatTimesOutTakes5AndTheCustomerLeaves() throws Exception {
		Game.set("popularity", 100);
		int[] customers = order(1, 0, 0, 0, 0, 0);
		// At 14 s into the 15 s turn nothing happens; at 15001 ms the order ends, popularity drops
		// 100 - 5 = 95, and the customer leaves with mood 0 rather than 1.
		Game.set("turn_start", (Long) Game.get("gameTime") - 14000);
		Game.frame();
		assertEquals(100, Game.i("popularity"));
		Game.set("turn_start", (Long) Game.get("gameTime") - 15001);
		Game.frame();
		Game.frame();
		assertEquals(95, Game.i("popularity"));
		assertFalse((Boolean) Game.get("orderStarted"));
		assertEquals(1, customers[STATE]);
		assertEquals(0, customers[MOOD]);
	}

	@Test
	public void theShopBarOpensMovesAndGoesBackPausingTheGame() throws Exception {
		// Star opens the bar, screen 6, with game time paused; 4 stays at item 0 and three presses
		// of 6 stop at 2, so the bar has three items.
		Game.press(Game.KEY_STAR);
		assertEquals(6, Game.i("screen"));
		assertTrue((Boolean) Game.get("pauseTimeByMenu"));
		Game.press('4');
		assertEquals(0, Game.i("sh_state"));
		for (int k = 0; k < 3; k++)
			Game.press('6');
		assertEquals(2, Game.i("sh_state"));
		Game.press(Game.SOFT_RIGHT);
		assertEquals(0, Game.i("screen"));
		assertFalse((Boolean) Game.get("pauseTimeByMenu"));
	}

	@Test
	public void pricesGoUpAndDownWithin10And30() throws Exception {
		// Bar item 0 opens prices, screen 5; 6 selects beer B, 2 the raising button and 8 the
		// lowering one.
		Game.set("sh_state", 0);
		Game.set("selectedBeer", 0);
		Game.set("priceButton", 0);
		Game.press(Game.KEY_STAR);
		Game.press('5');
		assertEquals(5, Game.i("screen"));
		Game.press('6');
		Game.press('2');
		Game.press('5');
		// 16 + 1 = 17, then two lowerings give 15.
		assertEquals(17, Game.i("price_B"));
		Game.press('8');
		Game.press('5');
		Game.press('5');
		assertEquals(15, Game.i("price_B"));
		// At 10 lowering holds, at 30 raising holds, and price A stays at 18.
		Game.set("price_B", 10);
		Game.press('5');
		assertEquals(10, Game.i("price_B"));
		Game.press('2');
		Game.set("price_B", 30);
		Game.press('5');
		assertEquals(30, Game.i("price_B"));
		assertEquals(18, Game.i("price_A"));
		// Two presses of 8 reach the last button, and 5 on it goes back to the bar.
		Game.press('8');
		Game.press('8');
		Game.press('5');
		assertEquals(6, Game.i("screen"));
	}

	@Test
	public void statisticsKeepTheHistoryAndSwitchGraphs() throws Exception {
		Game.set("money", 300);
		Game.set("popularity", 700);
		// Once 30 percent of the game plus 100 ms has passed, slot 30 of each history holds the
		// current popularity and money.
		Game.set("day_start", (Long) Game.get("gameTime") - Game.i("gameDurationMs") * 30 / 100 - 100);
		Game.frame();
		assertEquals(700, ((int[]) Game.get("popHistory"))[30]);
		assertEquals(300, ((int[]) Game.get("moneyHistory"))[30]);
		Game.set("sh_state", 1);
		Game.set("graphIdx", 0);
		Game.press(Game.KEY_STAR);
		Game.press('5');
		assertEquals(7, Game.i("screen"));
		assertEquals(0, Game.i("graphIdx"));
		// Two presses of 6 stop at graph 1, so there are two graphs.
		Game.press('6');
		Game.press('6');
		assertEquals(1, Game.i("graphIdx"));
		Game.press('5');
		assertEquals(6, Game.i("screen"));
	}

	@Test
	public void anUpgradeNeedsMoreMoneyThanItsPriceAndLeavesTheList() throws Exception {
		Game.set("sh_state", 2);
		Game.press(Game.KEY_STAR);
		Game.press('5');
		assertEquals(4, Game.i("screen"));
		assertEquals(6, Game.i("shopItemCount"));
		// 400 money does not buy the 400 upgrade; 401 does, leaving 1, adding 400 popularity,
		// setting its bought flag and returning to the shop.
		Game.set("money", 400);
		Game.press('5');
		assertEquals(4, Game.i("screen"));
		assertEquals(400, Game.i("money"));
		Game.set("money", 401);
		Game.press('5');
		assertEquals(0, Game.i("screen"));
		assertEquals(1, Game.i("money"));
		assertEquals(400, Game.i("popularity"));
		assertEquals("1", ((String[]) Game.get("shop_text"))[3]);
		Game.press(Game.KEY_STAR);
		Game.press('5');
		// Once bought, the upgrade leaves the list: five items remain, and the first is now priced
		// 500.
		assertEquals(5, Game.i("shopItemCount"));
		assertEquals("500", ((String[]) Game.get("shopItems"))[0]);
		Game.press('8');
		Game.press('5');
		assertEquals(6, Game.i("screen"));
	}

	@Test
	public void withAllUpgradesBoughtTheBarShowsTheNote() throws Exception {
		String[] shop = (String[]) Game.get("shop_text");
		// Every fifth entry from 3 is a bought flag; with all of them set, bar item 2 opens screen
		// 8 instead of the upgrades.
		for (int k = 3; k < shop.length; k += 5)
			shop[k] = "1";
		Game.set("sh_state", 2);
		Game.press(Game.KEY_STAR);
		Game.press('5');
		assertEquals(8, Game.i("screen"));
		Game.press('5');
		assertEquals(6, Game.i("screen"));
	}
}
