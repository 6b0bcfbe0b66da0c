import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.jalderia.motorola.BSCanvas;

/**
 * Starts a MIDlet in MicroEmulator's headless mode and drives it through its screens and keys
 */
public abstract class MidletTestSupport
{
	/**
	 * KEY_0 is 48, the character code of '0', as in MIDP's Canvas.KEY_NUM0.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, KEY_0 = 48;

	static MIDlet midlet;
	static Display display;
	static int menuKey;

	interface Condition
	{
		boolean holds() throws Exception;
	}

	static void start(int menuKeyCode, String[] arguments) throws Exception
	{
		menuKey = menuKeyCode;
		// This returns before the MIDlet shows anything, hence the wait for its first screen.
		Headless.main(arguments);
		midlet = MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(midlet);
		await("the first screen", 10000, () -> display.getCurrent() != null);
	}

	static void await(String what, long ms, Condition condition) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		while (!condition.holds())
		{
			// The condition is checked at least once, even when the time given is 0. It is polled
			// every 50 ms.
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	static DisplayAccess keys()
	{
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	static void press(int keyCode) throws Exception
	{
		keys().keyPressed(keyCode);
		keys().keyReleased(keyCode);
		// Gives the game loop time to see the press before the next key.
		Thread.sleep(100);
	}

	/**
	 * The player keeps moving while the key is down, so ms sets how far it goes.
	 */
	static void hold(int keyCode, long ms) throws Exception
	{
		keys().keyPressed(keyCode);
		Thread.sleep(ms);
		keys().keyReleased(keyCode);
	}

	static boolean gameShown()
	{
		return display.getCurrent() instanceof BSCanvas && display.getCurrent().isShown();
	}

	static boolean menuShown()
	{
		Displayable current = display.getCurrent();
		// Menus are drawn on canvases of their own, so any shown canvas that is not the game
		// counts as a menu.
		return current instanceof Canvas && !(current instanceof BSCanvas) && current.isShown();
	}

	/**
	 * Waits for the game canvas and the end of its level caption
	 */
	static BSCanvas game() throws Exception
	{
		await("the game", 15000, MidletTestSupport::gameShown);
		// Lets the level caption end before the test drives the game.
		Thread.sleep(2500);
		return (BSCanvas)display.getCurrent();
	}

	/**
	 * Takes the item at that position of the menu shown
	 */
	static void select(int item) throws Exception
	{
		await("a menu", 15000, MidletTestSupport::menuShown);
		// Items count from 0, so 0 takes the first item without moving.
		for (int i=0; i<item; i++) press(DOWN);
		press(FIRE);
	}

	static void toMainMenu() throws Exception
	{
		await("a game or menu", 70000, () -> gameShown() || menuShown());
		if (gameShown())
		{
			// The canvas takes no key while its player dies or wins
			await("the in-game menu", 15000, () -> { press(menuKey); return menuShown(); });
			select(2);
		}
		await("the main menu", 5000, MidletTestSupport::menuShown);
	}

	static BSCanvas newGame(int difficulty) throws Exception
	{
		toMainMenu();
		select(0);
		select(difficulty);
		return game();
	}

	/**
	 * Stores the save as the saved game and chooses Continue
	 */
	static BSCanvas continueFrom(Save save) throws Exception
	{
		byte[] bytes = save.bytes();
		RecordStore store = RecordStore.openRecordStore("SavedGame", true);
		// One record per store. Record IDs start at 1, so the first record added is the one that
		// setRecord replaces later.
		if (store.getNumRecords() == 0) store.addRecord(bytes, 0, bytes.length);
		else store.setRecord(1, bytes, 0, bytes.length);
		store.closeRecordStore();
		toMainMenu();
		select(1);
		return game();
	}

	/**
	 * The first row of the menu drawn in its text colour down its left edge: the chosen item's top
	 */
	static int chosenRow() throws Exception
	{
		Displayable screen = display.getCurrent();
		int width = screen.getWidth(), height = screen.getHeight();
		Image image = Image.createImage(width, height);
		// getDeclaredMethod only finds a paint declared on the screen's own class; one that is
		// only inherited throws NoSuchMethodException.
		Method paint = screen.getClass().getDeclaredMethod("paint", Graphics.class);
		paint.setAccessible(true);
		paint.invoke(screen, image.getGraphics());
		int[] rgb = new int[width * height];
		image.getRGB(rgb, 0, width, 0, 0, width, height);
		// Only column 0 is read, with the alpha bits masked off. If no black pixel is found, the
		// result is -1.
		for (int y=0; y<height; y++) if ((rgb[y * width] & 0xFFFFFF) == 0x000000) return y;
		return -1;
	}

