import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Gauge;

import com.jalderia.motorola.BSCanvas;

/**
 * A game's progress in the bytes that saveGame writes and loadGame reads
 */
final class Save
{
	/**
	 * The order and widths of the fields must stay the same in read and bytes, matching saveGame.
	 */
	int level, difficulty, lives, x, y, dx, dy, move, coins, totalCoins, demonX, demonY, score;
	/** The coins left on the map, as (row, column) pairs */
	int[] coinsLeft;

	static Save of(BSCanvas canvas) throws IOException
	{
		return read(canvas.saveGame(new Gauge(null, false, 100, 0)));
	}

	static Save read(byte[] data) throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		Save save = new Save();
		save.level = in.readByte();
		save.difficulty = in.readByte();
		// readByte is signed, so a value above 127 comes back negative.
		save.lives = in.readByte();
		save.x = in.readInt();
		save.y = in.readInt();
		save.dx = in.readByte();
		save.dy = in.readByte();
		save.move = in.readByte();
		save.coins = in.readByte();
		save.totalCoins = in.readInt();
		save.demonX = in.readInt();
		save.demonY = in.readInt();
		save.score = in.readInt();
		// The count is of pairs. A negative count throws NegativeArraySizeException, which
		// awaitSave treats as not yet.
		save.coinsLeft = new int[in.readInt() * 2];
		for (int i=0; i<save.coinsLeft.length; i++) save.coinsLeft[i] = in.readInt();
		return save;
	}

	byte[] bytes() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(level);
		out.writeByte(difficulty);
		out.writeByte(lives);
		out.writeInt(x);
		out.writeInt(y);
		out.writeByte(dx);
		out.writeByte(dy);
		out.writeByte(move);
		out.writeByte(coins);
		out.writeInt(totalCoins);
		out.writeInt(demonX);
		out.writeInt(demonY);
		out.writeInt(score);
		// The count written is of pairs, so coinsLeft must have an even length.
		out.writeInt(coinsLeft.length / 2);
		for (int i=0; i<coinsLeft.length; i++) out.writeInt(coinsLeft[i]);
		return bytes.toByteArray();
	}

	/**
	 * A game standing still at (x, y) on a level of ten coins, one of them left, at (row, column)
	 */
	static Save oneCoinLeft(int level, int x, int y, int row, int column)
	{
		Save save = new Save();
		save.level = level;
		save.lives = 3;
		save.x = x;
		save.y = y;
		save.move = 1;
		// Nine of the ten coins are already taken, so the last one clears the level.
		save.coins = 9;
		// The demon far off, in the level's top left corner
		save.demonX = 20;
		save.demonY = 20;
		save.coinsLeft = new int[] {row, column};
		return save;
	}
}
