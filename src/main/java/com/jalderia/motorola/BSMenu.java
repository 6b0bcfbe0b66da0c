package com.jalderia.motorola;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet around a BSCanvas game: its menus, the loading screen and the saved game
 */

public class BSMenu extends MIDlet implements CommandListener
{
	private static final String[] MAIN_MENU = {"New game", "Continue", "Exit"};
	private static final String[] DIFFICULTY_MENU = {"Easy", "Normal", "Hard"};
	private static final String[] GAME_MENU = {"Resume", "Save game", "Main menu"};

	private static final String SAVE_STORE = "SavedGame";

	/**
	 * The canvas texts, one a line: the font number, a space, then the text.
	 */
	private static final String TEXT_FILE = "/Lang.txt";

	private BSCanvas canvas;
	private int[] colours;
	private Display display;
	private MenuScreen menuScreen;
	private Form loadingScreen;
	private Gauge gauge;

	/**
	 * @param canvas The game
	 * @param demo Demo mode
	 * @param sound Sound on or off
	 * @param colours The menu's background (0) and text (1) colours
	 */
	public BSMenu(BSCanvas canvas, boolean demo, boolean sound, int[] colours)
	{
		this.canvas = canvas;
		this.colours = colours;
		canvas.setCommandListener(this);
		canvas.setDemo(demo);
		canvas.setSound(sound);
		loadTexts();

		menuScreen = new MenuScreen();
		// The gauge runs from 0 to 100 and takes no user input.
		gauge = new Gauge(null, false, 100, 0);
		loadingScreen = new Form("Loading");
		loadingScreen.append(gauge);
	}

