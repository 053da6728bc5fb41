/*
 * Robolectric tests of playback as the user sees and drives it: the Now Playing and current-list
 * pages, the service notification, the lock screen widget, headset and audio focus events, and the
 * repeat and shuffle modes. Each test starts with three songs and plays through clicks. It checks
 * player state together with what the views show, reading button drawables, row colours and text
 * through shadows. Playback time is advanced by idling the main looper, and TRACK_DURATION from
 * the base class sets how far to skip to pass a track's end.
 */
package za.torridor.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import za.torridor.musicplayer.activities.PageLibrary;
import za.torridor.musicplayer.activities.WidgetLockScreen;
import za.torridor.musicplayer.generics.ITrackInformation;
import za.torridor.musicplayer.generics.PlayMode;
import za.torridor.musicplayer.generics.RepeatMode;
import za.torridor.musicplayer.generics.TabHelper;

public class PlaybackTest extends AppTestBase
{
	/**
	 * Returns the resource id the button's background drawable was built from, so a test can tell
	 * which selector, such as play or pause, the button shows.
	 */
	private static int background(final int pageIndex, final int buttonId)
	{
		return shadowOf(((Button) page(pageIndex).getView().findViewById(buttonId)).getBackground()).getCreatedFromResId();
	}

	@Test
	public void controlsActOnThePlayerAndShowItsState() throws Exception
	{
		startWithThreeSongs();
		final int nowPlaying = TabHelper.NOW_PLAYING_INDEX;
		click(nowPlaying, R.id.buttonPlayPause);
		assertEquals(PlayMode.PLAYING, player().getPlayMode());
		// While playing, the play/pause button shows the pause selector.
		assertEquals(R.drawable.button_selector_pause, background(nowPlaying, R.id.buttonPlayPause));
		final int first = player().getCurrentTrackIndex();

		// Next then Previous, pressed right after the track starts, returns to the first index.
		click(nowPlaying, R.id.buttonNextTrack);
		assertTrue(player().getCurrentTrackIndex() != first);
		click(nowPlaying, R.id.buttonPreviousTrack);
		assertEquals(first, player().getCurrentTrackIndex());

		// The play/pause button on the current-list page pauses the same player, and the Now
		// Playing button follows.
		click(TabHelper.SONG_LIST_INDEX, R.id.buttonPlayPause);
		assertEquals(PlayMode.PAUSED, player().getPlayMode());
		assertEquals(R.drawable.button_selector_play, background(nowPlaying, R.id.buttonPlayPause));

		// Shuffle set on one page shows as active on the other page's button.
		click(nowPlaying, R.id.buttonShuffle);
		assertTrue(player().isShuffleActive());
		assertEquals(R.drawable.button_selector_shuffle_active, background(TabHelper.SONG_LIST_INDEX, R.id.buttonShuffle));

		// Repeat starts at OFF, so the first click gives ALL and the second ONE.
		click(nowPlaying, R.id.buttonRepeatMode);
		assertEquals(R.drawable.button_selector_repeat_all_active, background(nowPlaying, R.id.buttonRepeatMode));
		click(nowPlaying, R.id.buttonRepeatMode);
		assertEquals(RepeatMode.ONE, player().getRepeatMode());
		assertEquals(R.drawable.button_selector_repeat_one_active, background(nowPlaying, R.id.buttonRepeatMode));

		// Shuffle and repeat mode are kept across a restart and shown again.
		restartApp();
		assertTrue(player().isShuffleActive());
		assertEquals(RepeatMode.ONE, player().getRepeatMode());
		assertEquals(R.drawable.button_selector_shuffle_active, background(nowPlaying, R.id.buttonShuffle));
	}

	/**
	 * Builds the row view afresh from the adapter, with a null convert view, and reads its colour;
	 * this fails with a cast error if the background is not a plain colour.
	 */
	private static int rowColour(final ListView list, final int position)
	{
		return ((ColorDrawable) list.getAdapter().getView(position, null, list).getBackground()).getColor();
	}

	private static ListView currentList()
	{
		return (ListView) page(TabHelper.SONG_LIST_INDEX).getView().findViewById(R.id.listViewItems);
	}

	private static void tapCurrentListRow(final int position) throws Exception
	{
		// No child view is passed and the position doubles as the row id.
		currentList().performItemClick(null, position, position);
		waitFor(() -> true);
	}

	private static String text(final int pageIndex, final int viewId)
	{
		return ((TextView) page(pageIndex).getView().findViewById(viewId)).getText().toString();
	}

