import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Gauge;

import org.junit.BeforeClass;
import org.junit.Test;

import com.jalderia.dt.nokiaseries30.DemonsTreasureCanvas;
import com.jalderia.motorola.BSCanvas;

/**
 * The Nokia Series 30 MIDlet, started by its class name without the window, its record stores in
 * memory
 */
public class NokiaDemonsTreasureTest extends MidletTestSupport
{
	// The player's start on level 1 (level0.txt), in pixels of 8 px tiles
	static final int START_X = 24, START_Y = 168;

	@BeforeClass
	public static void startMidlet() throws Exception
	{
		// The -7 is the menu key on this device. The MIDlet is named by its full class name.
		start(-7, new String[] {"--usesystemclassloader", "--rms", "memory", "com.jalderia.dt.nokiaseries30.DemonsTreasure"});
	}

	@Test
	public void newGameShowsItsCanvasWithThreeLives() throws Exception
	{
		BSCanvas game = newGame(0);
		// The Nokia canvas is a BSCanvas, so the shared helpers can drive it.
		assertEquals(DemonsTreasureCanvas.class, game.getClass());
		Save save = Save.of(game);
		assertEquals(0, save.level);
		assertEquals(3, save.lives);
	}

	@Test
	public void playerMovesAndLands() throws Exception
	{
		assertPlayerMovesAndLands(START_X, START_Y);
	}

	@Test
	public void coinScoresByDifficultyAndClearingTheLevelLoadsTheNext() throws Exception
	{
		newGameAndACoin(2);
		clearLevel(0, START_X, START_Y, 1);
	}

	@Test
	public void aSpikeOrTheDemonCostsALife() throws Exception
	{
		BSCanvas game = newGame(0);
		// The floor spike left of the start
		hold(LEFT, 300);
		awaitSave("the spike", 3000, game, s -> s.lives == 2);

		// 56 px is 7 tiles of 8 px, the same spot as 84 px on the 12 px Motorola tiles.
		Save save = Save.oneCoinLeft(0, START_X + 56, START_Y, 21, 5);
		save.demonX = save.x + 6;
		save.demonY = save.y + 6;
		game = continueFrom(save);
		press(KEY_0);
		// Lives go from 3 to 2 with the demon touching the player.
		awaitSave("the demon", 3000, game, s -> s.lives == 2);
	}

	@Test
	public void aSpikeAndTheDemonAtOnceCostOneLife() throws Exception
	{
		assertASpikeAndTheDemonAtOnceCostOneLife(8);
	}

	@Test
	public void menuKeyOpensTheInGameMenuAndResumeGoesOn() throws Exception
	{
		assertMenuKeyPausesAndResumeGoesOn();
	}

	@Test
	public void savedGameLoadsIntoANewCanvasAndItsNextCoinScores() throws Exception
	{
		byte[] saved = saveFromTheMenu(newGameAndACoin(1));

		// A new canvas, as after the MIDlet is started afresh
		DemonsTreasureCanvas fresh = new DemonsTreasureCanvas();
		// A canvas never shown takes its whole state from the bytes.
		fresh.loadGame(saved, new Gauge(null, false, 100, 0));
		Save loaded = Save.of(fresh);
		assertEquals(Save.read(saved).score, loaded.score);
		// The pairs hold the row first, while collectCoin takes the column first.
		fresh.collectCoin(loaded.coinsLeft[1], loaded.coinsLeft[0]);
		// At difficulty 1 a coin is worth 6 + 2 = 8.
		assertEquals(loaded.score + 6 + 2 * 1, fresh.getScore());
	}
}
