/*
 * Builds and runs an equalizer screen. When its view is created it reads the band level range, the
 * frequency bands and the presets from the MediaPlayerHelper singleton. It then fills a preset
 * spinner, a list of per-band seek bars, a bass boost slider shown only when supported, and a
 * reverb spinner shown only when enabled and supported. User changes are written into the helper
 * and saved through MusicPlayerEliteApplication, while updateDisplayedBandLevels and
 * getMediaPlayerPreset read the helper back into the controls. Band seek bars are recorded in
 * seekbarPerBandIndex as list rows render, and the custom preset is built from that map.
 */
package za.torridor.musicplayer.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import za.torridor.musicplayer.R;
import za.torridor.musicplayer.generics.AbstractMusicPlayerEliteActivity;
import za.torridor.musicplayer.generics.AbstractMusicPlayerEliteFragment;
import za.torridor.musicplayer.generics.EqualizerPreset;
import za.torridor.musicplayer.generics.FrequencyBand;
import za.torridor.musicplayer.generics.IEqualizerPreset;
import za.torridor.musicplayer.generics.IFrequencyBand;
import za.torridor.musicplayer.generics.MediaPlayerHelper;
import za.torridor.musicplayer.generics.MusicPlayerEliteApplication;
import za.torridor.musicplayer.generics.ReverbPreset;

