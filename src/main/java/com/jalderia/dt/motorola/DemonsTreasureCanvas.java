/*
 * Runs a tile-based platform game on a canvas. startGame, nextLevel and loadGame all go through
 * loadLevel, which fills the level grid and pre-renders it into a back buffer. run() then moves
 * the player and demon every 66 ms on its own thread, calling collectCoin and dead when collisions
 * occur, while paint draws a scrolling view and status bar from the same fields. Key handlers only
 * set flags and start jumps, and the loop reads them. saveGame writes a byte layout that loadGame
 * reads back in the same order, and level, game and menu events go out through commandListener.
 */
package com.jalderia.dt.motorola;

import com.jalderia.motorola.BSCanvas;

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

public class DemonsTreasureCanvas extends BSCanvas implements Runnable {

	// Buffer classes
	private Image               	backBuffer, statusBarImage;
	/**
	 * tiles is indexed by the tile code read from the level file, and only codes 60, 65, 75 to 78
	 * and 99 get images. digits holds the glyphs 0 to 9 for the status bar.
	 */
	private Image [] 				tiles, digits;
	/**
	 * playerImages is a vertical strip of 12-pixel frames; paint picks one by shifting the strip
	 * up pHeight*pCurrentMove pixels and clipping to a single cell.
	 */
	private Image               	playerImages, demonImage, optionsImage, livesImage, coinsImage;
	private Graphics            	backSurface, statusBarSurface;
	
	// Screen width/height and half width/height
	private int 					screenHeight, halfScreenHeight, screenWidth, halfScreenWidth, statusBarHeight;
	private int                 	backBufferWidth, backBufferHeight;
	private int						tileWidth, tileHeight;
	/**
	 * Screen position of the back buffer's origin. A positive value centres a level smaller than
	 * the screen, and a negative value scrolls a larger one.
	 */
	private int						xOffSet, yOffSet;
	/**
	 * Frames left to show the extra-life message; run() counts it down once per frame.
	 */
	private int						extraLifeCounter;

	// Level
	private int						difficulty, totalCoins, currentLevel;

	// Player
	private int                 	pWidth, pHalfWidth;
	private int                 	pHeight, pHalfHeight;
	/**
	 * pOrigXPos/pOrigYPos is the respawn point, taken from the level start.
	 */
	private int                 	pXPos, pOrigXPos;
	private int                 	pYPos, pOrigYPos;
	/**
	 * Velocities in pixels per frame; pMaxDX and pMaxDY cap them at 6 and 10.
	 */
	private int                 	pDX, pMaxDX;
	private int                 	pDY, pMaxDY;
	private int						pCurrentMove, pLives;
	/**
	 * pCoins counts coins taken on this level and is compared against totalCoins. pTotalCoins
	 * rolls over at 100 to award a life, and coinScore is the points per coin.
	 */
	private int						pCoins, pTotalCoins, coinScore;

	// Booleans
	private boolean					left, right;
	/**
	 * jumping is set while pDY is negative, and falling while descending or unsupported. jump()
	 * only works when both are false.
	 */
	private boolean             	jumping, falling;
	// Volatile: set by the key, menu and loading threads while the game loop spins on them
	private volatile boolean    	running;
	private volatile boolean    	levelClear, gameover, won, dead, start;
	private volatile boolean    	keyPressed, updateStatus, extraLife;

	// Threads
	private Thread      			instance;

	// Level variables
	private byte [][]			 	level;

	// Demon
	private Demon					demon;

	// Enum
	private final int 				P_LEFT = 0, P_STOP = 1, P_RIGHT = 2;

	// Audio
	private Object []				sounds;
	/**
	 * Sound data, one row per index constant below.
	 */
	private final byte [][]			soundBytes = new byte[][]{
		{2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 24, 70, 4, -32, 86, 5, -96, 98, 0, 0}, 	// Victory
		{2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 24, 98, 5, -96, 86, 4, -32, 70, 0, 0},		// Dead
		{2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 24, 69, -123, 96, 90, 6, 32, -94, 44, 65, 22, 0, 0},	// Bonus
		{2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 20, -125, 12, 0, 0},																	// Jump
		{2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 32, 86, 0, 0},
		{2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 20, -94, -84, 0, 0}
	};
	private final int				WONMELODY = 0, DEADMELODY = 1, BONUSMELODY = 2, BEEP_LOW = 3, BEEP_MED = 4, BEEP_HIGH = 5;

	// End sequence
	private String []				endString;
	/**
	 * One font per line of endString, matched by index in drawText.
	 */
	private Font []					endStringFont;
	private int						endStringCenterX, endStringTop;
	private boolean					gamecomplete, playerTalking;