	@Test
	public void currentListPlaysTheTappedSongAndMarksIt() throws Exception
	{
		final List<File> songs = startWithThreeSongs();
		click(TabHelper.NOW_PLAYING_INDEX, R.id.buttonPlayPause);
		assertEquals("3 songs", text(TabHelper.SONG_LIST_INDEX, R.id.textViewItemCount));

		tapCurrentListRow(1);
		assertEquals(1, player().getCurrentTrackIndex());
		assertEquals(PlayMode.PLAYING, player().getPlayMode());
		// The number is one-based: index 1 of 3 shows as 2/3.
		assertEquals("2/3", text(TabHelper.SONG_LIST_INDEX, R.id.textViewTrackNumberInformation));
		// The colour of the playing row; the pause below turns the same row to the paused colour.
		assertEquals(0xFFA5D6A7, rowColour(currentList(), 1));
		click(TabHelper.SONG_LIST_INDEX, R.id.buttonPlayPause);
		assertEquals(0xFFFFE082, rowColour(currentList(), 1));

		final List<ITrackInformation> tracks = player().getCurrentTrackList().getTracks();
		// The file behind index 2 is deleted, so tapping that row cannot play it.
		new File(tracks.get(2).getFilePath()).delete();
		tapCurrentListRow(2);
		assertTrue(tracks.get(2).skipTrack());
		// The row of the track that could not play takes the skip colour.
		assertEquals(0xFFEF9A9A, rowColour(currentList(), 2));
		// The player moved on to the next song that plays
		assertEquals(0, player().getCurrentTrackIndex());
		// Index 2 is the last row, so the next song that plays is index 0, which now has the
		// playing colour.
		assertEquals(0xFFA5D6A7, rowColour(currentList(), 0));
	}

