/*
 * Shows a now-playing screen above the lock screen, with the playback buttons inherited from
 * ActivityWithPlaylistControls plus a track counter and a title. onCreate builds the layout
 * through the base class, registers with the MediaPlayerHelper singleton and draws the current
 * state once. After that, eventOccurred redraws only the part that matches each player event.
 * onDestroy undoes the registration made in onCreate.
 */
package za.torridor.musicplayer.activities;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import za.torridor.musicplayer.R;
import za.torridor.musicplayer.generics.ActivityWithPlaylistControls;
import za.torridor.musicplayer.generics.MediaLibraryHelper;
import za.torridor.musicplayer.generics.MediaPlayerHelper;
import za.torridor.musicplayer.generics.MediaPlayerHelper.EventType;
import za.torridor.musicplayer.generics.MediaPlayerHelper.TrackDescription;

public class WidgetLockScreen extends ActivityWithPlaylistControls
{

	/**
	 * Last track description shown, after the library lookup; null when no track is reported.
	 */
	TrackDescription currentTrack = null;

	private TextView textViewTrackNumberInformation;
	TextView textViewTrackTitle;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.layout.widget_lockscreen_nowplaying);

		// Allow the activity to appear when device was locked
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		// Dismiss the keyguard when the activity is shown
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		textViewTrackNumberInformation = (TextView) findAndAddToAllViews(R.id.textViewTrackNumberInformation);
		textViewTrackTitle = (TextView) findAndAddToAllViews(R.id.textViewTrackTitle);

		// Registration happens before the first draw, so redrawForm reads the helper's current
		// state and later changes arrive as events.
		MediaPlayerHelper.getInstance().registerListener(this);
		redrawForm();
	}

	@Override
	public synchronized void eventOccurred(EventType eventType, Object oldValue, Object newValue)
	{
		// The base call handles seek events; the four types it skips are drawn here.
		super.eventOccurred(eventType, oldValue, newValue);
		if (eventType == EventType.SHUFFLE_STATUS_CHANGE)
		{
			drawShuffle();
		}
		else if (eventType == EventType.PLAY_STATUS_CHANGE)
		{
			drawPlayPause();
		}
		else if (eventType == EventType.REPEAT_STATUS_CHANGE)
		{
			drawRepeat();
		}
		else if (eventType == EventType.TRACK_START_EVENT)
		{
			TrackDescription data = (TrackDescription) newValue;
			updateTrackInformation(data);
		}
		else if (eventType == EventType.HELPER_CHANGED)
			redrawForm();

	}

	@Override
	protected void updateTrackInformation(TrackDescription data)
	{
		super.updateTrackInformation(data);

		currentTrack = data;
		if (data != null)
		{
			currentTrack = MediaLibraryHelper.getInstance().attemptToExtractInformation(currentTrack);
			// The index is zero-based, so index 2 of 10 tracks shows "3/10".
			String tracknumberInformation = (currentTrack.getTrackIndex() + 1) + "/" + currentTrack.getTrackCount();
			textViewTrackNumberInformation.setText(tracknumberInformation);
			textViewTrackTitle.setText(currentTrack.getMainText());
		}
		else
		{
			// Both labels are cleared so no stale title remains when the player reports no track.
			textViewTrackNumberInformation.setText("");
			textViewTrackTitle.setText("");
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		helper.deregisterListener(this);
	}
}
