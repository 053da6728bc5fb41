/*
 * Base activity for screens with shuffle, previous, play/pause, next and repeat buttons plus
 * optional seek and duration labels. A subclass calls onCreate(Bundle, int) with its layout. Each
 * button click forwards a command to the MediaPlayerHelper singleton, and the buttons are
 * repainted from helper state when the helper reports events through eventOccurred. redrawForm
 * repaints every control at once, while the draw methods and updateTrackInformation repaint single
 * parts and can be overridden.
 */
package za.torridor.musicplayer.generics;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import za.torridor.musicplayer.R;
import za.torridor.musicplayer.generics.AbstractMusicPlayerEliteActivity.SmartOnClickListener;
import za.torridor.musicplayer.generics.MediaPlayerHelper.EventType;
import za.torridor.musicplayer.generics.MediaPlayerHelper.IMediaPlayerHelperListener;
import za.torridor.musicplayer.generics.MediaPlayerHelper.TrackDescription;

abstract public class ActivityWithPlaylistControls extends FragmentActivity implements IMediaPlayerHelperListener
{
	private Button buttonNextTrack;
	private Button buttonPlayPause;
	private Button buttonPreviousTrack, buttonRepeatMode, buttonShuffle;

	/**
	 * Taken once when the activity object is built; click handlers and draw methods read player
	 * state through it.
	 */
	protected MediaPlayerHelper helper = MediaPlayerHelper.getInstance();
	/**
	 * Null when the layout lacks these views; updateTrackInformation and eventOccurred check for
	 * that before use.
	 */
	TextView textViewTrackSeekInformation, textViewTrackDurationInformation;


	/**
	 * Overload that takes the layout id. All five buttons must exist in that layout, because
	 * listeners are attached to them without null checks.
	 */
	public void onCreate(Bundle savedInstanceState, int layout)
	{
		super.onCreate(savedInstanceState);

		setContentView(layout);

		buttonShuffle = (Button) findAndAddToAllViews(R.id.buttonShuffle);
		buttonPreviousTrack = (Button) findAndAddToAllViews(R.id.buttonPreviousTrack);
		buttonPlayPause = (Button) findAndAddToAllViews(R.id.buttonPlayPause);
		buttonNextTrack = (Button) findAndAddToAllViews(R.id.buttonNextTrack);
		buttonRepeatMode = (Button) findAndAddToAllViews(R.id.buttonRepeatMode);

		textViewTrackSeekInformation = (TextView) findAndAddToAllViews(R.id.textViewTrackSeekInformation);
		textViewTrackDurationInformation = (TextView) findAndAddToAllViews(R.id.textViewTrackDurationInformation);

		// Click handlers only send commands to the helper; none repaints its button, so the images
		// change through the draw methods.
		buttonPlayPause.setOnClickListener(new SmartOnClickListener() {
			public void processClick(View v)
			{
				helper.togglePlayStatus(true, null);
			}
		});

		buttonShuffle.setOnClickListener(new SmartOnClickListener() {
			public void processClick(View v)
			{
				helper.toggleShuffle(null);
			}
		});

		buttonRepeatMode.setOnClickListener(new SmartOnClickListener() {
			public void processClick(View v)
			{
				helper.toggleRepeatMode(null);
			}
		});

		buttonPreviousTrack.setOnClickListener(new SmartOnClickListener() {
			public void processClick(View v)
			{
				helper.playPreviousTrack(true, true);
			}
		});

		buttonNextTrack.setOnClickListener(new SmartOnClickListener() {
			public void processClick(View v)
			{
				helper.playNextTrack(true);
			}
		});
	}


	/**
	 * Repaints the three toggle buttons, then the track labels from the helper's current track
	 * description, which may be null.
	 */
	protected synchronized void redrawForm()
	{
		drawShuffle();
		drawRepeat();
		drawPlayPause();
		updateTrackInformation(MediaPlayerHelper.getInstance().getCurrentTrackDescriptionDynamic());
	}