	@Test
	public void nowPlayingShowsTheTrackAndFollowsIt() throws Exception
	{
		final List<File> songs = startWithThreeSongs();
		// A bundled drawable is copied into the songs' folder as cover.png, which the page then
		// shows as the cover art.
		try (InputStream in = app.getResources().openRawResource(R.drawable.icon_songs))
		{
			Files.copy(in, new File(songs.get(0).getParentFile(), "cover.png").toPath());
		}
		// Started from the Library page; the time moves once Now Playing shows
		assertTrue(activity.isLibraryActive());
		click(TabHelper.NOW_PLAYING_INDEX, R.id.buttonPlayPause);
		activity.changeToNowPlayingView();
		final ITrackInformation track = player().getCurrentTrackDynamic();
		assertEquals((player().getCurrentTrackIndex() + 1) + "/3", text(TabHelper.NOW_PLAYING_INDEX, R.id.textViewTrackNumberInformation));
		assertEquals(track.getTrackName(), text(TabHelper.NOW_PLAYING_INDEX, R.id.textViewTrackTitle));
		assertEquals(track.getAlbumInformation().getAlbumName(), text(TabHelper.NOW_PLAYING_INDEX, R.id.buttonAlbum));
		// The track length, shown as minutes and seconds.
		assertEquals("03:20", text(TabHelper.NOW_PLAYING_INDEX, R.id.textViewTrackDurationInformation));
		final ImageView cover = (ImageView) page(TabHelper.NOW_PLAYING_INDEX).getView().findViewById(R.id.imageViewTrackImage);
		assertTrue(shadowOf(((BitmapDrawable) cover.getDrawable()).getBitmap()).getCreatedFromPath().endsWith("cover.png"));

		// Idling 2100 ms rather than exactly 2000 makes sure the update due at two seconds has
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		final SeekBar seekBar = (SeekBar) page(TabHelper.NOW_PLAYING_INDEX).getView().findViewById(R.id.seekbarTrackSeeker);
		assertTrue(seekBar.getProgress() >= 2000);
		assertEquals("00:02", text(TabHelper.NOW_PLAYING_INDEX, R.id.textViewTrackSeekInformation));
		// A user-made progress change to 60000 seeks the player to 60 s, checked to within 100 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
		waitFor(() -> true);
		assertEquals(60000, player().getCurrentTrackDurationRisky(), 100);

		// The artist button opens the library on that artist; Back returns to Now Playing.
		click(TabHelper.NOW_PLAYING_INDEX, R.id.buttonArtist);
		assertTrue(activity.isLibraryActive());
		assertEquals(track.getAlbumInformation().getArtistName(), PageLibrary.getInstance().getSelection().getData());
		activity.onBackPressed();
		waitFor(() -> true);
		assertTrue(activity.isNowPlayingActive());

		new File(songs.get(0).getParentFile(), "cover.png").delete();
		click(TabHelper.NOW_PLAYING_INDEX, R.id.buttonNextTrack);
		// The default art, ic_launcher_web, is 128 pixels wide; the page's views were made anew on return
		final ImageView art = (ImageView) page(TabHelper.NOW_PLAYING_INDEX).getView().findViewById(R.id.imageViewTrackImage);
		assertEquals(128, ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void playbackRunsInTheServiceWithItsNotification() throws Exception
	{
		startWithThreeSongs();
		click(TabHelper.NOW_PLAYING_INDEX, R.id.buttonPlayPause);
		// Play starts the service with MAIN_ACTION; Robolectric only records the intent, so the
		// test builds the service from it and runs its start command.
		final Intent start = shadowOf(app).getNextStartedService();
		assertEquals(MediaPlayerProtectorService.Constants.ACTION.MAIN_ACTION, start.getAction());
		final MediaPlayerProtectorService service = Robolectric.buildService(MediaPlayerProtectorService.class, start).create()
				.startCommand(0, 1).get();
		final Notification notification = shadowOf(service).getLastForegroundNotification();
		final ITrackInformation track = player().getCurrentTrackDynamic();
		// The notification's title and text are the track's main and sub text.
		assertEquals(track.getMainText(), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(track.getSubText(), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		final int first = player().getCurrentTrackIndex();
		// The notification's actions are used by position: 2 is next, 0 previous, 1 play/pause and
		// 3 closes, which stops the service.
		send(service, notification.actions[2]);
		assertTrue(player().getCurrentTrackIndex() != first);
		send(service, notification.actions[0]);
		assertEquals(first, player().getCurrentTrackIndex());
		send(service, notification.actions[1]);
		assertEquals(PlayMode.PAUSED, player().getPlayMode());
		send(service, notification.actions[3]);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void notificationComesBackAfterItsCloseStoppedTheService() throws Exception
	{
		startWithThreeSongs();
		click(TabHelper.NOW_PLAYING_INDEX, R.id.buttonPlayPause);
		// The service is created and then closed from its own notification, as a user dismissing
		// playback would.
		final ServiceController<MediaPlayerProtectorService> closed = Robolectric.buildService(MediaPlayerProtectorService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		send(closed.get(), shadowOf(closed.get()).getLastForegroundNotification().actions[3]);
		closed.destroy();

		// Clearing the recorded intents makes sure only those from the next pause and play are
		// read; other actions are skipped until MAIN_ACTION shows.
		shadowOf(app).clearStartedServices();
		click(TabHelper.NOW_PLAYING_INDEX, R.id.buttonPlayPause);
		click(TabHelper.NOW_PLAYING_INDEX, R.id.buttonPlayPause);
		Intent main = shadowOf(app).getNextStartedService();
		while (!MediaPlayerProtectorService.Constants.ACTION.MAIN_ACTION.equals(main.getAction()))
		{
			main = shadowOf(app).getNextStartedService();
		}
		// A new service started by MAIN_ACTION puts up the notification again for the current
		// track.
		final MediaPlayerProtectorService service = Robolectric.buildService(MediaPlayerProtectorService.class, main).create()
				.startCommand(0, 1).get();
		assertEquals(player().getCurrentTrackDynamic().getMainText(),
				shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
	}

	/**
	 * Delivers the intent saved in the action's PendingIntent straight to onStartCommand, with
	 * start id 2, as the system would when the action is tapped.
	 */
	private static void send(final MediaPlayerProtectorService service, final Notification.Action action) throws Exception
	{
		service.onStartCommand(shadowOf(action.actionIntent).getSavedIntent(), 0, 2);
		waitFor(() -> true);
	}

	@Test
	public void lockScreenShowsTheTrackAndItsControlsWork() throws Exception
	{
		startWithThreeSongs();
		click(TabHelper.NOW_PLAYING_INDEX, R.id.buttonPlayPause);
		// The lock screen activity is built separately but drives the same player and shows its
		// track.
		final WidgetLockScreen lockScreen = Robolectric.buildActivity(WidgetLockScreen.class).setup().get();
		final TextView number = (TextView) lockScreen.findViewById(R.id.textViewTrackNumberInformation);
		final TextView title = (TextView) lockScreen.findViewById(R.id.textViewTrackTitle);
		assertEquals((player().getCurrentTrackIndex() + 1) + "/3", number.getText().toString());
		assertEquals(player().getCurrentTrackDynamic().getTrackName(), title.getText().toString());

		final int first = player().getCurrentTrackIndex();
		lockScreen.findViewById(R.id.buttonNextTrack).performClick();
		waitFor(() -> true);
		assertEquals(player().getCurrentTrackDynamic().getTrackName(), title.getText().toString());
		assertTrue(player().getCurrentTrackIndex() != first);
		lockScreen.findViewById(R.id.buttonPreviousTrack).performClick();
		waitFor(() -> true);
		assertEquals(first, player().getCurrentTrackIndex());
		lockScreen.findViewById(R.id.buttonPlayPause).performClick();
		waitFor(() -> true);
		assertEquals(PlayMode.PAUSED, player().getPlayMode());
		assertEquals(R.drawable.button_selector_play,
				shadowOf(lockScreen.findViewById(R.id.buttonPlayPause).getBackground()).getCreatedFromResId());
		// From a fresh start, one shuffle click turns shuffle on and one repeat click moves OFF to
		// ALL.
		lockScreen.findViewById(R.id.buttonShuffle).performClick();
		lockScreen.findViewById(R.id.buttonRepeatMode).performClick();
		waitFor(() -> true);
		assertTrue(player().isShuffleActive());
		assertEquals(RepeatMode.ALL, player().getRepeatMode());
	}

	@Test
	public void headsetUnplugAndFocusLossPause() throws Exception
	{
		startWithThreeSongs();
		click(TabHelper.NOW_PLAYING_INDEX, R.id.buttonPlayPause);
		// A headset-plug broadcast with state 0 is an unplug.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		waitFor(() -> true);
		assertEquals(PlayMode.PAUSED, player().getPlayMode());

		click(TabHelper.NOW_PLAYING_INDEX, R.id.buttonPlayPause);
		assertEquals(PlayMode.PLAYING, player().getPlayMode());
		// The listener from the app's last audio focus request is called directly: a transient
		// loss pauses and a gain resumes.
		final AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
				.getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(PlayMode.PAUSED, player().getPlayMode());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(PlayMode.PLAYING, player().getPlayMode());
	}

	@Test
	public void endOfListStopsWithRepeatOffAndWrapsWithRepeatAll() throws Exception
	{
		startWithThreeSongs();
		click(TabHelper.NOW_PLAYING_INDEX, R.id.buttonPlayPause);
		// Row 2 is the last track; idling past its length with repeat off leaves the player
		// NOT_PLAYING.
		tapCurrentListRow(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_DURATION + 1000));
		waitFor(() -> true);
		assertEquals(PlayMode.NOT_PLAYING, player().getPlayMode());

		// With repeat ALL, play starts again from index 0.
		click(TabHelper.NOW_PLAYING_INDEX, R.id.buttonRepeatMode);
		click(TabHelper.NOW_PLAYING_INDEX, R.id.buttonPlayPause);
		assertEquals(0, player().getCurrentTrackIndex());
		tapCurrentListRow(2);
		assertEquals(PlayMode.PLAYING, player().getPlayMode());
		// With repeat ALL the end of the last track wraps to index 0 and keeps playing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_DURATION + 1000));
		waitFor(() -> true);
		assertEquals(PlayMode.PLAYING, player().getPlayMode());
		assertEquals(0, player().getCurrentTrackIndex());
	}

	@Test
	public void previousGoesBackEarlyInATrackAndRestartsItLater() throws Exception
	{
		startWithThreeSongs();
		click(TabHelper.NOW_PLAYING_INDEX, R.id.buttonPlayPause);
		tapCurrentListRow(1);
		// Pressed right after the track starts, Previous moves to the track before.
		click(TabHelper.NOW_PLAYING_INDEX, R.id.buttonPreviousTrack);
		assertEquals(0, player().getCurrentTrackIndex());

		tapCurrentListRow(1);
		// Five seconds in, Previous restarts the same track instead, so its position drops below
		// one second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		click(TabHelper.NOW_PLAYING_INDEX, R.id.buttonPreviousTrack);
		assertEquals(1, player().getCurrentTrackIndex());
		assertTrue(player().getCurrentTrackDurationRisky() < 1000);
	}

	@Test
	public void songPickedWithRepeatOnePlays() throws Exception
	{
		startWithThreeSongs();
		click(TabHelper.NOW_PLAYING_INDEX, R.id.buttonPlayPause);
		click(TabHelper.NOW_PLAYING_INDEX, R.id.buttonRepeatMode);
		click(TabHelper.NOW_PLAYING_INDEX, R.id.buttonRepeatMode);
		assertEquals(RepeatMode.ONE, player().getRepeatMode());
		// With repeat ONE active, a tapped song still plays and is not marked to skip.
		tapCurrentListRow(2);
		assertEquals(2, player().getCurrentTrackIndex());
		assertEquals(PlayMode.PLAYING, player().getPlayMode());
		assertFalse(player().getCurrentTrackDynamic().skipTrack());
	}

	@Test
	public void repeatButtonCyclesOffAllOne()
	{
		// The repeat button cycles OFF, ALL, ONE and back to OFF.
		assertEquals(RepeatMode.ALL, RepeatMode.OFF.getNextState());
		assertEquals(RepeatMode.ONE, RepeatMode.ALL.getNextState());
		assertEquals(RepeatMode.OFF, RepeatMode.ONE.getNextState());
	}
}
