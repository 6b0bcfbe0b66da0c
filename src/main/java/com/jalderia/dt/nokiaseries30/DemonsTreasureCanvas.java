/*
 * Runs a tile-based platform game on a canvas: the player collects every coin in a level while
 * avoiding deadly tiles and a chasing demon. startGame, nextLevel or loadGame fill the tile grid
 * through loadLevel and pre-render it into an off-screen image. A thread from start then runs run,
 * which turns key flags into velocity, steps the player pixel by pixel against the grid, and calls
 * collectCoin and dead. paint scrolls the pre-rendered level around the player and draws sprites,
 * a status bar and messages on top. The key, lifecycle and game threads share the boolean flags,
 * and saveGame writes state in the exact order loadGame reads it back.
 */
package com.jalderia.dt.nokiaseries30;

import com.jalderia.dt.motorola.Demon;
import com.jalderia.motorola.BSCanvas;
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DemonsTreasureCanvas extends BSCanvas implements Runnable 
{
	/**
	 * Sizes are in pixels. screenHeight excludes the status bar strip, and tileWidth and
	 * tileHeight are 8, matching the >>3 and <<3 shifts used throughout.
	 */
	private int difficulty, statusBarHeight, screenWidth, screenHeight, halfScreenWidth, halfScreenHeight, currentLevel, tileWidth, tileHeight, backBufferWidth, backBufferHeight;
	/**
	 * Player state in level pixels. pDX and pDY are per-frame velocities bounded by pMaxDX and
	 * pMaxDY, pCurrentMove is one of P_LEFT, P_STOP or P_RIGHT, pCoins counts this level's coins,
	 * and pTotalCoins rolls over at 100 for an extra life.
	 */
	private int xOffSet, yOffSet,pHalfWidth,pHalfHeight,pXPos,pOrigXPos,pYPos,pOrigYPos,pDX,pMaxDX,pDY,pMaxDY,pCurrentMove,pWidth,pHeight,pLives,pCoins,pTotalCoins;
	/**
	 * coinScore is the points per coin, extraLifeCounter is the frames left showing the extra-life
	 * message, and totalCoins is the coin count of the current level.
	 */
	private int coinScore, extraLifeCounter, totalCoins;
	// Volatile: set by the key, menu and loading threads while the game loop spins on them
	private volatile boolean left, right, jumping, falling, running, levelClear, gameover, won, dead, start, keyPressed, updateStatus, extraLife;
	private Demon demon;
	private Graphics backSurface, statusBarSurface;
	private Image backBuffer, statusBarImage, optionsImage, playerImages, demonImage, coinsImage, livesImage;
	private Image[] tiles, digits;
	private Thread instance;
	/**
	 * Tile codes indexed [row][column]. 0 is empty and 99 is a coin. 75 to 78 are deadly, each
	 * only on the side of the player that checks it. Other codes stop movement; 60 blocks only
	 * from above, because only the feet check accepts codes above 59.
	 */
	private byte[][] level;
	
	private final int P_LEFT = 0;
	private final int P_STOP = 1;
	private final int P_RIGHT=2;
	
	private Sound[] sounds;
	
	/**
	 * Each row is handed to Sound as FORMAT_TONE data, and rows are picked by the index constants
	 * below.
	 */
	private final byte[][] soundBytes = 
	{
			//Win melody
			{2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 24, 70, 4, -32, 86, 5, -96, 98, 0, 0},
			//Dead melody
			{2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 24, 98, 5, -96, 86, 4, -32, 70, 0, 0},
			//Bonus melody
			{2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 24, 69, -123, 96, 90, 6, 32, -94, 44, 65, 22, 0, 0},
			//Beeps
			{2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 20, -125, 12, 0, 0},
			{2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 32, 86, 0, 0},
			{2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 20, -94, -84, 0, 0}
	};
	
	private final int WONMELODY = 0;
	private final int DEADMELODY = 1;
	private final int BONUSMELODY = 2;
	private final int BEEP_LOW = 3;
	private final int BEEP_MED = 4;
	private final int BEEP_HIGH = 5;
	
	public DemonsTreasureCanvas() 
	{
		super();
		
		// The bottom 7 pixels of the canvas are kept for the status bar, so the play area is the
		// canvas height minus 7.
		statusBarHeight = 7;
		
		screenWidth = getWidth();
		halfScreenWidth = screenWidth/2;
		screenHeight = getHeight() - statusBarHeight;
		halfScreenHeight = screenHeight/2;
		tileWidth = 8;
		tileHeight = 8;
		pWidth = 8;
		pHalfWidth = pWidth/2;
		pHeight = 8;
		pHalfHeight = pHeight/2;
		
		sounds = new Sound[soundBytes.length];
		for(int i = 0; i < sounds.length; i++)
		{
			sounds[i] = new Sound(soundBytes[i],Sound.FORMAT_TONE);
			sounds[i].init(soundBytes[i],Sound.FORMAT_TONE);
		}
		
		try 
		{
			// Tile codes double as cells of Tiles.png: code i is cut from column i%10 and row
			// i/10, so code 76 comes from the 8x8 cell at pixel (48, 56). Only the codes these
			// loops name are cut; every other entry stays null.
			tiles = new Image[100];
			Image tileImages = Image.createImage("/Tiles.png");
			for(int i = 60; i < 61; i++)
			{
				tiles[i] = getImage(tileImages, tileWidth, tileHeight, -(i - (i/10) * 10) * tileWidth, -(i/10) * tileHeight);
			}
			for(int i = 65; i < 66; i++)
			{
				tiles[i] = getImage(tileImages, tileWidth, tileHeight, -(i - (i/10) * 10) * tileWidth, -(i/10) * tileHeight);
			}
			for(int i = 75; i < 79; i++)
			{
				tiles[i] = getImage(tileImages, tileWidth, tileHeight, -(i - (i/10) * 10) * tileWidth, -(i/10) * tileHeight);
			}
			for(int i = 99; i < 100; i++)
			{
				tiles[i] = getImage(tileImages, tileWidth, tileHeight, -(i - (i/10) * 10) * tileWidth, -(i/10) * tileHeight);
			}
			demonImage = Image.createImage("/Demon.png");
			playerImages = Image.createImage("/PlayerImages.png");
			
			Image statusBar = Image.createImage("/Status.png");
			// Status.png holds ten 3x5 digits side by side from x=0, the lives icon at x=30, the
			// coins icon at x=37, and option art from x=44 to its right edge.
			livesImage = getImage(statusBar, 7, 7, -30, 0);
			coinsImage = getImage(statusBar, 7, 7, -37, 0);
			optionsImage = getImage(statusBar, statusBar.getWidth() - 44, 7, -44, 0);
			digits = new Image[10];
			for(int i = 0; i < digits.length; i++)
			{
				digits[i] = getImage(statusBar, 3, 5, -3 * i, 0);
			}
		} catch (Exception e) { }
		
		// The status bar is drawn into its own image only when updateStatus is set, and that image
		// is then copied to the screen every frame.
		statusBarImage = Image.createImage(screenWidth, statusBarHeight);
		statusBarSurface = statusBarImage.getGraphics();
		
		pMaxDX = 4;
		pMaxDY = 8;
	}
	
	/**
	 * Cuts a width by height region out of a sheet by drawing the sheet at a negative offset into
	 * a new image, so x and y are the negated top-left corner of the region.
	 */
	public Image getImage(Image image, int width, int height, int x, int y)
	{
		Image temp = Image.createImage(width, height);
		temp.getGraphics().drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		return temp;
	}
	
	/**
	 * loadLevel must run first, because it sets pXPos and pYPos, which are then copied as the
	 * respawn point; a failed load is ignored. Difficulty raises the coin value, so difficulty 2
	 * gives 6 + 4 = 10 points per coin, and it lowers the last Demon argument to 4 - difficulty.
	 */
	public void startGame(int difficulty, Gauge gauge) 
	{
		this.difficulty = difficulty;
		currentLevel = 0;
		
		try{ loadLevel(gauge, null); } catch (IOException e) { }
		demon = new Demon(demonImage, backBufferWidth/2, backBufferHeight/2, 4 - this.difficulty);
		gauge.setValue(100);
		
		score = 0;
		coinScore = 6 + 2 * this.difficulty;
		pOrigXPos = pXPos;
		pOrigYPos = pYPos;
		pDX = 0;
		pDY = 0;
		pCurrentMove = P_STOP;
		pLives = 3;
		pCoins = 0;
		pTotalCoins = 0;
		commandListener.commandAction(DISPLAY_CANVAS, this);
	}
	
	/**
	 * Reads a level resource: two ints for width and height, two ints for the start tile, then
	 * width*height tile bytes in column-major order (all rows of column 0 first). With a null
	 * input the level is fresh. Otherwise the saved coin positions come from input, and the file's
	 * start tile becomes only the respawn point, leaving the saved pXPos and pYPos in place.
	 */
	public void loadLevel(Gauge gauge, DataInputStream input) throws IOException
	{
		InputStream in = this.getClass().getResourceAsStream("/Levels/" + "level" + currentLevel + ".txt");
		DataInputStream data = new DataInputStream(in);
		gauge.setValue(20);
		
		int width = data.readInt();
		int height = data.readInt();
		if (input == null)
		{
			pXPos = data.readInt()*tileWidth;
			pYPos = data.readInt()*tileHeight;
		}
		else
		{
			pOrigXPos = data.readInt()*tileWidth;
			pOrigYPos = data.readInt()*tileHeight;
		}
		
		// level is [height][width], so level[0].length is the width; the back buffer holds the
		// whole level at 8 pixels per tile.
		level = new byte[height][width];
		backBuffer = Image.createImage(level[0].length*tileWidth, level.length*tileHeight);
		backSurface = backBuffer.getGraphics();
		
		backBufferWidth = backBuffer.getWidth();
		backBufferHeight = backBuffer.getHeight();
		
		// The grey set here remains the current colour of backSurface, which collectCoin relies on
		// when it fills a taken coin's cell.
		backSurface.setColor(0xC0C0C0);
		backSurface.fillRect(0, 0, backBufferWidth, backBufferHeight);
		
		gauge.setValue(30);
		
		totalCoins = 0;
		
		if (input == null)
		{
			for(int x = 0; x < level[0].length; x++)
			{
				for(int y = 0; y < level.length; y++)
				{
					level[y][x] = data.readByte();
					if (level[y][x] != 0)
					{
						if (level[y][x] == 99)
						{
							totalCoins++;
						}
						backSurface.drawImage(tiles[level[y][x]], x*tileWidth, y*tileHeight, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
		else
		{
			// Saved coin cells go into the fresh grid before the tile pass, as row then column
			// pairs, matching saveGame's order.
			int coinsLeft = input.readInt();
			for(int i = 0; i < coinsLeft; i++)
			{
				level[input.readInt()][input.readInt()]=99;
			}
			for(int x = 0; x < level[0].length; x++)
			{
				for(int y = 0; y < level.length; y++)
				{
					byte temp = data.readByte();
					if (temp != 0)
					{
						// Coin bytes from the file are not copied, so only saved coins reappear.
						// They still raise totalCoins, so pCoins == totalCoins remains the win
						// test once the saved pCoins is restored.
						if (temp != 99)
						{
							level[y][x] = temp;
						}
						else
						{
							totalCoins++;
						}
						if (level[y][x] != 0)
						{
							backSurface.drawImage(tiles[level[y][x]], x*tileWidth, y*tileHeight, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}
		}
		
		gauge.setValue(70);
		
		data.close();
		
		// A level narrower than the play area is centred, so a 96-pixel-wide level on a 128-pixel
		// screen gets xOffSet 16; wider levels start at 0 and paint scrolls them.
		if (backBufferWidth < screenWidth)
		{
			xOffSet = ((screenWidth - backBufferWidth)/2);
		}
		else
		{
			xOffSet = 0;
		}
		if (backBufferHeight < screenHeight)
		{
			yOffSet = ((screenHeight - backBufferHeight)/2);
		}
		else
		{
			yOffSet = 0;
		}
		// The player starts with falling set, so gravity and the landing check apply from the
		// first frame. start makes run show the level banner before play.
		falling = true;
		jumping = false;
		dead = false;
		gameover = false;
		levelClear = false;
		won = false;
		start = true;
		keyPressed = false;
		updateStatus = true;
		extraLife = false;
	}
	/**
	 * Advances to the next level resource, and wraps back to level 0 if loading it throws. Lives,
	 * score and pTotalCoins carry over, while the level's coin count and the velocity reset and
	 * the start point becomes the respawn point.
	 */
	public void nextLevel(Gauge gauge)
	{
		currentLevel++;
		try{ loadLevel(gauge, null); } catch (Exception e) 
		{ 
			currentLevel = 0; 
			try {loadLevel(gauge, null);} catch (Exception e2) {}
		}
		demon = new Demon(demonImage, backBufferWidth/2, backBufferHeight/2, 4 - this.difficulty);
		gauge.setValue(100);
		
		pOrigXPos = pXPos;
		pOrigYPos = pYPos;
		pDX = 0;
		pDY = 0;
		pCurrentMove = P_STOP;
		pCoins = 0;
		commandListener.commandAction(DISPLAY_CANVAS, this);
	}
	/**
	 * Restores the fields in saveGame's order, rebuilds the demon at its saved position, then lets
	 * loadLevel rebuild the grid with the saved coins. Any read error is swallowed, which leaves
	 * whatever fields were already set.
	 */
	public void loadGame(byte[] data, Gauge gauge)
	{
		try 
		{
			ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(byteIn);
			
			currentLevel = in.readByte();
			difficulty = in.readByte();
			pLives = in.readByte();
			pXPos = in.readInt();
			pYPos = in.readInt();
			pDX = in.readByte();
			pDY =in.readByte();
			pCurrentMove = in.readByte();
			pCoins = in.readByte();
			pTotalCoins = in.readInt();
			demon = new Demon(demonImage, in.readInt(), in.readInt(), 4 - this.difficulty);
			score = in.readInt();
			coinScore = 6 + 2 * this.difficulty;
			this.loadLevel(gauge, in);
			
			gauge.setValue(100);
		} catch (Exception ex) {}
	}
	
	/**
	 * Writes level, difficulty and lives as bytes, position as ints, velocity, pose and level
	 * coins as bytes, then pTotalCoins, the demon position and score as ints. Next comes the count
	 * of coins still to take, then a row, column pair for each coin cell left in the grid. Returns
	 * null if writing throws.
	 */
	public byte[] saveGame(Gauge gauge)
	{
		try
		{
			ByteArrayOutputStream saveBytes = new ByteArrayOutputStream();
			
			DataOutputStream output = new DataOutputStream(saveBytes);
			
			gauge.setValue(10);
			
			output.writeByte(currentLevel);
			output.writeByte(difficulty);
			output.writeByte(pLives);
			output.writeInt(pXPos);
			output.writeInt(pYPos);
			output.writeByte(pDX);
			output.writeByte(pDY);
			output.writeByte(pCurrentMove);
			output.writeByte(pCoins);
			output.writeInt(pTotalCoins);
			output.writeInt(demon.getXPos());
			output.writeInt(demon.getYPos());
			output.writeInt(score);
			
			output.writeInt(totalCoins - pCoins);
			
			gauge.setValue(30);
			
			// Scans in the same column-major order as loadLevel and writes the row first, because
			// level[input.readInt()][input.readInt()] evaluates its indexes left to right.
			for(int x = 0; x < level[0].length; x++)
			{
				for(int y = 0; y < level.length; y++)
				{
					if (level[y][x] == 99)
					{
						output.writeInt(y);
						output.writeInt(x);
					}
				}
			}
			
			gauge.setValue(60);
			
			return saveBytes.toByteArray();
			
		}catch (Exception ex) { return null; }
	}

	/**
	 * Redraws the status bar only when flagged, scrolls the view to follow the player, then draws
	 * the level, player, demon, status bar and messages in that order, so the messages sit on top.
	 */
	public void paint(Graphics g) 
	{
		if(updateStatus)
		{
			//Draw status bar image here
			statusBarSurface.setColor(0xFFFFFF);
			statusBarSurface.fillRect(0, 0, screenWidth, statusBarHeight);
			statusBarSurface.drawImage(optionsImage, screenWidth-optionsImage.getWidth(), 0, Graphics.LEFT | Graphics.TOP);
			// Draws six score digits from the hundred-thousands place down, each 3 pixels wide
			// plus a 1-pixel gap. Score 1234 shows as 001234, and only the lowest six digits
			// appear.
			int digit = 6;
			int topLeftImageX = 0;
			int num = 100000;
			while (digit > 0)
			{
				statusBarSurface.drawImage(digits[(score/num)%10], topLeftImageX, 1, Graphics.LEFT | Graphics.TOP);
				num/=10;
				topLeftImageX+=digits[0].getWidth() + 1;
				digit--;
			}
			statusBarSurface.drawImage(livesImage, topLeftImageX, 0, Graphics.LEFT | Graphics.TOP);
			topLeftImageX+=livesImage.getWidth() + 1;
			// Lives and pTotalCoins each show two digits, which matches the 99 cap on lives and
			// the roll-over of pTotalCoins at 100.
			statusBarSurface.drawImage(digits[(pLives/10)%10], topLeftImageX, 1, Graphics.LEFT | Graphics.TOP);
			topLeftImageX+=digits[0].getWidth() + 1;
			statusBarSurface.drawImage(digits[(pLives)%10], topLeftImageX, 1, Graphics.LEFT | Graphics.TOP);
			topLeftImageX+=digits[0].getWidth() + 1;
			statusBarSurface.drawImage(coinsImage, topLeftImageX, 0, Graphics.LEFT | Graphics.TOP);
			topLeftImageX+=coinsImage.getWidth() + 1;
			statusBarSurface.drawImage(digits[(pTotalCoins/10)%10], topLeftImageX, 1, Graphics.LEFT | Graphics.TOP);
			topLeftImageX+=digits[0].getWidth() + 1;
			statusBarSurface.drawImage(digits[(pTotalCoins)%10], topLeftImageX, 1, Graphics.LEFT | Graphics.TOP);
			updateStatus = false;
		}
		
		// The offsets are where the level's top-left lands on screen, so they are zero or negative
		// once scrolling. The view re-centres when the player passes the middle and the level
		// still extends past the right edge, or when already scrolled and the player is left of
		// the middle. Example: screen 128, level 320, pXPos 300 gives 64 - 300 = -236, but 320 -
		// 236 = 84 < 128, so xOffSet is clamped to -192.
		if (((pXPos > halfScreenWidth) && ((backBufferWidth + xOffSet) > screenWidth)) || ((pXPos < (halfScreenWidth - xOffSet) && (xOffSet < 0))))
		{
			xOffSet = halfScreenWidth - pXPos;
			if ((backBufferWidth + xOffSet) < screenWidth)
			{
				xOffSet = -(backBufferWidth - screenWidth);
			}
			else
			{
				if ((xOffSet) > 0)
					xOffSet = 0;
			}
		}
		
		// Vertical scrolling follows the same rule, using halfScreenHeight and the play-area
		// height.
		if (((pYPos > halfScreenHeight) && ((backBufferHeight + yOffSet) > screenHeight)) || ((pYPos < (halfScreenHeight - yOffSet) && (yOffSet < 0))))
		{
			yOffSet = halfScreenHeight - pYPos;
			if ((backBufferHeight + yOffSet) < screenHeight)
			{
				yOffSet = -(backBufferHeight - screenHeight);
			}
			else
			{
				if ((yOffSet) > 0)
					yOffSet = 0;
			}
		}
		g.drawImage(backBuffer, xOffSet, yOffSet, Graphics.TOP | Graphics.LEFT);
		// The player sheet stacks poses vertically by pCurrentMove (0 left, 1 stop, 2 right). The
		// clip shows one 8x8 frame; the demon then sets its own clip inside the play area.
		g.setClip(xOffSet + pXPos, yOffSet + pYPos, pWidth, pHeight);
		
		g.drawImage(playerImages, xOffSet + pXPos, yOffSet + pYPos - (pHeight * pCurrentMove), Graphics.TOP | Graphics.LEFT);
		demon.paint(g, xOffSet, yOffSet, screenWidth, screenHeight);
	
		// The clip is reset to the full canvas so the status bar below screenHeight and the
		// message boxes can draw.
		g.setClip(0, 0, screenWidth, screenHeight + statusBarHeight);
		g.drawImage(statusBarImage, 0, screenHeight, Graphics.TOP | Graphics.LEFT);
		
		// Each flag picks its text by index from langT and langA: 0 level clear, 1 game over, 2
		// extra life, 3 level banner, 4 pause. parseString splits each text into lines, and the
		// banner appends the level number counted from 1.
		if (extraLife)
		{
			drawText(g, parseString(langT[2]), getFont(langA[2]), true, halfScreenWidth, 5);
		}
		
		if (levelClear)
		{
			drawText(g, parseString(langT[0]), getFont(langA[0]), true, halfScreenWidth, halfScreenHeight);
		}
		else if (gameover)
		{
			drawText(g, parseString(langT[1]), getFont(langA[1]), true, halfScreenWidth, halfScreenHeight);
		}
		if (start)
		{
			drawText(g, parseString(langT[3] + (currentLevel+1)), getFont(langA[3]), true, halfScreenWidth, halfScreenHeight);
		}
		if (paused)
		{
			drawText(g, parseString(langT[4]), getFont(langA[4]), true, halfScreenWidth, halfScreenHeight);
		}
	}

	/**
	 * Creates and starts a new game thread when none exists, or when the old one has ended and the
	 * game is not paused. If the old thread is still alive, only running is set again, so a thread
	 * finishing its last frame keeps looping instead of a second one starting.
	 */
	public void start() 
	{
		if (instance == null || (!running && !paused && !instance.isAlive())) 
		{
			instance = new Thread(this);
			running = true;
			instance.start();
		}
		else if (instance.isAlive())
		{
			running = true;
		}
	}

	/**
	 * keyPressed is cleared unless the player is dead or has won, so after resuming the loop idles
	 * until a key is pressed. During death or a win it stays set, so those sequences keep
	 * stepping.
	 */
	public void pause() 
	{
		running = false;
		if (!dead && !won)
		{
			keyPressed = false;
		}
	}

	/**
	 * Dropping the thread reference makes the next start create a new thread.
	 */
	public void destroy() 
	{
		running = false;
		instance = null;
	}

	public void hideNotify() 
	{ 
		pause();
	}
	
	public void showNotify() 
	{
		start();
	}
	
	/**
	 * Takes the coin at tile column x, row y and paints its cell with backSurface's current grey.
	 * It is called from run on the game thread, so its sleeps pause play: on the last coin, about
	 * four seconds pass before LEVEL_ENDED. Each 100 coins in pTotalCoins give an extra life,
	 * capped at 99, and show a 30-frame message.
	 */
	public void collectCoin(int x, int y)
	{
		level[y][x] = 0;
		pCoins++;
		pTotalCoins++;
		score += coinScore;
		updateStatus = true;
		backSurface.fillRect(x<<3, y<<3, 8, 8);
		if (pTotalCoins == 100)
		{
			pTotalCoins = 0;
			if (pLives != 99)
			{
				pLives++;
			}
			extraLife = true;
			extraLifeCounter = 30;
			BSCanvas.playSound(sounds[BONUSMELODY]);
		}
		if (pCoins == totalCoins)
		{
			won = true;
			repaint();
			try 
			{
				Thread.sleep(1000);
				extraLifeCounter = 0;
				extraLife = false;
				levelClear = true;
				BSCanvas.playSound(sounds[WONMELODY]);
				repaint();
				Thread.sleep(3000);
				commandListener.commandAction(LEVEL_ENDED, this);
			} catch (Exception e) { }
		}
	}
	
	/**
	 * Costs a life and starts the death hop. pDY = -8 sends the player upward, and because dead is
	 * set, run skips the tile checks, so the player arcs off the bottom of the level, where run
	 * respawns the player or ends the game. Clearing left and right lets pDX decay to zero. The
	 * one-second sleep runs on the calling thread before the sound and vibration.
	 */
	public void dead()
	{
		// A spike and the demon can both hit in one frame: only the first costs a life.
		if (dead)
		{
			return;
		}
		pDY = -pMaxDY;
		pLives--;
		dead = true;
		jumping = true;
		falling = false;
		updateStatus = true;
		left = false;
		right = false;
		repaint();
		try { Thread.sleep(1000); } catch (Exception e) {}
		BSCanvas.playSound(sounds[DEADMELODY]);
		BSCanvas.vibrate(50, 500);
	}
	
	/**
	 * Game loop, one frame about every 66 ms. Nothing moves until keyPressed is set, and play
	 * freezes once levelClear or gameover is set. Each frame updates pDX from the keys and moves
	 * the player, through the collision pass or freely while dead. It then applies gravity and
	 * picks the pose.
	 */
	public void run() 
	{
		while (running) 
		{
			
			try 
			{
				
				// paint shows the level banner while start is set, so the banner stays for two
				// seconds before play begins.
				if(start)
				{
					repaint();
					Thread.sleep(2000);
					start = false;
					repaint();
				}
				
				
				if (!levelClear && !gameover)
				{
					if (keyPressed)
					{
						if (extraLife)
						{
							extraLifeCounter--;
							if (extraLifeCounter <= 0)
							{
								extraLife = false;
							}
						}
						// While a direction is held and pDX is below 4 in size, pDX grows by 1 per
						// frame. Otherwise it steps 1 toward 0, so a held key at top speed
						// alternates between 4 and 3, and a stop from full speed takes four
						// frames.
						if (left && pDX > -pMaxDX)
						{
							pDX--;
						}
						else if (right && pDX < pMaxDX)
						{
							pDX++;
						}
						else 
						{
							if (pDX != 0)
							{
								if (pDX < 0)
								{
									pDX++;
								}
								else
								{
									pDX--;
								}
							}
						}
						
						if (!dead)
						{
							// newDX and newDY count the pixels still to move this frame, and ddx
							// and ddy are their signs. pDX 3 and pDY -2 take three steps: two
							// diagonal, then one sideways.
							int newDX = pDX;
							int newDY = pDY;
							int ddx=0,ddy=0;
							int xPos1=0,xPos2=0,yPos1=0,yPos2=0;
							int xPos3=0,xPos4=0;
							if (pDX > 0)
							{
								ddx = 1;
							}
							else if (pDX < 0)
							{
								ddx = -1;
							}
							if (pDY > 0)
							{
								ddy = 1;
							}
							else if (pDY < 0)
							{
								ddy = -1;
							}
							// Move one pixel at a time, checking tile collisions on each side
							while (!dead && (newDX != 0 || newDY != 0))
							{
								if (newDX != 0)
								{
									pXPos += ddx;
									newDX -= ddx;
								}
								if (newDY != 0)
								{
									pYPos += ddy;
									newDY -= ddy;
								}
								// Head check: the tile row of pYPos, sampled 2 and 6 pixels into
								// the sprite. Codes above 64 react here and 76 is deadly. A solid
								// tile ends a jump and places the player just under it.
								yPos1 = (pYPos)>>3;
								xPos1 = (pXPos + 2)>>3;
								xPos2 = (pXPos + 6)>>3;
								
								if ((level[yPos1][xPos1] > 64) || (level[yPos1][xPos2] > 64))
								{
									if (level[yPos1][xPos1] == 76 || level[yPos1][xPos2] == 76)
									{
										dead();
									}
									else if (level[yPos1][xPos1] == 99)
									{
										collectCoin(xPos1, yPos1);
									}
									else if (level[yPos1][xPos2] == 99)
									{
										collectCoin(xPos2, yPos1);
									}
									else
									{
										if (jumping)
										{
											pDY = 0;
											newDY = 0;
											pYPos = ((yPos1+1)<<3);
											falling = true;
											jumping = false;
										}
									}
								}
								
								// Feet check: the row just below the sprite, where codes above 59
								// react and 75 is deadly. Landing snaps only when the feet are at
								// most 2 pixels into the tile: pYPos 42 gives 42 % 8 = 2 and row
								// (42+8)>>3 = 6, so pYPos becomes 40.
								yPos2 = ((pYPos + 8)>>3);
								xPos3 = (pXPos + 2)>>3;
								xPos4 = (pXPos + 6)>>3;
								
								if ((level[yPos2][xPos3] > 59) || (level[yPos2][xPos4] > 59))
								{
									if (level[yPos2][xPos3] == 75 || level[yPos2][xPos4] == 75)
									{
										dead();
									}
									else if (level[yPos2][xPos3] == 99)
									{
										collectCoin(xPos3, yPos2);
									}
									else if (level[yPos2][xPos4] == 99)
									{
										collectCoin(xPos4, yPos2);
									}
									else
									{
										if (falling)
										{
											if (pYPos % 8 <= 2)
											{
												pDY = 0;
												newDY = 0;
												pYPos = ((yPos2-1)<<3);
												falling = false;
											}
										}
									}
								}
								
								// Left side: the column at pXPos, sampled 2 and 6 pixels down,
								// where 78 is deadly. A solid tile stops horizontal motion and
								// puts the player on the pixel just right of that tile.
								int leftX = (pXPos)>>3;
								
								if ((level[(pYPos + 2)>>3][leftX] > 64) || (level[(pYPos + 6)>>3][leftX] > 64))
								{
									if (level[(pYPos + 2)>>3][leftX] == 78 || level[(pYPos + 6)>>3][leftX] == 78)
									{
										dead();
									}
									else if (level[(pYPos + 2)>>3][leftX] == 99)
									{
										collectCoin(leftX, (pYPos + 2)>>3);
									}
									else if (level[(pYPos + 6)>>3][leftX] == 99)
									{
										collectCoin(leftX, (pYPos + 6)>>3);
									}
									else
									{
										pDX = 0;
										newDX = 0;
										pXPos = ((leftX<<3) + 8);
									}
								}
								
								// Right side: the left check mirrored, with 77 deadly and the
								// player pushed back to the left edge of the column.
								int rightX = (pXPos + 8)>>3;
								
								if ((level[(pYPos + 2)>>3][rightX] > 64) || (level[(pYPos + 6)>>3][rightX] > 64))
								{
									if (level[(pYPos + 2)>>3][rightX] == 77 || level[(pYPos + 6)>>3][rightX] == 77)
									{
										dead();
									}
									else if (level[(pYPos + 2)>>3][rightX] == 99)
									{
										collectCoin(rightX, (pYPos + 2)>>3);
									}
									else if (level[(pYPos + 6)>>3][rightX] == 99)
									{
										collectCoin(rightX, (pYPos + 6)>>3);
									}
									else
									{
										pDX = 0;
										newDX = 0;
										pXPos = ((rightX<<3) - 8);
									}
								}
							}
							// Codes under 30 count as open, so walking off a ledge starts a fall.
							// yPos2, xPos3 and xPos4 hold the last feet sample from the step loop.
							if (!jumping && level[yPos2][xPos3] < 30 && level[yPos2][xPos4] < 30)
							{
								falling = true;
							}
							
							// The demon is steered toward the player's centre, then hit-tested
							// against the player's top-left position.
							demon.move(pXPos+pHalfWidth, pYPos+pHalfHeight);
							if (demon.collide(pXPos, pYPos))
							{
								dead();
							}
						}
						else
						{
							// While dead, the player moves without collisions. Once below the
							// level, the game ends if lives are 0; otherwise everything resets to
							// the respawn point after a pause.
							if (pYPos > backBufferHeight)
							{
								Thread.sleep(1000);
								if (pLives == 0)
								{
									gameover = true;
									repaint();
									Thread.sleep(3000);
									commandListener.commandAction(GAME_ENDED, this);
								}
								if (!gameover)
								{
									pXPos = pOrigXPos;
									pDX = 0;
									pYPos = pOrigYPos;
									pCurrentMove = P_STOP;
									pDY = 0;
									demon.reset();
									falling = true;
									jumping = false;
									dead = false;
									repaint();
									Thread.sleep(1000);
								}
							}
							pXPos += pDX;
							pYPos += pDY;
						}
						// Gravity raises pDY by 1 per frame up to pMaxDY, so a jump starting at -8
						// rises for eight frames and becomes a fall when pDY reaches 0.
						if (jumping || falling)
						{
							if (pDY < pMaxDY)
							{
								pDY++;
								if (jumping && (pDY == 0))
								{
									falling = true;
									jumping = false;
								}
							}
						}
						if (pDX > 0)
						{
							pCurrentMove = P_RIGHT;
						}
						else if (pDX < 0)
						{
							pCurrentMove = P_LEFT;
						}
						else
						{
							pCurrentMove = P_STOP;
						}
						repaint();
						Thread.sleep(66);
					}
				}
			} catch (InterruptedException e) { }
		}
	}
	
	/**
	 * A jump starts only while neither jumping nor falling is set, so the fall flag set at a ledge
	 * blocks jumps in mid-air.
	 */
	public void jump()
	{
		if (!jumping && !falling)
		{
			pDY = -pMaxDY;
			jumping = true;
			falling = false;
			BSCanvas.playSound(sounds[BEEP_LOW]);
		}
	}
	
	/**
	 * Any key sets keyPressed, which unblocks run; during death or a win, keys do nothing else.
	 * Raw code -7 sends DISPLAY_MENU. Game actions are tried first, then the 4, 6 and 2 number
	 * keys as a fallback.
	 */
	public void keyPressed(int keyCode) 
	{
		keyPressed = true;
		if (!dead && !won)
		{
			int gameAction = getGameAction(keyCode);
			if (keyCode == -7)
			{
				commandListener.commandAction(DISPLAY_MENU, this);
			}
			else
			{
				switch (gameAction)
				{
					case LEFT:
						left = true;
						break;
					case RIGHT:
						right = true;        
						break;
					case UP:
						jump();
						break;
					default:
						switch(keyCode)
						{
							case KEY_NUM4:
								left = true;
								break;
							case KEY_NUM6:
								right = true;
								break;
							case KEY_NUM2:
								jump();
								break;
						}
						break;
				}
			}
		}
	}
	
	/**
	 * Clears the direction flags for the same keys keyPressed sets. It runs even while dead, so no
	 * direction stays held.
	 */
	public void keyReleased(int keyCode) 
	{
		int gameAction = getGameAction(keyCode);
		switch (gameAction)
		{
			case LEFT:
				left = false;
				break;
			case RIGHT:
				right = false;        
				break;
			default:
				switch(keyCode)
				{
					case KEY_NUM4:
						left = false;
						break;
					case KEY_NUM6:
						right = false;
						break;
				}
				break;
		}
	}
	
	/**
	 * Splits input at every comma into numStrings + 1 parts, so "A,,B" gives "A", "" and "B", and
	 * input with no comma comes back as a one-element array.
	 */
	public String[] parseString(String input)
	{
		int numStrings = 0;
		for(int i = 0 ; i < input.length(); i++)
		{
			if(input.charAt(i) == ',')
			{
				numStrings++;
			}
		}
		String[] output = new String[numStrings +1];
		for(int i = 0; i < numStrings; i++)
		{
			output[i] = input.substring(0, input.indexOf(','));
			input = input.substring(input.indexOf(',')+1);
		}
		output[numStrings] = input;
		return output;
	}
	
	/**
	 * Uses one font for every line, then hands off to the per-line version.
	 */
	public void drawText(Graphics g, String[] strings, Font font, boolean drawBorder, int xPos, int yPos)
	{
		Font[] drawFonts = new Font[strings.length];
		for(int i = 0; i < drawFonts.length; i++)
		{
			drawFonts[i] = font;
		}
		drawText(g, strings, drawFonts, drawBorder, xPos, yPos);
	}
	
	/**
	 * Draws the lines centred on xPos, from yPos down, on a white box sized to the widest line and
	 * the summed line heights. fonts needs at least as many entries as strings.
	 */
	public void drawText(Graphics g, String[] strings, Font[] fonts, boolean drawBorder, int xPos, int yPos)
	{
		int offsetY = 0;
		int maxLineWidth = 0;
		int totalStringHeight = 0;
		for(int i = 0; i < strings.length; i++)
		{
			maxLineWidth = Math.max(fonts[i].stringWidth(strings[i]), maxLineWidth);
			totalStringHeight += fonts[i].getHeight();
		}
		g.setColor(0xFFFFFF);
		// The box reaches 2 pixels past the longest line on each side, centred on xPos.
		g.fillRect(xPos - (maxLineWidth/2) - 2, yPos - 2, maxLineWidth + 4, totalStringHeight + 2);
		g.setColor(0x000000);
		
		for(int i = 0; i < strings.length; i++)
		{
			g.setFont(fonts[i]);
			g.drawString(strings[i], xPos, yPos + offsetY, Graphics.TOP | Graphics.HCENTER);
			offsetY += fonts[i].getHeight();
		}
		if (drawBorder)
		{
			g.drawRect(xPos - (maxLineWidth/2) - 2, yPos - 2, maxLineWidth + 4, totalStringHeight + 2);
		}
	}
}
