/*
 * Robolectric tests of how the player starts: the four pages and the folder prompt on an empty
 * library, reloading a saved library after a restart, the order in which Back leaves pages, and
 * playing a file that another app opens through an ACTION_VIEW intent.
 */
package za.torridor.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import za.torridor.musicplayer.generics.ITrackInformation;
import za.torridor.musicplayer.generics.MediaLibraryHelper;
import za.torridor.musicplayer.generics.PlayMode;
import za.torridor.musicplayer.generics.TabHelper;

public class StartTest extends AppTestBase
{
	@Test
	public void startsWithTheFourPagesAndOffersAFolderForAnEmptyLibrary() throws Exception
	{
		startApp();
		// The page titles must come in this order; each page is selected and given one waitFor
		// pass before its fragment must be added.
		final String[] titles = { "Now playing", "Current list", "Library", "Equalizer" };
		assertEquals(titles.length, activity.getViewPager().getAdapter().getCount());
		for (int page = 0; page < titles.length; page++)
		{
			assertEquals(titles[page], activity.getViewPager().getAdapter().getPageTitle(page).toString());
			activity.getViewPager().setCurrentItem(page);
			waitFor(() -> true);
			assertTrue(page(page).isAdded());
		}
		// With no songs loaded, the latest dialog is the folder prompt showing the
		// please_select_folder text.
		final AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offer.isShowing());
		assertEquals(app.getString(R.string.please_select_folder),
				((TextView) offer.findViewById(R.id.textViewPromptText)).getText().toString());
	}

	@Test
	public void loadsTheLibrarySavedEarlier() throws Exception
	{
		startWithThreeSongs();
		restartApp();
		// The restart must bring back all 3 songs and their two artists, Ann and Bob.
		assertEquals(3, MediaLibraryHelper.getInstance().getSongCount());
		final Set<String> artists = new HashSet<String>();
		for (final ITrackInformation track : MediaLibraryHelper.getInstance().getAllSongs(true, false).getTracks())
		{
			artists.add(track.getAlbumInformation().getArtistName());
		}
		assertEquals(Set.of("Ann", "Bob"), artists);
		// Across every dialog shown, one must be the loading-library progress dialog and none may
		// still be showing; the |= keeps a match found at an earlier dialog.
		boolean loadingShown = false;
		for (final Dialog dialog : ShadowDialog.getShownDialogs())
		{
			loadingShown |= dialog instanceof ProgressDialog && app.getString(R.string.loading_library).equals(shadowOf(dialog).getTitle());
			assertFalse(dialog.isShowing());
		}
		assertTrue(loadingShown);
		assertTrue(activity.isLibraryActive());
	}

	@Test
	public void backReturnsToNowPlayingLeavesTheSelectionThenGoesHome() throws Exception
	{
		startWithThreeSongs();
		click(TabHelper.NOW_PLAYING_INDEX, R.id.buttonPlayPause);
		// The library jumped to the loaded folder, so Back returns to Now Playing first
		activity.changeToLibraryView();
		activity.onBackPressed();
		assertTrue(activity.isNowPlayingActive());
		// The second time, Back stays on the library page; the next Back goes to Now Playing, and
		// the last one starts the home screen.
		activity.changeToLibraryView();
		activity.onBackPressed();
		waitFor(() -> true);
		assertTrue(activity.isLibraryActive());
		activity.onBackPressed();
		assertTrue(activity.isNowPlayingActive());
		activity.onBackPressed();
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void playsAFileAnotherAppHandsOverAndBackReturnsThere() throws Exception
	{
		final File file = song("shared/track.mp3", "Ann", "A", "Alpha");
		final Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "audio/mpeg");
		// The package manager picks the app's activity that handles this audio VIEW intent, and
		// the app is started through that component.
		final ActivityInfo handler = app.getPackageManager().resolveActivity(view, 0).activityInfo;
		startApp(view.setComponent(new ComponentName(handler.packageName, handler.name)));
		// The handed-over file must become the playing, current track, shown on Now Playing.
		waitFor(() -> player().getPlayMode() == PlayMode.PLAYING);
		assertEquals(file.getAbsolutePath(), player().getCurrentTrackDynamic().getFilePath());
		assertTrue(activity.isNowPlayingActive());
		// Started this way, Back finishes the activity instead of starting the home screen.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