	public DemonsTreasureCanvas() {

		statusBarHeight = 7;

		screenWidth = getWidth();
		halfScreenWidth = screenWidth / 2;
		// The play area excludes the 7-pixel status bar, which paint draws at y = screenHeight.
		screenHeight = getHeight() - statusBarHeight;
		halfScreenHeight = screenHeight / 2;

		tileWidth = tileHeight = 12;

		pWidth     = pHeight     = 12;
		pHalfWidth = pWidth / 2;
		pHalfHeight= pHeight/ 2;

		sounds = new Object[soundBytes.length];
		for(int i=0; i<sounds.length; i++) {
			sounds[i] = new Object();
		}
		
		try {
			tiles           = new Image[100];
			Image t            = Image.createImage("/Tiles.png");

			// Tile code i is taken from sheet column i%10 and row i/10. For example, 75 gives
			// column 5 and row 7, so the sheet is drawn at (-60, -84).
			for (int i=60; i<61; i++) tiles[i] = getImage(t, tileWidth,   tileHeight,    -(i-( i / 10) * 10)*tileWidth, -(i/ 10)*tileHeight);
			for (int i=65; i<66; i++) tiles[i] = getImage(t, tileWidth,   tileHeight,    -(i-( i / 10) * 10)*tileWidth, -(i/ 10)*tileHeight);
			for (int i=75; i<79; i++) tiles[i] = getImage(t, tileWidth,   tileHeight,    -(i-( i / 10) * 10)*tileWidth, -(i/ 10)*tileHeight);
			for (int i=99; i<100;i++) tiles[i] = getImage(t, tileWidth,   tileHeight,    -(i-( i / 10) * 10)*tileWidth, -(i/ 10)*tileHeight);

			Image status  = Image.createImage("/Status.png");
			demonImage    = Image.createImage("/Demon.png");
			playerImages  = Image.createImage("/PlayerImages.png");
			// On the status sheet, digits sit 3 pixels apart from x=0, the lives icon is at 30,
			// the coins icon at 37, and the options label runs from 44 to the right edge.
			livesImage    = getImage(status, 7, 7, -30, 0);
			coinsImage    = getImage(status, 7, 7, -37, 0);
			optionsImage  = getImage(status, status.getWidth()-44, 7,  -44, 0);
			digits       = new Image[10];
			for (int i=0; i<digits.length; i++) digits[i] = getImage(status, 3, 5, -3*i, 0);
		} catch (Exception exc) {}

		// The status bar is redrawn into this image only when updateStatus is set, and is copied
		// to the screen every frame.
		statusBarImage   = Image.createImage(screenWidth, statusBarHeight);
		statusBarSurface = statusBarImage.getGraphics();

		pMaxDX           = 6;
		pMaxDY           = 10;
	}

	// Get the image that belongs to this mask
	public Image getImage(Image source, int width, int height, int srcX, int srcY) {

		//Create the resulting image
		Image result = Image.createImage(width, height);
		// Draws the whole source at the negative offset (srcX, srcY) into a new image of the
		// requested size, so only that region lands inside. Callers therefore pass negated sheet
		// coordinates.
		Graphics surface = result.getGraphics();
		surface.drawImage(source, srcX, srcY, Graphics.LEFT|Graphics.TOP);
		return result;
	}

	// Start a new game!
	public void startGame(int diff, Gauge progress) {

		difficulty = diff;
		currentLevel = 0;
		// Load level
		try {
			// A null save stream makes loadLevel put the file's start point into pXPos/pYPos,
			// which are then copied to the respawn point below.
			loadLevel(progress, null);
		} catch (IOException e) {}

		// The demon starts at the level's centre, and its last argument shrinks as difficulty
		// rises.
		demon = new Demon(demonImage, backBufferWidth/2, backBufferHeight/2, 4-difficulty);
		progress.setValue(100);

		score = 0;
		// Coin value grows with difficulty: 0 gives 6 points and 2 gives 10.
		coinScore = 6+(2*difficulty);
		pOrigXPos = pXPos;
		pOrigYPos = pYPos;
		pDX = pDY = 0;
		pCurrentMove = P_STOP;
		pLives = 3;
		pCoins = pTotalCoins = 0;
		gamecomplete = false;
		commandListener.commandAction(BSCanvas.DISPLAY_CANVAS, this);
	}

