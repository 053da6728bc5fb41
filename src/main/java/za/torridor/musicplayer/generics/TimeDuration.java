/*
 * Provides fixed sets of selectable time durations and formats milliseconds as short labels. Both
 * lists are built once in the static block. The private constructor means instances only come from
 * those lists, and toString gives each entry its display label.
 */
package za.torridor.musicplayer.generics;

import java.util.ArrayList;
import java.util.List;

public class TimeDuration
{
	private static final List<TimeDuration> standardMorseCodeUnitDurationList;

	private static final List<TimeDuration> standardDurationList;
	static
	{
		final List<TimeDuration> standarddurationlist = new ArrayList<>();
		// Yields 9 entries from 100 to 900 ms; the next loop adds 19 entries from 1000 to 10000 ms
		// in 500 ms steps, 28 in all.
		for (long i = 100; i <= 900; i += 100)
		{
			standarddurationlist.add(new TimeDuration(i));
		}// for loop
		for (long i = 1000; i <= 10000; i += 500)
		{
			standarddurationlist.add(new TimeDuration(i));
		}// for loop
		standardDurationList = standarddurationlist;

		final List<TimeDuration> standardMorseCodeUnitDurationListForALongInterval = new ArrayList<>();
		// 20 entries from 500 to 10000 ms in 500 ms steps.
		for (long i = 500; i <= 10000; i += 500)
		{
			standardMorseCodeUnitDurationListForALongInterval.add(new TimeDuration(i));
		}// for loop
		standardMorseCodeUnitDurationList = standardMorseCodeUnitDurationListForALongInterval;
	}

	public static List<TimeDuration> getStandardMorsecodeUnitDurationlist()
	{
		// Returns the shared list itself, so changes made through it are seen by every later
		// caller, unlike getStandarddurationlist, which hands out a copy.
		return standardMorseCodeUnitDurationList;
	}

	private final long milliseconds;

	private TimeDuration(final long milliseconds)
	{
		this.milliseconds = milliseconds;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString() */
	@Override
	public String toString()
	{
		return formatTime(milliseconds);
	}// toString method

	/**
	 * @return the milliseconds
	 */
	public long getMilliseconds()
	{
		return milliseconds;
	}

	public static final String formatTime(final long duration)
	{
		// Below one second prints whole milliseconds, e.g. 250 gives "250ms" and -5 gives "-5ms";
		// otherwise it prints float seconds, e.g. 1500 gives "1.5s" and 1000 gives "1.0s".
		if (duration < 1000)
		{
			return new StringBuilder().append(duration).append("ms").toString();
		}
		else
		{
			return new StringBuilder().append(duration / 1000.0f).append("s").toString();
		}
	}

	public static List<TimeDuration> getStandarddurationlist()
	{
		return new ArrayList<>(standardDurationList);
	}// getStandarddurationlist method

}// TimeDuration class
