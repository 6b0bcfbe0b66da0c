/*
 * Tests the Motorola MIDlet end to end through MidletTestSupport's key presses, reading the game's
 * state back from the bytes its saveGame writes. All tests share one MIDlet started once, so each
 * test leaves it on whatever screen it ends on, and the helpers first go back to the main menu.
 * Most tests skip play by storing a made-up Save as the saved game and choosing Continue.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

import com.jalderia.dt.motorola.DemonsTreasureCanvas;
import com.jalderia.motorola.BSCanvas;

/**
 * The Motorola MIDlet DemonsTreasure on the README's device, started by its class name without the
 * window, its record stores in memory
 */
public class DemonsTreasureTest extends MidletTestSupport
{
	// The player's start on level 1 (level0.txt) and level 2, in pixels of 12 px tiles
	static final int START_X = 36, START_Y = 252, START2_X = 24, START2_Y = 252;

	@BeforeClass
	public static void startMidlet() throws Exception
	{
		// The first argument becomes the key that opens the in-game menu, and "--rms memory" keeps
		// record stores in memory for this run only.
		start(-21, new String[] {"--usesystemclassloader", "--rms", "memory", "--device", "motorola/device.xml", "DemonsTreasure"});
	}

	@Test
	public void mainMenuShowsAndContinueWithoutASavedGameStaysInIt() throws Exception
	{
		try
		{
			// An earlier test may have saved a game, and Continue must find none; a not-found
			// store is the case wanted, so it is ignored.
			RecordStore.deleteRecordStore("SavedGame");
		}
		catch (RecordStoreNotFoundException e)
		{
		}
		toMainMenu();
		int first = chosenRow();
		press(DOWN);
		int second = chosenRow();
		assertTrue(second > first);
		press(FIRE);
		// With no record, continueGame returns before the loading screen, so the main menu stays
		// with the choice still on Continue.
		Thread.sleep(500);
		assertTrue(menuShown());
		assertEquals(second, chosenRow());
	}

	@Test
	public void newGameShowsLevelOneWithThreeLives() throws Exception
	{
		Save save = Save.of(newGame(0));
		assertEquals(0, save.level);
		assertEquals(3, save.lives);
		assertEquals(0, save.score);
		assertEquals(START_X, save.x);
		assertEquals(START_Y, save.y);
	}

	@Test
	public void playerMovesAndLands() throws Exception
	{
		assertPlayerMovesAndLands(START_X, START_Y);
	}

	@Test
	public void coinScoresByDifficultyAndClearedLevelsLoadTheNextThenTheFirst() throws Exception
	{
		newGameAndACoin(1);
		clearLevel(0, START_X, START_Y, 1);
		// Clearing the second level loads the first again, and its ten coins come back; coinsLeft
		// holds (row, column) pairs, so its length halved is the coin count.
		assertEquals(10, clearLevel(1, START2_X, START2_Y, 0).coinsLeft.length / 2);
	}

	@Test
	public void hundredthCoinGivesAnExtraLife() throws Exception
	{
		// Eight taken plus the two left makes the level's ten, so taking one coin does not clear
		// the level; 99 plus that coin reaches 100, and the total is expected to restart at 0 with
		// the fourth life.
		Save save = Save.oneCoinLeft(0, START_X, START_Y, 21, 5);
		save.coins = 8;
		save.coinsLeft = new int[] {21, 5, 21, 20};
		save.totalCoins = 99;
		BSCanvas game = continueFrom(save);
		hold(RIGHT, 500);
		assertEquals(0, awaitSave("the extra life", 3000, game, s -> s.lives == 4).totalCoins);
	}

	@Test
	public void spikesAndTheDemonCostALifeAndNoneLeftEndsTheGame() throws Exception
	{
		BSCanvas game = newGame(0);
		// The floor spike left of the start
		hold(LEFT, 400);
		awaitSave("the spike", 3000, game, s -> s.lives == 2);
		awaitSave("the respawn", 8000, game, s -> s.x == START_X && s.y == START_Y && s.lives == 2);

		Save last = Save.oneCoinLeft(0, START_X + 84, START_Y, 21, 5);
		last.lives = 1;
		last.score = 123;
		// Offset by 6 on both axes, the demon's check lands on the player's centre, as RulesTest's
		// collide case shows.
		last.demonX = last.x + 6;
		last.demonY = last.y + 6;
		game = continueFrom(last);
		press(KEY_0);
		awaitSave("the demon", 3000, game, s -> s.lives == 0);
		await("the menu", 15000, MidletTestSupport::menuShown);
		// A game over shows the main menu with the score above it, so the first item starts below
		// one line's height.
		assertEquals(123, game.getScore());
		// The score stands above the items
		assertTrue(chosenRow() > Font.getDefaultFont().getHeight());
	}

	@Test
	public void aSpikeAndTheDemonAtOnceCostOneLife() throws Exception
	{
		assertASpikeAndTheDemonAtOnceCostOneLife(12);
	}

	@Test
	public void optionsKeyPausesAndResumeGoesOn() throws Exception
	{
		assertMenuKeyPausesAndResumeGoesOn();
	}

	@Test
	public void saveGameThenContinueRestoresTheGame() throws Exception
	{
		BSCanvas game = newGameAndACoin(2);
		byte[] saved = saveFromTheMenu(game);

		hold(RIGHT, 500);
		// The player must both move and stop, so the new state differs from the saved one and is
		// stable to compare.
		awaitSave("another step", 4000, game, s -> s.x != Save.read(saved).x && s.dx == 0);
		toMainMenu();
		select(1);
		assertArrayEquals(saved, game().saveGame(new Gauge(null, false, 100, 0)));
	}

	@Test
	public void demoModeEndsTheFirstLevelWithTheEndSequence() throws Exception
	{
		BSCanvas game = continueFrom(Save.oneCoinLeft(0, START_X, START_Y, 21, 5));
		game.setDemo(true);
		try
		{
			hold(RIGHT, 500);
			// The end sequence walks the player in from the left edge of the screen
			awaitSave("the end sequence", 8000, game, s -> s.x < 0);
			await("the menu after the end sequence", 70000, MidletTestSupport::menuShown);
			assertEquals(0, Save.of(game).level);
		}
		finally
		{
			// The MIDlet is shared, so demo mode is turned off even when the test fails.
			game.setDemo(false);
		}
	}

	@Test
	public void getRandomStaysFromZeroToDist()
	{
		for (int i=0; i<10000; i++)
		{
			int value = BSCanvas.getRandom(3);
			// The bound is inclusive: 3 itself is allowed.
			assertTrue(value >= 0 && value <= 3);
		}
	}

	@Test
	public void parseStringBreaksLinesAtCommas() throws Exception
	{
		DemonsTreasureCanvas canvas = new DemonsTreasureCanvas();
		assertArrayEquals(new String[] {"Level"}, canvas.parseString("Level"));
		// Empty text between two commas, and after a trailing one, still counts as a line.
		assertArrayEquals(new String[] {"a", "", "b", ""}, canvas.parseString("a,,b,"));
	}
}