	/**
	 * The file holds width and height, the start column and row, then width*height tile bytes in
	 * column-major order. With a save stream, the start point goes only to the respawn fields so
	 * the saved position is kept, and coin cells come from the save rather than the file.
	 */
	public void loadLevel(Gauge progress, DataInputStream loadingDIS) throws IOException {

		InputStream is = getClass().getResourceAsStream("/Levels/level"+currentLevel+".txt");
		DataInputStream dis = new DataInputStream(is);

		progress.setValue(20);

		int w = dis.readInt();
		int h = dis.readInt();

		if (loadingDIS == null) {
			pXPos = dis.readInt()*tileWidth;
			pYPos = dis.readInt()*tileHeight;
		} else {
			pOrigXPos = dis.readInt()*tileWidth;
			pOrigYPos = dis.readInt()*tileHeight;
		}
		// The grid is indexed [row][column].
		level        = new byte[h][w];

		// Create the backBuffer and draw the background
		backBuffer = Image.createImage(level[0].length*tileWidth, level.length*tileHeight);
		backSurface = backBuffer.getGraphics();
		backBufferWidth = backBuffer.getWidth();
		backBufferHeight = backBuffer.getHeight();
		// Cells with code 0 are left in this background grey, which collectCoin also relies on to
		// erase coins.
		backSurface.setColor(0xc0c0c0);
		backSurface.fillRect(0, 0, backBufferWidth, backBufferHeight);
		
		progress.setValue(30);
		
		totalCoins = 0;
		if (loadingDIS == null)	{
			// Reads x in the outer loop to match the file's column-major byte order.
			for(int x=0; x<level[0].length; x++)
				for(int y=0; y<level.length; y++) {

					level[y][x] = dis.readByte();

					if (level[y][x] == 0) continue;

					// If this is a coin up the total number of coins on this level
					if (level[y][x] == 99) totalCoins++;
					
					backSurface.drawImage(tiles[level[y][x]], x*tileWidth, y*tileHeight, Graphics.LEFT|Graphics.TOP);
				}
		} else {
			// The save holds a count followed by (row, column) pairs. Coins are placed from these
			// first, and the file's own coin cells are skipped below.
			int count = loadingDIS.readInt();
			for (int i=0; i<count; i++)
				level[loadingDIS.readInt()][loadingDIS.readInt()] = 99;

			for(int x=0; x<level[0].length; x++)
				for(int y=0; y<level.length; y++) {

					int temp = dis.readByte();

					if (temp == 0) continue;

					// File coins are counted but not placed, so totalCoins stays the level's full
					// count. Together with the restored pCoins, finishing the saved coins still
					// reaches it.
					if (temp == 99) {
						totalCoins++;
					} else level[y][x] = (byte)temp;

					// Don't need to repaint anything that isnt actually there.
					if (level[y][x] == 0) continue;

					backSurface.drawImage(tiles[level[y][x]], x*tileWidth, y*tileHeight, Graphics.LEFT|Graphics.TOP);
				}
		}
		progress.setValue(70);
		dis.close();

		// Example: a 10-column level is 120 pixels wide, so on a 176-pixel screen xOffSet is 28.
		if (backBufferWidth  < screenWidth ) xOffSet = (screenWidth  - backBufferWidth )/2; else xOffSet = 0;
		if (backBufferHeight < screenHeight) yOffSet = (screenHeight - backBufferHeight)/2; else yOffSet = 0;

		// start shows the level-number banner for 2 seconds in run(), and falling lets the player
		// drop onto the floor.
		falling = start = updateStatus = true;
		jumping = dead = gameover = levelClear = won = keyPressed = extraLife = false;
	}
	
	// Move to the next level.
	public void nextLevel(Gauge progress) {
		
		currentLevel++;
		
		// A failed load, for example when there is no file for the next index, wraps play back to
		// level 0.
		try {
			loadLevel(progress, null);
		} catch (Exception exc) {
			currentLevel = 0;
			// Load level
			try {
				loadLevel(progress, null);
			} catch (Exception e) {}
		}

		demon = new Demon(demonImage, backBufferWidth/2, backBufferHeight/2, 4-difficulty);
		progress.setValue(100);
		// Only the position, motion and per-level coins reset, so lives, score and pTotalCoins
		// carry over.
		pOrigXPos = pXPos;
		pOrigYPos = pYPos;
		pDX = pDY = 0;
		pCurrentMove = P_STOP;
		pCoins = 0;
		commandListener.commandAction(BSCanvas.DISPLAY_CANVAS, this);
	}
	
	/**
	 * Reads fields in exactly the order saveGame writes them, so any change to one must be
	 * mirrored in the other.
	 */
	public void loadGame(byte[] data, Gauge progress) {
		
		try {
			
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			
			currentLevel = dis.readByte();
			difficulty = dis.readByte();
			pLives = dis.readByte();
			pXPos = dis.readInt();
			pYPos = dis.readInt();
			// readByte sign-extends, so negative velocities written with writeByte come back
			// intact.
			pDX = dis.readByte();
			pDY = dis.readByte();
			pCurrentMove = dis.readByte();
			pCoins = dis.readByte();
			pTotalCoins = dis.readInt();
			demon = new Demon(demonImage, dis.readInt(), dis.readInt(), 4-difficulty);
			score = dis.readInt();
			coinScore = 6+(2*difficulty);

			// Load List of coins left on map
			loadLevel(progress, dis);
			progress.setValue(100);

		} catch (Exception e) {}
	}
	
