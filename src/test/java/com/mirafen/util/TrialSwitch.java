package com.mirafen.util;

/**
 * Lets a test's own setup start behind the trial check, which the shipped date has ended.
 */
public final class TrialSwitch
{
	/**
	 * The flag is static and outlives a test, so pair off with on in a finally.
	 */
	public static void off()
	{
		BuildInfo.enabled = false;
	}

	public static void on()
	{
		BuildInfo.enabled = true;
	}
}