	/**
	 * Waits until the state shows the condition
	 */
	static Save awaitSave(String what, long ms, final BSCanvas game, final SaveCondition condition) throws Exception
	{
		final Save[] last = new Save[1];
		// While a level loads, the canvas's state is missing or half made
		await(what, ms, () -> { try { return condition.holds(last[0] = Save.of(game)); } catch (NullPointerException | NegativeArraySizeException | EOFException e) { return false; } });
		return last[0];
	}

	interface SaveCondition
	{
		boolean holds(Save save) throws Exception;
	}

	/**
	 * A new game whose player walks right into the coins beside the start, each worth 6 + 2 x
	 * difficulty
	 */
	static BSCanvas newGameAndACoin(int difficulty) throws Exception
	{
		BSCanvas game = newGame(difficulty);
		hold(RIGHT, 500);
		Save scored = awaitSave("a coin", 4000, game, s -> s.score > 0 && s.dx == 0);
		// For example, at difficulty 2 each coin gives 10, so 3 coins make 30.
		assertEquals(scored.coins * (6 + 2 * difficulty), scored.score);
		return game;
	}

	/**
	 * Continues a game at (x, y) on the level with only the coin at row 21, column 5 left, and walks
	 * right into it: the level after it loads
	 */
	static Save clearLevel(int level, int x, int y, final int next) throws Exception
	{
		BSCanvas game = continueFrom(Save.oneCoinLeft(level, x, y, 21, 5));
		hold(RIGHT, 500);
		awaitSave("the next level", 10000, game, s -> s.level == next);
		// game() waits out the new level's caption before the state is read.
		return Save.of(game());
	}

	static void assertPlayerMovesAndLands(int startX, int startY) throws Exception
	{
		BSCanvas game = newGame(0);
		hold(RIGHT, 150);
		// A dx of 0 means the player has stopped.
		assertTrue(awaitSave("the player to stop", 3000, game, s -> s.dx == 0).x > startX);
		press(UP);
		awaitSave("the jump", 2000, game, s -> s.y < startY);
		awaitSave("the landing", 3000, game, s -> s.y == startY && s.dy == 0);
	}

	/**
	 * Continues a game with one life left, falling onto the floor spike at row 22, column 1 with the
	 * demon on the player: the spike and the demon in one frame take that one life, and the game ends
	 */
	static void assertASpikeAndTheDemonAtOnceCostOneLife(int tileSize) throws Exception
	{
		// One tile in from the left, on row 21, just above the spike. dy 1 starts the fall.
		Save save = Save.oneCoinLeft(0, tileSize, 21 * tileSize, 21, 5);
		save.lives = 1;
		save.dy = 1;
		save.demonX = save.x + 6;
		save.demonY = save.y + 6;
		BSCanvas game = continueFrom(save);
		press(KEY_0);
		await("the game over", 15000, MidletTestSupport::menuShown);
		assertEquals(0, Save.of(game).lives);
	}

	/**
	 * The menu key stops the demon's chase, and Resume and a key start it again
	 */
	static void assertMenuKeyPausesAndResumeGoesOn() throws Exception
	{
		BSCanvas game = newGame(2);
		// The demon stays put until a key is pressed, so this is its position before any chase.
		Save still = Save.of(game);
		press(KEY_0);
		awaitSave("the demon", 3000, game, s -> s.demonX != still.demonX);
		press(menuKey);
		await("the in-game menu", 2000, MidletTestSupport::menuShown);
		Save paused = Save.of(game);
		// No demon movement across 500 ms shows the game is paused.
		Thread.sleep(500);
		assertEquals(paused.demonX, Save.of(game).demonX);
		select(0);
		game();
		press(KEY_0);
		awaitSave("the demon", 3000, game, s -> s.demonX != paused.demonX);
	}

	/**
	 * Save game from the in-game menu, back in the game: the game's state then
	 */
	static byte[] saveFromTheMenu(BSCanvas game) throws Exception
	{
		press(menuKey);
		select(1);
		game();
		// The state comes back as the bytes Save reads.
		return game.saveGame(new Gauge(null, false, 100, 0));
	}
}
