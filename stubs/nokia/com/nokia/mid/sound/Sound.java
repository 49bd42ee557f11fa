/*
 * Stand-in for Nokia's sound API (no registry serves it): the speaker is a device, so play only
 * prints which tone was asked for, in hex.
 */
package com.nokia.mid.sound;

public class Sound
{
	public static final int FORMAT_TONE = 1;

	private byte[] data;

	public Sound(byte[] data, int type)
	{
		this.data = data;
	}

	public void play(int loops)
	{
		StringBuffer hex = new StringBuffer();
		for (int i = 0; i < data.length; i++)
			hex.append(Integer.toHexString((data[i] & 0xFF) | 0x100).substring(1).toUpperCase());
		System.out.println("Sound: tone " + hex + " played " + loops + " time(s)");
	}
}