	/**
	 * Fills the canvas's langT and langA from the text resource
	 */
	private void loadTexts()
	{
		try
		{
			InputStream in = getClass().getResourceAsStream(TEXT_FILE);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1)
			{
				bytes.write(b);
			}
			in.close();

			String text = new String(bytes.toByteArray(), "UTF-8");
			Vector lines = new Vector();
			int start = 0, end;
			// Each line, the last one too, must end in '\n'; text after the last '\n' is not read.
			while ((end = text.indexOf('\n', start)) != -1)
			{
				lines.addElement(text.substring(start, end));
				start = end + 1;
			}

			canvas.langT = new String[lines.size()];
			canvas.langA = new byte[lines.size()];
			for (int i=0; i<lines.size(); i++)
			{
				String line = (String)lines.elementAt(i);
				int space = line.indexOf(' ');
				// A line without a space throws here; the exception is swallowed, leaving the
				// arrays set with the remaining entries null and 0.
				canvas.langA[i] = (byte)Integer.parseInt(line.substring(0, space));
				canvas.langT[i] = line.substring(space + 1);
			}
		}
		catch (Exception e)
		{
		}
	}

	protected void startApp()
	{
		// Only the first start shows the main menu; a MIDlet resumed after pauseApp keeps its screen.
		if (display == null)
		{
			// The display must be set before showMenu, which uses it.
			display = Display.getDisplay(this);
			showMenu(MAIN_MENU, false);
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	public void commandAction(Command command, Displayable displayable)
	{
		if (command == BSCanvas.DISPLAY_CANVAS)
		{
			showCanvas();
		}
		else if (command == BSCanvas.DISPLAY_MENU)
		{
			// The game is paused before its menu covers it.
			canvas.setPaused(true);
			showMenu(GAME_MENU, false);
		}
		else if (command == BSCanvas.LEVEL_ENDED)
		{
			showLoading(new Runnable()
			{
				public void run()
				{
					canvas.nextLevel(gauge);
				}
			});
		}
		else if (command == BSCanvas.GAME_ENDED)
		{
			showMenu(MAIN_MENU, true);
		}
	}

	private void showMenu(String[] items, boolean showScore)
	{
		menuScreen.items = items;
		// Every menu opens with its first item chosen.
		menuScreen.choice = 0;
		menuScreen.showScore = showScore;
		display.setCurrent(menuScreen);
		menuScreen.repaint();
	}

	private void showCanvas()
	{
		// A paused canvas starts no game thread, so it is unpaused before it is shown.
		canvas.setPaused(false);
		display.setCurrent(canvas);
	}

	/**
	 * Shows the loading screen while the job runs on its own thread
	 */
	private void showLoading(Runnable job)
	{
		gauge.setValue(0);
		display.setCurrent(loadingScreen);
		// The job runs off the event thread so the loading screen can be shown and the gauge can
		// move while it works.
		new Thread(job).start();
	}

	/**
	 * Carries out the chosen item of the menu shown
	 */
	private void select(final int choice)
	{
		// The menus are told apart by array identity, so items must be one of the constant arrays;
		// any other array counts as the game menu.
		if (menuScreen.items == MAIN_MENU)
		{
			if (choice == 0) showMenu(DIFFICULTY_MENU, false);
			else if (choice == 1) continueGame();
			else notifyDestroyed();
		}
		else if (menuScreen.items == DIFFICULTY_MENU)
		{
			// The item's position is the difficulty: 0 easy, 1 normal, 2 hard.
			showLoading(new Runnable()
			{
				public void run()
				{
					canvas.startGame(choice, gauge);
				}
			});
		}
		else
		{
			// Saving falls through to the next test, so "Save game" returns to the canvas just as
			// "Resume" does.
			if (choice == 1) saveGame();
			if (choice == 2) showMenu(MAIN_MENU, false);
			else showCanvas();
		}
	}

	/**
	 * Writes the game's progress into the record store as its one record
	 */
	private void saveGame()
	{
		try
		{
			byte[] progress = canvas.saveGame(gauge);
			RecordStore store = RecordStore.openRecordStore(SAVE_STORE, true);
			// The store only ever holds one record, and the first record added to a store gets ID
			// 1, so later saves overwrite ID 1.
			if (store.getNumRecords() == 0) store.addRecord(progress, 0, progress.length);
			else store.setRecord(1, progress, 0, progress.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Loads the saved game, if there is one, and shows the canvas
	 */
	private void continueGame()
	{
		final byte[] progress;
		try
		{
			// Without a saved game, opening with createIfNecessary false throws, which keeps the
			// menu shown.
			RecordStore store = RecordStore.openRecordStore(SAVE_STORE, false);
			progress = store.getRecord(1);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			// No saved game, so the menu stays
			return;
		}
		showLoading(new Runnable()
		{
			public void run()
			{
				try
				{
					canvas.loadGame(progress, gauge);
					showCanvas();
				}
				catch (Exception e)
				{
					showMenu(MAIN_MENU, false);
				}
			}
		});
	}

	/**
	 * The menu screen: the items in the menu's two colours, the chosen one inverted
	 */
	private class MenuScreen extends Canvas
	{
		private String[] items;
		private int choice;
		private boolean showScore;

		protected void paint(Graphics g)
		{
			Font font = Font.getDefaultFont();
			int lineHeight = font.getHeight();
			int y = lineHeight;

			g.setFont(font);
			g.setColor(colours[0]);
			g.fillRect(0, 0, getWidth(), getHeight());

			// After a game has ended its score stands above the items.
			if (showScore)
			{
				g.setColor(colours[1]);
				g.drawString("Score " + canvas.getScore(), getWidth()/2, y, Graphics.HCENTER|Graphics.TOP);
				y += lineHeight*2;
			}

			for (int i=0; i<items.length; i++)
			{
				// The chosen item swaps the two colours.
				g.setColor(colours[i == choice ? 1 : 0]);
				g.fillRect(0, y, getWidth(), lineHeight);
				g.setColor(colours[i == choice ? 0 : 1]);
				g.drawString(items[i], getWidth()/2, y, Graphics.HCENTER|Graphics.TOP);
				y += lineHeight;
			}
		}

		protected void keyPressed(int keyCode)
		{
			int gameAction = getGameAction(keyCode);

			// Adding items.length keeps the operand non-negative, since Java's % keeps the sign of
			// the dividend: choice 0 of 3 gives (0+3-1)%3 = 2, wrapping to the last item.
			if (gameAction == UP || keyCode == KEY_NUM2) choice = (choice + items.length - 1) % items.length;
			else if (gameAction == DOWN || keyCode == KEY_NUM8) choice = (choice + 1) % items.length;
			else if (gameAction == FIRE || keyCode == KEY_NUM5) select(choice);
			repaint();
		}
	}
}
