/*
 * Robolectric tests of the music library, each run against a full app start. Every test writes
 * song files, starts the app and drives it through clicks, prompts, menu items and the search box.
 * It then checks what the library page lists, what the player plays and what the app wrote to
 * disk. restartApp and endProcess are used to check what survives a new start. The private helpers
 * only shorten the steps: one applies a search filter, one builds the options menu, and one reads
 * the saved library file.
 */
package za.torridor.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.Menu;

import com.android.internal.view.menu.MenuBuilder;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import za.torridor.musicplayer.activities.PageLibrary;
import za.torridor.musicplayer.generics.AbstractMusicPlayerEliteActivity;
import za.torridor.musicplayer.generics.ITrackInformation;
import za.torridor.musicplayer.generics.MediaLibraryHelper;
import za.torridor.musicplayer.generics.MediaLibraryHelper.LibraryMode;
import za.torridor.musicplayer.generics.PlayMode;
import za.torridor.musicplayer.generics.TabHelper;

public class LibraryTest extends AppTestBase
{
	/**
	 * Sets the search text and then fires the Done editor action, the step this test relies on to
	 * apply the filter, before checking the count label against count.
	 */
	private static void filter(final String text, final String count) throws Exception
	{
		final AutoCompleteTextView search = (AutoCompleteTextView) libraryText(R.id.editTextViewSearch);
		search.setText(text);
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		libraryShows(count);
	}

