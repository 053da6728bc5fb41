/*
 * Gives fragments a shared set of playback controls. A subclass passes its own layout to
 * onCreateViewCustom, which finds the shuffle, previous, play/pause, next and repeat buttons and
 * two time labels, and sends each button click to the MediaPlayerHelper singleton. The draw
 * methods set button backgrounds from the helper's shuffle, repeat and play state, and set the
 * labels from its current track. Only onCreateViewCustom fills the view fields, so it must run
 * before any drawing. Helper events arrive in eventOccurred, which updates the elapsed-time label
 * on seek changes and redraws the whole form when the helper itself changes.
 */
package za.torridor.musicplayer.generics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import za.torridor.musicplayer.R;

public abstract class FragmentWithPlaylistControls extends AbstractMusicPlayerEliteFragment implements
		MediaPlayerHelper.IMediaPlayerHelperListener {

	// buttons
	private Button buttonShuffle;
	private Button buttonPreviousTrack;
	private Button buttonPlayPause;
	private Button buttonNextTrack;
	private Button buttonRepeatMode;
	TextView textViewTrackSeekInformation;
	TextView textViewTrackDurationInformation;
	
	/**
	 * Inflates the subclass layout without attaching it to the container, collects the controls
	 * through findAndAddToAllViews, wires their clicks and returns the inflated root.
	 */
	protected View onCreateViewCustom(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId) {
		final View rootView = inflater.inflate(layoutId, container, false);
		// define interactable items
		// buttons
		buttonShuffle = (Button) findAndAddToAllViews(rootView, R.id.buttonShuffle);
		buttonPreviousTrack = (Button) findAndAddToAllViews(rootView, R.id.buttonPreviousTrack);
		buttonPlayPause = (Button) findAndAddToAllViews(rootView, R.id.buttonPlayPause);
		buttonNextTrack = (Button) findAndAddToAllViews(rootView, R.id.buttonNextTrack);
		buttonRepeatMode = (Button) findAndAddToAllViews(rootView, R.id.buttonRepeatMode);
		textViewTrackSeekInformation = (TextView) findAndAddToAllViews(rootView, R.id.textViewTrackSeekInformation);
		textViewTrackDurationInformation = (TextView) findAndAddToAllViews(rootView, R.id.textViewTrackDurationInformation);
		
		// set event handlers
		buttonPlayPause.setOnClickListener(new AbstractMusicPlayerEliteActivity.SmartOnClickListener() {
			@Override
			public void processClick(View v) {
				MediaPlayerHelper.getInstance().togglePlayStatus(true, null);
			}
		});
		buttonShuffle.setOnClickListener(new AbstractMusicPlayerEliteActivity.SmartOnClickListener() {
			@Override
			public void processClick(View v) {
				MediaPlayerHelper.getInstance().toggleShuffle(null);
			}
		});
		buttonRepeatMode.setOnClickListener(new AbstractMusicPlayerEliteActivity.SmartOnClickListener() {
			@Override
			public void processClick(View v) {
				MediaPlayerHelper.getInstance().toggleRepeatMode(null);
			}
		});
		buttonPreviousTrack.setOnClickListener(new AbstractMusicPlayerEliteActivity.SmartOnClickListener() {
			@Override
			public void processClick(View v) {
				MediaPlayerHelper.getInstance().playPreviousTrack(true, true);
			}
		});
		buttonNextTrack.setOnClickListener(new AbstractMusicPlayerEliteActivity.SmartOnClickListener() {
			@Override
			public void processClick(View v) {
				MediaPlayerHelper.getInstance().playNextTrack(true);
			}
		});
		return rootView;
	}
	
	/**
	 * Refreshes the three toggle buttons, then the time labels from the helper's current track; a
	 * null track blanks both labels.
	 */
	protected synchronized void redrawForm() {
		drawShuffle();
		drawRepeat();
		drawPlayPause();
		updateTrackInformation(MediaPlayerHelper.getInstance().getCurrentTrackDescriptionDynamic());
	}
	
	protected synchronized void drawShuffle() {
		final boolean shuffleActive = MediaPlayerHelper.getInstance().isShuffleActive();
		AbstractMusicPlayerEliteActivity.setBackgroundSafely(buttonShuffle, getResources().getDrawable(
				shuffleActive ? R.drawable.button_selector_shuffle_active : R.drawable.button_selector_shuffle_inactive));
	}

	protected synchronized void drawRepeat() {
		final RepeatMode repeatMode = MediaPlayerHelper.getInstance().getRepeatMode();
		int drawableId = R.drawable.button_selector_repeat_inactive;
		// ONE and ALL each get their own active drawable; any other mode, null included, keeps the
		// inactive one.
		if (repeatMode == RepeatMode.ONE) {
			drawableId = R.drawable.button_selector_repeat_one_active;
		} else if (repeatMode == RepeatMode.ALL) {
			drawableId = R.drawable.button_selector_repeat_all_active;
		}
		AbstractMusicPlayerEliteActivity.setBackgroundSafely(buttonRepeatMode,
				getResources().getDrawable(drawableId));
	}
	
	protected synchronized void drawPlayPause() {
		// Only PLAYING shows the pause image; every other play mode shows play.
		final boolean isTrackPlaying = MediaPlayerHelper.getInstance().getPlayMode() == PlayMode.PLAYING;
		AbstractMusicPlayerEliteActivity.setBackgroundSafely(buttonPlayPause, getResources().getDrawable(
				isTrackPlaying ? R.drawable.button_selector_pause : R.drawable.button_selector_play));
	}
	
	/*------------------------------------------------------------------------------------------------ 
	 * Screen helpers
	 ------------------------------------------------------------------------------------------------*/
	
	@Override
	public void eventOccurred(MediaPlayerHelper.EventType eventType, Object oldValue, Object newValue) {
		// shuffle, play, repeat and track start changes are ignored here
		if (eventType != MediaPlayerHelper.EventType.SHUFFLE_STATUS_CHANGE
				&& eventType != MediaPlayerHelper.EventType.PLAY_STATUS_CHANGE
				&& eventType != MediaPlayerHelper.EventType.REPEAT_STATUS_CHANGE
				&& eventType != MediaPlayerHelper.EventType.TRACK_START_EVENT) {
			// After the filter above, a seek event updates the elapsed label when that label
			// exists. Any other remaining event redraws the form only when it is HELPER_CHANGED,
			// and the rest are dropped.
			if (textViewTrackSeekInformation == null
					|| eventType != MediaPlayerHelper.EventType.TRACK_SEEK_STATUS_CHANGE) {
				if (eventType == MediaPlayerHelper.EventType.HELPER_CHANGED) {
					redrawForm();
				}
			} else if (newValue instanceof Integer) {
				// The new value is read as a position in milliseconds; a non-Integer value leaves
				// the label unchanged.
				int position = (Integer) newValue;
				textViewTrackSeekInformation.setText(printDuration(position));
			}
		}
	}
	
	/**
	 * Does nothing unless both labels exist. With a track, elapsed time resets to 00:00 and the
	 * total shows only when it is positive, so a zero or unknown length leaves the total blank;
	 * with no track, both labels are cleared.
	 */
	protected void updateTrackInformation(final MediaPlayerHelper.TrackDescription data) {
		if (textViewTrackSeekInformation != null && textViewTrackDurationInformation != null) {
			if (data != null) {
				textViewTrackSeekInformation.setText("00:00");
				if (data.getTotalDuratation() > 0) {
					textViewTrackDurationInformation.setText(printDuration(data.getTotalDuratation()));
				} else {
					textViewTrackDurationInformation.setText("");
				}
			} else {
				textViewTrackSeekInformation.setText("");
				textViewTrackDurationInformation.setText("");
			}
		}
	}

	/**
	 * Formats milliseconds as minutes:seconds, padding each part to at least two digits and
	 * dropping leftover milliseconds: 125999 gives 2 minutes and 5 seconds, shown as "02:05".
	 * Minutes are not folded into hours, so 6000000 gives "100:00".
	 */
	private static String printDuration(final int milliseconds) {
		final int minutes = milliseconds / 60000;
		String minutesDisplay = Integer.toString(minutes);
		if (minutesDisplay.length() == 1) {
			minutesDisplay = "0" + minutesDisplay;
		}
		final int remainingTime = milliseconds % 60000;
		final int seconds = remainingTime / 1000;
		String secondsDisplay = Integer.toString(seconds);
		if (secondsDisplay.length() == 1) {
			secondsDisplay = "0" + secondsDisplay;
		}
		return minutesDisplay + ":" + secondsDisplay;
	}
	
}
