/*
 * Drives the Equalizer page of a launched app the way a user would and checks what the player and
 * the saved settings hold afterwards. Each test starts the app through AppTestBase, pages to the
 * equalizer, and then acts on its band bars, bass boost block or reverb spinner. Two tests then
 * end the process and start it again, to prove the settings come back on a fresh start.
 */
package za.torridor.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;

import za.torridor.musicplayer.activities.PageEqualizer;
import za.torridor.musicplayer.generics.MusicPlayerEliteApplication;
import za.torridor.musicplayer.generics.ReverbPreset;
import za.torridor.musicplayer.generics.TabHelper;

public class EqualizerTest extends AppTestBase
{
	private View showEqualizer() throws Exception
	{
		activity.getViewPager().setCurrentItem(TabHelper.EQUALIZER_INDEX);
		// The pager creates the page lazily, so its instance and view exist only after it has
		// settled on that index.
		waitFor(() -> PageEqualizer.getInstance() != null && PageEqualizer.getInstance().getView() != null);
		return PageEqualizer.getInstance().getView();
	}

	private static SeekBar bandBar(final View page, final int band) throws Exception
	{
		final ListView bands = (ListView) page.findViewById(R.id.listViewEqualizerSeekbars);
		// Five rows match the five band levels the custom preset is expected to hold below.
		waitFor(() -> bands.getChildCount() == 5);
		return (SeekBar) bands.getChildAt(band).findViewById(R.id.seekbarFrequencyBandSetter);
	}

	/**
	 * What a user's drag does: the bar moves and tells its listener.
	 */
	private static void drag(final SeekBar bar, final int progress) throws Exception
	{
		bar.setProgress(progress);
		// The listener is called directly with fromUser true, which marks the change as a user's.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
		// Runs the work the listener posted to the main looper.
		waitFor(() -> true);
	}

	@Test
	public void draggedBandsMakeTheCustomPresetWhichComesBackAtStart() throws Exception
	{
		startApp();
		View page = showEqualizer();
		final Spinner presets = (Spinner) page.findViewById(R.id.spinnerEqualizerPreset);
		// The host's equalizer has no presets of its own
		assertEquals(1, presets.getCount());
		assertEquals("Custom", presets.getSelectedItem().toString());
		final View firstRow = ((ListView) page.findViewById(R.id.listViewEqualizerSeekbars)).getChildAt(0);
		assertEquals("60 Hz", ((TextView) firstRow.findViewById(R.id.textViewBandname)).getText().toString());
		// Band 0's centre frequency of 60000 mHz shows as 60 Hz, and the level floor of -1500 mB
		// shows as -15 dB.
		assertEquals("-15 dB", ((TextView) firstRow.findViewById(R.id.textViewFrequencySettingLowest)).getText().toString());

		drag(bandBar(page, 0), 2100);
		drag(bandBar(page, 3), 1200);
		// The bar's progress is the level minus the floor of -1500: a progress of 2100 gives 600
		// and a progress of 1200 gives -300.
		assertEquals(600, player().getBandLevel((short) 0));
		assertEquals(-300, player().getBandLevel((short) 3));
		assertEquals(Arrays.asList((short) 600, (short) 0, (short) 0, (short) -300, (short) 0),
				MusicPlayerEliteApplication.getInstance().getCustomPresetBandLevels());
		assertEquals("Custom", MusicPlayerEliteApplication.getInstance().getCurrentEqualizerPresetFromPreferences(null));

		endProcess();
		// Only the creation step runs here, so the two levels below can only have come from the
		// saved custom preset applied when the player was made, before the page ever drew.
		createApp(launcherIntent());
		assertEquals(600, player().getBandLevel((short) 0));
		assertEquals(-300, player().getBandLevel((short) 3));
		showApp();
		page = showEqualizer();
		assertEquals(2100, bandBar(page, 0).getProgress());
		assertEquals(1200, bandBar(page, 3).getProgress());
	}

	@Test
	public void bassBoostControlsHideWithoutDeviceSupport() throws Exception
	{
		startApp();
		final View page = showEqualizer();
		assertFalse(player().isBassBoostSupported());
		assertEquals(View.GONE, page.findViewById(R.id.linearLayoutBassbootControls).getVisibility());
	}

	@Test
	public void reverbShowsWithItsSettingAndItsPresetIsKept() throws Exception
	{
		startApp();
		View page = showEqualizer();
		assertEquals(View.GONE, page.findViewById(R.id.linearLayoutReverbControls).getVisibility());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preference_id_show_reverb_presets_on_equalizer", true)
				.commit();
		// Lets the preference listener update the page before its visibility is read.
		waitFor(() -> true);
		assertEquals(View.VISIBLE, page.findViewById(R.id.linearLayoutReverbControls).getVisibility());
		final Spinner reverb = (Spinner) page.findViewById(R.id.spinnerReverbPreset);
		assertEquals(ReverbPreset.values().length, reverb.getCount());
		reverb.setSelection(ReverbPreset.LARGE_HALL.ordinal());
		waitFor(() -> true);
		assertEquals(ReverbPreset.LARGE_HALL, player().getCurrentlySetReverbPreset());

		restartApp();
		// Checked before the page is shown, so the player itself restored the preset from the
		// saved settings.
		assertEquals(ReverbPreset.LARGE_HALL, player().getCurrentlySetReverbPreset());
		page = showEqualizer();
		assertEquals(ReverbPreset.LARGE_HALL, ((Spinner) page.findViewById(R.id.spinnerReverbPreset)).getSelectedItem());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("preference_id_show_reverb_presets_on_equalizer", false)
				.commit();
		waitFor(() -> true);
		assertEquals(View.GONE, page.findViewById(R.id.linearLayoutReverbControls).getVisibility());
		// Hiding the reverb controls is expected to also reset the saved reverb preset to NONE.
		assertEquals(ReverbPreset.NONE, MusicPlayerEliteApplication.getInstance().getCurrentReverbPreset(null));
	}
}