	/**
	 * Runs onCreateOptionsMenu and then onPrepareOptionsMenu on the live activity instance, so
	 * item visibility reflects the page that is showing when the menu is built.
	 */
	private static Menu optionsMenu()
	{
		final Menu menu = new MenuBuilder(RuntimeEnvironment.getApplication());
		AbstractMusicPlayerEliteActivity.getInstance().onCreateOptionsMenu(menu);
		AbstractMusicPlayerEliteActivity.getInstance().onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void loadsAFolderWithItsSubfoldersAndShowsIt() throws Exception
	{
		final File first = song("first/a.mp3", "Ann", "A", "Alpha");
		startApp();
		// Play with nothing to play offers the folder and plays what it finds
		click(TabHelper.NOW_PLAYING_INDEX, R.id.buttonPlayPause);
		// The prompt is answered with the song's folder, not the file itself.
		answerPrompt(first.getParentFile().getAbsolutePath());
		waitFor(() -> player().getPlayMode() == PlayMode.PLAYING);
		assertEquals(first.getAbsolutePath(), player().getCurrentTrackDynamic().getFilePath());

		// A second folder holding a song, a sub folder with another song and a text file, so the
		// scan must recurse and pass over non-audio files.
		final File folder = song("load/b.mp3", "Bob", "B", "Beta").getParentFile();
		song("load/sub/c.mp3", "Cid", "C", "Gamma");
		new File(folder, "notes.txt").createNewFile();
		loadFolder(folder, 3);
		boolean progressShown = false;
		// Every dialog shown is checked, not just the latest, because the progress dialog can be
		// gone by the time the load finishes.
		for (final android.app.Dialog dialog : ShadowDialog.getShownDialogs())
		{
			progressShown |= dialog instanceof ProgressDialog && app.getString(R.string.adding_to_library).equals(shadowOf(dialog).getTitle());
		}
		assertTrue(progressShown);
		assertTrue(activity.isLibraryActive());
		assertEquals(folder.getAbsolutePath(), PageLibrary.getInstance().getSelection().getData());
		// Two songs, b.mp3 and sub/c.mp3; notes.txt is not counted, and first/a.mp3 lies outside
		// the selected folder.
		libraryShows("2 songs");
		assertTrue(rowTexts().contains("Gamma"));
		// The load has written a non-empty library file to the app's files directory.
		assertTrue(new File(app.getFilesDir(), "musicplayerelite.library").length() > 0);
	}

	@Test
	public void loadingAFolderLeavesTheFolderItsNameStarts() throws Exception
	{
		// "rock" is a prefix of "rockabilly", so loading rock after rockabilly must not take in
		// the other folder's song or its playlist.
		final File rock = song("rock/a.mp3", "Ann", "A", "Alpha").getParentFile();
		final File rockabilly = song("rockabilly/b.mp3", "Bob", "B", "Beta").getParentFile();
		new File(rockabilly, "list.m3u").createNewFile();
		startApp();
		loadFolder(rockabilly, 1);
		loadFolder(rock, 2);
		libraryShows("1 song");
		assertEquals("[Alpha]", rowTexts().toString());
		// The M3U in rockabilly is still the only playlist after loading rock.
		assertEquals(1, MediaLibraryHelper.getInstance().getPlaylistFilepaths().size());
	}

	@Test
	public void songsWithTheSameTitleAreAllListed() throws Exception
	{
		// Two songs share the title Intro but have different artists, and both must appear under
		// their one genre.
		final File folder = song("same/ann.mp3", "Ann", "A", "Intro").getParentFile();
		song("same/bob.mp3", "Bob", "B", "Intro");
		startApp();
		loadFolder(folder, 2);
		showMode(R.id.imageViewGenres, "1 genre");
		tapLibraryRow(0, "2 songs");
	}

	@Test
	public void openFilePlaysTheTrack() throws Exception
	{
		final File track = song("open/track.mp3", "Ann", "A", "Alpha");
		startApp();
		clickMenu(R.id.action_open_file);
		answerPrompt(track.getAbsolutePath());
		waitFor(() -> player().getPlayMode() == PlayMode.PLAYING);
		assertEquals(track.getAbsolutePath(), player().getCurrentTrackDynamic().getFilePath());
		// Opening a single file also adds exactly that song to the library.
		assertEquals(1, MediaLibraryHelper.getInstance().getSongCount());
	}

	@Test
	public void browsesTheModesDrillsDownFiltersAndPlays() throws Exception
	{
		startWithThreeSongs();
		libraryShows("3 songs");
		showMode(R.id.imageViewArtists, "2 artists");
		tapLibraryRow(0, "2 songs");
		assertEquals("Artist : Ann", libraryText(R.id.textViewLibraryListDescription).getText().toString());
		activity.onBackPressed();
		libraryShows("2 artists");
		showMode(R.id.imageViewAlbums, "2 albums");
		showMode(R.id.imageViewGenres, "1 genre");
		showMode(R.id.imageViewPlaylists, "0 playlists");
		showMode(R.id.imageViewSongs, "3 songs");

		// The words match in any case and each may match a different field: "ANN tWo" leaves only
		// Ann's song titled Two.
		filter("ANN tWo", "1 song");
		assertEquals("[Two]", rowTexts().toString());
		final AutoCompleteTextView search = (AutoCompleteTextView) libraryText(R.id.editTextViewSearch);
		// The entered text becomes the first search suggestion, kept in the case it was typed.
		assertEquals("ANN tWo", search.getAdapter().getItem(0));
		PageLibrary.getInstance().getView().findViewById(R.id.buttonClearSearchText).performClick();
		libraryShows("3 songs");
		// A word that is in none of the titles or artist names still matches, narrowing three
		// songs to one here.
		filter("Bob kbps", "1 song");
		// Changing mode shows the full artist list, but typing the same words there narrows it to
		// one artist.
		showMode(R.id.imageViewArtists, "2 artists");
		filter("bob kbps", "1 artist");
		activity.onBackPressed();
		libraryShows("2 artists");

		// Back in Songs mode the filter text still applies, so only one song shows until it is
		// cleared.
		showMode(R.id.imageViewSongs, "1 song");
		PageLibrary.getInstance().getView().findViewById(R.id.buttonClearSearchText).performClick();
		libraryShows("3 songs");
		final List<String> shown = rowTexts();
		// Tapping a row plays the whole shown list from that row, and the track's toString is the
		// row text.
		tapLibraryRow(2, "3 songs");
		waitFor(() -> player().getPlayMode() == PlayMode.PLAYING);
		assertEquals(2, player().getCurrentTrackIndex());
		assertEquals(shown.get(2), player().getCurrentTrackDynamic().toString());
		assertEquals(3, player().getCurrentTrackList().getTracks().size());
	}

	@Test
	public void modeSelectionAndFilterComeBackAtTheNextStart() throws Exception
	{
		startWithThreeSongs();
		showMode(R.id.imageViewArtists, "2 artists");
		// Row 1 of the artists list is Bob; the mode, that selection and the filter text must all
		// come back after the restart.
		tapLibraryRow(1, "1 song");
		filter("thr", "1 song");
		restartApp();
		waitFor(() -> PageLibrary.getInstance() != null);
		libraryShows("1 song");
		assertEquals(LibraryMode.ARTISTS, PageLibrary.getInstance().getSelection().getMode());
		assertEquals("Bob", PageLibrary.getInstance().getSelection().getData());
		assertEquals("thr", libraryText(R.id.editTextViewSearch).getText().toString());

		// The Songs mode is the one the page starts in
		showMode(R.id.imageViewSongs, "3 songs");
		filter("two", "1 song");
		restartApp();
		waitFor(() -> PageLibrary.getInstance() != null);
		libraryShows("1 song");
		assertEquals("two", libraryText(R.id.editTextViewSearch).getText().toString());
	}

	@Test
	public void favouritesAreMarkedListedFirstAndPlayed() throws Exception
	{
		startApp();
		clickMenu(R.id.action_play_favourites);
		// With an empty library, Play favourites only explains how to mark favourites on the Now
		// Playing screen.
		final AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(explanation).getMessage().toString().contains(app.getString(R.string.mark_favorites_now_playing_screen)));
		endProcess();

		startWithThreeSongs();
		activity.changeToNowPlayingView();
		click(TabHelper.NOW_PLAYING_INDEX, R.id.buttonPlayPause);
		final ITrackInformation favourite = player().getCurrentTrackDynamic();
		click(TabHelper.NOW_PLAYING_INDEX, R.id.checkboxFavoriteStar);
		assertTrue(MediaLibraryHelper.isOneOfFavorites(favourite));
		// The save runs after the star click returns, so the test polls the library file before
		// restarting.
		waitFor(() -> savedAsFavourite(favourite.getFilePath()));
		restartApp();

		showMode(R.id.imageViewArtists, "2 artists");
		// Opening the Folders mode may reopen a folder; going back reaches the top level, where
		// the favourites folder is listed first.
		PageLibrary.getInstance().getView().findViewById(R.id.imageViewFolders).performClick();
		waitFor(() -> true);
		if (PageLibrary.getInstance().getSelection() != null)
		{
			activity.onBackPressed();
		}
		waitFor(() -> PageLibrary.getInstance().getSelection() == null && libraryList().getAdapter().getCount() > 1);
		assertTrue(((MediaLibraryHelper.LibraryListItem) libraryList().getAdapter().getItem(0)).isFavoritesFolder());
		tapLibraryRow(0, "1 song");
		assertEquals("[" + favourite.toString() + "]", rowTexts().toString());

		// Playing favourites builds a one-song list holding only the starred track.
		clickMenu(R.id.action_play_favourites);
		assertEquals(PlayMode.PLAYING, player().getPlayMode());
		assertEquals(1, player().getCurrentTrackList().getTracks().size());
		assertEquals(favourite.getFilePath(), player().getCurrentTrackDynamic().getFilePath());
	}