	protected synchronized void drawShuffle()
	{
		boolean activeMode = helper.isShuffleActive();

		AbstractMusicPlayerEliteActivity.setBackgroundSafely(
				buttonShuffle,
				getResources().getDrawable(
						(activeMode) ? R.drawable.button_selector_shuffle_active
								: R.drawable.button_selector_shuffle_inactive));
	}


	protected synchronized void drawRepeat()
	{
		RepeatMode activeMode = helper.getRepeatMode();
		int drawable = R.drawable.button_selector_repeat_inactive;
		// Any mode other than ONE or ALL, including null, keeps the inactive image.
		if (activeMode == RepeatMode.ONE)
			drawable = R.drawable.button_selector_repeat_one_active;
		else if (activeMode == RepeatMode.ALL)
			drawable = R.drawable.button_selector_repeat_all_active;

		AbstractMusicPlayerEliteActivity.setBackgroundSafely(buttonRepeatMode, getResources().getDrawable(drawable));
	}


	protected synchronized void drawPlayPause()
	{
		// Only PLAYING shows the pause image; every other play mode shows play.
		boolean activeMode = helper.getPlayMode() == PlayMode.PLAYING;

		AbstractMusicPlayerEliteActivity.setBackgroundSafely(
				buttonPlayPause,
				getResources().getDrawable(
						(activeMode) ? R.drawable.button_selector_pause : R.drawable.button_selector_play));
	}


	public void eventOccurred(EventType eventType, Object oldValue, Object newValue)
	{
		// These four types are not drawn here; an overriding subclass handles them after calling
		// this method.
		if (eventType == EventType.SHUFFLE_STATUS_CHANGE || eventType == EventType.PLAY_STATUS_CHANGE
				|| eventType == EventType.REPEAT_STATUS_CHANGE || eventType == EventType.TRACK_START_EVENT)
			return;

		// Seek events update the seek view when the layout has one; HELPER_CHANGED redraws.
		if ((textViewTrackSeekInformation != null)
				&& (eventType == MediaPlayerHelper.EventType.TRACK_SEEK_STATUS_CHANGE))
		{
			// Non-Integer payloads are ignored, and the label keeps its last value.
			if (newValue instanceof Integer)
			{
				int position = (Integer) newValue;
				textViewTrackSeekInformation.setText(printDuration(position));
			}
		}
		else if (eventType == EventType.HELPER_CHANGED)
			redrawForm();
	}


	protected void updateTrackInformation(TrackDescription data)
	{
		// Both labels have to exist; a layout with only one of them gets no timing text.
		if ((textViewTrackSeekInformation != null) && (this.textViewTrackDurationInformation != null))
		{
			if (data != null)
			{
				// A new track resets the position display; seek events then move it forward.
				textViewTrackSeekInformation.setText("00:00");

				// A duration of zero or less leaves the duration label empty instead of showing
				// "00:00".
				if (data.getTotalDuratation() > 0)
				{
					textViewTrackDurationInformation.setText(printDuration(data.getTotalDuratation()));
				}
				else
				{
					textViewTrackDurationInformation.setText("");
				}
			}
			else
			{
				textViewTrackSeekInformation.setText("");
				textViewTrackDurationInformation.setText("");
			}
		}
	}


	/**
	 * Formats as mm:ss with whole minutes and truncated seconds, the same way as
	 * FormatHelper.printDuration. For example, 125999 ms gives 2 minutes and 5 seconds, "02:05".
	 */
	private static String printDuration(int milliseconds)
	{
		int minutes = milliseconds / (1000 * 60);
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

	
	/**
	 * Returns the view from the activity's content, or null when the id is absent.
	 */
	protected View findAndAddToAllViews(int id)
	{
		return findViewById(id);
	}

	
	protected View findAndAddToAllViews(View viewRoot, int id)
	{
		return viewRoot.findViewById(id);
	}

}
