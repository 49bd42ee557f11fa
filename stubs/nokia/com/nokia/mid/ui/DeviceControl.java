/*
 * Stand-in for Nokia's UI API (no registry serves it): the vibra motor is a device, so this only
 * prints what was asked.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void startVibra(int frequency, long duration)
	{
		System.out.println("DeviceControl: vibra at " + frequency + " for " + duration + " ms");
	}
}