	/**
	 * Whether the library file the app saved marks the track as a favourite.
	 */
	private boolean savedAsFavourite(final String path)
	{
		// The library file holds a serialized Set of tracks; any failure, such as a missing or
		// half-written file, returns false so the caller polls again.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(app.getFilesDir(), "musicplayerelite.library"))))
		{
			for (final Object track : (Set<?>) in.readObject())
			{
				if (path.equals(((ITrackInformation) track).getFilePath()))
				{
					// The favourite check is made on the copy read from the file, not on the track
					// held in memory.
					return MediaLibraryHelper.isOneOfFavorites((ITrackInformation) track);
				}
			}
		}
		catch (final Exception notWrittenYet)
		{
			// Read again on the next try
		}
		return false;
	}

	@Test
	public void sortItemsReorderTheSortablePage() throws Exception
	{
		startWithThreeSongs();
		showMode(R.id.imageViewSongs, "3 songs");
		// The Songs mode sorts by name ascending, so One, Three, Two.
		assertEquals("[One, Three, Two]", rowTexts().toString());
		assertTrue(PageLibrary.getInstance().isCurrentlySortable());
		assertTrue(optionsMenu().findItem(R.id.action_song_sort).isVisible());

		clickMenu(R.id.action_song_sort_name_desc);
		waitFor(() -> rowTexts().toString().equals("[Two, Three, One]"));
		assertEquals("NAME_DESCENDING", activity.getCurrentSongSortModeInMemory().name());

		activity.changeToNowPlayingView();
		// The sort item is hidden once the Now Playing page shows, since that page is not
		// sortable.
		assertFalse(optionsMenu().findItem(R.id.action_song_sort).isVisible());
	}

