package za.torridor.musicplayer.generics;

/**
 * A single equalizer band, indexed contiguously from 0, with its center frequency.
 */
public interface IFrequencyBand {

	/**
	 * Appended to the displayed frequency, e.g. "1000 Hz".
	 */
	public static final String DISPLAY_TEXT_SUFFIX = " Hz";

	/**
	 * Returns the 0 based (and contiguous) index associated with this band.
	 * 
	 * @return index, 0 based
	 */
	short getIndex();

	/**
	 * Returns center frequency associated with this band.
	 */
	int getCenterFrequency();

	/**
	 * Returns the text that can be displayed to the user to identify this band
	 * in any appropriate GUI.
	 */
	String getDisplayText();

}
