package za.torridor.musicplayer.generics;

/**
 * Repeat setting of the player; the repeat button cycles OFF -> ALL -> ONE -> OFF. Stored by name.
 */
public enum RepeatMode
{
	OFF,
	ONE,
	ALL;

	public RepeatMode getNextState()
	{
		// The cycle is set here, not by declaration order; ONE falls to default and goes back to
		// OFF.
		switch (this)
		{
			case OFF:
				return ALL;
			case ALL:
				return ONE;
			default:
				return OFF;
		}
	}// getNextState method
}// RepeatMode enum