	public byte[] saveGame(Gauge progress) {
		
		try {

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			progress.setValue(10);
			
			dos.writeByte(currentLevel);
			dos.writeByte(difficulty);
			dos.writeByte(pLives);
			dos.writeInt(pXPos);
			dos.writeInt(pYPos);
			dos.writeByte(pDX);
			dos.writeByte(pDY);
			dos.writeByte(pCurrentMove);
			dos.writeByte(pCoins);
			dos.writeInt(pTotalCoins);
			dos.writeInt(demon.getXPos());
			dos.writeInt(demon.getYPos());
			dos.writeInt(score);
			
			// Write out number of coins left on map
			dos.writeInt(totalCoins - pCoins);
			progress.setValue(30);

			// Write out each coin left on map
			for (int x=0; x<level[0].length; x++)
				for (int y=0; y<level.length; y++)
					if (level[y][x] == 99) {
						// Row first, then column, matching level[readInt()][readInt()] in
						// loadLevel.
						dos.writeInt(y);
						dos.writeInt(x);
					}
			progress.setValue(60);
			
			return baos.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	public void paint(Graphics g)	{

		// When gamecomplete is set, only the end-sequence scene is drawn in screen coordinates.
		if (!gamecomplete) {
		
			// If the status bar needs to be updated
			if (updateStatus) {
	
				// Redraw status bar
				statusBarSurface.setColor(0xffffff);
				statusBarSurface.fillRect(0, 0, screenWidth, statusBarHeight);
				statusBarSurface.drawImage(optionsImage, screenWidth-optionsImage.getWidth(), 0, Graphics.LEFT|Graphics.TOP);
	
				// Six digits with diff starting at 100000. For example, score 1234 draws 001234,
				// and digits above the sixth are dropped.
				int x = 0, diff = 100000;
				// Draw score
				for (int i=6; i>0; i--) {
					statusBarSurface.drawImage(digits[(score/diff)%10], x, 1, Graphics.LEFT|Graphics.TOP);
					diff /= 10;
					x += digits[0].getWidth()+1;
				}
	
				// Draw Lives
				statusBarSurface.drawImage(livesImage, x, 0, Graphics.LEFT|Graphics.TOP);
				x += livesImage.getWidth()+1;
				// Lives are drawn as two digits, and collectCoin caps them at 99.
				statusBarSurface.drawImage(digits[(pLives/10)%10], x, 1, Graphics.LEFT|Graphics.TOP);
				x += digits[0].getWidth()+1;
				statusBarSurface.drawImage(digits[pLives%10], x, 1, Graphics.LEFT|Graphics.TOP);
				x += digits[0].getWidth()+1;
	
				// Draw total coins collected
				statusBarSurface.drawImage(coinsImage, x, 0, Graphics.LEFT|Graphics.TOP);
				x += coinsImage.getWidth()+1;
				statusBarSurface.drawImage(digits[(pTotalCoins/10)%10], x, 1, Graphics.LEFT|Graphics.TOP);
				x += digits[0].getWidth()+1;
				statusBarSurface.drawImage(digits[pTotalCoins%10], x, 1, Graphics.LEFT|Graphics.TOP);
				updateStatus = false;
			}
	
			// Update offsets
			if ((pXPos > halfScreenWidth && backBufferWidth+xOffSet > screenWidth) || (pXPos < (halfScreenWidth-xOffSet) && xOffSet < 0)) {
				xOffSet = halfScreenWidth-pXPos;
				if (backBufferWidth+xOffSet < screenWidth) xOffSet = -(backBufferWidth-screenWidth);	// Move off the right edge of the screen
				else if (xOffSet > 0) xOffSet = 0;													// Move off the left edge of the screen
			}
			if ((pYPos > halfScreenHeight && backBufferHeight+yOffSet > screenHeight) || (pYPos < (halfScreenHeight-yOffSet) && yOffSet < 0)) {
				yOffSet = halfScreenHeight-pYPos;
				if (backBufferHeight+yOffSet < screenHeight) yOffSet = -(backBufferHeight-screenHeight);	// Move off the bottom edge of the screen
				else if (yOffSet > 0) yOffSet = 0;															// Move off the top edge of the screen
				
			}

			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(backBuffer,     xOffSet, yOffSet, Graphics.LEFT|Graphics.TOP);
			// Clips to one player cell so only the frame row for pCurrentMove shows. P_LEFT is the
			// top row.
			g.setClip(xOffSet+pXPos,     yOffSet+pYPos,     pWidth, pHeight);
			g.drawImage(playerImages,   xOffSet+pXPos,   yOffSet+pYPos-(pHeight*pCurrentMove), Graphics.LEFT|Graphics.TOP);
			demon.paint(g, xOffSet, yOffSet, screenWidth, screenHeight);
			// The clip is widened past screenHeight so the status bar below the play area can be
			// drawn.
			g.setClip(0, 0, screenWidth, screenHeight+statusBarHeight);
			g.drawImage(statusBarImage, 0, screenHeight, Graphics.LEFT|Graphics.TOP);
	
			// Show extra life message
			if (extraLife)
				drawText(g, parseString(langT[2]), getFont(langA[2]), true, halfScreenWidth, 5);
	
			// Watch out for game over
			if (levelClear) drawText(g, parseString(langT[0]), getFont(langA[0]), true, halfScreenWidth, halfScreenHeight);
			else if (gameover) drawText(g, parseString(langT[1]), getFont(langA[1]), true, halfScreenWidth, halfScreenHeight);
	
			// Level number
			if (start) drawText(g, parseString(langT[3]+(currentLevel+1)), getFont(langA[3]), true, halfScreenWidth, halfScreenHeight);
	
			// Paused message
			if (paused) drawText(g, parseString(langT[4]), getFont(langA[4]), true, halfScreenWidth, halfScreenHeight);
		} else {
			
			// The end-sequence buffer is screen-sized, so it and the player are drawn without
			// offsets. The line links the player to the text while talking.
			g.drawImage(backBuffer, 0, 0, Graphics.LEFT|Graphics.TOP);
			g.setClip(pXPos, pYPos, pWidth, pHeight);
			g.drawImage(playerImages,   pXPos,   pYPos-(pHeight*pCurrentMove), Graphics.LEFT|Graphics.TOP);

			g.setClip(0, 0, screenWidth, screenHeight+statusBarHeight);
			if (playerTalking) g.drawLine(pXPos+(pWidth/2), pYPos-(pHeight/2), endStringCenterX, endStringTop);
			if (endString != null) drawText(g, endString, endStringFont, true, endStringCenterX, endStringTop);
		}
	}

	public void start() {
		// If thread is not there then create one
		if (instance == null || !(running || paused || instance.isAlive())) {
			instance = new Thread(this);
			running = true;
			instance.start();
		} else if (instance.isAlive()) {
			running = true;
		}
	}

	public void pause() {
		// Just set the boolean to false
		running = false;
		// While keyPressed is false, run() skips frames until the next key, except during a death
		// or win so those sequences finish.
		if (!dead && !won) keyPressed = false;
	}

	public void destroy() {
		running = false;
		// The loop exits at its next check of running.
		instance = null;
	}

	/**
	 * Called when the canvas is hidden
	 */
	public void hideNotify() {
		pause();
	}
	
	/**
	 * Called when the canvas is shown
	 */
	public void showNotify() {
		start();
	}

	/**
	 * Called from the collision loop on the game thread. Clearing the cell to 0 stops it being
	 * collected twice.
	 */
	public void collectCoin(int x, int y) {

		// Remove the coin from the level and the backBuffer
		level[y][x] = 0;
		pCoins++;
		pTotalCoins++;
		score += coinScore;
		updateStatus = true;
		// Erases the coin with backSurface's current colour, the grey background set in loadLevel.
		backSurface.fillRect(x*tileWidth, y*tileHeight, tileWidth, tileHeight);
		// Every 100 coins across levels gives a life, shown for 30 frames, about 2 seconds at 66
		// ms.
		if (pTotalCoins == 100) {
			pTotalCoins = 0;
			if (pLives != 99) pLives++;
			extraLife = true;
			extraLifeCounter = 30;
			playSound(sounds[BONUSMELODY]);
		}

		// If we have collected all the coins
		if (pCoins == totalCoins) {
			// The sleeps below block the game thread for about 4 seconds, freezing play while the
			// messages show.
			won = true;
			// Redraw canvas
			repaint();
			try {
				Thread.sleep(1000);
				extraLifeCounter = 0;
				extraLife = false;
				levelClear = true;
				playSound(sounds[WONMELODY]);
				repaint();
				Thread.sleep(3000);
				// In demo mode, finishing the first level runs the end sequence
				if (demo && currentLevel == 0) runEndSequence();
				else commandListener.commandAction(BSCanvas.LEVEL_ENDED, this);
			} catch (Exception e) {}
		}
	}

	public void dead() {

		// A spike and the demon can both hit in one frame: only the first costs a life.
		if (dead) return;

		// Bounces the player up at full jump speed. While dead, run() moves him without collisions
		// until he falls below the level.
		pDY = -pMaxDY;
		pLives--;
		dead = true;
		jumping = true;
		falling = false;
		updateStatus = true;
		left = right = false;
		// Update now
		repaint();

		// Sleep for a second
		try	{
			// Blocks the calling game thread for a second.
			Thread.sleep(1000);
		} catch (Exception e) {}
		playSound(sounds[DEADMELODY]);
		BSCanvas.vibrate(50, 500);
	}

	// THE GAME LOOP
	public void run()	{

		int x, y;
		int xStep = 0, yStep = 0;

		while (running) {
			
			try	{
				
				// Level begin
				if (start) {
					repaint();
					Thread.sleep(2000);
					start = false;
					repaint();
				}

				// Until the first key press, and during level clear or game over, frames are
				// skipped.
				if (levelClear || gameover || !keyPressed) continue;

				// Decrement the extra life timer
				if (extraLife) {
					extraLifeCounter--;
					if (extraLifeCounter <= 0) extraLife = false;
				}

				// Move Player Left/Right
				if (left && pDX > -pMaxDX) pDX--;
				else if (right && pDX < pMaxDX) pDX++;
				else if (pDX != 0) {
					if (pDX < 0) pDX++;
					else pDX--;
				}

				if (!dead)	{
					
					// x and y are the pixels still to move this frame along each axis.
					x = pDX;
					y = pDY;
					
					// Move one pixel at a time along each axis, checking collisions after every step
					
					// Step direction along X
					xStep = 0;
					if (pDX > 0) xStep = 1;
					else if (pDX < 0) xStep = -1;

					// Step direction along Y
					yStep = 0;
					if (pDY > 0) yStep = 1;
					else if (pDY < 0) yStep = -1;

					// Tiles the player's edges are currently on; the feet tiles are kept for the ledge check after the loop
					int byteSegX1, byteSegX2, byteSegY1, byteSegY2;
					int feetX1 = 0, feetX2 = 0, feetY = 0;

					// Stepping one pixel at a time means a 10-pixel fall cannot skip over a tile
					// row.
					while (!dead && (x != 0 || y != 0)) {
						
						// Step one pixel towards the target
						if(x!=0) {
							pXPos += xStep;
							x -= xStep;
						}
						if(y!=0) {
							pYPos += yStep;
							y -= yStep;
						}

						// Check against the levelData
						byteSegX1 = (pXPos+3)/tileWidth;
						byteSegX2 = (pXPos+pWidth-3)/tileWidth;
						byteSegY1 = pYPos/tileHeight;
						
						// Head butt
						if(level[byteSegY1][byteSegX1] > 64 || level[byteSegY1][byteSegX2] > 64) {
							// Overhead 76 kills. Otherwise a rising player hits the tile, is
							// placed just under it, and starts falling.
							if(level[byteSegY1][byteSegX1] == 76 || level[byteSegY1][byteSegX2] == 76) {
								dead();
							} else if(level[byteSegY1][byteSegX1] == 99) {
								collectCoin(byteSegX1, byteSegY1);
							} else if(level[byteSegY1][byteSegX2] == 99) {
								collectCoin(byteSegX2, byteSegY1);
							} else if (jumping) {
								y = pDY = 0;
								pYPos = (byteSegY1+1)*tileHeight;
								falling = true;
								jumping = false;
							}
						}
						
						// Feet
						feetX1 = (pXPos+3)/tileWidth;
						feetX2 = (pXPos+pWidth-3)/tileWidth;
						// Since pWidth equals pHeight, this is the row just below the player's
						// feet.
						feetY = (pYPos+pWidth)/tileHeight;
						
						// Feet
						if(level[feetY][feetX1] > 59 || level[feetY][feetX2] > 59) {
							if(level[feetY][feetX1] == 75 || level[feetY][feetX2] == 75) {
								dead();
							} else if(level[feetY][feetX1] == 99) {
								collectCoin(feetX1, feetY);
							} else if(level[feetY][feetX2] == 99) {
								collectCoin(feetX2, feetY);
							} else if(falling && pYPos%tileHeight <= 3) {
								y = pDY = 0;
								pYPos = (feetY-1)*tileHeight;
								falling = false;
							}
						}
						
						// Left
						byteSegX1 = pXPos/tileWidth;
						byteSegY1 = (pYPos+3)/tileHeight;
						byteSegY2 = (pYPos+pHeight-3)/tileHeight;
						
						// Left
						if(level[byteSegY1][byteSegX1] > 64 || level[byteSegY2][byteSegX1] > 64) {
							// A 78 to the left kills. Other solid tiles stop horizontal motion and
							// put the player against that tile's right edge.
							if(level[byteSegY1][byteSegX1] == 78 || level[byteSegY2][byteSegX1] == 78) {
								dead();
							} else if(level[byteSegY1][byteSegX1] == 99) {
								collectCoin(byteSegX1, byteSegY1);
							} else if(level[byteSegY2][byteSegX1] == 99) {
								collectCoin(byteSegX1, byteSegY2);
							} else {
								x = pDX = 0;
								pXPos = (byteSegX1)*tileWidth+tileWidth;
							}
						}
						
						// Right
						byteSegX1 = (pXPos+pWidth)/tileWidth;
						byteSegY1 = (pYPos+3)/tileHeight;
						byteSegY2 = (pYPos+pHeight-3)/tileHeight;
						
						//Right
						if(level[byteSegY1][byteSegX1] > 64 || level[byteSegY2][byteSegX1] > 64) {
							// A 77 to the right kills. Otherwise the player's right edge is placed
							// against the tile.
							if(level[byteSegY1][byteSegX1] == 77 || level[byteSegY2][byteSegX1] == 77) {
								dead();
							} else if(level[byteSegY1][byteSegX1] == 99) {
								collectCoin(byteSegX1, byteSegY1);
							} else if(level[byteSegY2][byteSegX1] == 99) {
								collectCoin(byteSegX1, byteSegY2);
							} else {
								x = pDX = 0;
								pXPos = (byteSegX1)*tileWidth-pWidth;
							}
						}
					}
					
					// If the player isnt jumping and isnt on a ledge then we are falling
					if (!jumping && level[feetY][feetX1] < 30 && level[feetY][feetX2] < 30) falling = true;
					
					// Move demon towards the player's centre
					demon.move(pXPos+pHalfWidth, pYPos+pHalfHeight);
					
					// Killed player
					if (demon.collide(pXPos, pYPos)) dead();
					
				} else {

					// Sort out respawn
					if (pYPos > backBufferHeight) {

						// Pause for second
						Thread.sleep(1000);
						// if there are still lives left player starts same level. If 0 takes back to menu
						if (pLives == 0 ) {
							// With no lives left, gameover makes the loop skip frames after the
							// listener is told.
							gameover = true;
							repaint();
							Thread.sleep(3000);
							commandListener.commandAction(BSCanvas.GAME_ENDED, this);
						}
						if (!gameover) {
							// Reset varaibles
							pXPos = pOrigXPos;
							pYPos = pOrigYPos;
							pDX = pDY = 0;
							pCurrentMove = P_STOP;
							demon.reset();
							falling = true;
							jumping = dead = false;
							repaint();
							Thread.sleep(1000);
						}
						
					}
					
					// Move player
					pXPos += pDX;
					pYPos += pDY;
				}

				// Gravity adds 1 per frame up to 10. A jump from -10 moves 10+9+...+1 = 55 pixels
				// up, then becomes a fall when pDY reaches 0.
				if ((jumping || falling) && pDY < pMaxDY) {
					pDY++;
					// Reached the top
					if (jumping && pDY == 0) {
						falling = true;
						jumping = false;
					}
				}

				// pCurrentMove also selects the sprite frame row in paint.
				if (pDX > 0) pCurrentMove = P_RIGHT;		// Moving right
				else if (pDX < 0) pCurrentMove = P_LEFT;	// Moving left
				else pCurrentMove = P_STOP;					// Standing Still

				// Draw screen
				repaint();

				// About 15 frames per second.
				Thread.sleep(66);

			} catch (InterruptedException ie) {}
		}
	}

	// Run the end sequence
	private void runEndSequence() {

		// Blocks the game thread for the walk-in, six 4-second captions and a 26-second hold, then
		// ends the game.
		try {

			gamecomplete = true;
			playerTalking = false;
			endString = null;
			endStringCenterX = halfScreenWidth;
			endStringTop = 5;

			// Set up the player
			pXPos = -pWidth;
			// The full canvas height is used, so the player stands on the bottom floor row.
			pYPos = screenHeight+statusBarHeight-tileHeight-pHeight;
			pDX = pMaxDX/2;
			pDY = 0;
			pCurrentMove = P_RIGHT;
			
			// Replaces the level buffer with a screen-sized one. A later loadLevel builds a new
			// one.
			backBuffer = Image.createImage(screenWidth, screenHeight+statusBarHeight);
			backSurface = backBuffer.getGraphics();
			backSurface.setColor(0xc0c0c0);
			backSurface.fillRect(0, 0, screenWidth, screenHeight+statusBarHeight);
			
			// Draw floor
			int w = screenWidth/tileWidth+1;
			for(int x=0; x<w; x++) {
				backSurface.drawImage(tiles[65], x*tileWidth,0, Graphics.LEFT|Graphics.TOP);
				backSurface.drawImage(tiles[65], x*tileWidth,screenHeight+statusBarHeight, Graphics.LEFT|Graphics.BOTTOM);
			}

			// Walks in at 3 pixels per frame until the player's centre reaches the screen centre.
			while (pXPos+pHalfWidth < halfScreenWidth) {
				pXPos += pDX;
				pYPos += pDY;
				repaint();
				Thread.sleep(66);
			}

			pCurrentMove = P_STOP;
			playerTalking = true;
			for(int y=5; y<=10; y++) {
				endString = parseString(langT[y]);
				endStringFont = new Font[]{getFont(langA[y]), getFont(langA[y]),getFont(langA[y]),getFont(langA[y])};
				repaint();
				Thread.sleep(4000);
			}
			repaint();
			Thread.sleep(26000);

			commandListener.commandAction(BSCanvas.GAME_ENDED, this);
		} catch (InterruptedException e) {}
	}

	public void jump() {
		
		// Jumps start only from the ground; mid-air presses are ignored.
		if (!jumping && !falling) {
			pDY = -pMaxDY;
			jumping = true;
			falling = false;
			BSCanvas.playSound(sounds[BEEP_LOW]);
		}
	}

	public void keyPressed(int keyCode)	{

		// Any key, even during death or a win, lets run() process frames.
		keyPressed = true;
		if (dead || won) return;

		int gameAction = getGameAction(keyCode);

		// The options key opens the menu before any game action is checked.
		if (keyCode == KEY_OPTIONS) commandListener.commandAction(BSCanvas.DISPLAY_MENU, this);
		else {
			// Game actions are checked first, and keypad 2/4/6 are used when the key maps to no
			// action.
			switch (gameAction) {
			case UP:
				jump();
				break;
			case LEFT:
				left = true;
				break;
			case RIGHT:
				right = true;
				break;
			default:
				switch (keyCode) {
				case KEY_NUM2:
					jump();
					break;
				case KEY_NUM4:
					left = true;
					break;
				case KEY_NUM6:
					right = true;
					break;
				}
			}
		}
	}

	public void keyReleased(int keyCode) {

		// Mirrors keyPressed; jumps have no release because gravity ends them.
		switch (getGameAction(keyCode)) {
		case LEFT:
			left = false;
			break;
		case RIGHT:
			right = false;
			break;
		default:
			switch (keyCode) {
			case KEY_NUM4: left = false; break;
			case KEY_NUM6: right = false; break;
			}
		}
	}
	
	public String[] parseString(String text) {

		int items = 0;
		// Splits on commas into lines. "a,b" gives {"a","b"}, text with no comma gives one
		// element, and "a,,b" keeps an empty middle line.
		for(int i=0; i<text.length(); i++) if (text.charAt(i) == ',') items++;

		String [] temp = new String[items+1];
		for(int i=0; i<items; i++) {
			temp[i] = text.substring(0, text.indexOf(','));
			text = text.substring(text.indexOf(',')+1);
		}
		temp[items] = text;
		
		return temp;
	}
	
	// Draw some text to the framebuffer
	public void drawText(Graphics g, String[] stringToPrint, Font font, boolean border, int x, int y) {

		// Uses the same font for every line.
		Font [] fonts = new Font[stringToPrint.length];
		for(int i=0; i<fonts.length; i++) fonts[i] = font;

		drawText(g, stringToPrint, fonts, border, x, y);
	}

	// Draw some text to the framebuffer
	public void drawText(Graphics g, String[] stringToPrint, Font[] font, boolean border, int x, int y) {

		// Position on the string
		int fontHeightOffset = 0;
		int strWidth = 0;
		int strHeight = 0;

		// Get the maximim width and height of the string output
		for (int i=0; i<stringToPrint.length; i++) {
			// The box is as wide as the widest line and as tall as the line heights summed. x is
			// its centre and y its top, with 2 pixels of padding.
			strWidth = Math.max(font[i].stringWidth(stringToPrint[i]), strWidth);
			strHeight += font[i].getHeight();
		}

		// Set default colour and paint the text to the canvas
		g.setColor(0xFFFFFF);
		g.fillRect(x-strWidth/2-2, y-2, strWidth+4, strHeight+2);
		g.setColor(0x000000);

		// Draw the String
		for (int i=0; i<stringToPrint.length; i++) {
			g.setFont(font[i]);
			g.drawString(stringToPrint[i], x, y+fontHeightOffset, Graphics.HCENTER|Graphics.TOP);
			fontHeightOffset += font[i].getHeight();
		}
		// If the border has been requested then draw the border around the string
		if (border) g.drawRect(x-strWidth/2-2, y-2, strWidth+4, strHeight+2);
	}
}