	@Test
	public void removeAndDeleteSongAfterConfirmation() throws Exception
	{
		startWithThreeSongs();
		click(TabHelper.NOW_PLAYING_INDEX, R.id.buttonPlayPause);
		final File removed = new File(player().getCurrentTrackDynamic().getFilePath());
		// Removing drops the song from the library and from the current list but leaves its file
		// on disk.
		clickMenu(R.id.action_remove_song);
		clickDialogButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> MediaLibraryHelper.getInstance().getSongCount() == 2);
		assertEquals(2, player().getCurrentTrackList().getTracks().size());
		assertTrue(removed.exists());

		final File deleted = new File(player().getCurrentTrackDynamic().getFilePath());
		clickMenu(R.id.action_delete_song);
		// The negative button cancels the delete, so the count stays at 2.
		clickDialogButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, MediaLibraryHelper.getInstance().getSongCount());
		clickMenu(R.id.action_delete_song);
		clickDialogButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> MediaLibraryHelper.getInstance().getSongCount() == 1);
		assertFalse(deleted.exists());
		restartApp();
		// The deletion is kept across a restart.
		assertEquals(1, MediaLibraryHelper.getInstance().getSongCount());
	}

	@Test
	public void scanTakesSupportedExtensionsInAnyCaseAndPurgesARescannedFolder() throws Exception
	{
		// The upper-case .MP3 extension must still be taken as audio; the JPG is not a song and
		// the M3U is taken as a playlist.
		final File kept = song("scan/kept.MP3", "Ann", "A", "Kept");
		final File gone = song("scan/gone.ogg", "Ann", "A", "Gone");
		new File(kept.getParentFile(), "cover.jpg").createNewFile();
		new File(kept.getParentFile(), "list.m3u").createNewFile();
		startApp();
		loadFolder(kept.getParentFile(), 2);
		assertEquals(1, MediaLibraryHelper.getInstance().getPlaylistFilepaths().size());
		final ITrackInformation keptTrack = MediaLibraryHelper.getInstance().getAllSongs(true, false).getTracks().stream()
				.filter(track -> track.getFilePath().equals(kept.getAbsolutePath())).findFirst().get();
		MediaLibraryHelper.getInstance().setFavoriteStatus(keptTrack, true);

		// After gone.ogg is deleted and new.flac added, rescanning the same folder purges the
		// missing song, adds the new one and keeps the favourite mark on kept.MP3.
		gone.delete();
		song("scan/new.flac", "Bob", "B", "New");
		loadFolder(kept.getParentFile(), 2);
		final List<String> paths = new ArrayList<String>();
		for (final ITrackInformation track : MediaLibraryHelper.getInstance().getAllSongs(true, false).getTracks())
		{
			paths.add(new File(track.getFilePath()).getName());
			// Each track is a favourite exactly when it is kept.MP3, so new.flac must not be
			// marked.
			assertEquals(track.getFilePath().equals(kept.getAbsolutePath()), MediaLibraryHelper.isOneOfFavorites(track));
		}
		// The names are sorted because the assertion does not depend on library order.
		java.util.Collections.sort(paths);
		assertEquals("[kept.MP3, new.flac]", paths.toString());
		assertNotNull(MediaLibraryHelper.getInstance().getAllSongs(true, true));
	}
}
