package za.torridor.musicplayer.generics;

import android.media.audiofx.Equalizer;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable view of one equalizer band, plus a static cache of all bands.
 */
public class FrequencyBand implements IFrequencyBand {

	final short index;
	final int centerFrequency;

	private static List<IFrequencyBand> bands;

	public FrequencyBand(final short index, final int centerFrequency) {
		this.index = index;
		this.centerFrequency = centerFrequency;
	}

	@Override
	public short getIndex() {
		return index;
	}

	@Override
	public int getCenterFrequency() {
		return centerFrequency;
	}

	@Override
	public String getDisplayText() {
		// center frequency is held in milliHertz
		return (centerFrequency / 1000) + DISPLAY_TEXT_SUFFIX;
	}

	/**
	 * Returns the equalizer's frequency bands in 'index' order, built once on first use.
	 * @return List containing all bands of the equalizer
	 */
	public static List<IFrequencyBand> getAllBands() {
		// The cache is filled once from the equalizer in use at that moment and is not rebuilt if
		// the helper's equalizer changes later.
		if (bands == null) {
			Equalizer equalizer = MediaPlayerHelper.getInstance().getEqualizer();
			final short bandCount = equalizer.getNumberOfBands();
			bands = new ArrayList<IFrequencyBand>(bandCount);
			for (short bandIndex = 0; bandIndex < bandCount; bandIndex++) {
				bands.add(new FrequencyBand(bandIndex, equalizer.getCenterFreq(bandIndex)));
			}
		}
		return bands;
	}
}
