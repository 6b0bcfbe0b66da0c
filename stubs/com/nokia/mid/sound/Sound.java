package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia phone's sound API, which no package registry serves. It holds only what
 * the Nokia canvas calls: it keeps the tone sequence it is given and plays nothing.
 */
public class Sound
{
	public static final int FORMAT_TONE = 1;

	private byte[] data;
	private int type;

	public Sound(byte[] data, int type)
	{
		init(data, type);
	}

	public void init(byte[] data, int type)
	{
		this.data = data;
		this.type = type;
	}
}
