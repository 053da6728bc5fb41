/*
 * Formats a millisecond duration as zero-padded minutes and seconds.
 */
package za.torridor.musicplayer.generics;

public class FormatHelper
{

	private FormatHelper()
	{
	}

	/**
	 * Seconds are truncated, e.g. 125999 ms gives "02:05"; minutes are padded to two digits only,
	 * so 6000000 ms gives "100:00".
	 */
	public static String printDuration(int milliseconds)
	{
		final int minutes = milliseconds / (1000 * 60);
		String minutesDisplay = Integer.toString(minutes);
		if (minutesDisplay.length() == 1)
			minutesDisplay = "0" + minutesDisplay;

		milliseconds = milliseconds % (1000 * 60);
		int seconds = milliseconds / 1000;
		String secondsDisplay = Integer.toString((seconds));
		if (secondsDisplay.length() == 1)
			secondsDisplay = "0" + secondsDisplay;
		return minutesDisplay + ":" + secondsDisplay;
	}

}