public class PageEqualizer extends AbstractMusicPlayerEliteFragment
		implements MediaPlayerHelper.IMediaPlayerHelperListener {
	/**
	 * Holds the fragment whose view was created most recently; it stays null until onCreateView
	 * first runs.
	 */
	private static PageEqualizer INSTANCE;

	Spinner spinnerEqualizerPreset;
	Spinner spinnerReverbPreset;
	ListView listViewEqualizerSeekbars;
	LinearLayout linearLayoutBassbootControls;
	LinearLayout linearLayoutReverbControls;

	TextView textViewBassBoostLabel;
	TextView textViewReverbControls;

	SeekBar seekBarBassBoost;

	/**
	 * These labels and bounds come from the helper's band level range; the labels divide by 100,
	 * so levels are treated as hundredths of a dB, e.g. -1500 gives "-15 dB".
	 */
	String lowerEqualizerBandLabel;
	String upperEqualizerBandLabel;
	short lowerEqualizerBandLevel;
	short upperEqualizerBandLevel;
	List<IFrequencyBand> bands;
	List<IEqualizerPreset> presets;
	ReverbPreset[] reverbPresets;

	/**
	 * Maps a list position to the seek bar rendered for it. It is filled lazily by the bands
	 * adapter's getView, so it holds only rows that have been shown; insertion order is kept for
	 * updateDisplayedBandLevels.
	 */
	final Map<Short, SeekBar> seekbarPerBandIndex = new LinkedHashMap<Short, SeekBar>();
	final Map<Short, IFrequencyBand> bandPerIndex = new LinkedHashMap<Short, IFrequencyBand>();

	/**
	 * Holds the last levels written by acknowledgeCustomBandLevels so that an identical set is not
	 * written again; it is null until the first write.
	 */
	List<Short> previousCustomlevels = null;

	MediaPlayerHelper helper = MediaPlayerHelper.getInstance();

	View ourRootView;
	
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// Assigned before any control is built, so getInstance returns this fragment even if the
		// setup below throws.
		INSTANCE = this;
		View returnValue;
		
		try {
			final View view = inflater.inflate(R.layout.fragment_page_equalizer,
					container, false);
			ourRootView = view;
			spinnerEqualizerPreset = (Spinner) findAndAddToAllViews(view, R.id.spinnerEqualizerPreset);
			spinnerReverbPreset = (Spinner) findAndAddToAllViews(view, R.id.spinnerReverbPreset);
			listViewEqualizerSeekbars = (ListView) findAndAddToAllViews(view, R.id.listViewEqualizerSeekbars);
			linearLayoutBassbootControls = (LinearLayout) findAndAddToAllViews(view, R.id.linearLayoutBassbootControls);
			linearLayoutReverbControls = (LinearLayout) findAndAddToAllViews(view, R.id.linearLayoutReverbControls);
			textViewBassBoostLabel = (TextView) findAndAddToAllViews(view, R.id.textViewBassBoostLabel);
			textViewReverbControls = (TextView) findAndAddToAllViews(view, R.id.textViewReverbControls);
			seekBarBassBoost = (SeekBar) findAndAddToAllViews(view, R.id.seekBarBassBoost);

			// Controls stay disabled while they are populated; enableGui below is reached only if
			// no step throws.
			disableGui();

			lowerEqualizerBandLevel = MediaPlayerHelper.getInstance()
					.getLowerEqualizerBandLevel();
			// Integer division truncates toward zero, so -1550 becomes "-15 dB".
			lowerEqualizerBandLabel = (lowerEqualizerBandLevel / 100) + " dB";

			upperEqualizerBandLevel = MediaPlayerHelper.getInstance()
					.getUpperEqualizerBandLevel();
			upperEqualizerBandLabel = (upperEqualizerBandLevel / 100) + " dB";

			bands = FrequencyBand.getAllBands();
			presets = EqualizerPreset.getAllPresets();
			reverbPresets = ReverbPreset.values();
			
			// Hidden by default and made visible only when the helper reports bass boost support.
			linearLayoutBassbootControls.setVisibility(View.GONE);
			if (MediaPlayerHelper.getInstance().isBassBoostSupported()) {
				linearLayoutBassbootControls.setVisibility(View.VISIBLE);
				// Locks the same monitor as this class's synchronized methods.
				synchronized (PageEqualizer.this) {
					seekBarBassBoost.setProgress(MediaPlayerHelper
							.getInstance().getBassBoostLevel());
					// Progress is shown divided by 10 as a percentage, so 1000 reads "(100.0%)".
					// It is set here because the listener is attached only afterwards.
					textViewBassBoostLabel.setText(AbstractMusicPlayerEliteActivity.getInstance().getString(R.string.bass_boost) + " (" + (float) seekBarBassBoost.getProgress() / 10 + "%)");
				}
				seekBarBassBoost
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

							@Override
							public void onStopTrackingTouch(
									final SeekBar seekBar) {
							}

							@Override
							public void onStartTrackingTouch(
									final SeekBar seekBar) {
							}

							@Override
							public void onProgressChanged(
									final SeekBar seekBar, final int progress,
									final boolean fromUser) {
								// Only drags by the user reach the helper; the label is refreshed
								// for every progress change, including ones made in code.
								if (fromUser) {
									MediaPlayerHelper.getInstance()
											.adjustBassBoost((short) progress);
								}
								textViewBassBoostLabel.setText(AbstractMusicPlayerEliteActivity.getInstance().getString(R.string.bass_boost) + " (" + (float) seekBarBassBoost.getProgress() / 10 + "%)");
							}

						});

			}

			// The preset adapter must be installed first, because getMediaPlayerPreset reads it
			// while the spinner selection is chosen.
			setPresetAdapter(spinnerEqualizerPreset);
			setBandsAdapter(listViewEqualizerSeekbars);
			// Updates only seek bars already in the map; rows not yet rendered get their progress
			// in getView instead.
			updateDisplayedBandLevels();
			acknowledgeShowReverbSettings();

			enableGui();
			returnValue = view;
		} catch (final Exception ex) {
			AbstractMusicPlayerEliteActivity.getInstance().handleFatalException(ex);
			returnValue = null;
		}

		return returnValue;
	}

	/**
	 * Shows the reverb section only if the activity asks for it and the helper supports reverb.
	 * Otherwise it resets the saved reverb preset to NONE and switches reverb off in the helper.
	 */
	public synchronized void acknowledgeShowReverbSettings() {
		final AbstractMusicPlayerEliteActivity instance = AbstractMusicPlayerEliteActivity
				.getInstance();
		linearLayoutReverbControls.setVisibility(View.GONE);
		if (instance.showReverbPresetsOnEqualizer()
				&& MediaPlayerHelper.getInstance().isReverbSupported()) {
			MediaPlayerHelper.getInstance().setReverbActiveStatus(true);
			linearLayoutReverbControls.setVisibility(View.VISIBLE);
			textViewReverbControls.setText(instance
					.getString(R.string.reverb)
					+ " ("
					+ instance
							.getString(R.string.not_supported_by_some_devices)
					+ ")");
			// The reverb adapter is built only on this branch, so the spinner has no adapter while
			// the section is hidden.
			setReverbAdapter(spinnerReverbPreset);
		} else {
			MusicPlayerEliteApplication.getInstance().setCurrentReverbPreset(ReverbPreset.NONE);
			MediaPlayerHelper.getInstance().setReverbActiveStatus(false); // Ensure
																			// that
																			// no
																			// reverb
																			// is
																			// applied
																			// if
																			// it
																			// was
																			// turned
																			// on...
		}
	}

	/**
	 * Fills the equalizer preset spinner, applies a preset when one is selected, and then selects
	 * the preset saved in preferences.
	 */
	private void setPresetAdapter(final Spinner spinner) {
		try {
			// We use a anonymous class to allow us to display bigger text sizes
			final List<IEqualizerPreset> finalPresets = presets;
			final ArrayAdapter<IEqualizerPreset> presetsAdapter = new ArrayAdapter<IEqualizerPreset>(
					AbstractMusicPlayerEliteActivity.getInstance(),
					R.layout.simple_spinner_item_bigger, presets) {
				public View getView(final int position, final View convertView,
						final ViewGroup parent) {
					View row = convertView;
					// Rows are looked up by position in the same list the adapter wraps, so both
					// stay in step.
					final IEqualizerPreset holder = finalPresets.get(position);
					if (row == null) {
						final LayoutInflater inflater = AbstractMusicPlayerEliteActivity
								.getInstance().getLayoutInflater();
						row = inflater.inflate(
								R.layout.simple_spinner_item_bigger, parent,
								false);
					}

					final TextView textView = (TextView) row;
					textView.setText(holder.getDisplayText());
					// The row's tag carries the preset object itself.
					textView.setTag(holder);
					return row;
				}
			};

			spinner.setAdapter(presetsAdapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(final AdapterView<?> arg0,
						final View arg1, final int position, final long arg3) {
					try {
						final ArrayAdapter<IEqualizerPreset> presetsAdapter = (ArrayAdapter<IEqualizerPreset>) spinner
								.getAdapter();
						final IEqualizerPreset preset = presetsAdapter
								.getItem(position);
						// Custom levels come from saved settings rather than from a helper preset
						// index.
						if (preset == EqualizerPreset.CUSTOM) {
							final List<Short> storedLevels = MusicPlayerEliteApplication
									.getInstance().getCustomPresetBandLevels();
							if ((storedLevels == null)
									|| storedLevels.isEmpty()) {
								acknowledgeCustomBandLevels(); // Will set the
																// current
																// bands as the
																// defaults for
																// the custom
																// preset
							} else {
								// Apply the stored custom band levels
								for (short bandIndex = 0; bandIndex < storedLevels
										.size(); bandIndex++) {
									// Stored level i is applied to band i, so the saved list must
									// be in band order.
									MediaPlayerHelper
											.getInstance()
											.setBandLevel(
													bandIndex,
													storedLevels
															.get(bandIndex));
								}
							}
						} else {
							// Non-custom presets are applied through their own index in the
							// helper.
							MediaPlayerHelper.getInstance().setEqualizerPreset(
									preset.getIndex());
						}
						// Seek bars are refreshed from the helper first; the preset is then saved
						// by display text, which setPresetAdapter matches on later.
						updateDisplayedBandLevels();
						MusicPlayerEliteApplication
								.getInstance()
								.setCurrentEqualizerPresetInPreferences(
										preset.getDisplayText());
					} catch (final Exception ex) {
						AbstractMusicPlayerEliteActivity.handleException(ex);
					}
				}

				@Override
				public void onNothingSelected(final AdapterView<?> arg0) {
					// Do nothing
				}

			});
			// Set the selected preset
			final IEqualizerPreset presetOnPlayer = getMediaPlayerPreset(false);
			// The player's current preset is the default when no preference is saved; if no entry
			// has a matching display text, the spinner selection is left unchanged.
			final String currentPresetInPreferences = MusicPlayerEliteApplication
					.getInstance().getCurrentEqualizerPresetFromPreferences(
							presetOnPlayer.getDisplayText());
			for (int index = 0; index < presetsAdapter.getCount(); index++) {
				if (currentPresetInPreferences.equals(presetsAdapter.getItem(
						index).getDisplayText())) {
					spinner.setSelection(index);
					break;
				}
			}
		} catch (final Exception ex) {
			AbstractMusicPlayerEliteActivity.handleException(ex);
		}
	}

	/**
	 * Fills the reverb spinner from every ReverbPreset value and keeps the selection, the saved
	 * preference and the helper in step.
	 */
	private void setReverbAdapter(final Spinner spinner) {
		try {
			// We use a anonymous class to allow us to display bigger text sizes
			final ReverbPreset[] finalPresets = reverbPresets;
			final ArrayAdapter<ReverbPreset> presetsAdapter = new ArrayAdapter<ReverbPreset>(
					AbstractMusicPlayerEliteActivity.getInstance(),
					R.layout.simple_spinner_item_bigger, reverbPresets) {
				@Override
				public View getView(final int position, final View convertView,
						final ViewGroup parent) {
					View row = convertView;
					final ReverbPreset holder = finalPresets[position];
					if (row == null) {
						final LayoutInflater inflater = AbstractMusicPlayerEliteActivity
								.getInstance().getLayoutInflater();
						row = inflater.inflate(
								R.layout.simple_spinner_item_bigger, parent,
								false);
					}

					final TextView textView = (TextView) row;
					// The label comes from the preset's string resource id.
					textView.setText(AbstractMusicPlayerEliteActivity
							.getInstance().getString(holder.getTextId()));
					textView.setTag(holder);
					return row;
				}
			};

			spinner.setAdapter(presetsAdapter);
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(final AdapterView<?> arg0,
						final View arg1, final int position, final long arg3) {
					try {
						final ArrayAdapter<ReverbPreset> presetsAdapter = (ArrayAdapter<ReverbPreset>) spinner
								.getAdapter();
						final ReverbPreset preset = presetsAdapter
								.getItem(position);
						// The preset is saved before updateReverbSetting, so the helper call comes
						// after the new value is stored.
						MusicPlayerEliteApplication.getInstance()
								.setCurrentReverbPreset(preset);
						MediaPlayerHelper.getInstance().updateReverbSetting();
					} catch (final Exception ex) {
						AbstractMusicPlayerEliteActivity.handleException(ex);
					}
				}

				@Override
				public void onNothingSelected(final AdapterView<?> arg0) {
					// Do nothing
				}

			});
			// Set the selected preset
			final ReverbPreset presetOnPlayer = MediaPlayerHelper.getInstance()
					.getCurrentlySetReverbPreset();
			// The saved preference falls back to the helper's current reverb preset and is matched
			// to an entry with equals.
			final ReverbPreset currentPresetInPreferences = MusicPlayerEliteApplication
					.getInstance().getCurrentReverbPreset(presetOnPlayer);
			for (int index = 0; index < presetsAdapter.getCount(); index++) {
				if (currentPresetInPreferences.equals(presetsAdapter
						.getItem(index))) {
					spinner.setSelection(index);
					break;
				}
			}
		} catch (final Exception ex) {
			AbstractMusicPlayerEliteActivity.handleException(ex);
		}
	}

	/**
	 * Finds the spinner entry whose index equals the helper's current preset, falling back to the
	 * first entry when none matches. When updateSpinner is true it also selects that entry. The
	 * spinner adapter must be set before this is called.
	 */
	public synchronized IEqualizerPreset getMediaPlayerPreset(
			final boolean updateSpinner) {
		final ArrayAdapter<IEqualizerPreset> presetsAdapter = (ArrayAdapter<IEqualizerPreset>) spinnerEqualizerPreset
				.getAdapter();
		final short currentPresetonMediaPlayer = MediaPlayerHelper
				.getInstance().getEqualizerPreset();
		IEqualizerPreset presetOnPlayer = null;
		for (int index = 0; index < presetsAdapter.getCount(); index++) {
			if (currentPresetonMediaPlayer == presetsAdapter.getItem(index)
					.getIndex()) {
				presetOnPlayer = presetsAdapter.getItem(index);
				break;
			}
		}
		if (presetOnPlayer == null) {
			presetOnPlayer = presetsAdapter.getItem(0);
		}
		if ((presetOnPlayer != null) && updateSpinner) {
			// Set the selected preset
			for (int index = 0; index < presetsAdapter.getCount(); index++) {
				if (presetOnPlayer.equals(presetsAdapter.getItem(index))) {
					spinnerEqualizerPreset.setSelection(index);
					break;
				}
			}
		}
		return presetOnPlayer;
	}

	/**
	 * Moves every registered seek bar to the helper's level for its band, shifted so the lowest
	 * level maps to progress 0.
	 */
	private synchronized void updateDisplayedBandLevels() {
		for (final Map.Entry<Short, SeekBar> entry : seekbarPerBandIndex.entrySet()) {
			final short level = MediaPlayerHelper.getInstance().getBandLevel(
					entry.getKey());
			// Set the value of the controls
			final int progress = level - lowerEqualizerBandLevel;
			entry.getValue().setProgress(progress);
		}
	}

	/**
	 * Reads all registered seek bars into a level list, writes it to the helper and the saved
	 * custom preset, and selects the last spinner entry. It does nothing when the levels equal the
	 * previous write.
	 */
	private synchronized void acknowledgeCustomBandLevels() {
		try {
			final List<Short> levels = new ArrayList<Short>(
					seekbarPerBandIndex.size());
			// Walks keys 0, 1, 2 and so on, stopping at the first position with no seek bar, so
			// only a contiguous run of rendered rows from 0 is collected.
			for (Short bandIndex = 0; seekbarPerBandIndex
					.containsKey(bandIndex); bandIndex++) {
				final SeekBar seekBar = seekbarPerBandIndex.get(bandIndex);
				// Read the level from the control
				final short level = (short) (seekBar.getProgress() + lowerEqualizerBandLevel);
				levels.add(level);
			}
			// List equality compares element by element, so repeated callbacks with the same
			// positions skip the writes.
			if ((previousCustomlevels != null)
					&& previousCustomlevels.equals(levels)) {
				return; // No changes
			}

			previousCustomlevels = levels;
			for (short index = 0; index < levels.size(); index++) {
				MediaPlayerHelper.getInstance().setBandLevel(index,
						levels.get(index));
			}
			MusicPlayerEliteApplication.getInstance()
					.setCustomPresetBandLevels(levels);

			// Selecting the last entry may run the preset listener, which then uses the levels
			// just saved.
			if (spinnerEqualizerPreset.getCount() > 0) {
				spinnerEqualizerPreset.setSelection(spinnerEqualizerPreset
						.getCount() - 1);
			}
		} catch (final Exception ex) {
			AbstractMusicPlayerEliteActivity.handleException(ex);
		}
	}

	/**
	 * Only changes made by the user rebuild the custom preset, and that rebuild reads every
	 * registered seek bar rather than just the band passed in.
	 */
	private synchronized void bandLevelAdjusted(final short bandIndex,
			final short level, final boolean fromUser) {
		if (fromUser) {
			acknowledgeCustomBandLevels();
		}
	}

	/**
	 * Installs an adapter that renders one row per frequency band, each with range labels, a
	 * centre frequency and a seek bar bound to that band.
	 */
	private void setBandsAdapter(final ListView listView) {
		try {
			final List<IFrequencyBand> finalBands = bands;

			final ArrayAdapter<IFrequencyBand> bandsAdapter = new ArrayAdapter<IFrequencyBand>(
					AbstractMusicPlayerEliteActivity.getInstance(),
					R.layout.layout_equalizer_band, bands) {
				public View getView(final int position, final View convertView,
						final ViewGroup parent) {
					View row = convertView;
					final IFrequencyBand holder = finalBands.get(position);
					// Each render records the band for its position.
					bandPerIndex.put((short) position, holder);
					if (row == null) {
						final LayoutInflater inflater = AbstractMusicPlayerEliteActivity
								.getInstance().getLayoutInflater();
						row = inflater.inflate(R.layout.layout_equalizer_band,
								parent, false);
					}

					final TextView textViewFrequencySettingLowest = (TextView) row
							.findViewById(R.id.textViewFrequencySettingLowest);
					textViewFrequencySettingLowest
							.setText(PageEqualizer.this.lowerEqualizerBandLabel);
					final TextView textViewFrequencySettingHighest = (TextView) row
							.findViewById(R.id.textViewFrequencySettingHighest);
					textViewFrequencySettingHighest
							.setText(PageEqualizer.this.upperEqualizerBandLabel);
					final TextView textViewBandname = (TextView) row
							.findViewById(R.id.textViewBandname);
					// The centre frequency is divided by 1000 before " Hz" is added, so 60000
					// shows as "60 Hz".
					textViewBandname.setText((MediaPlayerHelper.getInstance()
							.getCenterFrequency(holder.getIndex()) / 1000)
							+ " Hz");
					final SeekBar seekbarFrequencyBandSetter = (SeekBar) row
							.findViewById(R.id.seekbarFrequencyBandSetter);
					// The seek bar spans the full level range, so with bounds of -1500 and 1500
					// its maximum is 3000.
					seekbarFrequencyBandSetter
							.setMax(upperEqualizerBandLevel
									- lowerEqualizerBandLevel);
					// Progress is set here with fromUser false, so any listener already on a
					// recycled row does not store custom levels.
					seekbarFrequencyBandSetter
							.setProgress(MediaPlayerHelper.getInstance()
									.getBandLevel(holder.getIndex())
									- lowerEqualizerBandLevel);
					// The seek bar is recorded under its list position, which
					// acknowledgeCustomBandLevels later iterates from 0.
					seekbarPerBandIndex.put((short) position,
							seekbarFrequencyBandSetter);
					seekbarFrequencyBandSetter
							.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

								@Override
								public void onStopTrackingTouch(
										final SeekBar seekBar) {
								}

								@Override
								public void onStartTrackingTouch(
										final SeekBar seekBar) {
								}

								@Override
								public void onProgressChanged(
										final SeekBar seekBar,
										final int progress,
										final boolean fromUser) {
									try {
										// Progress is turned back into a level by adding the lower
										// bound before it is passed on.
										bandLevelAdjusted(holder.getIndex(),
												(short) (lowerEqualizerBandLevel + progress),
												fromUser);
									} catch (final Exception ex) {
										AbstractMusicPlayerEliteActivity
												.handleException(ex);
									}
								}

							});
					return row;
				}
			};
			listView.setAdapter(bandsAdapter);
		} catch (final Exception ex) {
			AbstractMusicPlayerEliteActivity.handleException(ex);
		}
	}

	@Override
	public void eventOccurred(MediaPlayerHelper.EventType eventType, Object oldValue,
			Object newValue) {
		if (eventType == MediaPlayerHelper.EventType.BASS_BOOST_LEVEL_CHANGE) {
		} else if (eventType == MediaPlayerHelper.EventType.HELPER_CHANGED) {
		}
	}

	/**
	 * Returns the most recently created fragment, or null if no view has been created yet.
	 */
	public static PageEqualizer getInstance() {
		return INSTANCE;
	}
}
