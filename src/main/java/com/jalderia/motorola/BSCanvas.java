package com.jalderia.motorola;

import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;

/**
 * Base canvas for games, holding the shared sound and vibrate settings
 */

public abstract class BSCanvas extends Canvas
{
	public static final Command GAME_ENDED = new Command("", Command.SCREEN, 0);
	public static final Command DEMO_ENDED = new Command("", Command.SCREEN, 0);
	public static final Command DISPLAY_CANVAS = new Command("", Command.SCREEN, 0);
	public static final Command DISPLAY_MENU = new Command("", Command.SCREEN, 0);
	public static final Command LEVEL_ENDED = new Command("", Command.SCREEN, 0);
	
	public byte[] langA;
	public String[] langT;

	protected CommandListener commandListener;
	protected boolean demo;
	protected boolean paused;
	protected int score;
	
	// Reported canvas height, 14 pixels taller than the real canvas by default
	private int motoHeight = super.getHeight() + 14;
	
	protected static final int KEY_OPTIONS = -21;
	/**
	 * Static, so the sound and vibrate settings are shared by every canvas instance.
	 */
	private static boolean sound, vibrate;

	/**
	 * Seeded from the current time so each run gives a different sequence.
	 */
	private static Random random = new Random( new Date().getTime() );

	public BSCanvas()
	{
	}

	public BSCanvas(int height)
	{
		// A passed height replaces the default reported height.
		if(motoHeight != height)
		{
			motoHeight = height;
		}
	}

	////////////////////////////////////////////////////////////////////////////
	//Abstract methods which must be implemented
	////////////////////////////////////////////////////////////////////////////

	public abstract void startGame(int level, Gauge demoTimeStatus);

	public abstract void nextLevel(Gauge demoTimeStatus);
	
	public abstract byte[] saveGame(Gauge demoTimeStatus);
	
	public abstract void loadGame(byte[] progress, Gauge demoTimeStatus) throws Exception;
	
	////////////////////////////////////////////////////////////////////////////
	//Methods which should be overridden
	////////////////////////////////////////////////////////////////////////////
	
	public void setLights(boolean state)
	{
	}

	public static void vibrate(int ms, int percent)
	{
	}

	public static void playSound(Object sound)
	{
	}

	////////////////////////////////////////////////////////////////////////////
	//Methods which can optionally be overridden
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Override the default command listener
	 * @param commandListener Our listener
	 */
	public void setCommandListener(CommandListener commandListener)
	{
		this.commandListener = commandListener;
	}

	public void setSound(boolean sound)
	{
		BSCanvas.sound = sound;
	}

	public boolean getSound()
	{
		return sound;
	}

	public void setVibrate(boolean vibrate)
	{
		BSCanvas.vibrate = vibrate;
	}

	public boolean getVibrate()
	{
		return vibrate;
	}

	/**
	 * Set demo mode
	 * @param demo
	 */
	public void setDemo(boolean demo)
	{
		this.demo = demo;
	}

	/**
	 * Set the paused state of the game (i.e. when an options menu is displayed)
	 * @param paused
	 */
	public void setPaused(boolean paused)
	{
		this.paused = paused;
	}

	/**
	 * Returns the score of the current game
	 */
	public int getScore()
	{
		return score;
	}

	/**
	 * Returns a random non-negative int scaled to the range zero to dist
	 * @param dist The maximum value of the random number
	 */
	public static synchronized int getRandom(int dist)
	{
		// Synchronized because the single Random is shared by all callers.
		int value = random.nextInt();
		
		if(value < 0)
		{
			// Maps negatives onto 0 to Integer.MAX_VALUE without overflow, which negating
			// Integer.MIN_VALUE would cause.
			value = -value - 1;
		}
		
		// Divides by the bucket size, so the result runs from 0 to dist inclusive; for example
		// dist 10 gives buckets of 214748364 and a top value of 10. A dist of zero throws
		// ArithmeticException and a dist above Integer.MAX_VALUE's range of buckets gives 0 or 1
		// only.
		return value/(Integer.MAX_VALUE/dist);
	}

	public Font getFont(int style)
	{
		// Split the combined value into face, style and size bits
		return Font.getFont(style & 0x60, style & 0x07, style & 0x18);
	}

	/**
	 * Overrides the real canvas height, so layout code sees motoHeight rather than the display
	 * height.
	 */
	public int getHeight()
	{
		return motoHeight;
	}

}
