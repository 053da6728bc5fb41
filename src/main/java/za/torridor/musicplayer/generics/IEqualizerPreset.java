package za.torridor.musicplayer.generics;

/**
 * An equalizer preset identified by a contiguous 0-based index.
 */
public interface IEqualizerPreset {

	/**
	 * Returns the 0 based (and contiguous) index associated with this preset.
	 * @return index, 0 based
	 */
	short getIndex();

	/**
	 * Returns the text that can be displayed to the user to identify this
	 * preset in any appropriate GUI.
	 */
	String getDisplayText();

}
