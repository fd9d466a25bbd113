/*
 * Runs a small shop game on a fixed 176×204 canvas, with one worker thread driving everything.
 * Each pass of run() updates the clocks, applies the last key press to the current screen,
 * advances hero, customers and game-over checks, then calls repaint() and blocks until paint()
 * sets updateStop and calls notifyAll. The int field screen picks both the key handler and the
 * painter. setScreen either switches at once through the leave and enter hooks, or first shows a
 * loading screen that runs the hooks and switches after 1.5 s. In-game menus set pauseTimeByMenu
 * so gameTime stops while real time keeps running. initGame must finish before startThread,
 * because the loop reads the sheets, strings and arrays it prepares.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//----------------------------------------------------------------------------
// GameScreen — the canvas that runs the game loop, handles keys and draws all screens
//----------------------------------------------------------------------------
public final class GameScreen extends Canvas implements Runnable, CommandListener {

	/**
	 * Static atlases set by loadFontImage and loadIngameImage; frame numbers passed to drawFrame
	 * index fontParts or ingameParts of the matching atlas.
	 */
	static Frame fontAtlas;
	static Frame ingameAtlas;
	BeerStoreGame midlet;

	/**
	 * Handshake with the worker thread: run() clears updateStop and waits until paint() sets it
	 * again, so the game state is never updated while a frame is half drawn.
	 */
	private boolean updateStop;
	/**
	 * Set while paint() is drawing so that a second paint call in the same frame does nothing.
	 */
	private boolean paintStop;
	/**
	 * Last pressed key after translateKey; 1000 means no key. Only the latest press between two
	 * ticks is seen, and each branch of handleKeyInput puts 1000 back after using it.
	 */
	private int prevKeycodeTranslated = 1000;

	/**
	 * Real milliseconds since startTime, refreshed by updateRealTime; menu pauses never stop it,
	 * so border and arrow animations keep moving.
	 */
	static long elapsedMs;
	/**
	 * elapsedMs at the moment the loading screen was first drawn; updateTransition switches to the
	 * next screen 1500 ms after it.
	 */
	static long screenShownAt;
	/**
	 * While true, updateRealTime stops adding real time to gameTime; enter hooks of in-game menus
	 * set it and the leave hook clears it.
	 */
	private boolean pauseTimeByMenu = false;

	// game time in milliseconds; it does not run while a menu screen is open
	public static long gameTime = 0L;
	/**
	 * Real-time base for elapsedMs, taken in the constructor.
	 */
	public static long startTime;

	/**
	 * Frame rectangles of the two sheets; code reads their width and height to lay out frames
	 * before drawing them.
	 */
	Rect[] fontParts = null;
	Rect[] ingameParts = null;
	/**
	 * Holds the menu picture on menu screens and the shop picture during play; paintGame and
	 * paintContest draw it as the full-screen backdrop.
	 */
	Image menuBackground = null;

	/**
	 * Bottles picked at one fridge wrap back to 0 on reaching this value, so a count runs 0 to 4.
	 */
	private int beerLimit = 5;

	/**
	 * Current screen constant; prev and next are the source and target while the loading screen is
	 * shown.
	 */
	public int screen = 0;
	private int prev;
	private int next;

	/**
	 * init_anim is set once the loading screen has been drawn; tr_run makes updateTransition call
	 * the leave and enter hooks only once per transition.
	 */
	private boolean init_anim = false;
	private boolean tr_run = false;
	/**
	 * Redraw flags: a painter draws the static part of its screen only when its flag is set, while
	 * borders and arrows are drawn every frame over the old picture.
	 */
	private boolean m_need = false;
	private boolean help_need = false;
	private boolean keysdir_need = false;
	private boolean confirm_need = false;
	private boolean contest_need = false;

	// -------------------------------------------------------------------------------------------
	// Hero
	// -------------------------------------------------------------------------------------------
	private int walk_state = 0;
	/**
	 * walk_state is 0 while the hero stands, 1 while he walks between stands, and
	 * WALKSTATE_HERO_INPUT_WAIT while the customer at the desk speaks; keys only move him at 0.
	 * walk_start is the gameTime when the current state began.
	 */
	private long walk_start = 0L;
	private int walk_from = 0;
	/**
	 * Index into standCoords pairs: 0 is the cash desk, 1 to 3 are the fridges that fill beerA,
	 * beerB and beerC.
	 */
	private int stand_idx = 0;
	private int walk_to = 0;
	/**
	 * Interpolated position; paintHero reads it only while walking and uses standCoords otherwise.
	 */
	private int hero_x = 0;
	private int hero_y = 0;

	/**
	 * Strings shown in the main menu; handleKeyInput picks the action by comparing the selected
	 * string with the loaded labels, so two equal labels would trigger both actions.
	 */
	private String[] menu = null;
	int selectedIdx = 0;

	// true while an order is being collected
	boolean orderStarted = false;
	/**
	 * Bottles picked so far for each beer, and the amounts the current order asks for; finishSale
	 * pays only when all three pairs match.
	 */
	private int beerA = 0, beerB = 0, beerC = 0;
	private int beerA_need = 0, beerB_need = 0, beerC_need = 0;

	/**
	 * Price per bottle of each beer; the price screen keeps them between 10 and maxPriceFor.
	 */
	public int price_A = 18, price_B = 16, price_C = 22;

	/**
	 * Gate picking at each fridge and the columns drawn in the order panel.
	 */
	private boolean leftEnabled = true, centerEnabled = true, rightEnabled = true;

	/**
	 * Start time and length of the current order; updateWalk abandons the sale when gameTime
	 * passes turn_start + turn_timeout.
	 */
	private long turn_start = 0L;
	private long turn_timeout = 0L;

	private static final int INITIAL_MONEY = 1000;
	/**
	 * Clamped to 0..9999 after each paid order.
	 */
	public int money = INITIAL_MONEY;

	// values shown in the HUD, they count up towards money and popularity
	int moneyShown = 0;
	/**
	 * gameTime of the last HUD update, used by drawInfo to make the shown values count up at a
	 * steady rate.
	 */
	long moneyShownAt = 0L;
	public int popularity = 0;
	int popShown = 0;
	long popShownAt = 0L;

	// shop items screen
	int shopItemIdx = 0;
	int itemCntrY = 0;
	int shopItemCount = 0;
	String[] shopItems = null;
	int shopPanelHeight = 0;
	int shopIconHeight = 0;
	boolean item_changed = false;
	/**
	 * Icon y saved by paintShopItems so the arrows can be placed on frames that skip the static
	 * redraw.
	 */
	int shopIconY = 0;

	// 1 when there is a saved game that can be continued
	public int savedGame = 0;

	/**
	 * Groups of four per beer: price text, name, icon frame in fontParts, and the beer index that
	 * chooses price_A, price_B or price_C.
	 */
	String[] cost = { "50$", "Пивоград-Светлое", "118", "0", "100$", "Пивоград-Крепкое", "119", "1",
			"20$", "Пивоград-Классическое", "117", "2" };

	// price settings screen
	int priceDialogHeight = 0;
	int priceIconHeight = 0;
	boolean price_changed = false;
	int priceIconY = 0;
	int selectedBeer = 0;
	int priceButton = 0;

	private static final int NUM_BEER_TYPES = 3;
	/**
	 * Upper bound for selectedBeer on the price screen.
	 */
	int beerTypeCount = NUM_BEER_TYPES;

	/**
	 * sh_state is the selected button of the shop bar (0 prices, 1 statistics, 2 upgrades);
	 * graphIdx is 0 for the money graph, 1 for popularity.
	 */
	int sh_state = 0;
	int graphIdx = 0;

	// popularity and money history, one entry per percent of the game time
	public int[] popHistory = new int[100];
	/**
	 * Filled by updateFrame; paintStatistics plots them.
	 */
	public int[] moneyHistory = new int[100];

	/**
	 * stats_need and records_need are redraw flags; day_start is the gameTime when the current
	 * game began and is the zero point of the time bar and history.
	 */
	boolean stats_need = false;
	boolean records_need = false;
	public long day_start = 0L;

	// name input screen
	Vector keys = null;
	/**
	 * keys holds one Vector per keyboard row, each with the key strings; keyY picks the row and
	 * keyX the key in it.
	 */
	int keyX = 0;
	int keyY = 0;
	/**
	 * Typed name, at most 10 characters.
	 */
	String userName = "";

	// records: name, score, name, score ...
	public Vector records;
	/**
	 * confirm_selected is 0 for resume, 1 for save and exit; sub_menu_btn is 0 for send, 1 for
	 * back on the contest screen.
	 */
	int confirm_selected = 0;
	int sub_menu_btn = 0;

	/**
	 * Flat array of maxNumCustomers records, stage_sizeof ints each, allocated in initGame.
	 */
	private int[] customers;

	/**
	 * Labels read from the string table by loadTexts; menu entries and buttons are drawn and
	 * matched by these.
	 */
	private String strNewGame;
	private String strContinue;
	private String strHelp;
	private String strRecords;
	private String strExit;
	private String strContest;
	private String strBuy;
	private String strBack;
	private String strPriceUp;
	private String strPriceDown;
	private String strMoney;
	private String strPopularity;
	private String strAllBought;
	private String strEnterName;
	private String strResume;
	private String strSaveExit;
	private String strSend;
	private String strSendInfo;
	private String strBestScore;

	/**
	 * Durations in ms: hero step, customer step, customer pause between steps, order speech,
	 * floating label lifetime, and the whole game (300000 is five minutes).
	 */
	int walkTimeMs = 500;
	int customerWalkTimeMs = 600;
	int customerWaitTimeMs = 600;
	int orderSpeechTimeMs = 1200;
	int effectTimeMs = 1300;
	int gameDurationMs = 300000;

	// -------------------------------------------------------------------------------------------
	// The font geometry
	// -------------------------------------------------------------------------------------------
	int interlinear = 11;
	/**
	 * Vertical offset to line text up with a box row.
	 */
	int textStartY = 5;

	/**
	 * Layout of the floor row, the desk and the order panel in paintGame and drawInfo.
	 */
	int rowY = 160;
	int rowTileOffsetY = 11;
	int rowTileStepY = 17;
	int deskOffsetY = -3;
	int deskX = 17;
	int beerBarOffsetY = 2;

	// hero positions: cash desk and the three fridges
	int[] standCoords = { 29, 159, 50, 148, 85, 129, 123, 112 };

	// -------------------------------------------------------------------------------------------
	// Stage coordinates for customers
	// -------------------------------------------------------------------------------------------
	int stages[] = {	200, 124,	// this is the initial position when stage=0
						156, 145,
						133, 157,
						110, 169,
						89, 180,
						64, 192,
						30, 210,
						-10, 230 };

	/**
	 * Size of the floating label motion and its start height above the customer.
	 */
	int effectAmplitude = 20;
	int effectOffsetY = 20;
	int shopSpacing = 8;
	int arrowGap = 30;
	int highlightOffsetY = 2;
	int highlightHeight = 13;
	int priceSpacing = 5;
	int shopBarMarginBottom = 12;
	int shopBarSpacing = 4;
	int statsSpacing = 9;
	int graphMargin = 4;
	int graphMarginTop = 12;
	int graphX = 10;
	int gridStep = 4;
	int nameInputSpacing = 6;
	int keyboardMarginX = 20;
	int keySpacing = 4;
	int recordsMargin = 6;
	int recordsX = 20;

	// shop upgrades: icon, x, y, bought flag, popularity bonus
	public String[] shop_text = { "66", "40", "192", "0", "400", "68", "9", "166", "0", "600", "60", "92", "139", "0",
			"200", "63", "153", "37", "0", "1500", "62", "80", "14", "0", "300", "61", "32", "14", "0", "300" };
	/**
	 * Field offsets within each group of shop_text; field f of upgrade u is at u * shop_stride +
	 * f, so the bought flag of upgrade 2 is shop_text[13].
	 */
	int sh_ico = 0;
	int sh_x = 1;
	int sh_y = 2;
	int sh_bought = 3;
	int sh_bonus = 4;
	int shop_stride = 5;

	/**
	 * Five floating label slots, beerOrderAnimationSize ints each; a type of 0 marks a free slot.
	 */
	private int[] beerOrderAnimationCoords;

	// cosine and sine pairs scaled by 4096
	public int[] sinTable = {4096, 0, 4095, 71, 4093, 142, 4090, 214, 4086, 285, 4080, 356, 4073, 428, 4065, 499, 4056, 570,
			4045, 640, 4033, 711, 4020, 781, 4006, 851, 3991, 921, 3974, 990, 3956, 1060, 3937, 1129, 3917, 1197, 3895,
			1265, 3872, 1333, 3848, 1400, 3823, 1467, 3797, 1534, 3770, 1600, 3741, 1665, 3712, 1731, 3681, 1795, 3649,
			1859, 3616, 1922, 3582, 1985, 3547, 2047, 3510, 2109, 3473, 2170, 3435, 2230, 3395, 2290, 3355, 2349, 3313,
			2407, 3271, 2465, 3227, 2521, 3183, 2577, 3137, 2632, 3091, 2687, 3043, 2740, 2995, 2793, 2946, 2845, 2896,
			2896, 2845, 2946, 2793, 2995, 2740, 3043, 2687, 3091, 2632, 3137, 2577, 3183, 2521, 3227, 2465, 3271, 2407,
			3313, 2349, 3355, 2290, 3395, 2230, 3435, 2170, 3473, 2109, 3510, 2048, 3547, 1985, 3582, 1922, 3616, 1859,
			3649, 1795, 3681, 1731, 3712, 1665, 3741, 1600, 3770, 1534, 3797, 1467, 3823, 1400, 3848, 1333, 3872, 1265,
			3895, 1197, 3917, 1129, 3937, 1060, 3956, 990, 3974, 921, 3991, 851, 4006, 781, 4020, 711, 4033, 640, 4045,
			570, 4056, 499, 4065, 428, 4073, 356, 4080, 285, 4086, 214, 4090, 142, 4093, 71, 4095, 0, 4095, -71, 4095,
			-142, 4093, -214, 4090, -285, 4086, -356, 4080, -428, 4073, -499, 4065, -570, 4056, -640, 4045, -711, 4033,
			-781, 4020, -851, 4006, -921, 3991, -990, 3974, -1060, 3956, -1129, 3937, -1197, 3917, -1265, 3895, -1333,
			3872, -1400, 3848, -1467, 3823, -1534, 3797, -1600, 3770, -1665, 3741, -1731, 3712, -1795, 3681, -1859,
			3649, -1922, 3616, -1985, 3582, -2047, 3547, -2109, 3510, -2170, 3473, -2230, 3435, -2290, 3395, -2349,
			3355, -2407, 3313, -2465, 3271, -2521, 3227, -2577, 3183, -2632, 3137, -2687, 3091, -2740, 3043, -2793,
			2995, -2845, 2946, -2896, 2896, -2946, 2845, -2995, 2793, -3043, 2740, -3091, 2687, -3137, 2632, -3183,
			2577, -3227, 2521, -3271, 2465, -3313, 2407, -3355, 2349, -3395, 2290, -3435, 2230, -3473, 2170, -3510,
			2109, -3547, 2048, -3582, 1985, -3616, 1922, -3649, 1859, -3681, 1795, -3712, 1731, -3741, 1666, -3770,
			1600, -3797, 1534, -3823, 1467, -3848, 1400, -3872, 1333, -3895, 1265, -3917, 1197, -3937, 1129, -3956,
			1060, -3974, 990, -3991, 921, -4006, 851, -4020, 781, -4033, 711, -4045, 640, -4056, 570, -4065, 499, -4073,
			428, -4080, 356, -4086, 285, -4090, 214, -4093, 142, -4095, 71, -4095, 0, -4095, -71, -4093, -142, -4090,
			-214, -4086, -285, -4080, -356, -4073, -428, -4065, -499, -4056, -570, -4045, -640, -4033, -711, -4020,
			-781, -4006, -851, -3991, -921, -3974, -990, -3956, -1060, -3937, -1128, -3917, -1197, -3895, -1265, -3872,
			-1333, -3848, -1400, -3823, -1467, -3797, -1534, -3770, -1600, -3741, -1665, -3712, -1731, -3681, -1795,
			-3649, -1859, -3616, -1922, -3582, -1985, -3547, -2047, -3510, -2109, -3473, -2170, -3435, -2230, -3395,
			-2290, -3355, -2349, -3313, -2407, -3271, -2465, -3227, -2521, -3183, -2577, -3137, -2632, -3091, -2687,
			-3043, -2740, -2995, -2793, -2946, -2845, -2896, -2896, -2845, -2946, -2793, -2995, -2740, -3043, -2687,
			-3091, -2632, -3137, -2577, -3183, -2521, -3227, -2465, -3271, -2407, -3313, -2349, -3355, -2290, -3395,
			-2230, -3435, -2170, -3473, -2109, -3510, -2048, -3547, -1985, -3582, -1922, -3616, -1859, -3649, -1795,
			-3681, -1731, -3712, -1666, -3741, -1600, -3770, -1534, -3797, -1467, -3823, -1400, -3848, -1333, -3872,
			-1265, -3895, -1197, -3917, -1129, -3937, -1060, -3956, -990, -3974, -921, -3991, -851, -4006, -781, -4020,
			-711, -4033, -640, -4045, -570, -4056, -499, -4065, -428, -4073, -357, -4080, -285, -4086, -214, -4090,
			-142, -4093, -71, -4095, 0, -4095, 71, -4095, 142, -4093, 214, -4090, 285, -4086, 356, -4080, 428, -4073,
			499, -4065, 570, -4056, 640, -4045, 711, -4033, 781, -4020, 851, -4006, 921, -3991, 990, -3974, 1060, -3956,
			1128, -3937, 1197, -3917, 1265, -3895, 1333, -3872, 1400, -3848, 1467, -3823, 1534, -3797, 1600, -3770,
			1665, -3741, 1731, -3712, 1795, -3681, 1859, -3649, 1922, -3616, 1985, -3582, 2047, -3547, 2109, -3510,
			2170, -3473, 2230, -3435, 2290, -3395, 2349, -3355, 2407, -3313, 2465, -3271, 2521, -3227, 2577, -3183,
			2632, -3137, 2687, -3091, 2740, -3043, 2793, -2995, 2845, -2946, 2896, -2896, 2946, -2845, 2995, -2793,
			3043, -2740, 3091, -2687, 3137, -2632, 3183, -2577, 3227, -2521, 3271, -2465, 3313, -2407, 3355, -2349,
			3395, -2290, 3435, -2230, 3473, -2170, 3510, -2109, 3547, -2048, 3582, -1985, 3616, -1922, 3649, -1859,
			3681, -1795, 3712, -1731, 3741, -1666, 3770, -1600, 3797, -1534, 3823, -1467, 3848, -1400, 3872, -1333,
			3895, -1265, 3917, -1197, 3937, -1129, 3956, -1060, 3974, -990, 3991, -921, 4006, -851, 4020, -781, 4033,
			-711, 4045, -640, 4056, -570, 4065, -499, 4073, -428, 4080, -357, 4086, -285, 4090, -214, 4093, -142, 4095,
			-71};

	/**
	 * Created and seeded in initGame; randomRange reads it.
	 */
	Random random;

	// paged text
	boolean textScrolls = false;
	/**
	 * Pages built by gameMode_layoutInit: each entry is a Vector of (text, alignment, line offset)
	 * triples for one page.
	 */
	Vector lines = null;
	/**
	 * textBoxHeight is the height of the drawn box; pageHeight is the text height that fits on one
	 * page.
	 */
	int textBoxHeight = 0;
	int pageHeight = 0;
	int textPage = 0;

	// screen geometry (full screen is W×H)
	private final static int W = 176;
	/**
	 * Fixed canvas size; clips and layout use these instead of getWidth and getHeight.
	 */
	private final static int H = 204;

	// -------------------------------------------------------------------------------------------
	// Screens
	// -------------------------------------------------------------------------------------------
	public static final int SCREEN_GAME = 0;
	/**
	 * Values of the field screen; SCREEN_TRANSITION only shows the loading message before moving
	 * on to next.
	 */
	private static final int SCREEN_MAINMENU = 1;
	private static final int SCREEN_TRANSITION = 2;
	private static final int SCREEN_INTRODUCTION = 3;
	private static final int SCREEN_UPGRADES = 4;
	private static final int SCREEN_SETTINGSPRICES = 5;
	private static final int SCREEN_SELL = 6;
	private static final int SCREEN_SELL_STATISTICS = 7;
	private static final int SCREEN_ALL_BOUGHT = 8;
	private static final int MODE_NAME_INPUT = 9;
	private static final int MODE_RECORDS = 10;
	private static final int MODE_CONFIRM = 11;
	private static final int MODE_CONTEST = 12;

	/**
	 * walk_state value while the customer at the desk is speaking; the hero cannot move until
	 * updateCustomers resets it.
	 */
	private static final int WALKSTATE_HERO_INPUT_WAIT = 2;

	/**
	 * Raw key codes that translateKey passes through unchanged and the handlers treat as soft
	 * keys.
	 */
	private static final int KEY_SOFT_LEFT = 21;
	private static final int KEY_SOFT_RIGHT = 22;

	// -------------------------------------------------------------------------------------------
	// Customers: each one takes stage_sizeof ints in the customers array
	// -------------------------------------------------------------------------------------------
	private static final int maxNumCustomers = 5;
	/**
	 * Field f of customer i is customers[i * stage_sizeof + f]; for example the stage of customer
	 * 2 is customers[27].
	 */
	private static final int stage_sizeof = 10;
	private static final int customerState = 0;
	private static final int customerTime = 1;
	/**
	 * Types 1 to 4 choose the animation set in customerAnimName.
	 */
	private static final int customerType = 2;		// 0 means the slot is free
	private static final int customerPosX = 3;
	private static final int customerPosY = 4;
	/**
	 * Stage indices into stages pairs; a walking customer moves from customerFrom to
	 * customerTarget.
	 */
	private static final int customerTarget = 5;
	private static final int customerFrom = 6;
	private static final int customerStage = 7;
	/**
	 * Pause in ms before the customer tries the next stage.
	 */
	private static final int customerWait = 8;
	/**
	 * 0 normal, 1 walking away with the bought bag, 2 playing the idle animation.
	 */
	private static final int customerMood = 9;

	// -------------------------------------------------------------------------------------------
	// Floating effects above customers
	// -------------------------------------------------------------------------------------------
	private static final int beerOrderAnimationMaxSize = 5;
	/**
	 * Fields of one floating label; the sprite offset selects a coin frame in drawEffects for
	 * values 0, 2 and 3, and any other value draws none.
	 */
	private static final int beerOrderAnimationSize = 5;
	private static final int beerOrderAnimationType = 0;
	private static final int beerOrderAnimationTime = 1;
	private static final int beerOrderAnimationPosX = 2;
	private static final int beerOrderAnimationPosY = 3;
	private static final int beerOrderAnimationSpriteOfs = 4;

	GameScreen( BeerStoreGame midlet_ )
	{
		// Full screen so the fixed 176×204 layout covers the whole canvas.
		this.setFullScreenMode( true );
		this.midlet = midlet_;

		// Set reference real time base
		startTime = System.currentTimeMillis();
		gameTime = 0L;
	}

	// ------------------------------------------------------------------------
	// Initialize game
	// ------------------------------------------------------------------------
	public final synchronized void initGame()
	{
		// Seeded from the clock, so customer types, waits and orders differ between runs.
		random = new Random();
		random.setSeed(System.currentTimeMillis());

		// The sheet description is loaded first; the part tables and fontSheet come from it, while
		// the images are attached later by loadFontImage and loadIngameImage.
		TextRenderer.loadSheetFile("gfx.obj");
		ingameParts = TextRenderer.getSheet("gfx.obj", "ingame.png").parts;
		fontParts = TextRenderer.getSheet("gfx.obj", "font.png").parts;
		TextRenderer.fontSheet = TextRenderer.getSheet("gfx.obj", "font.png");

		// Strings must be loaded before setScreen below, because entering the main menu builds the
		// menu from them.
		TextRenderer.initBaselines();
		loadFontImage();
		loadIngameImage();
		loadTexts();

		// setScreen with true switches at once, so the main menu enter hook runs here, before the
		// customer arrays exist; it does not touch them.
		menuBackground = TextRenderer.loadImage( "/menu.png" );
		setScreen( SCREEN_MAINMENU, true );

		// Animation sheet used by drawEntry for hero and customers; its group clock starts at 0.
		TextRenderer.loadSheet( "anim.anm2" );
		TextRenderer.setGroupTime( "anim.anm2", 0L );

		// The customer and label arrays are allocated here and emptied by marking every slot free.
		customers = new int[maxNumCustomers * stage_sizeof];
		clearCustomers();

		beerOrderAnimationCoords = new int[beerOrderAnimationMaxSize * beerOrderAnimationSize];
		clearEffects();

		// Brings the clocks up to date, places one customer and clears any order.
		updateRealTime();
		spawnCustomer();
		gameMode_endOrder();

		// resetState also empties the customer slots and restores money, popularity and upgrades.
		resetState();
		BeerStoreGame.loadOptions();
	}

	// -------------------------------------------------------------------------------------------
	// Reset all information (called when a new game starts)
	// -------------------------------------------------------------------------------------------
	final void resetState()
	{
		// Clears both histories so a new game's graph does not show the previous game's values.
		for (int i = 0; i != popHistory.length; i++)
		{
			popHistory[i] = 0;
			moneyHistory[i] = 0;
		}
		// Only customerType is reset; spawnCustomer rewrites the other fields when it reuses a
		// slot.
		clearCustomers();
		this.money = INITIAL_MONEY;
		this.popularity = 0;

		// Mark all upgrades as not purchased
		for( int i = 0; i != shop_text.length / shop_stride; i++ )
			shop_text[ i * shop_stride + sh_bought ] = "0";

		// day_start is taken after the clock update so the time bar and history start at zero for
		// the new game.
		updateRealTime();
		day_start = gameTime;
	}

	final void clearCustomers()
	{
		// A slot with customerType 0 counts as free; the rest of its fields are left as they were.
		for( int i = 0; i != maxNumCustomers; i++ )
			customers[ i * stage_sizeof + customerType ] = 0;
	}

	final void loadTexts()
	{
		// Each label is read by its index in the string table; changing that table requires
		// matching indices here.
		TextRenderer.loadStrings( "/ingame.txt" );

		strNewGame    = TextRenderer.getString( 2, false );
		strHelp       = TextRenderer.getString( 6, false );
		strRecords    = TextRenderer.getString( 5, false );
		strExit       = TextRenderer.getString( 10, false );
		strContinue   = TextRenderer.getString( 11, false );
		strBuy        = TextRenderer.getString( 23, false );
		strBack       = TextRenderer.getString( 24, false );
		strPriceUp    = TextRenderer.getString( 25, false );
		strPriceDown  = TextRenderer.getString( 26, false );
		strPopularity = TextRenderer.getString( 27, false );
		strMoney      = TextRenderer.getString( 28, false );
		strAllBought  = TextRenderer.getString( 29, false );
		strEnterName  = TextRenderer.getString( 30, false );
		strResume     = TextRenderer.getString( 7, false );
		strSaveExit   = TextRenderer.getString( 8, false );
		strSend       = TextRenderer.getString( 32, false );
		strSendInfo   = TextRenderer.getString( 33, false );
		strBestScore  = TextRenderer.getString( 31, false );
		strContest    = TextRenderer.getString( 20, false );
	}

	final void loadFontImage()
	{
		// Attaches the loaded image to its sheet entry and keeps the entry in fontAtlas for
		// drawing.
		TextRenderer.setSheetImage( "gfx.obj", "font.png", TextRenderer.loadImage( "/font.png" ) );
		fontAtlas = TextRenderer.getSheet( "gfx.obj", "font.png" );
	}

	final void loadIngameImage()
	{
		// Same as loadFontImage, for the sheet with the shop, hero and customer frames.
		TextRenderer.setSheetImage( "gfx.obj", "ingame.png", TextRenderer.loadImage( "/ingame.png" ) );
		ingameAtlas = TextRenderer.getSheet( "gfx.obj", "ingame.png" );
	}

	// Start new thread (comes here after initGame)
	public final synchronized void startThread()
	{
		// The thread is created before the canvas is shown; run() loops until
		// BeerStoreGame.running is cleared.
		BeerStoreGame.worker = new Thread(this);
		Display.getDisplay(midlet).setCurrent(this);
		BeerStoreGame.worker.start();
	}

	/**
	 * Commands are not used; all input comes through keyPressed.
	 */
	public final void commandAction( Command c, Displayable d ) { }

	// -------------------------------------------------------------------------------------------
	// Digits, '*', '#' and soft keys pass through, direction keys become 2/4/6/8 and fire becomes 5
	// -------------------------------------------------------------------------------------------
	final int translateKey(int keycode)
	{
		// Digit keys keep their own codes, so handlers can test Canvas.KEY_NUM2 and the others
		// directly.
		if ((keycode >= Canvas.KEY_NUM0) && (keycode <= Canvas.KEY_NUM9))
			return keycode;
		// '*', '#' and the two soft keys also keep their codes, since game actions would not tell
		// them apart.
		if (keycode == KEY_POUND || keycode == KEY_STAR || keycode == KEY_SOFT_LEFT || keycode == KEY_SOFT_RIGHT)
			return keycode;

		// getGameAction may throw for key codes the device does not map; the catch then returns
		// the raw code.
		try
		{
			keycode = this.getGameAction(keycode);

			switch (keycode)
			{
				case Canvas.UP:
					keycode = Canvas.KEY_NUM2;
					break;
				case Canvas.LEFT:
					keycode = Canvas.KEY_NUM4;
					break;
				case Canvas.RIGHT:
					keycode = Canvas.KEY_NUM6;
					break;
				case Canvas.DOWN:
					keycode = Canvas.KEY_NUM8;
					break;
				case Canvas.FIRE:
					keycode = Canvas.KEY_NUM5;
					break;
				default:
					break;
			}
			// Game actions other than the five mapped ones are returned as their action value,
			// which no handler tests.
			return keycode;
		}
		catch (Throwable e)
		{
			return keycode;
		}
	}

	/**
	 * Only the last press before a tick counts; an earlier press in the same tick is overwritten.
	 */
	protected final void keyPressed(int keycode)
	{
		prevKeycodeTranslated = translateKey(keycode);
	}

	protected final void keyReleased(int keycode)
	{
		translateKey(keycode);
	}

	/**
	 * Handles the last pressed key for the current screen.
	 */
	private synchronized void handleKeyInput()
	{
		// The main menu is a horizontal list: 4 and 6 move the selection, which is then clamped to
		// the menu length.
		if (screen == SCREEN_MAINMENU)
		{
			if (prevKeycodeTranslated == Canvas.KEY_NUM4)
			{
				selectedIdx--;
				m_need = true;
			}

			if (prevKeycodeTranslated == Canvas.KEY_NUM6)
			{
				selectedIdx++;
				m_need = true;
			}

			selectedIdx = TextRenderer.clampInt(selectedIdx, 0, menu.length - 1);

			// '*', the left soft key and 5 (fire) activate the selected entry.
			if (prevKeycodeTranslated == KEY_STAR || prevKeycodeTranslated == KEY_SOFT_LEFT || prevKeycodeTranslated == Canvas.KEY_NUM5)
			{
				if (menu[selectedIdx].equals(strNewGame))
				{
					resetState();
					// A new game goes through the loading screen (false), so the loading message
					// shows while the game picture loads.
					setScreen(SCREEN_GAME, false);
				}

				if (menu[selectedIdx].equals(strHelp))
				{
					setScreen(SCREEN_INTRODUCTION, true);
				}

				if (menu[selectedIdx].equals(strRecords))
				{
					setScreen( MODE_RECORDS, true );
				}

				if (menu[selectedIdx].equals(strContinue))
				{
					// State is reset before loadGame so fields the saved data does not cover start
					// from new-game values.
					resetState();
					BeerStoreGame.loadGame();
					setScreen( SCREEN_GAME, true );
				}

				if (menu[selectedIdx].equals(strExit))
					BeerStoreGame.running = false;

				if (menu[selectedIdx].equals(strContest))
					setScreen( MODE_CONTEST, true );
			}
			// Consumed: a key causes one action and is not seen again on the next tick.
			prevKeycodeTranslated = 1000;
			return;
		}

		// Any of the four action keys leaves the records table for the main menu.
		if (screen == MODE_RECORDS)
		{
			if (prevKeycodeTranslated == KEY_STAR || prevKeycodeTranslated == KEY_SOFT_LEFT || prevKeycodeTranslated == Canvas.KEY_NUM5 ||
				prevKeycodeTranslated == KEY_SOFT_RIGHT )
			{
				setScreen(SCREEN_MAINMENU, true);
			}
			prevKeycodeTranslated = 1000;
			return;
		}

		if (screen == MODE_CONFIRM)
		{
			// 2 and 8 move between the two confirm buttons, clamped to 0 and 1.
			if (prevKeycodeTranslated == Canvas.KEY_NUM2)
			{
				confirm_selected--;
				confirm_need = true;
			}
			if (prevKeycodeTranslated == Canvas.KEY_NUM8)
			{
				confirm_selected++;
				confirm_need = true;
			}
			confirm_selected = TextRenderer.clampInt(confirm_selected, 0, 1);
			if (prevKeycodeTranslated == KEY_SOFT_LEFT || prevKeycodeTranslated == Canvas.KEY_NUM5)
			{
				// Button 0 resumes; button 1 marks a saved game, saves and returns to the main
				// menu through the loading screen.
				if (confirm_selected == 0)
					setScreen( SCREEN_GAME, true );
				else
				{
					savedGame = 1;
					BeerStoreGame.saveGame();
					setScreen(SCREEN_MAINMENU, false);
				}
			}
			// The right soft key always resumes the game from this screen.
			if (prevKeycodeTranslated == KEY_SOFT_RIGHT)
			{
				setScreen( SCREEN_GAME, true );
			}
			prevKeycodeTranslated = 1000;
			return;
		}

		if (screen == MODE_CONTEST)
		{
			// 2 and 8 move between send (0) and back (1).
			if (prevKeycodeTranslated == Canvas.KEY_NUM2)
			{
				sub_menu_btn--;
				contest_need = true;
			}
			if (prevKeycodeTranslated == Canvas.KEY_NUM8)
			{
				sub_menu_btn++;
				contest_need = true;
			}
			sub_menu_btn = TextRenderer.clampInt(sub_menu_btn, 0, 1);
			if (prevKeycodeTranslated == KEY_SOFT_LEFT || prevKeycodeTranslated == Canvas.KEY_NUM5)
			{
				if (sub_menu_btn == 0)
				{
					BeerStoreGame.loadGame();

					// send the best score by SMS
					Integer end_score = (Integer) this.records.elementAt( 1 );
					String end_name = (String) this.records.elementAt( 0 );

					// The score is zero padded to four digits, for example 850 becomes "0850", and
					// the checksum is taken over that padded text.
					String score_to_send = getWithLeadingZeroes( end_score.intValue(), 4 );
					Crc32 crc32 = new Crc32();
					int crc_int = crc32.checksum( score_to_send );

					// The message is the fixed prefix, the padded score, the checksum and the top
					// name, separated by spaces.
					String text = "BKVGAME " + score_to_send + " " + crc_int + " " + end_name;

					SmsSender sr = new SmsSender("1111", text);
					sr.start();
					// Polls the sender every 200 ms; the worker thread stays here, so the game
					// loop does not update or repaint until the send is done.
					while( !sr.done )
					{
						try { Thread.sleep( 200L ); } catch( InterruptedException e ) { }
					}
				}
				else
				{
					setScreen( SCREEN_MAINMENU, true );
				}
			}
			if (prevKeycodeTranslated == KEY_SOFT_RIGHT)
			{
				setScreen( SCREEN_MAINMENU, true );
			}
			prevKeycodeTranslated = 1000;
			return;
		}

		if (screen == SCREEN_INTRODUCTION)
		{
			// 4 and 6 turn pages; the page is clamped afterwards to the pages built by
			// gameMode_layoutInit.
			if (prevKeycodeTranslated == Canvas.KEY_NUM4)
			{
				textPage--;
				help_need = true;
			}
			if (prevKeycodeTranslated == Canvas.KEY_NUM6)
			{
				textPage++;
				help_need = true;
			}
			if (prevKeycodeTranslated == KEY_SOFT_LEFT || prevKeycodeTranslated == Canvas.KEY_NUM5)
			{
				setScreen( SCREEN_MAINMENU, true );
			}
			textPage = TextRenderer.clampInt( textPage, 0, lines.size() - 1 );
			prevKeycodeTranslated = 1000;
			return;
		}

		if (screen == MODE_NAME_INPUT)
		{
			// The arrow keys move over the on-screen keyboard.
			if (prevKeycodeTranslated == Canvas.KEY_NUM6)
			{
				keyX++;
				keysdir_need = true;
			}

			if (prevKeycodeTranslated == Canvas.KEY_NUM4)
			{
				keyX--;
				keysdir_need = true;
			}

			if (prevKeycodeTranslated == Canvas.KEY_NUM8)
			{
				keyY++;
				keysdir_need = true;
			}

			if (prevKeycodeTranslated == Canvas.KEY_NUM2)
			{
				keyY--;
				keysdir_need = true;
			}
			// The row is clamped first, then the column against that row's length, since rows may
			// hold different numbers of keys.
			if (keysdir_need)
			{
				keyY = TextRenderer.clampInt(keyY, 0, this.keys.size() - 1);
				Vector row = (Vector) this.keys.elementAt(keyY);
				keyX = TextRenderer.clampInt(keyX, 0, row.size() - 1);
			}
			// Selecting a key edits the name: " < " deletes the last character, " ОК " submits,
			// and any other key is appended while the name is under 10 characters.
			if (prevKeycodeTranslated == KEY_SOFT_LEFT || prevKeycodeTranslated == Canvas.KEY_NUM5)
			{
				keysdir_need = true;

				Vector row = (Vector) this.keys.elementAt(keyY);
				String c = (String) row.elementAt(keyX);

				if (c.equals(" < "))
				{
					if (userName.length() != 0)
						userName = userName.substring(0, userName.length() - 1);
				}
				else if (c.equals(" ОК "))
				{
					gm_records_addPlayer(userName);
				}
				else if (userName.length() < 10)
					userName = userName + c;
			}
			prevKeycodeTranslated = 1000;
			return;
		}

		if (screen == SCREEN_UPGRADES)
		{
			// 4 and 6 choose the upgrade, 2 and 8 choose between buy and back.
			if (prevKeycodeTranslated == Canvas.KEY_NUM6)
			{
				shopItemIdx++;
				item_changed = true;
			}

			if (prevKeycodeTranslated == Canvas.KEY_NUM4)
			{
				shopItemIdx--;
				item_changed = true;
			}

			if (prevKeycodeTranslated == Canvas.KEY_NUM2)
			{
				itemCntrY--;
				item_changed = true;
			}

			if (prevKeycodeTranslated == Canvas.KEY_NUM8)
			{
				itemCntrY++;
				item_changed = true;
			}

			shopItemIdx = TextRenderer.clampInt(shopItemIdx, 0, shopItemCount - 1);
			itemCntrY = TextRenderer.clampInt(itemCntrY, 0, 1);

			if (prevKeycodeTranslated == KEY_STAR || prevKeycodeTranslated == KEY_SOFT_LEFT || prevKeycodeTranslated == Canvas.KEY_NUM5)
			{
				if (itemCntrY == 0)
				{
					// shopItems holds groups of price, name, icon and upgrade index; the index
					// points into shop_text.
					int upgrade = Integer.parseInt(shopItems[shopItemIdx * 4 + 3]);
					int price = Integer.parseInt(shopItems[shopItemIdx * 4 + 0]);
					// Buying needs money strictly above the price: with 400 money a 400 item is
					// not bought and the screen stays open.
					if (money > price)
					{
						money -= price;
						// The upgrade is marked bought, its popularity bonus from shop_text is
						// added, and play resumes.
						shop_text[upgrade * shop_stride + sh_bought] = "1";
						int bonus = Integer.parseInt(shop_text[ upgrade * shop_stride + sh_bonus ]);
						popularity += bonus;
						setScreen( SCREEN_GAME, true );
					}
				}
				else
				{
					setScreen( SCREEN_SELL, true );
				}
			}
			prevKeycodeTranslated = 1000;
			return;
		}

		if (screen == SCREEN_ALL_BOUGHT)
		{
			// Any action key goes back to the shop bar.
			if (prevKeycodeTranslated == KEY_STAR || prevKeycodeTranslated == KEY_SOFT_LEFT || prevKeycodeTranslated == Canvas.KEY_NUM5 ||
				prevKeycodeTranslated == KEY_SOFT_RIGHT )
				setScreen( SCREEN_SELL, true );
			prevKeycodeTranslated = 1000;
			return;
		}

		if (screen == SCREEN_SELL_STATISTICS)
		{
			// 4 and 6 switch between the money and popularity graphs.
			if (prevKeycodeTranslated == Canvas.KEY_NUM6)
			{
				graphIdx++;
				stats_need = true;
			}

			if (prevKeycodeTranslated == Canvas.KEY_NUM4)
			{
				graphIdx--;
				stats_need = true;
			}

			graphIdx = TextRenderer.clampInt(graphIdx, 0, 1);

			if (prevKeycodeTranslated == KEY_STAR || prevKeycodeTranslated == KEY_SOFT_LEFT || prevKeycodeTranslated == Canvas.KEY_NUM5 ||
				prevKeycodeTranslated == KEY_SOFT_RIGHT )
				setScreen( SCREEN_SELL, true );
			prevKeycodeTranslated = 1000;
			return;
		}

		if (screen == SCREEN_SELL)
		{
			// 4 and 6 move over the three shop bar buttons.
			if (prevKeycodeTranslated == Canvas.KEY_NUM6){
				sh_state++;}
			if (prevKeycodeTranslated == Canvas.KEY_NUM4){
				sh_state--;}

			sh_state = TextRenderer.clampInt(sh_state, 0, 2);

			if (prevKeycodeTranslated == KEY_STAR || prevKeycodeTranslated == KEY_SOFT_LEFT || prevKeycodeTranslated == Canvas.KEY_NUM5)
			{
				switch (sh_state)
				{
					case 0:
						setScreen( SCREEN_SETTINGSPRICES, true );
						break;
					case 1:
						setScreen( SCREEN_SELL_STATISTICS, true );
						break;
					case 2:
						// When every upgrade is bought the upgrade screen is replaced by a
						// message, so loadShopItems never has to offer an empty list from this
						// path.
						if (allUpgradesBought())
						{
							setScreen( SCREEN_ALL_BOUGHT, true );
							break;
						}
						setScreen( SCREEN_UPGRADES, true );
						break;
					default:
						break;
				}
			}
			// The right soft key closes the shop bar and resumes play.
			if (prevKeycodeTranslated == KEY_SOFT_RIGHT)
				setScreen( SCREEN_GAME, true );
			prevKeycodeTranslated = 1000;
			return;
		}

		if (screen == SCREEN_SETTINGSPRICES)
		{
			// 4 and 6 choose the beer, 2 and 8 choose the button.
			if (prevKeycodeTranslated == Canvas.KEY_NUM6)
			{
				selectedBeer++;
				price_changed = true;
			}

			if (prevKeycodeTranslated == Canvas.KEY_NUM4)
			{
				selectedBeer--;
				price_changed = true;
			}
			if (prevKeycodeTranslated == Canvas.KEY_NUM2)
			{
				priceButton--;
				price_changed = true;
			}

			if (prevKeycodeTranslated == Canvas.KEY_NUM8)
			{
				priceButton++;
				price_changed = true;
			}
			selectedBeer = TextRenderer.clampInt(selectedBeer, 0, beerTypeCount - 1);
			priceButton = TextRenderer.clampInt(priceButton, 0, 2);

			if (prevKeycodeTranslated == KEY_STAR || prevKeycodeTranslated == KEY_SOFT_LEFT || prevKeycodeTranslated == Canvas.KEY_NUM5)
			{
				// Button 0 raises the selected price by one and button 1 lowers it, each clamped
				// to 10..maxPriceFor; for example 30 raised becomes 31 and is clamped back to 30.
				if (priceButton == 0)
				{
					switch (selectedBeer)
					{
						case 0:
							price_A++;
							price_A = TextRenderer.clampInt(price_A, 10, maxPriceFor(selectedBeer));
							break;
						case 1:
							price_B++;
							price_B = TextRenderer.clampInt(price_B, 10, maxPriceFor(selectedBeer));
							break;
						case 2:
							price_C++;
							price_C = TextRenderer.clampInt(price_C, 10, maxPriceFor(selectedBeer));
							break;
						default:
							break;
					}
					price_changed = true;
				}
				if (priceButton == 1)
				{
					switch (selectedBeer)
					{
						case 0:
							price_A--;
							price_A = TextRenderer.clampInt(price_A, 10, maxPriceFor(selectedBeer));
							break;
						case 1:
							price_B--;
							price_B = TextRenderer.clampInt(price_B, 10, maxPriceFor(selectedBeer));
							break;
						case 2:
							price_C--;
							price_C = TextRenderer.clampInt(price_C, 10, maxPriceFor(selectedBeer));
							break;
						default:
							break;
					}
					price_changed = true;
				}
				if (priceButton == 2)
					setScreen( SCREEN_SELL, true );
			}
			prevKeycodeTranslated = 1000;
			return;
		}

		if (screen == SCREEN_GAME)
		{
			// '*' or the left soft key opens the shop bar; '#' or the right soft key opens the
			// resume or save dialog.
			if (prevKeycodeTranslated == KEY_STAR || prevKeycodeTranslated == KEY_SOFT_LEFT)
				setScreen(SCREEN_SELL, true);
			if (prevKeycodeTranslated == KEY_POUND || prevKeycodeTranslated == KEY_SOFT_RIGHT)
				setScreen( MODE_CONFIRM, true );
			// Movement and picking only work while the hero stands still, so a press during a walk
			// or the order speech is dropped.
			if (walk_state == 0)
			{
				// 6 walks towards the fridges (higher stand index), 4 walks back towards the desk.
				if (prevKeycodeTranslated == Canvas.KEY_NUM6 && stand_idx < 3)
				{
					walk_from = stand_idx;
					walk_to = stand_idx + 1;
					walk_start = gameTime;
					walk_state = 1;
				}
				if (prevKeycodeTranslated == Canvas.KEY_NUM4 && stand_idx > 0)
				{
					walk_from = stand_idx;
					walk_to = stand_idx - 1;
					walk_start = gameTime;
					walk_state = 1;
				}

				// At the desk, 5 with a customer waiting there makes the customer speak the order;
				// the order itself starts when the speech ends in updateCustomers.
				if (prevKeycodeTranslated == Canvas.KEY_NUM5 && stand_idx == 0 && hasCustomerAtCounter())
				{
					walk_state = WALKSTATE_HERO_INPUT_WAIT;
					walk_start = gameTime;
					startOrderSpeech();
				}

				// At a fridge, 5 adds one bottle of that fridge's beer, wrapping at beerLimit: 4
				// plus one becomes 0.
				if (prevKeycodeTranslated == Canvas.KEY_NUM5)
				{
					if (stand_idx == 1 && orderStarted && leftEnabled)
					{
						beerA++;
						if (beerA >= beerLimit)
							beerA = 0;
					}
					if (stand_idx == 2 && orderStarted && centerEnabled)
					{
						beerB++;
						if (beerB >= beerLimit)
							beerB = 0;
					}
					if (stand_idx == 3 && orderStarted && rightEnabled)
					{
						beerC++;
						if (beerC >= beerLimit)
							beerC = 0;
					}
				}
				// At the desk during an order, 5 hands over the bottles; when the speech was
				// started by the same press, orderStarted is still false and this does nothing.
				if (prevKeycodeTranslated == Canvas.KEY_NUM5 && stand_idx == 0 && orderStarted)
					finishSale();
			}
			prevKeycodeTranslated = 1000;
			return;
		}

		prevKeycodeTranslated = 1000;
	}

	public final synchronized void paint(Graphics g)
	{
		// Paints only after run() has asked for a frame and not while another paint is running.
		if (!paintStop && !updateStop)
		{
			paintStop = true;

			// Full clip, since the helpers leave narrower clips behind.
			g.setClip(0, 0, W, H);

			// The loading message is drawn once; its time is saved so updateTransition can switch
			// after 1500 ms.
			if (screen == SCREEN_TRANSITION && !init_anim)
			{
				paintLoading(g);
				updateRealTime();
				screenShownAt = elapsedMs;
				init_anim = true;
			}
			if (screen == SCREEN_MAINMENU)
			{
				paintMainMenu(g);
			}
			if (screen == SCREEN_INTRODUCTION)
			{
				paintHelp(g);
			}
			if (screen == SCREEN_GAME)
			{
				paintGame(g);
			}
			if (screen == SCREEN_UPGRADES)
			{
				paintShopItemsScreen(g);
			}
			if (screen == SCREEN_SETTINGSPRICES)
			{
				paintPriceSettingsScreen(g);
			}
			if (screen == SCREEN_SELL)
			{
				paintMainShop(g, true);
			}
			if (screen == SCREEN_SELL_STATISTICS)
			{
				// Flags are cleared after painting, so the next frames redraw only the animated
				// parts.
				paintStatistics(g, stats_need);
				stats_need = false;
			}
			if (screen == SCREEN_ALL_BOUGHT)
			{
				paintOutputText(g);
			}
			if (screen == MODE_NAME_INPUT)
			{
				paintEntryForm(g, keysdir_need);
				keysdir_need = false;
			}
			if (screen == MODE_RECORDS)
			{
				paintDisplayRecordsTable(g, records_need);
				records_need = false;
			}
			if (screen == MODE_CONFIRM)
			{
				paintConfirmMenu(g, confirm_need);
				confirm_need = false;
			}
			if (screen == MODE_CONTEST)
			{
				paintContest(g, contest_need);
				contest_need = false;
			}

			// Releases run(), which is waiting in wait() for updateStop.
			paintStop = false;
			updateStop = true;
			this.notifyAll(); //Signal we've finished drawing
		}
	}

	final void updateFrame()
	{
		// Runs the transition first, so a screen switch happens before the game update in the same
		// tick.
		updateTransition();

		if (screen == SCREEN_GAME)
		{
			updateWalk();
			updateCustomers();
			maybeSpawnCustomer();

			// Map the elapsed game time into the 0-99 range of the history arrays
			int lastCheckpoint = TextRenderer.clampInt( (int) (gameTime - day_start) * 100 / gameDurationMs, 0, 99 );

			popHistory[ lastCheckpoint ] = popularity;
			moneyHistory[ lastCheckpoint ] = money;

			// The game ends when its time runs out and goes straight to name entry.
			if ( gameTime - day_start > gameDurationMs )
				setScreen( MODE_NAME_INPUT, true );
		}
	}

	public final void run()
	{
		while ( BeerStoreGame.running )
		{
			// The order is clock, input, update, then drawing, so each frame shows the state after
			// this tick's key.
			updateRealTime();

			handleKeyInput();

			updateFrame();

			// Tell canvas to draw:
			updateStop = false;
			repaint();

			// Wait until Canvas tells us it's ok to continue:
			synchronized (this) {
				try
				{
					// Waits until paint() sets updateStop; if the canvas is hidden and paint is
					// not called, the loop waits here.
					while (!updateStop)
						this.wait();
				}
				catch (Exception e) { }
			}
		}

		try
		{
			// Called once the loop ends because running was cleared.
			midlet.destroyApp( false );
		}
		catch ( Exception e)
		{
		}
	}

	private void updateRealTime()
	{
		long now = System.currentTimeMillis();

		// Only does work when real time has moved on since the last call.
		if( elapsedMs != now - startTime )
		{
			// While paused, the real time passes without reaching gameTime: 4000 ms spent in a
			// menu add 4000 to elapsedMs and nothing to gameTime.
			if (!pauseTimeByMenu)
			{
				long delta = now - startTime - elapsedMs;
				gameTime += delta;
			}
			elapsedMs = now - startTime;
		}
	}

	protected final void hideNotify()
	{
	}

	protected final void showNotify()
	{
	}

	final void drawOutputBg(Graphics g, int y, int h)
	{
		// Resets the clip, which earlier drawing may have narrowed.
		g.setClip(0, 0, W, H);
		g.setColor(0, 107, 29);
		g.fillRect(0, y, W, h);
	}

	final void drawOutputBgBorder(Graphics g, int y, int h)
	{
		Rect fr = fontParts[62];
		Rect fd = fontParts[63];
		Rect fu = fontParts[64];
		Rect fend = fontParts[65];

		// One tile more than fits so the last partial tile reaches the right edge.
		int num = W / fr.width + 1;
		int x = 0;
		for (int i = 0; i != num; i++)
		{
			TextRenderer.drawFrame(g, fontAtlas, 62, x, y);
			TextRenderer.drawFrame(g, fontAtlas, 63, x, y + h - fd.height);
			x += fr.width;
		}

		// the two highlights run along the border in opposite directions
		int ux = (int) elapsedMs % 6000 * (W + fu.width * 2) / 6000;
		TextRenderer.drawFrame(g, fontAtlas, 64, ux - fu.width, y);
		x = W + fu.width * 2 - ux;
		TextRenderer.drawFrame(g, fontAtlas, 65, x - fu.width, y + h - fend.height);
	}

	private void updateTransition()
	{
		// Runs only after paint() has drawn the loading message once.
		if (screen == SCREEN_TRANSITION && init_anim)
		{
			if (!tr_run)
			{
				// The hooks run once, with the screens stored by setScreen.
				tr_run = true;
				gameMode_leaveScreen(prev, next);
				gameMode_enterScreen(prev, next);
			}

			updateRealTime();

			// 1500 ms of real time after the loading message, the target screen becomes current.
			if (elapsedMs - screenShownAt > 1500L)
				screen = next;
		}
	}

	final synchronized void setScreen(int n, boolean anim)
	{
		// With anim true the hooks run and the screen changes at once; with false the switch goes
		// through the loading screen.
		if( anim )
		{
			gameMode_leaveScreen( this.screen, n );
			gameMode_enterScreen( this.screen, n );

			updateRealTime();

			this.screen = n;
			return;
		}

		// go through the loading screen
		prev = this.screen;
		this.screen = SCREEN_TRANSITION;
		init_anim = false;
		tr_run = false;
		next = n;
	}

	// ---------------------------------------------------------------------------------------------------------------
	// Called when a screen is entered
	// ---------------------------------------------------------------------------------------------------------------
	final void gameMode_enterScreen( int prev, int next)
	{
		if (next == SCREEN_MAINMENU)
		{
			// Loads saved data so savedGame decides whether the continue entry is offered first.
			BeerStoreGame.loadGame();

			if (savedGame == 0)
				menu = new String[] { strNewGame, strHelp, strRecords, strContest, strExit };
			else
				menu = new String[] { strContinue, strNewGame, strHelp, strRecords, strContest, strExit };

			selectedIdx = 0;
			m_need = true;

			// Those screens come from play, where the backdrop holds the shop picture, so the menu
			// picture is loaded again.
			if (prev == MODE_CONFIRM || prev == MODE_NAME_INPUT)
			{
				menuBackground = null;
				menuBackground = TextRenderer.loadImage( "/menu.png" );
			}
		}

		if (next == SCREEN_INTRODUCTION)
		{
			// Triples of text, alignment and line offset; "0" as offset means one interlinear, and
			// " " lines give empty rows between sections.
			gameMode_layoutInit(new String[]
			{
				"Ваша задача создать за ограниченное время самый популярный магазинчик пива.  Вы можете продавать три типа пива. Вы можете сами устанавливать цены на пиво, но помните, что слишком большие цены ведут к снижению популярности магазина. Также не забывайте обустраивать свой магазин. Каждое улучшение магазина ведет к росту популярности магазина.",
				"0", "0", " ", "0", "0", "Управление:", "0", "0", " ", "0", "0",
				"Чтобы получить заказ надо дождавшись, когда клиент подойдет к кассе нажать ‘5’ или центральную кнопку джойстика. После этого появиться окно, где будет перечислено, сколько какого пива заказал покупатель. Теперь вы должны подойти к каждому из холодильников и набрать нужное количество бутылок< чтобы взять бутылку надо подойти к холодильнику и нажать ‘5’ или центральную кнопку джойстика >. Помните что время на выполнение заказа ограниченно.  Когда вы наберете нужное количество пива подойдите к покупателю и нажмите ‘5’ – тем самым вы отдадите заказ. Чтобы установить новую цену, посмотреть статистику, купить дополнительное оборудование надо нажать левую клавишу управления или '*'. Помните, слишком высокая цена позволяет заработать больше денег, но негативно влияет на популярность.",
				"0", "0", " ", "0", "0", "Интерфейс:", "0", "0", " ", "0", "0",
				"При игре сверху экрана показываться ваше текущее количество денег, ваш текущий уровень популярности, а также время, которое осталось до конца игры.",
				"0", "0", " ", "0", "0", "Рекорды:", "0", "0", " ", "0", "0",
				"В процессе игры вы зарабатываете очки популярности. Потом этот результат заносится в таблицу рекордов.  Лучший свое результат вы можете отослать, используя пункт меню ‘конкурс’ в главном меню. ",
				"0", "0"
			}, H);

			this.help_need = true;
		}

		if (next == SCREEN_UPGRADES)
		{
			// Groups of price, name, icon frame and upgrade index; loadShopItems keeps only the
			// ones not bought yet.
			loadShopItems(new String[]
			{
				"400", "постер на прилавок", "66", "0",
				"500", "музыкальные колонки", "68", "1",
				"300", "Орешки для посетителей", "60", "2",
				"1400", "Плазменная панель", "63", "3",
				"400", "Постер на стену", "62", "4",
				"400", "Постер на дверь", "61", "5"
			});

			item_changed = true;
			pauseTimeByMenu = true;
		}

		if (next == MODE_NAME_INPUT)
		{
			// Letters in reading order plus the delete and confirm keys; buildKeyRows breaks them
			// into rows by width.
			buildKeyRows(new String[]
			{
				"А","Б","В","Г","Д","Ж","З","И","К","Л",
				"М","Н","О","П","Р","С","Т","У","Ф","Х",
				"Ц","Ч","Ш","Щ","Ъ","Ы","Ь","Э","Ю","Я"," < "," ОК "
			});
			keyX = 0;
			keyY = 0;
			keysdir_need = true;
			userName = "";
			// Name entry pauses game time, so the finished game's time bar stays where it ended.
			pauseTimeByMenu = true;
		}

		if (next == SCREEN_SETTINGSPRICES)
		{
			price_changed = true;
			pauseTimeByMenu = true;
		}
		if (next == SCREEN_SELL)
			pauseTimeByMenu = true;
		if (next == SCREEN_SELL_STATISTICS)
		{
			stats_need = true;
			pauseTimeByMenu = true;
		}
		if (next == SCREEN_ALL_BOUGHT)
			pauseTimeByMenu = true;
		if (next == MODE_CONFIRM)
		{
			confirm_need = true;
			pauseTimeByMenu = true;
		}
		// Records are reloaded each time the table is shown; when coming from anywhere but the
		// main menu the backdrop is reloaded too.
		if (next == MODE_RECORDS)
		{
			BeerStoreGame.loadOptions();
			this.records_need = true;
			if (prev != SCREEN_MAINMENU){
				menuBackground = null;
				menuBackground = TextRenderer.loadImage( "/menu.png" );
			}
		}
		if (next == MODE_CONTEST)
			this.contest_need = true;
		// Play uses its own backdrop; leaveScreen has dropped the menu picture just before.
		if (next == SCREEN_GAME && prev == SCREEN_MAINMENU)
			menuBackground = TextRenderer.loadImage( "/back.png" );
	}

	// ---------------------------------------------------------------------------------------------------------------
	// Called when a screen is left
	// ---------------------------------------------------------------------------------------------------------------
	final void gameMode_leaveScreen(int prev, int n)
	{
		// The menu picture reference is dropped before the enter hook loads the play picture.
		if( n == SCREEN_GAME && prev == SCREEN_MAINMENU )
			menuBackground = null;

		// Every in-game menu clears the pause when left, so game time runs again on return.
		if (prev == SCREEN_UPGRADES)
			pauseTimeByMenu = false;
		if (prev == SCREEN_SETTINGSPRICES)
			pauseTimeByMenu = false;
		if (prev == SCREEN_SELL)
			pauseTimeByMenu = false;
		if (prev == MODE_CONFIRM)
			pauseTimeByMenu = false;
		if (prev == SCREEN_SELL_STATISTICS)
			pauseTimeByMenu = false;
		if (prev == MODE_NAME_INPUT)
			pauseTimeByMenu = false;
		if (prev == SCREEN_ALL_BOUGHT)
			pauseTimeByMenu = false;
	}

	// Loading message shown during a screen transition
	final void paintLoading(Graphics g)
	{
		// One line with default offset, laid out in a box three lines tall.
		gameMode_layoutInit(new String[] { "Загрузка...", "0", "0" }, interlinear * 3);
		drawOneInText(g, 0, true);
	}

	// ---------------------------------------------------------------------------------------------------------------
	// Returns a value that swings between -d and d and back during time_move milliseconds
	// ---------------------------------------------------------------------------------------------------------------
	final int swing(int d, int time_move)
	{
		// A sawtooth folded into a triangle; with d 2 and time_move 800 it gives -2 at 0 ms, -1 at
		// 200 ms, 0 at 400 ms and -1 at 600 ms.
		int U = (int) elapsedMs % time_move * ( d * 2 ) / time_move;

		if( U > d )
			U = 2 * d - U;

		return U - d;
	}

	final void paintMainMenu(Graphics g)
	{
		// The menu box is three lines tall and sits one line above the bottom edge; the label is
		// centered on its middle row.
		int layoutMenuY = H - 4 * interlinear;
		String s = menu[selectedIdx];
		int tw = TextRenderer.measureText(s, 0);

		int xx = (W - tw) / 2;
		int yy = layoutMenuY + interlinear * 3 / 2;

		// The backdrop, box and label are drawn only when the selection changes; later frames draw
		// over them.
		if( m_need )
		{
			m_need = false;
			g.drawImage( menuBackground, 0, 0, 0 );

			drawOutputBg( g, layoutMenuY, 3 * interlinear );
			TextRenderer.drawText( g, xx, yy - textStartY, s, 0 );
		}

		drawOutputBgBorder( g, layoutMenuY, 3 * interlinear );

		// arrows left and right of the selected item
		int xu = swing( 2, 800 );
		Rect leftArrow = fontParts[110];
		Rect rightArrow = fontParts[111];

		int roundButtonLeft = xx - interlinear * 3 / 2;
		int roundButtonRight = xx + tw + interlinear * 3 / 2;

		g.setClip(0, 0, W, H);
		g.setColor( 0, 107, 29 );
		g.fillRect( roundButtonLeft - leftArrow.width, yy - leftArrow.height / 2, leftArrow.width * 2, leftArrow.height );
		g.fillRect( roundButtonRight - rightArrow.width, yy - rightArrow.height / 2, rightArrow.width * 2, rightArrow.height );
		TextRenderer.drawFrame( g, fontAtlas, 110, roundButtonLeft - leftArrow.width / 2 - xu, yy - leftArrow.height / 2 );
		TextRenderer.drawFrame( g, fontAtlas, 111, roundButtonRight - rightArrow.width / 2 + xu, yy - rightArrow.height / 2 );

		// scrolling strip above the menu line
		Rect wave = fontParts[108];
		// Two more tiles than fit, since the strip is shifted left by up to one tile width.
		int w = W / wave.width + 2;
		// Clips to the strip, restores the backdrop under it, then draws tiles moved left by a
		// part of a tile width each second of gameTime.
		g.setClip( 0, layoutMenuY - wave.height, W, wave.height );
		g.drawImage( menuBackground, 0, 0, 0 );

		int u = (int) gameTime % 1000 * wave.width / 1000;

		for (int i = 0; i != w; i++)
		{
			int x = i * wave.width - u;
			TextRenderer.drawFrame( g, fontAtlas, 108, x, layoutMenuY - wave.height );
		}
		drawCornerPlate( g, H );
	}

	// Help screen
	final void paintHelp(Graphics g)
	{
		drawOneInText(g, textPage, help_need);
		if (help_need)
			help_need = false;
	}

	final void drawCornerPlate(Graphics g, int y)
	{
		// Plate placed a third of its width from the left edge, with its bottom a third of its
		// height above y.
		Rect plate = fontParts[107];
		TextRenderer.drawFrame( g, fontAtlas, 107, plate.width / 3, y - plate.height * 4 / 3 );
	}

	final void drawCornerPlateRight(Graphics g, int y)
	{
		// Plate placed a third of its width from the right edge, one pixel above y.
		Rect plate = fontParts[185];
		TextRenderer.drawFrame( g, fontAtlas, 185, W - plate.width * 4 / 3, y - plate.height - 1 );
	}

	/**
	 * Splits the text (triples of text, alignment, line offset) into pages that fit maxHeight
	 */
	final void gameMode_layoutInit(String[] instructions, int maxHeight)
	{
		textPage = 0;
		// First pass: total height of all wrapped lines, starting with one line of top margin; an
		// offset of 0 counts as interlinear.
		int textHeight = interlinear;

		for (int i = 0; i != instructions.length / 3; i++)
		{
			String s = instructions[i * 3];
			int ofs = Integer.parseInt(instructions[i * 3 + 2]);

			String[] wrapped = TextRenderer.splitText(s, (byte) 0, W - interlinear);
			for (int i1 = 0; i1 != wrapped.length; i1++)
			{
				if (ofs == 0)
					textHeight += interlinear;
				else
					textHeight += ofs;
			}
		}

		// Scrolling text reserves room for the page counter row; with interlinear 11 and maxHeight
		// 204 a page holds 204 - 27 - 11 = 166 px.
		if( textHeight > maxHeight )
		{
			// leave room for the page counter and arrows
			textScrolls = true;
			pageHeight = maxHeight - interlinear * 5 / 2 - interlinear;
			textBoxHeight = maxHeight;
		}
		else
		{
			// Text that fits gets a box one line taller than the text; one line gives 11 + 11 + 11
			// = 33 px.
			textScrolls = false;
			int h = textHeight + interlinear;
			textBoxHeight = h;
			pageHeight = h;
		}

		this.lines = new Vector();
		Vector cline = new Vector();
		// Second pass: fills pages until the next line would pass pageHeight, then starts a new
		// page with that line.
		int pageY = interlinear;

		for (int i = 0; i != instructions.length / 3; i++)
		{
			String s = instructions[i * 3];
			String ss = instructions[i * 3 + 1];
			String sStringLineOfs = instructions[i * 3 + 2];
			int ofs = Integer.parseInt(sStringLineOfs);
			if (ofs == 0)
				ofs = interlinear;

			String[] wrapped = TextRenderer.splitText(s, (byte) 0, W - interlinear);
			for (int i1 = 0; i1 != wrapped.length; i1++)
			{
				pageY += ofs;
				if (pageY >= pageHeight)
				{
					this.lines.addElement(cline);
					cline = new Vector();
					cline.addElement(wrapped[i1]);
					cline.addElement(ss);
					cline.addElement(sStringLineOfs);
					pageY = interlinear;
				}
				else
				{
					cline.addElement(wrapped[i1]);
					cline.addElement(ss);
					cline.addElement(sStringLineOfs);
				}
			}
		}

		// The last page is added only when it has lines.
		if (cline.size() != 0)
			this.lines.addElement(cline);
	}

	/**
	 * Draws one page of the text prepared by gameMode_layoutInit
	 */
	final void drawOneInText(Graphics g, int page, boolean need)
	{
		// Pages out of range draw nothing, not even the border.
		if (page >= 0 && page < lines.size())
		{
			// The box is centered vertically; h_plus is the row of the page counter near its
			// bottom.
			int start_pos = ( H - textBoxHeight ) / 2;
			int h_plus = start_pos + textBoxHeight - interlinear * 5 / 4;
			if( need )
			{
				drawOutputBg( g, start_pos, textBoxHeight );
				Vector line = (Vector)this.lines.elementAt( page );

				int lineY = start_pos + interlinear;

				for (int i = 0; i != line.size() / 3; i++)
				{
					String s = line.elementAt(i * 3).toString();
					String ss = line.elementAt(i * 3 + 1).toString();

					int ofs = Integer.parseInt( line.elementAt(i * 3 + 2).toString() );
					if (ofs == 0)
						ofs = interlinear;

					// "1" and "3" are left aligned, "2" and "3" use the second font
					boolean centered = true;
					int font_format = 0;
					if( ss.equals( "1" ) || ss.equals( "3" ) )
						centered = false;
					if( ss.equals( "2" ) || ss.equals( "3" ) )
						font_format = 1;

					int tw = TextRenderer.measureText( s, font_format );
					// Left aligned lines start half a line from the edge.
					int xx = interlinear / 2;
					if( centered )
					{
						xx = (W - tw) / 2;
					}

					TextRenderer.drawText( g, xx, lineY, s, font_format );
					lineY += ofs;
				}

				if ( this.textScrolls )
				{
					// The counter shows the page and count, such as <2/5>.
					String pageText = "<" + (page + 1) + "/" + this.lines.size() + ">";
					int tw = TextRenderer.measureText(pageText, 0);
					TextRenderer.drawText(g, (W - tw) / 2, h_plus - textStartY, pageText, 0);
				}
			}

			// The border and, for paged text, the arrows run every frame, since they move.
			drawOutputBgBorder( g, start_pos, textBoxHeight );

			// ------------------------------------------------------------------
			// Oscillating left-right arrows when there is more than one page
			// ------------------------------------------------------------------
			if ( this.textScrolls )
			{
				// A second border frames the counter row at the bottom.
				drawOutputBgBorder( g, start_pos + textBoxHeight - interlinear * 5 / 2, interlinear * 5 / 2 );

				int xu = swing( 2, 800 );

				Rect leftArrow = fontParts[110];
				Rect rightArrow = fontParts[111];

				int roundButtonLeft = interlinear;
				int roundButtonRight = W - interlinear;

				g.setClip(0, 0, W, H);
				g.setColor( 0, 107, 29 );
				g.fillRect( roundButtonLeft - leftArrow.width, h_plus - leftArrow.height / 2, leftArrow.width * 2, leftArrow.height );
				g.fillRect( roundButtonRight - rightArrow.width, h_plus - rightArrow.height / 2, rightArrow.width * 2, rightArrow.height );
				TextRenderer.drawFrame( g, fontAtlas, 110, roundButtonLeft - leftArrow.width / 2 - xu, h_plus - leftArrow.height / 2 );
				TextRenderer.drawFrame( g, fontAtlas, 111, roundButtonRight - rightArrow.width / 2 + xu, h_plus - rightArrow.height / 2 );
			}
		}
	}

	final void paintShopItemsScreen(Graphics g)
	{
		paintShopItems(g, item_changed);
		item_changed = false;
	}

	final void paintPriceSettingsScreen(Graphics g)
	{
		paintPriceSettings(g, price_changed);
		price_changed = false;
	}

	final void paintGame(Graphics g)
	{
		// Drawing order sets the overlap: backdrop, hero, floor row and desk, upgrades, customers,
		// labels, then the HUD on top.
		g.drawImage( menuBackground, 0, 0, 0 );

		paintHero(g);

		Rect rowStart = ingameParts[40];
		Rect rowTile = ingameParts[41];
		TextRenderer.drawFrame( g, ingameAtlas, 40, 0, rowY );

		// the tiles go up to the right
		int h = rowY - rowTileOffsetY;
		int bo = rowStart.width;
		int count = (W - rowStart.width) / rowTile.width + 1;
		for (int i = 0; i != count; i++)
		{
			TextRenderer.drawFrame( g, ingameAtlas, 41, bo, h );
			h -= rowTileStepY;
			bo += rowTile.width;
		}

		TextRenderer.drawFrame( g, ingameAtlas, 42, deskX, rowY + deskOffsetY );

		// bought upgrades
		for( int i = 0; i != shop_text.length / shop_stride; i++ )
		{
			String icon = shop_text[ i * shop_stride + sh_ico ];
			String dx = shop_text[ i * shop_stride + sh_x ];
			String dy = shop_text[ i * shop_stride + sh_y ];
			String bought = shop_text[ i * shop_stride + sh_bought ];
			if( bought.equals("1") )
			{
				int x_s = Integer.parseInt(dx);
				int y_s = Integer.parseInt(dy);
				int frame = Integer.parseInt(icon);
				Rect fo = ingameParts[ frame ];
				TextRenderer.drawFrame( g, ingameAtlas, frame, x_s - fo.width / 2, y_s - fo.height / 2 );
			}
		}

		drawCustomers(g);
		drawEffects(g);
		drawInfo(g);

		// paintGame is also the background of other screens; the plates are drawn only during
		// play.
		if ( this.screen == SCREEN_GAME )
		{
			drawCornerPlate( g, 201 );
			drawCornerPlateRight( g, 201 );
		}
	}

	/**
	 * Updates hero walking and the order timeout
	 */
	final void updateWalk()
	{
		// Linear walk between two stands: from stand 0 (29,159) to 1 (50,148), at 250 of 500 ms
		// the hero is at 29 + 21 * 250 / 500 = 39 and 159 - 11 * 250 / 500 = 154.
		if (walk_state == 1)
		{
			int dur = (int) (gameTime - walk_start);
			if (dur > walkTimeMs)
				dur = walkTimeMs;
			int sx = standCoords[walk_from * 2];
			int sy = standCoords[walk_from * 2 + 1];
			int ex = standCoords[walk_to * 2];
			int ey = standCoords[walk_to * 2 + 1];
			hero_x = sx + (ex - sx) * dur / walkTimeMs;
			hero_y = sy + (ey - sy) * dur / walkTimeMs;

			// On arrival the hero stands at the target, and walk_start restarts the standing
			// animation clock.
			if (dur >= walkTimeMs)
			{
				walk_state = 0;
				stand_idx = walk_to;
				walk_start = gameTime;
			}
		}
		// An order not handed over in turn_timeout ms of game time is lost.
		if (orderStarted && gameTime - turn_start > turn_timeout)
			abandonSale();
	}

	/**
	 * Draws the hero depending on his state
	 */
	final void paintHero(Graphics g)
	{
		int x = hero_x;
		int y = hero_y;
		// Standing, or waiting for the speech, uses the fixed coordinates of the current stand.
		if (walk_state == 0 || walk_state == WALKSTATE_HERO_INPUT_WAIT)
		{
			x = standCoords[stand_idx * 2];
			y = standCoords[stand_idx * 2 + 1];
		}
		String name;

		if( walk_state != 0 && walk_state != WALKSTATE_HERO_INPUT_WAIT )
		{
			// Walking towards a higher stand shows his back; otherwise the front frames depend on
			// whether he carries any bottles.
			if (walk_to - walk_from > 0)
				name = "hero_walk_back";
			else if ((beerA == 0) && (beerB == 0) && (beerC == 0))
				name = "hero_walk_front_no_beer";
			else
				name = "hero_walk_front";
		}
		else if ((stand_idx != 0) && (walk_state != WALKSTATE_HERO_INPUT_WAIT))
			name = "hero_stand_back";
		else if ((beerA == 0) && (beerB == 0) && (beerC == 0))
			name = "hero_stand_front_no_beer";
		else
			name = "hero_stand_front_beer";

		// Hero animations run on gameTime, so they stop while game time is paused.
		TextRenderer.drawEntry( g, name, "anim.anm2", x, y, gameTime, -1L, true );
	}

	// returns a random integer from a up to but not including b
	private int randomRange(int a, int b)
	{
		int res;
		// The range excludes b: randomRange(1, 4) gives 1, 2 or 3. b below a returns
		// Integer.MIN_VALUE.
		if( b == a )
			res = a;
		else if( b < a )
			res = Integer.MIN_VALUE;
		else
			res = Math.abs( random.nextInt() ) % ( b - a ) + a;
		return res;
	}

	// true when no customer stands on the stage after the given one
	final boolean isStageFree(int stage)
	{
		boolean free = true;
		// Checks the stage after the given one; isStageFree(-1) tells whether the entry stage 0 is
		// empty.
		int t = stage + 1;
		for (int i = 0; i != maxNumCustomers; i++)
		{
			int a_stage = customers[i * stage_sizeof + customerStage];
			int a_type = customers[i * stage_sizeof + customerType];
			if (a_type != 0 && a_stage == t)
				free = false;
		}
		return free;
	}

	final void spawnCustomer()
	{
		// Takes the first free slot; with all slots in use nothing happens.
		for( int i = 0; i != maxNumCustomers; i++ )
		{
			if( customers[ i * stage_sizeof + customerType ] == 0 )
			{
				customers[ i * stage_sizeof + customerType ] = randomRange( 1, 4 );
				customers[ i * stage_sizeof + customerState ] = 0;
				customers[ i * stage_sizeof + customerStage ] = 0;
				// Times are stored as int in the array, so they are compared against (int)
				// gameTime.
				customers[ i * stage_sizeof + customerTime ] = (int) gameTime;
				customers[ i * stage_sizeof + customerWait ] = randomRange( customerWaitTimeMs / 2, customerWaitTimeMs );
				customers[ i * stage_sizeof + customerPosX ] = stages[0];
				customers[ i * stage_sizeof + customerPosY ] = stages[1];
				customers[ i * stage_sizeof + customerMood ] = 0;
				return;
			}
		}
	}

	// Customer states: 0 standing, 1 walking, 2 telling the order, 4 waiting for the order
	final void updateCustomers()
	{
		for( int i = 0; i != maxNumCustomers; i++ )
		{
			int state = customers[i * stage_sizeof + customerState];
			int time = customers[i * stage_sizeof + customerTime];
			int target = customers[i * stage_sizeof + customerTarget];
			int from = customers[i * stage_sizeof + customerFrom];
			int stage = customers[i * stage_sizeof + customerStage];
			int type = customers[i * stage_sizeof + customerType];
			// Time since the customer's last state change, in game time.
			int dur = (int) (gameTime - time);
			// a free slot has no customer to move
			if( type == 0 )
				continue;

			// Walking customers move linearly from stage from to stage target over
			// customerWalkTimeMs.
			if (state == 1)
			{
				if (dur > customerWalkTimeMs)
					dur = customerWalkTimeMs;

				int sx = stages[from * 2];
				int sy = stages[from * 2 + 1];
				int ex = stages[target * 2];
				int ey = stages[target * 2 + 1];
				customers[ i * stage_sizeof + customerPosX ] = sx + ( ex - sx ) * dur / customerWalkTimeMs;
				customers[ i * stage_sizeof + customerPosY ] = sy + ( ey - sy ) * dur / customerWalkTimeMs;

				if (dur >= customerWalkTimeMs)
				{
					customers[ i * stage_sizeof + customerState ] = 0;
					customers[ i * stage_sizeof + customerStage ] = target;
					customers[ i * stage_sizeof + customerTime ] = (int) gameTime;
					customers[ i * stage_sizeof + customerWait ] = randomRange( customerWaitTimeMs / 2, customerWaitTimeMs );
					// With nobody on a later stage the pause is 0, so the customer keeps walking
					// on the next tick.
					if( !hasCustomerWaiting( target ) )
						customers[ i * stage_sizeof + customerWait ] = 0;
					// the last stage is off screen
					if( target == 7 )
						customers[ i * stage_sizeof + customerType ] = 0;
				}
			}
			else
			{
				if (state == 0)
				{
					// Stage 5 is the cash desk, where a customer stays until served.
					if (dur > customers[i * stage_sizeof + customerWait] && stage != 5)
					{
						// The customer moves on only when the next stage is empty, so customers
						// never share a stage while walking forward.
						if ( isStageFree( stage ) )
						{
							customers[ i * stage_sizeof + customerState ] = 1;
							customers[ i * stage_sizeof + customerTarget ] = stage + 1;
							customers[ i * stage_sizeof + customerFrom ] = stage;
							customers[ i * stage_sizeof + customerTime ] = (int) gameTime;
							if( customers[ i * stage_sizeof + customerMood ] == 2 )
								customers[ i * stage_sizeof + customerMood ] = 0;
						}
						else
						{
							// sometimes show an idle animation while blocked
							int nb = randomRange( 0, 100 );
							if( nb > 90 && customers[i * stage_sizeof + customerMood] != 2 && customers[i * stage_sizeof + customerMood] != 1 )
							{
								customers[ i * stage_sizeof + customerMood ] = 2;
								customers[ i * stage_sizeof + customerTime ] = (int) gameTime;
							}
							else if( customers[ i * stage_sizeof + customerMood ] != 2 )
							{
								// The wait starts over, so a blocked customer tries again after
								// its pause.
								customers[ i * stage_sizeof + customerTime ] = (int) gameTime;
							}
						}
					}
					// The idle animation lasts 1200 ms for types 1 to 4 and 1000 ms for any other
					// type, then mood returns to normal.
					if( customers[ i * stage_sizeof + customerMood ] == 2 )
					{
						dur = (int) gameTime - customers[ i * stage_sizeof + customerTime ];
						int wmax = 1000;
						switch ( type )
						{
							case 1:
							case 2:
							case 3:
							case 4:
								wmax = 1200;
								break;
							default:
								break;
						}
						if( dur > wmax )
						{
							customers[ i * stage_sizeof + customerMood ] = 0;
							customers[ i * stage_sizeof + customerTime ] = (int) gameTime;
						}
					}
				}
				// When the speech ends the customer waits for the bottles, the hero can move
				// again, and the order is rolled.
				if (state == 2 && dur > orderSpeechTimeMs)
				{
					customers[ i * stage_sizeof + customerState ] = 4;
					customers[ i * stage_sizeof + customerTime ] = (int) gameTime;

					walk_state = 0;
					walk_start = gameTime;

					gameMode_startOrder();
				}
			}
		}
	}

	// Animation name for a customer of the given state, mood, type and stage
	final String customerAnimName( int state, int mood, int type, int stage )
	{
		String anim_name = "";

		// States 0 and 4 share the standing frames; at stage 5 they show the desk frames chosen by
		// mood.
		if (state == 0 || state == 4)
		{
			if( stage != 5 )
			{
				if( mood != 2 )
				{
					if( type == 1 )
						anim_name = "pers1_stand";
					if( type == 2 )
						anim_name = "pers2_stand";
					if( type == 3 )
						anim_name = "pers3_stand";
					if( type == 4 )
						anim_name = "pers4_stand";
				}
				else
				{
					if( type == 1 )
						anim_name = "pers1_idle";
					if( type == 2 )
						anim_name = "pers2_idle";
					if( type == 3 )
						anim_name = "pers3_idle";
					if( type == 4 )
						anim_name = "pers4_idle";
				}
			}
			else
			{
				if( mood == 0 )
				{
					if( type == 1 )
						anim_name = "pers1_zakaz_stand";
					if( type == 2 )
						anim_name = "pers2_zakaz_stand";
					if( type == 3 )
						anim_name = "pers3_zakaz_stand";
					if( type == 4 )
						anim_name = "pers4_zakaz_stand";
				}
				if( mood == 1 )
				{
					if( type == 1 )
						anim_name = "pers1_zakaz_paket";
					if( type == 2 )
						anim_name = "pers2_zakaz_paket";
					if( type == 3 )
						anim_name = "pers3_zakaz_paket";
					if( type == 4 )
						anim_name = "pers4_zakaz_paket";
				}
			}
		}
		if( state == 1 )
		{
			if( mood == 0 )
			{
				if( type == 1 )
					anim_name = "pers1_walk";
				if( type == 2 )
					anim_name = "pers2_walk";
				if( type == 3 )
					anim_name = "pers3_walk";
				if( type == 4 )
					anim_name = "pers4_walk";
			}
			else
			{
				if( type == 1 )
					anim_name = "pers1_walk_beer";
				if( type == 2 )
					anim_name = "pers2_walk_beer";
				if( type == 3 )
					anim_name = "pers3_walk_beer";
				if( type == 4 )
					anim_name = "pers4_walk_beer";
			}
		}
		if( state == 2 )
		{
			if( type == 1 )
				anim_name = "pers1_zakaz_speak";
			if( type == 2 )
				anim_name = "pers2_zakaz_speak";
			if( type == 3 )
				anim_name = "pers3_zakaz_speak";
			if( type == 4 )
				anim_name = "pers4_zakaz_speak";
		}
		// Returns an empty string for a type outside 1 to 4, which drawCustomers skips.
		return anim_name;
	}

	/**
	 * Draws all customers, stage by stage
	 */
	final void drawCustomers(Graphics g)
	{
		// Customers are drawn stage by stage, from the entry at the top to the exit at the bottom,
		// so nearer ones cover those behind.
		for( int i = 0; i != stages.length / 2; i++ )
		{
			for( int j = 0; j != maxNumCustomers; j++ )
			{
				int c_stage = customers[ j * stage_sizeof + customerStage ];
				if( c_stage == i )
				{
					int x = customers[ j * stage_sizeof + customerPosX ];
					int y = customers[ j * stage_sizeof + customerPosY ];
					int state = customers[ j * stage_sizeof + customerState ];
					int time = customers[ j * stage_sizeof + customerTime ];
					int type = customers[ j * stage_sizeof + customerType ];
					int mood = customers[ j * stage_sizeof + customerMood ];
					int dur = (int) (gameTime - time);

					String anim_name = customerAnimName( state, mood, type, c_stage );

					if( !anim_name.equals( "" ) )
					{
						// Each customer's animation runs from its last state change, so walk
						// cycles start at their first frame.
						TextRenderer.drawEntry( g, anim_name, "anim.anm2", x, y, dur, -1L, true );
					}
				}
			}
		}
	}

	/**
	 * Counts how many customers are active now
	 */
	final int countActiveCustomers()
	{
		int num = 0;
		for( int i = 0; i != maxNumCustomers; i++ )
		{
			if( customers[ i * stage_sizeof + customerType ] != 0 )
				num++;
		}
		return num;
	}

	/**
	 * Tries to create a new customer
	 */
	final void maybeSpawnCustomer()
	{
		// A new customer appears only when the entry stage is empty and fewer than 4 are active;
		// updateCustomers runs again at once so the new one is handled this tick.
		if (isStageFree(-1) && countActiveCustomers() < 4)
		{
			spawnCustomer();
			updateCustomers();
		}
	}

	/**
	 * Tells if a customer is standing at the cash desk
	 */
	final boolean hasCustomerAtCounter()
	{
		boolean found = false;
		for (int i = 0; i != maxNumCustomers; i++)
		{
			int type = customers[ i * stage_sizeof + customerType ];
			int stage = customers[ i * stage_sizeof + customerStage ];
			int state = customers[ i * stage_sizeof + customerState ];
			// Only a customer standing at the desk (stage 5, state 0) can be asked for an order.
			if( type != 0 && stage == 5 && state == 0 )
				found = true;
		}
		return found;
	}

	/**
	 * The customer at the cash desk starts telling his order
	 */
	final void startOrderSpeech()
	{
		for( int i = 0; i != maxNumCustomers; i++ )
		{
			int type = customers[ i * stage_sizeof + customerType ];
			int stage = customers[ i * stage_sizeof + customerStage ];
			int state = customers[ i * stage_sizeof + customerState ];
			if( type != 0 && stage == 5 && state == 0 )
			{
				customers[ i * stage_sizeof + customerState ] = 2;
				customers[ i * stage_sizeof + customerTime ] = (int) gameTime;

				// The speech animations are restarted so the new speech plays from its first
				// frame.
				TextRenderer.setEntryTime( "pers1_zakaz_speak", "anim.anm2", 0L );
				TextRenderer.setEntryTime( "pers2_zakaz_speak", "anim.anm2", 0L );
				TextRenderer.setEntryTime( "pers3_zakaz_speak", "anim.anm2", 0L );
				TextRenderer.setEntryTime( "pers4_zakaz_speak", "anim.anm2", 0L );
			}
		}
	}

	/**
	 * Starts a new order with random amounts of each beer
	 */
	final void gameMode_startOrder()
	{
		orderStarted = true;

		beerA = 0;
		beerB = 0;
		beerC = 0;

		// randomRange excludes its upper end, so at popularity 3500 each beer needs 0 to 2
		// bottles; below 3001 each needs 0 or 1.
		int maxAmount = 2;

		if( popularity > 1000 )
			maxAmount = 2;
		if( popularity > 3000 )
			maxAmount = 3;
		if( popularity > 4000 )
			maxAmount = 4;
		beerA_need = randomRange(0, maxAmount);
		beerB_need = randomRange(0, maxAmount);
		beerC_need = randomRange(0, maxAmount);

		// an order is never empty
		if( beerA_need == 0 && beerB_need == 0 && beerC_need == 0 )
			beerB_need = randomRange(1, 4);
		turn_start = gameTime;
		// 15 seconds of game time to fill the order.
		turn_timeout = 15000L;
	}

	final void gameMode_endOrder()
	{
		orderStarted = false;
	}

	private void drawPaddedNumber( Graphics g, int value, int x, int y, int digitsNeeded, int font )
	{
		String num_draw = Integer.toString( value );
		// Pads with zeros to digitsNeeded: 42 with 4 digits becomes "0042"; 12345 gets no padding.
		int digitsLack = TextRenderer.clampInt( digitsNeeded - num_draw.getBytes().length, 0, digitsNeeded );

		String strZeroes = "";
		for( int i = 0; i != digitsLack; i++ )
			strZeroes += "0";

		TextRenderer.drawText( g, x, y, strZeroes + num_draw, font );
	}

	private String getWithLeadingZeroes( int i, int digitsNeeded )
	{
		String num_draw = Integer.toString( i );
		int digitsLack = TextRenderer.clampInt( digitsNeeded - num_draw.getBytes().length, 0, digitsNeeded );

		String strZeroes = "";
		for( int j = 0; j != digitsLack; j++ )
			strZeroes += "0";

		return strZeroes + num_draw;
	}

	// HUD: money, popularity, game time and the current order
	final void drawInfo( Graphics g )
	{
		Rect top = fontParts[120];
		Rect orderBar = fontParts[102];
		TextRenderer.drawFrame(g, fontAtlas, 120, 0, 0);

		// The shown value rises by one per drawn frame during play plus one per 20 ms of game time
		// since the last draw, and stops at the real value; a drop in the real value shows at
		// once.
		if (!pauseTimeByMenu)
			this.moneyShown++;
		this.moneyShown += (int) (gameTime - moneyShownAt) / 20;
		moneyShownAt = gameTime;

		if (this.moneyShown > this.money)
			this.moneyShown = this.money;
		if (this.moneyShown < 0)
			this.moneyShown = 0;

		if (!pauseTimeByMenu)
			this.popShown++;
		this.popShown += (int) (gameTime - popShownAt) / 20;
		popShownAt = gameTime;

		if( this.popShown > this.popularity )
			this.popShown = this.popularity;
		if( this.popShown < 0 )
			this.popShown = 0;

		int hudBottom = top.height;
		Rect moneyIcon = fontParts[124];
		Rect popIcon = fontParts[125];
		Rect digit = fontParts[67];
		int moneyWidth = digit.width * 5;

		TextRenderer.drawFrame( g, fontAtlas, 124, 2, hudBottom - moneyIcon.height );
		int x = 2 + (moneyIcon.width + 2);
		drawPaddedNumber( g, moneyShown, x, hudBottom - digit.height, 4, 2 );
		x += moneyWidth;
		TextRenderer.drawFrame( g, fontAtlas, 125, x, hudBottom - popIcon.height - 2 );
		x += popIcon.width + 2;
		drawPaddedNumber( g, popShown, x, hudBottom - digit.height, 4, 2 );

		// game time bar
		Rect clock = fontParts[127];
		int clockY = hudBottom - clock.height - 2;
		Rect timeLeft = new Rect(fontParts[183]);
		Rect timeUsed = new Rect(fontParts[184]);
		int barX = W - timeLeft.width - 2;
		int barY = clockY + (clock.height - timeLeft.height) / 2;
		// Used pixels grow with game time: a 40 px bar after 150000 of 300000 ms has 20 px used.
		int used = TextRenderer.clampInt( (int) ((gameTime - day_start) * timeLeft.width / gameDurationMs), 0, timeLeft.width );
		// The remaining part keeps the left of its frame, the used part keeps the right of its
		// frame; each is drawn by clipping the atlas image to its rectangle.
		timeLeft.width -= used;
		timeUsed.x += timeUsed.width - used;
		timeUsed.width = used;
		g.setClip(barX, barY, timeLeft.width, timeLeft.height);
		g.drawImage(fontAtlas.image, barX - timeLeft.x, barY - timeLeft.y, Graphics.TOP | Graphics.LEFT);
		g.setClip(barX + timeLeft.width, barY, timeUsed.width, timeUsed.height);
		g.drawImage(fontAtlas.image, barX - timeUsed.x + timeLeft.width, barY - timeUsed.y, Graphics.TOP | Graphics.LEFT);
		TextRenderer.drawFrame( g, fontAtlas, 127, barX - clock.width - 1, hudBottom - clock.height - 2 );

		// The order panel is drawn only while an order runs.
		if( this.orderStarted )
		{
			// current order
			TextRenderer.drawFrame( g, fontAtlas, 102, 0, top.height );
			Rect left_beer_bar = fontParts[99];
			Rect center_beer_bar = fontParts[100];
			Rect right_beer_bar = fontParts[101];
			int countWidth = fontParts[76].width * 4;
			int xOfs = left_beer_bar.width / 2;
			int bx = xOfs;
			int k = top.height + orderBar.height - beerBarOffsetY;
			int digitHeight = fontParts[76].height;

			if( this.leftEnabled )
			{
				TextRenderer.drawFrame( g, fontAtlas, 99, bx, k - left_beer_bar.height );
				int tx = bx + (xOfs + left_beer_bar.width);
				// The count uses font 3 when it matches the order and font 2 otherwise.
				TextRenderer.drawText( g, tx, k - digitHeight, beerA + "/" + beerA_need, beerA == beerA_need ? 3 : 2 );
				bx = tx + countWidth;
			}
			if( this.centerEnabled )
			{
				TextRenderer.drawFrame( g, fontAtlas, 100, bx, k - left_beer_bar.height );
				int tx = bx + (xOfs + center_beer_bar.width);
				TextRenderer.drawText( g, tx, k - digitHeight, beerB + "/" + beerB_need, beerB == beerB_need ? 3 : 2 );
				bx = tx + countWidth;
			}
			if( this.rightEnabled )
			{
				TextRenderer.drawFrame( g, fontAtlas, 101, bx, k - left_beer_bar.height );
				TextRenderer.drawText( g, bx + (xOfs + right_beer_bar.width), k - digitHeight,
						beerC + "/" + beerC_need, beerC == beerC_need ? 3 : 2 );
			}

			// order timer, it empties from the top
			Rect tx = new Rect(fontParts[129]);
			Rect tf = new Rect(fontParts[128]);
			Rect alarm = fontParts[126];
			int timerX = 174 - tx.width;
			int timerY = k - tx.height;
			// The timer's full part shrinks from the top: halfway through 15000 ms a 20 px timer
			// shows 10 px full.
			int passed = TextRenderer.clampInt( (int) (gameTime - turn_start) * tx.height / (int) turn_timeout, 0, tx.height );
			tx.y += passed;
			tx.height -= passed;
			tf.height = passed;

			// blink the alarm during the last 3 seconds
			boolean draw_alarm = true;
			// In the last 3 seconds the alarm shows for 400 ms of every 800 ms.
			if ( gameTime - turn_start > turn_timeout - 3000L )
				draw_alarm = gameTime % 800L > 400L;

			g.setClip(timerX, timerY, tf.width, tf.height);
			g.drawImage(fontAtlas.image, timerX - tf.x, timerY - tf.y, Graphics.TOP | Graphics.LEFT);
			int fullY = timerY + tf.height;
			g.setClip(timerX, fullY, tx.width, tx.height);
			g.drawImage(fontAtlas.image, timerX - tx.x, fullY - tx.y, Graphics.TOP | Graphics.LEFT);

			if( draw_alarm )
			{
				TextRenderer.drawFrame( g, fontAtlas, 126, timerX - alarm.width - 2, k - alarm.height - (fontParts[129].height - alarm.height) / 2 );
			}
		}
	}

	final void clearEffects()
	{
		// Marks all label slots free.
		for (int i = 0; i != beerOrderAnimationMaxSize; i++)
			beerOrderAnimationCoords[i * beerOrderAnimationSize + beerOrderAnimationType] = 0;
	}

	final void addEffect( int type, int variant, int x, int y )
	{
		// Uses the first free slot; when all five are in use the label is not shown.
		for (int i = 0; i != beerOrderAnimationMaxSize; i++)
		{
			if (beerOrderAnimationCoords[ i * beerOrderAnimationSize + beerOrderAnimationType ] == 0)
			{
				beerOrderAnimationCoords[i * beerOrderAnimationSize + beerOrderAnimationType] = type;
				beerOrderAnimationCoords[i * beerOrderAnimationSize + beerOrderAnimationTime] = (int) gameTime;
				beerOrderAnimationCoords[i * beerOrderAnimationSize + beerOrderAnimationPosX] = x;
				beerOrderAnimationCoords[i * beerOrderAnimationSize + beerOrderAnimationPosY] = y;
				beerOrderAnimationCoords[i * beerOrderAnimationSize + beerOrderAnimationSpriteOfs] = variant;
				return;
			}
		}
	}

	/**
	 * Draws the floating labels above customers
	 */
	final void drawEffects(Graphics g)
	{
		for (int i = 0; i != beerOrderAnimationMaxSize; i++)
		{
			if (beerOrderAnimationCoords[i * beerOrderAnimationSize + beerOrderAnimationType] != 0 )
			{
				int type = beerOrderAnimationCoords[ i * beerOrderAnimationSize + beerOrderAnimationType ];
				int ofs = beerOrderAnimationCoords[ i * beerOrderAnimationSize + beerOrderAnimationSpriteOfs ];
				int start = beerOrderAnimationCoords[ i * beerOrderAnimationSize + beerOrderAnimationTime ];
				int x = beerOrderAnimationCoords[ i * beerOrderAnimationSize + beerOrderAnimationPosX ];
				int y = beerOrderAnimationCoords[ i * beerOrderAnimationSize + beerOrderAnimationPosY ];

				// Type 3 uses frame 31, type 2 frame 30, and any other type frame 204.
				int typeBitmap = 204;
				if( type == 3 )
					typeBitmap = 31;
				if( type == 2 )
					typeBitmap = 30;
				Rect ir = ingameParts[ typeBitmap ];
				Rect coin = null;
				int coinFrame = -1;
				if( ofs == 0 )
					coinFrame = 32;
				if( ofs == 2 )
					coinFrame = 34;
				if( ofs == 3 )
					coinFrame = 33;
				if( coinFrame != -1 )
				{
					coin = ingameParts[ coinFrame ];
				}
				int age = (int) gameTime - start;
				if( age < effectTimeMs )
				{
					// angle goes from 0 to 59 over the label's life and indexes the second value
					// of each pair; at 650 of 1300 ms angle is 30, sinTable[61] is 2047, so x
					// moves 9 px and y rises 19 px.
					int angle = 60 * age / effectTimeMs;
					int ex = x + sinTable[ Math.abs( angle ) * 2 + 1 ] * effectAmplitude / 4096;
					int ey = y - sinTable[ Math.abs( angle ) * 2 + 1 ] * effectAmplitude * 2 / 4096;
					TextRenderer.drawFrame( g, ingameAtlas, typeBitmap, ex, ey - ir.height );
					if( coinFrame != -1 )
					{
						TextRenderer.drawFrame( g, ingameAtlas, coinFrame, ex + ir.width + 2, ey - ir.height + (ir.height - coin.height) / 2 );
					}
				}
				else
				{
					// An expired label frees its slot.
					beerOrderAnimationCoords[ i * beerOrderAnimationSize + beerOrderAnimationType ] = 0;
				}
			}
		}
	}

	final void finishSale()
	{
		// With no bottles picked the press does nothing and the order keeps running.
		if (beerA != 0 || beerB != 0 || beerC != 0)
		{
			int xOfs = 0;
			int yOfs = 0;

			// the waiting customer at the cash desk takes the beer and leaves
			for( int i = 0; i != maxNumCustomers; i++ )
			{
				int type = customers[ i * stage_sizeof + customerType ];
				int stage = customers[ i * stage_sizeof + customerStage ];
				int state = customers[ i * stage_sizeof + customerState ];
				// The waiting customer at the desk leaves towards stage 6 carrying the bag (mood
				// 1).
				if( type != 0 && stage == 5 && state == 4 )
				{
					customers[ i * stage_sizeof + customerMood ] = 1;
					customers[ i * stage_sizeof + customerState ] = 1;
					customers[ i * stage_sizeof + customerTarget ] = stage + 1;
					customers[ i * stage_sizeof + customerFrom ] = stage;
					customers[ i * stage_sizeof + customerTime ] = (int) gameTime;

					xOfs = customers[ i * stage_sizeof + customerPosX ];
					yOfs = customers[ i * stage_sizeof + customerPosY ];
					break;
				}
			}

			int effect_bitmap_id = 3;
			// Only an exact match of all three counts pays; for example 1 of the first beer at 18
			// and 2 of the third at 22 earn 62.
			if (beerA == beerA_need && beerB == beerB_need && beerC == beerC_need)
			{
				effect_bitmap_id = 2;

				popularity += gm_getPlusPopularityOnOrderComplete();
				popularity = TextRenderer.clampInt( popularity, 0, 9999 );
				money += beerA_need * price_A;
				money += beerB_need * price_B;
				money += beerC_need * price_C;
				money = TextRenderer.clampInt( money, 0, 9999 );
			}
			else
			{
				// wrong order
				popularity -= 200;
				popularity = TextRenderer.clampInt( popularity, 0, 9999 );
			}

			// The label appears above the served customer; without one it appears at the top left.
			addEffect( effect_bitmap_id, -1, xOfs, yOfs - effectOffsetY );
			beerA = 0;
			beerB = 0;
			beerC = 0;
			// The order is cleared so the HUD and hero frames show no bottles.
			beerA_need = 0;
			beerB_need = 0;
			beerC_need = 0;
			gameMode_endOrder();
		}
	}

	// The order timed out: the customer leaves without beer
	final void abandonSale()
	{
		int xOfs = 0;
		int yOfs = 0;

		for( int i = 0; i != maxNumCustomers; i++ )
		{
			int type = customers[ i * stage_sizeof + customerType ];
			int stage = customers[ i * stage_sizeof + customerStage ];
			int state = customers[ i * stage_sizeof + customerState ];

			// The waiting customer leaves without the bag, since mood is not set.
			if( type != 0 && stage == 5 && state == 4 )
			{
				customers[ i * stage_sizeof + customerState ] = 1;
				customers[ i * stage_sizeof + customerTarget ] = stage + 1;
				customers[ i * stage_sizeof + customerFrom ] = stage;
				customers[ i * stage_sizeof + customerTime ] = (int) gameTime;

				xOfs = customers[ i * stage_sizeof + customerPosX ];
				yOfs = customers[ i * stage_sizeof + customerPosY ];
				break;
			}
		}

		// A lost order shows the failure label and costs 5 popularity.
		addEffect( 3, -1, xOfs, yOfs - effectOffsetY );
		popularity -= 5;
		popularity = TextRenderer.clampInt( popularity, 0, 9999 );
		beerA = 0;
		beerB = 0;
		beerC = 0;
		beerA_need = 0;
		beerB_need = 0;
		beerC_need = 0;

		gameMode_endOrder();
	}

	/**
	 * Tells if any customer stands on a stage after the given one
	 */
	final boolean hasCustomerWaiting(int stage)
	{
		boolean found = false;
		for( int i = 0; i != maxNumCustomers; i++ )
		{
			int type = customers[ i * stage_sizeof + customerType ];
			int c_stage = customers[ i * stage_sizeof + customerStage ];
			// Counts any active customer on a stage after the given one.
			if( type != 0 && c_stage > stage )
				found = true;
		}
		return found;
	}

	// Keeps only the upgrades that are not bought yet (price, name, icon, index)
	final void loadShopItems(String[] items)
	{
		shopItemIdx = 0;
		itemCntrY = 0;
		int count = 0;
		// Two passes: the first counts items not bought yet to size the array, the second copies
		// them.
		for (int i = 0; i != items.length / 4; i++)
		{
			if (!isUpgradeBought(Integer.parseInt(items[i * 4 + 3])))
				count++;
		}
		shopItems = new String[count * 4];
		shopPanelHeight = 0;
		shopItemCount = count;
		int n = 0;
		for (int i = 0; i != items.length / 4; i++)
		{
			if (!isUpgradeBought(Integer.parseInt(items[i * 4 + 3])))
			{
				shopItems[n * 4 + 0] = items[i * 4 + 0];
				shopItems[n * 4 + 1] = items[i * 4 + 1];
				shopItems[n * 4 + 2] = items[i * 4 + 2];
				shopItems[n * 4 + 3] = items[i * 4 + 3];
				Rect icon = ingameParts[Integer.parseInt(items[i * 4 + 2])];
				if (shopPanelHeight < icon.height)
					shopPanelHeight = icon.height;
				n++;
			}
		}
		// Panel height is the tallest icon plus four lines and six spacings: a 30 px icon gives 30
		// + 44 + 48 = 122.
		shopIconHeight = shopPanelHeight;
		shopPanelHeight += 4 * interlinear + 6 * shopSpacing;
	}

	final void drawCenteredText(Graphics g, String s, int y, int font)
	{
		TextRenderer.drawText(g, (W - TextRenderer.measureText(s, font)) / 2, y, s, font);
	}

	// Highlight behind the selected line
	final void drawOutputBgSingleLineShop(Graphics g, int x, int y, int w)
	{
		g.setClip( 0, 0, W, H );
		// A darker strip behind the selected button.
		g.setColor( 2, 84, 22 );
		g.fillRect( x, y - highlightOffsetY, w, highlightHeight );
	}

	final void paintShopItems(Graphics g, boolean b)
	{
		int top = (H - shopPanelHeight) / 2;
		int frame = Integer.parseInt(shopItems[shopItemIdx * 4 + 2]);
		Rect ica = ingameParts[frame];
		if (b)
		{
			drawOutputBg(g, top, shopPanelHeight);
			int y = top + shopSpacing;
			String price = shopItems[shopItemIdx * 4 + 0] + "$";
			drawCenteredText(g, shopItems[shopItemIdx * 4 + 1], y, 0);
			y += shopSpacing + interlinear;
			drawCenteredText(g, price, y, 0);
			y += shopSpacing + interlinear;
			int iconY = y + (shopIconHeight - ica.height) / 2;
			TextRenderer.drawFrame(g, ingameAtlas, frame, (W - ica.width) / 2, iconY);
			// Saved for the arrows, which are drawn every frame even when the panel is not.
			shopIconY = iconY;
			y += shopIconHeight + shopSpacing;
			if (itemCntrY == 0)
				drawOutputBgSingleLineShop(g, 0, y, W);
			drawCenteredText(g, strBuy, y, 0);
			y += shopSpacing + interlinear;
			if (itemCntrY == 1)
				drawOutputBgSingleLineShop(g, 0, y, W);
			drawCenteredText(g, strBack, y, 0);
			// The plate sits at the bottom edge of the panel.
			drawCornerPlate(g, (H - shopPanelHeight) / 2 + shopPanelHeight - 3);
		}

		// arrows beside the item icon
		int xu = swing(2, 800);
		Rect leftArrow = fontParts[110];
		Rect rightArrow = fontParts[111];
		int arrowY = shopIconY + ica.height / 2;
		int roundButtonLeft = (W - ica.width) / 2 - arrowGap;
		int roundButtonRight = (W + ica.width) / 2 + arrowGap;
		g.setClip(0, 0, W, H);
		g.setColor(0, 107, 29);
		g.fillRect(roundButtonLeft - leftArrow.width, arrowY - leftArrow.height / 2, leftArrow.width * 2, leftArrow.height);
		g.fillRect(roundButtonRight - rightArrow.width, arrowY - rightArrow.height / 2, rightArrow.width * 2, rightArrow.height);
		TextRenderer.drawFrame(g, fontAtlas, 110, roundButtonLeft - leftArrow.width / 2 - xu, arrowY - leftArrow.height / 2);
		TextRenderer.drawFrame(g, fontAtlas, 111, roundButtonRight - rightArrow.width / 2 + xu, arrowY - rightArrow.height / 2);
		drawOutputBgBorder(g, (H - shopPanelHeight) / 2, shopPanelHeight);
	}

	final void paintPriceSettings(Graphics g, boolean b)
	{
		int frame = Integer.parseInt(cost[selectedBeer * 4 + 2]);
		Rect ica = fontParts[frame];
		// Dialog height uses frame 117 for the icon row, whatever the selected beer's icon is.
		priceDialogHeight = fontParts[117].height + 5 * interlinear + 7 * priceSpacing;
		priceIconHeight = fontParts[117].height;
		int top = (H - priceDialogHeight) / 2;

		if (b)
		{
			drawOutputBg(g, top, priceDialogHeight + 3);

			int y = top + priceSpacing;
			// The fourth field of the group chooses which price is shown.
			String type = cost[selectedBeer * 4 + 3];
			String cost2 = "";
			if (type.equals("0"))
				cost2 = "" + price_A;
			if (type.equals("1"))
				cost2 = "" + price_B;
			if (type.equals("2"))
				cost2 = "" + price_C;

			drawCenteredText( g, cost[ selectedBeer * 4 + 1 ], y, 0 );
			y += priceSpacing + interlinear;
			drawCenteredText( g, cost2, y, 0 );
			y += priceSpacing + interlinear;

			int iconY = y + ( priceIconHeight - ica.height ) / 2;
			TextRenderer.drawFrame( g, fontAtlas, frame, ( W - ica.width ) / 2, iconY );
			// Saved so the arrows line up on frames without the static redraw.
			priceIconY = iconY;
			y += priceIconHeight + priceSpacing;

			if ( priceButton == 0 )
				drawOutputBgSingleLineShop(g, 0, y, W);
			drawCenteredText( g, strPriceUp, y, 0 );
			y += priceSpacing + interlinear;

			if ( priceButton == 1 )
				drawOutputBgSingleLineShop(g, 0, y, W);
			drawCenteredText( g, strPriceDown, y, 0 );
			y += priceSpacing + interlinear;

			if ( priceButton == 2 )
				drawOutputBgSingleLineShop(g, 0, y, W);
			drawCenteredText( g, strBack, y, 0 );

			drawCornerPlate( g, (H - priceDialogHeight) / 2 + priceDialogHeight );
		}

		// arrows beside the beer icon
		int xu = swing(2, 800);
		Rect leftArrow = fontParts[110];
		Rect rightArrow = fontParts[111];
		int arrowY = priceIconY + ica.height / 2;
		int roundButtonLeft = (W - ica.width) / 2 - arrowGap;
		int roundButtonRight = (W + ica.width) / 2 + arrowGap;
		g.setClip(0, 0, W, H);
		g.setColor(0, 107, 29);
		g.fillRect(roundButtonLeft - leftArrow.width, arrowY - leftArrow.height / 2, leftArrow.width * 2, leftArrow.height);
		g.fillRect(roundButtonRight - rightArrow.width, arrowY - rightArrow.height / 2, rightArrow.width * 2, rightArrow.height);
		TextRenderer.drawFrame(g, fontAtlas, 110, roundButtonLeft - leftArrow.width / 2 - xu, arrowY - leftArrow.height / 2);
		TextRenderer.drawFrame(g, fontAtlas, 111, roundButtonRight - rightArrow.width / 2 + xu, arrowY - rightArrow.height / 2);
		drawOutputBgBorder(g, (H - priceDialogHeight) / 2, priceDialogHeight + 3);
	}

	// Highest price that can be set for a beer
	final int maxPriceFor(int beer)
	{
		// 30 for the three beers, 20 for any other index.
		if (beer == 0)
			return 30;
		if (beer == 1)
			return 30;
		if (beer == 2)
			return 30;
		return 20;
	}

	// Shop bar at the bottom: prices, statistics, upgrades
	final void paintMainShop(Graphics g, boolean b)
	{
		// With b true the game scene is drawn first so the bar sits on top of it.
		if (b)
			paintGame(g);

		// The bar is left cap 122, three buttons and right cap 123, centered by its total width
		// with shopBarSpacing between parts.
		int h_sh_shop = H - shopBarMarginBottom - fontParts[134].height;
		int ender_size_x = fontParts[134].width * 3 + 2 * fontParts[123].width + 5 * shopBarSpacing;

		int draw_ind_x2 = 130;
		int draw_ind_x3 = 131;
		int draw_ind_x4 = 132;

		// The selected button uses its highlighted frame instead of the plain one.
		if ( sh_state == 0 )
			draw_ind_x2 = 134;
		if ( sh_state == 1 )
			draw_ind_x3 = 135;
		if ( sh_state == 2 )
			draw_ind_x4 = 136;

		int x122 = (W - ender_size_x) / 2;
		TextRenderer.drawFrame( g, fontAtlas, 122, x122, h_sh_shop );
		x122 += shopBarSpacing;
		x122 += fontParts[123].width;
		TextRenderer.drawFrame( g, fontAtlas, draw_ind_x2, x122, h_sh_shop );
		x122 += shopBarSpacing;
		x122 += fontParts[134].width;
		TextRenderer.drawFrame( g, fontAtlas, draw_ind_x3, x122, h_sh_shop );
		x122 += shopBarSpacing;
		x122 += fontParts[134].width;
		TextRenderer.drawFrame( g, fontAtlas, draw_ind_x4, x122, h_sh_shop );
		x122 += shopBarSpacing;
		x122 += fontParts[134].width;
		TextRenderer.drawFrame( g, fontAtlas, 123, x122, h_sh_shop );

		// paintMainShop is also a background for statistics, so plates are drawn only on the shop
		// bar screen.
		if( screen == SCREEN_SELL )
		{
			drawCornerPlate( g, H );
			drawCornerPlateRight( g, H );
		}
	}

	// Graph of money or popularity over the game time
	final void paintStatistics(Graphics g, boolean b)
	{
		String title = "";
		if( graphIdx == 0 )
			title = strMoney;
		if( graphIdx == 1 )
			title = strPopularity;

		if (b)
		{
			// The game scene and shop bar are redrawn behind the graph box.
			paintGame(g);
			paintMainShop(g, true);
			drawOutputBg(g, 17, 170);
			int titleY = 17 + statsSpacing * 2;
			drawCenteredText(g, title, titleY - textStartY, 1);
			int graphTop = titleY + (statsSpacing + interlinear);
			int gx = graphX;
			int graphW = W - graphX * 2;
			int graphH = 170 - statsSpacing * 5 - interlinear;
			int baseY = graphTop + graphH;

			// axes with arrow heads
			g.setClip(0, 0, W, H);
			g.setColor(186, 177, 0);
			g.drawLine(gx, baseY, gx + graphW, baseY);
			g.drawLine(gx, baseY, gx, baseY - graphH);
			g.drawLine(gx + graphW, baseY, gx + graphW - 3, baseY - 1);
			g.drawLine(gx + graphW, baseY, gx + graphW - 3, baseY + 1);
			g.drawLine(gx, baseY - graphH, gx - 1, baseY - graphH + 3);
			g.drawLine(gx, baseY - graphH, gx + 1, baseY - graphH + 3);

			// The plot area lies inside the axes, with graphMargin at the origin and
			// graphMarginTop at the far ends.
			int plotW = graphW - graphMargin - graphMarginTop;
			int plotH = graphH - graphMargin - graphMarginTop;

			// grid
			g.setColor(0, 140, 30);
			for (int i = 0; i != (graphW - graphMarginTop - graphMargin) / gridStep + 1; i++)
			{
				g.drawLine(gx + graphMargin + i * gridStep, baseY - graphMargin, gx + graphMargin + i * gridStep, baseY - graphH + graphMarginTop);
			}
			for (int i = 0; i != (graphH - graphMarginTop - graphMargin) / gridStep + 1; i++)
			{
				g.drawLine(gx + graphMargin, baseY - graphMargin - gridStep * i, gx + graphW - graphMarginTop, baseY - graphMargin - gridStep * i);
			}

			g.setColor(3, 165, 248);
			int[] values = null;
			if (graphIdx == 0)
				values = moneyHistory;
			if (graphIdx == 1)
				values = popHistory;

			// plot up to the last recorded value
			int last = values.length - 2;
			for (int i = values.length - 2; i != 1; i--)
			{
				if (values[i] != 0)
				{
					last = i;
					break;
				}
			}
			for (int i = 0; i != last; i++)
			{
				int v1 = TextRenderer.clampInt(values[i], 0, 9999);
				int v2 = TextRenderer.clampInt(values[i + 1], 0, 9999);
				int t1 = gameDurationMs * i / 100;
				int t2 = gameDurationMs * (i + 1) / 100;
				// Values 0..9999 map to plotH: 5000 with plotH 100 is drawn 50 px above the base
				// line.
				int y1 = baseY - v1 * plotH / 9999;
				int y2 = baseY - v2 * plotH / 9999;
				// Each checkpoint is one hundredth of the game time, so points are spread evenly
				// across plotW.
				int x1 = gx + t1 * plotW / gameDurationMs;
				int x2 = gx + t2 * plotW / gameDurationMs;
				g.drawLine(x1 + graphMargin, y1 - graphMargin, x2 + graphMargin, y2 - graphMargin);
			}
		}

		// arrows beside the title
		int xu = swing( 2, 800 );
		Rect leftArrow = fontParts[110];
		Rect rightArrow = fontParts[111];
		int titleY = 17 + statsSpacing * 2;
		int titleWidth = TextRenderer.measureText(title, 1);
		int roundButtonLeft = ( W - titleWidth ) / 2 - arrowGap;
		int roundButtonRight = ( W + titleWidth ) / 2 + arrowGap;
		g.setClip(0, 0, W, H);
		g.setColor( 0, 107, 29 );
		g.fillRect( roundButtonLeft - leftArrow.width, titleY - leftArrow.height / 2, leftArrow.width * 2, leftArrow.height );
		g.fillRect( roundButtonRight - rightArrow.width, titleY - rightArrow.height / 2, rightArrow.width * 2, rightArrow.height );
		TextRenderer.drawFrame( g, fontAtlas, 110, roundButtonLeft - leftArrow.width / 2 - xu, titleY - leftArrow.height / 2 );
		TextRenderer.drawFrame( g, fontAtlas, 111, roundButtonRight - rightArrow.width / 2 + xu, titleY - rightArrow.height / 2 );
		drawOutputBgBorder( g, 17, 170 );
		drawCornerPlateRight( g, 184 );
	}

	// Message shown when every upgrade is bought
	final void paintOutputText(Graphics g)
	{
		// One triple with default alignment and offset, laid out in a box up to six lines tall.
		String[] text = new String[3];
		text[0] = strAllBought;
		text[1] = "0";
		text[2] = "0";
		gameMode_layoutInit(text, interlinear * 6);
		drawOneInText(g, 0, true);
	}

	final boolean allUpgradesBought()
	{
		boolean all = true;
		// True only when every group in shop_text has its flag set to "1".
		for (int i = 0; i != shop_text.length / shop_stride; i++)
		{
			if (!shop_text[i * shop_stride + sh_bought].equals("1"))
				all = false;
		}
		return all;
	}

	final boolean isUpgradeBought(int index)
	{
		if (shop_text[index * shop_stride + sh_bought].equals("1"))
			return true;
		return false;
	}

	// Splits the keyboard letters into rows
	final void buildKeyRows(String[] keylist)
	{
		// A row holds keys whose summed widths stay within (W - 20) / 2 = 78 px; the key that
		// passes it starts the next row.
		int maxWidth = (W - keyboardMarginX) / 2;
		keys = new Vector();
		Vector row = new Vector();
		int w = 0;
		for (int i = 0; i != keylist.length; i++)
		{
			w += TextRenderer.measureText(keylist[i], 0);
			if (w > maxWidth)
			{
				keys.addElement(row);
				w = 0;
				row = new Vector();
				row.addElement(keylist[i]);
			}
			else
			{
				row.addElement(keylist[i]);
			}
		}
		if (row.size() != 0)
			keys.addElement(row);
	}

	final void paintEntryForm(Graphics g, boolean b)
	{
		// Box height is six spacings, the title and name lines, and one line plus spacing per
		// keyboard row.
		int h = nameInputSpacing * 6 + interlinear * 2 + keys.size() * (interlinear + keySpacing);
		int start_pos = (H - h) / 2;
		int y = start_pos;
		if (b)
		{
			paintGame(g);
			drawOutputBg(g, start_pos, h);

			y += nameInputSpacing * 2;
			drawCenteredText(g, strEnterName, y, 1);
			y += nameInputSpacing + interlinear;

			// name field
			g.setClip( 0, 0, W, H );
			g.setColor( 0, 140, 30 );
			// Two rectangles one pixel apart frame the name field.
			g.drawRect(keyboardMarginX - 2, y - 2, W - 2 * keyboardMarginX + 4, interlinear + 4);
			g.drawRect(keyboardMarginX - 3, y - 3, W - 2 * keyboardMarginX + 6, interlinear + 6);
			TextRenderer.drawText(g, keyboardMarginX, y + 1, userName, 0);
			y += nameInputSpacing * 2 + interlinear;

			for (int j = 0; j != keys.size(); j++)
			{
				Vector row = (Vector) this.keys.elementAt(j);
				int x = keyboardMarginX;
				for (int i = 0; i != row.size(); i++)
				{
					String s = (String) row.elementAt(i);
					TextRenderer.drawText(g, x, y, s, 0);
					// The selected key gets a rectangle around it.
					if (keyX == i && keyY == j)
					{
						g.setClip( 0, 0, W, H );
						g.setColor( 0, 140, 30 );
						g.drawRect(x - 2, y - 2, 3 + TextRenderer.measureText(s, 0), interlinear + 1);
					}
					x += TextRenderer.measureText(s, 0) + keySpacing;
				}
				y += interlinear + keySpacing;
			}
			drawCornerPlate(g, start_pos + h - 3);
		}
		drawOutputBgBorder(g, start_pos, h);
	}

	final void paintDisplayRecordsTable(Graphics g, boolean b)
	{
		int y = recordsMargin;
		if (b)
		{
			drawOutputBg(g, 0, H);
			drawCenteredText(g, strRecords, y, 1);
			int listTop = y + (recordsMargin + interlinear);
			// Half a line per element, one line per name and score pair, limited to the space
			// under the title.
			int listH = interlinear * records.size() / 2;
			if (listH + listTop > H - recordsMargin)
				listH = H - recordsMargin - listTop;

			// the list is centered in the free space
			int rowY = listTop + (H - recordsMargin - listTop - listH) / 2;
			for (int i = 0; i != records.size() / 2; i++)
			{
				Integer value = (Integer) records.elementAt(i * 2 + 1);
				String name = (String) records.elementAt(i * 2);
				TextRenderer.drawText(g, recordsX, rowY, name, 0);
				String score = getWithLeadingZeroes( value.intValue(), 4 );
				int sw = TextRenderer.measureText(score, 0);
				TextRenderer.drawText(g, W - recordsX - sw, rowY, score, 0);
				rowY += interlinear;
			}
			drawCornerPlateRight(g, 201);
		}
		drawOutputBgBorder(g, 0, H);
	}

	// Inserts the player into the records table if his popularity beats an entry
	private void gm_records_addPlayer(String name)
	{
		// The saved game is cleared first, so continue is no longer offered after a finished game.
		savedGame = 0;
		BeerStoreGame.saveGame();
		for (int i = 0; i != records.size() / 2; i++)
		{
			Integer score = (Integer) records.elementAt(i * 2 + 1);
			// The player goes before the first lower score; setSize drops the last pair so the
			// table keeps its length. A score equal to or below every entry is not added.
			if (score.intValue() < popularity)
			{
				records.insertElementAt(name, i * 2);
				records.insertElementAt(new Integer(popularity), i * 2 + 1);
				records.setSize(records.size() - 2);
				BeerStoreGame.saveOptions();
				setScreen(MODE_RECORDS, false);
				return;
			}
		}
		setScreen(SCREEN_MAINMENU, false);
	}

	final void paintConfirmMenu(Graphics g, boolean b)
	{
		// Box height is two lines and five spacings.
		int dims = interlinear * 2 + 5 * shopSpacing;
		int starth = (H - dims) / 2;
		int h = starth;
		if (b)
		{
			paintGame(g);
			drawOutputBg(g, starth, dims);

			h += shopSpacing * 2;
			if( confirm_selected == 0 )
				drawOutputBgSingleLineShop(g, 0, h, W);
			drawCenteredText(g, strResume, h, 0);
			h += interlinear + shopSpacing;
			if( confirm_selected == 1 )
				drawOutputBgSingleLineShop(g, 0, h, W);
			drawCenteredText(g, strSaveExit, h, 0);

			drawCornerPlateRight(g, dims + starth - 3);
			drawCornerPlate(g, dims + starth - 3);
		}
		drawOutputBgBorder(g, starth, dims);
	}

	// Popularity bonus for a correct order, smaller when prices are high
	final int gm_getPlusPopularityOnOrderComplete()
	{
		// The third price counts three quarters: 18, 16 and 22 give (18 + 16 + 16) / 3 = 16, so
		// 100; three prices of 30 give (30 + 30 + 22) / 3 = 27, so 50.
		int average = (price_A + price_B + price_C * 3 / 4) / 3;
		if (average > 20)
			return 50;
		return 100;
	}

	// Contest screen: best score and sending it
	final void paintContest(Graphics g, boolean b)
	{
		// The info text is wrapped first, since its line count sets the box height.
		String[] info = TextRenderer.splitText( strSendInfo, (byte) 0, W - 2 * shopSpacing );
		int h = interlinear * 4 + 7 * shopSpacing + info.length * interlinear;
		int top = (H - h) / 2;
		int y = top;
		// infoTop is where the info lines begin; the upper border frames the part above them.
		int infoTop = top + h - info.length * interlinear - shopSpacing;
		if (b)
		{
			g.drawImage( menuBackground, 0, 0, 0 );
			// Saved data is loaded again before the best score is read from the first records
			// pair.
			BeerStoreGame.loadGame();
			Integer best = (Integer) this.records.elementAt( 1 );
			int bestScore = best.intValue();

			drawOutputBg( g, top, h );
			y += shopSpacing;
			drawCenteredText(g, strBestScore, y, 0);
			y += shopSpacing + interlinear;
			drawCenteredText(g, "" + bestScore, y, 1);
			y += shopSpacing + interlinear;
			if (sub_menu_btn == 0)
				drawOutputBgSingleLineShop(g, 0, y, W);
			drawCenteredText( g, strSend, y, 0 );
			y += interlinear + shopSpacing;
			if (sub_menu_btn == 1)
				drawOutputBgSingleLineShop(g, 0, y, W);
			drawCenteredText( g, strBack, y, 0 );
			y += interlinear + shopSpacing * 2;
			drawCornerPlate( g, y - 3 );
			drawCornerPlateRight( g, y - 3 );
			y += shopSpacing / 2;
			for (int i = 0; i != info.length; i++)
			{
				drawCenteredText(g, info[i], y, 0);
				y += interlinear;
			}
		}
		// One border frames the score and buttons, the other the whole box with the info text.
		drawOutputBgBorder( g, top, infoTop - top );
		drawOutputBgBorder( g, top, h );
	}
}
