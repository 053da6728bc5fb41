/*
 * Named equalizer presets read from an android Equalizer, with an extra CUSTOM entry.
 * getAllPresets builds the list once and caches it statically for later calls.
 */
package za.torridor.musicplayer.generics;

import android.media.audiofx.Equalizer;

import java.util.ArrayList;
import java.util.List;

public class EqualizerPreset implements IEqualizerPreset
{

	/**
	 * Short.MIN_VALUE cannot match a device preset, because those are numbered from 0.
	 */
	public static final EqualizerPreset CUSTOM = new EqualizerPreset(Short.MIN_VALUE, "Custom");

	private static List<IEqualizerPreset> presets;

	final short index;
	final String displayText;

	public EqualizerPreset(short index, String displayText)
	{
		this.index = index;
		this.displayText = displayText;
	}

	public short getIndex()
	{
		return index;
	}

	public String getDisplayText()
	{
		return displayText;
	}

	public static List<IEqualizerPreset> getAllPresets(Equalizer equalizer)
	{
		// Built only on the first call; later calls return the cached list and ignore their
		// equalizer argument.
		if (EqualizerPreset.presets == null)
		{
			final short numberOfPresets = equalizer.getNumberOfPresets();
			EqualizerPreset.presets = new ArrayList<IEqualizerPreset>(numberOfPresets);
			for (short i = 0; i < numberOfPresets; i++)
			{
				presets.add(new EqualizerPreset(i, equalizer.getPresetName(i)));
			}
			// CUSTOM is appended last, after presets 0 to n-1.
			presets.add(CUSTOM);
		}
		return EqualizerPreset.presets;
	}

	public static List<IEqualizerPreset> getAllPresets()
	{
		// Uses the equalizer held by the MediaPlayerHelper singleton.
		return getAllPresets(MediaPlayerHelper.getInstance().getEqualizer());
	}

	@Override
	public String toString()
	{
		return getDisplayText();
	}

}
