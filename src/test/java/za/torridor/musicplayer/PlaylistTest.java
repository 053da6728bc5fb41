/*
 * Robolectric tests of playlists. One test reads and writes M3U, M3U8 and PLS files directly
 * through the PlayList class. The others drive the app: opening a playlist, editing it and saving
 * on leave, saving the current list as a new playlist or over an existing one, adding songs, and
 * removing or deleting a playlist. startWithPlaylists writes two playlists beside the three songs
 * and sets the shared folder field, which later helpers use to find files. Saves run after the
 * click returns, so tests poll the files, the helper's busy flag or progress dialogs.
 */
package za.torridor.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.CheckBox;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import za.torridor.musicplayer.activities.PageLibrary;
import za.torridor.musicplayer.generics.MediaLibraryHelper;
import za.torridor.musicplayer.generics.PlayList;
import za.torridor.musicplayer.generics.PlayListEntry;
import za.torridor.musicplayer.generics.PlayMode;
import za.torridor.musicplayer.generics.TabHelper;

public class PlaylistTest extends AppTestBase
{
	/**
	 * The folder holding the three songs and the two playlists, set by startWithPlaylists.
	 */
	private File folder;

	/**
	 * Three songs, an M3U naming the first by a file: path and the second by a relative one, and a
	 * PLS naming all three; loaded from their folder.
	 */
	private void startWithPlaylists() throws Exception
	{
		final List<File> songs = startWithThreeSongs();
		folder = songs.get(0).getParentFile();
		// The EXTM3U and EXTINF lines are not entries, so this M3U lists two songs, one in file:
		// form and one relative.
		write(new File(folder, "mix.m3u"), "#EXTM3U\n#EXTINF:1,One\nfile:" + songs.get(0).getAbsolutePath() + "\ntwo.mp3\n",
				StandardCharsets.ISO_8859_1);
		write(new File(folder, "all.pls"), "[playlist]\nFile1=one.mp3\nFile2=two.mp3\nFile3=three.mp3\nNumberOfEntries=3\n",
				StandardCharsets.ISO_8859_1);
		loadFolder(folder, 3);
		showMode(R.id.imageViewPlaylists, "2 playlists");
	}

	private static void write(final File file, final String text, final Charset charset) throws IOException
	{
		Files.write(file.toPath(), text.getBytes(charset));
	}

	/**
	 * Reads the file as ISO-8859-1; an unreadable or missing file gives an empty list so polling
	 * callers keep polling.
	 */
	private static List<String> lines(final File file)
	{
		try
		{
			return Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
		}
		catch (final IOException unreadable)
		{
			return new ArrayList<String>();
		}
	}

	/**
	 * Like lines, an unreadable playlist gives an empty list instead of an exception, so this can
	 * run inside waitFor before the file exists.
	 */
	private static List<String> paths(final File playlist)
	{
		try
		{
			return entryPaths(playlist);
		}
		catch (final IOException unreadable)
		{
			return new ArrayList<String>();
		}
	}

	private static List<String> entryPaths(final File playlist) throws IOException
	{
		final List<String> paths = new ArrayList<String>();
		// Entry paths come back as written in the file, relative or in file: form, not resolved to
		// full paths.
		for (final PlayListEntry entry : PlayList.createFromFile(playlist, MediaLibraryHelper.isM3U8Playlist(playlist)).getAllEntries())
		{
			paths.add(entry.getFilePath());
		}
		return paths;
	}

	/**
	 * Opens the playlist at that row of the Playlists mode (sorted by name).
	 */
	private static void openPlaylist(final int row, final String count) throws Exception
	{
		tapLibraryRow(row, count);
	}

	private static void tick(final int row) throws Exception
	{
		// getChildAt counts only laid-out child views, so the test waits until the row exists and
		// row must be a visible position.
		waitFor(() -> libraryList().getChildCount() > row);
		((CheckBox) libraryList().getChildAt(row).findViewById(R.id.checkBoxItemSelection)).performClick();
		waitFor(() -> true);
	}

	private static void clickLibrary(final int viewId) throws Exception
	{
		PageLibrary.getInstance().getView().findViewById(viewId).performClick();
		waitFor(() -> true);
	}

	/**
	 * Picks a row of the playlist selector that is showing: 0 creates a playlist.
	 */
	private static void pickPlaylist(final int row) throws Exception
	{
		// Waits until the selector dialog shows before clicking one of its items.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
		waitFor(() -> true);
	}

	private static void waitForSave() throws Exception
	{
		// The dialog showing before the save is kept so that only a newer progress dialog, already
		// dismissed, counts as the save finishing, and only once the helper is no longer busy.
		final Dialog before = ShadowDialog.getLatestDialog();
		waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof ProgressDialog
				&& !ShadowDialog.getLatestDialog().isShowing() && !MediaLibraryHelper.isBusy());
	}

	@Test
	public void playlistFilesAreReadAndWrittenInTheirFormats() throws Exception
	{
		final File dir = Files.createTempDirectory("lists").toFile();
		final File m3u8 = new File(dir, "u.m3u8");
		// M3U8 is read as UTF-8: the non-ASCII names survive, and EXTINF and blank lines give no
		// entry.
		write(m3u8, "#EXTM3U\n#EXTINF:3,Caf\u00e9\ncaf\u00e9/\u00e4.mp3\n\nfile:/abs/b.mp3\n", StandardCharsets.UTF_8);
		assertEquals(Arrays.asList("caf\u00e9/\u00e4.mp3", "file:/abs/b.mp3"), entryPaths(m3u8));
		final File m3u = new File(dir, "l.m3u");
		write(m3u, "caf\u00e9.mp3\n", StandardCharsets.ISO_8859_1);
		assertEquals(Arrays.asList("caf\u00e9.mp3"), paths(m3u));
		final File pls = new File(dir, "p.pls");
		// PLS entries come from the File keys in order; Title, Length, NumberOfEntries and Version
		// give no entry.
		write(pls, "[playlist]\nFile1=a.mp3\nTitle1=A\nLength1=-1\nFile2=/b.mp3\nNumberOfEntries=2\nVersion=2\n", StandardCharsets.ISO_8859_1);
		assertEquals(Arrays.asList("a.mp3", "/b.mp3"), paths(pls));

		// Each format, including the .tampl name that none of the three type checks match, must
		// read back the same two paths it was saved with.
		for (final File file : Arrays.asList(m3u8, m3u, pls, new File(dir, "t.tampl")))
		{
			final List<PlayListEntry> entries = Arrays.asList(new PlayListEntry("caf\u00e9/\u00e4.mp3", dir), new PlayListEntry("file:/abs/b.mp3", dir));
			PlayList.savePlayListTo(file, entries, MediaLibraryHelper.isPLSPlaylist(file), MediaLibraryHelper.isM3UPlaylist(file),
					MediaLibraryHelper.isM3U8Playlist(file));
			assertEquals(Arrays.asList("caf\u00e9/\u00e4.mp3", "file:/abs/b.mp3"), paths(file));
		}
		// The PLS starts with its [playlist] section and the M3U with its EXTM3U header.
		assertEquals("[playlist]", lines(pls).get(0));
		assertEquals("#EXTM3U", lines(m3u).get(0));
		assertThrows(IOException.class, () -> PlayList.createFromFile(new File(dir, "missing.m3u"), false));
	}

	@Test
	public void openedPlaylistShowsItsSongsAndPlaysFromTheTappedOne() throws Exception
	{
		startWithPlaylists();
		// Playlists are sorted by file name, so all.pls is row 0 and mix.m3u row 1.
		assertEquals("[all.pls, mix.m3u]", rowTexts().toString());
		openPlaylist(1, "2 songs");
		boolean progressShown = false;
		for (final Dialog dialog : ShadowDialog.getShownDialogs())
		{
			progressShown |= app.getString(R.string.loading_playlist).equals(shadowOf(dialog).getTitle());
		}
		assertTrue(progressShown);
		// The song plays under the relative path from the playlist, at index 1, while its title
		// comes from the song's own tags.
		tapLibraryRow(1, "2 songs");
		waitFor(() -> player().getPlayMode() == PlayMode.PLAYING);
		assertEquals("two.mp3", player().getCurrentTrackDynamic().getFilePath());
		assertEquals(1, player().getCurrentTrackIndex());
		activity.changeToNowPlayingView();
		waitFor(() -> true);
		assertEquals("Two", ((android.widget.TextView) page(TabHelper.NOW_PLAYING_INDEX).getView().findViewById(R.id.textViewTrackTitle))
				.getText().toString());
	}

	@Test
	public void editedPlaylistIsSavedOnLeavingOnlyWhenTheUserSaysSo() throws Exception
	{
		startWithPlaylists();
		final File all = new File(folder, "all.pls");
		openPlaylist(0, "3 songs");
		assertEquals("[one.mp3, two.mp3, three.mp3]", rowTexts().toString());
		// Row 0 is ticked and duplicated, giving two one.mp3 rows; row 3 is then ticked and
		// three.mp3 alone moves through the steps that follow.
		tick(0);
		clickLibrary(R.id.buttonDuplicateSelected);
		assertEquals("[one.mp3, one.mp3, two.mp3, three.mp3]", rowTexts().toString());
		tick(3);
		clickLibrary(R.id.buttonMoveToTop);
		assertEquals("[three.mp3, one.mp3, one.mp3, two.mp3]", rowTexts().toString());
		// Trace from [three, one, one, two]: down gives [one, three, one, two], bottom gives [one,
		// one, two, three] and up gives [one, one, three, two].
		clickLibrary(R.id.buttonMoveDown);
		assertEquals("[one.mp3, three.mp3, one.mp3, two.mp3]", rowTexts().toString());
		clickLibrary(R.id.buttonMoveToBottom);
		assertEquals("[one.mp3, one.mp3, two.mp3, three.mp3]", rowTexts().toString());
		clickLibrary(R.id.buttonMoveUp);
		assertEquals("[one.mp3, one.mp3, three.mp3, two.mp3]", rowTexts().toString());
		final SeekBar mover = (SeekBar) PageLibrary.getInstance().getView().findViewById(R.id.seekbarMovePlaylistTracks);
		// Setting the mover to 0 puts the selected track at the top.
		shadowOf(mover).getOnSeekBarChangeListener().onProgressChanged(mover, 0, true);
		waitFor(() -> true);
		assertEquals("[three.mp3, one.mp3, one.mp3, two.mp3]", rowTexts().toString());

		// Leaving an edited playlist asks whether to save, and Yes writes the new order to
		// all.pls.
		activity.onBackPressed();
		clickDialogButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> PageLibrary.getInstance().getSelection() == null && !MediaLibraryHelper.isBusy());
		assertEquals("[three.mp3, one.mp3, one.mp3, two.mp3]", paths(all).toString());

		libraryShows("2 playlists");
		openPlaylist(0, "4 songs");
		((CheckBox) PageLibrary.getInstance().getView().findViewById(R.id.checkBoxSelectAll)).setChecked(true);
		waitFor(() -> true);
		clickLibrary(R.id.buttonShuffleAll);
		// Shuffling all keeps the same entries, so only the sorted rows are compared.
		assertEquals(Arrays.asList("one.mp3", "one.mp3", "three.mp3", "two.mp3"), rowTexts().stream().sorted().toList());
		// The shuffle cleared the selection; the box is ticked again
		((CheckBox) PageLibrary.getInstance().getView().findViewById(R.id.checkBoxSelectAll)).setChecked(false);
		((CheckBox) PageLibrary.getInstance().getView().findViewById(R.id.checkBoxSelectAll)).setChecked(true);
		waitFor(() -> true);
		clickLibrary(R.id.buttonRemoveSelected);
		assertTrue(rowTexts().isEmpty());
		activity.onBackPressed();
		// No to the save prompt leaves all.pls as it was before every row was removed.
		clickDialogButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		libraryShows("2 playlists");
		assertEquals("[three.mp3, one.mp3, one.mp3, two.mp3]", paths(all).toString());

		// Yes to the prompt on a mode change saves and then changes the mode
		openPlaylist(0, "4 songs");
		// Row 0 is three.mp3, so all.pls becomes [one, one, two]; the save may finish after the
		// mode change, so the file is polled.
		tick(0);
		clickLibrary(R.id.buttonRemoveSelected);
		PageLibrary.getInstance().getView().findViewById(R.id.imageViewSongs).performClick();
		clickDialogButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		libraryShows("3 songs");
		waitFor(() -> paths(all).size() == 3 && !MediaLibraryHelper.isBusy());
		assertEquals("[one.mp3, one.mp3, two.mp3]", paths(all).toString());
	}

	/**
	 * New playlists land in the parent of the songs' folder, so this resolves names there.
	 */
	private File musicFile(final String name)
	{
		return new File(folder.getParentFile(), name);
	}

	private void playAllOnTheCurrentList() throws Exception
	{
		click(TabHelper.NOW_PLAYING_INDEX, R.id.buttonPlayPause);
		// The pager is moved to the current-list page so the menu items act on the current list.
		activity.getViewPager().setCurrentItem(TabHelper.SONG_LIST_INDEX);
		waitFor(() -> true);
	}

	private static List<String> currentListPaths()
	{
		final List<String> paths = new ArrayList<String>();
		for (final za.torridor.musicplayer.generics.ITrackInformation track : player().getCurrentTrackList().getTracks())
		{
			paths.add(track.getFilePath());
		}
		return paths;
	}

	@Test
	public void currentListIsSavedAsANewPlaylistAndOverAnExistingOne() throws Exception
	{
		startWithPlaylists();
		playAllOnTheCurrentList();
		clickMenu(R.id.action_save_playlist);
		// Item 0 of the playlist selector creates a new playlist.
		assertEquals("[Create playlist]", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
		pickPlaylist(0);
		answerPrompt("My List");
		// The name "My List" becomes MyList.pls: the space is dropped and PLS is the default
		// format.
		final File created = musicFile("MyList.pls");
		waitFor(() -> created.exists() && MediaLibraryHelper.getInstance().getPlaylistFilepaths().contains(created));
		assertEquals(currentListPaths(), paths(created));

		clickMenu(R.id.action_save_playlist);
		pickPlaylist(0);
		// The name "?*" creates no playlist, so the count stays at three: the two from the folder
		// and MyList.pls.
		answerPrompt("?*");
		assertEquals(3, MediaLibraryHelper.getInstance().getPlaylistFilepaths().size());

		final File mix = new File(folder, "mix.m3u");
		clickMenu(R.id.action_save_playlist_as_m3u);
		pickPlaylist(2);
		// Saving over an existing playlist first asks for confirmation, naming its full path.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(mix.getAbsolutePath()));
		clickDialogButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> paths(mix).size() == 3);
		assertEquals(currentListPaths(), paths(mix));
		// The overwritten file holds the current list and, being M3U, keeps the EXTM3U header.
		assertEquals("#EXTM3U", lines(mix).get(0));
	}

	@Test
	public void openPlaylistSavedInAnotherFolderStillNamesItsSongs() throws Exception
	{
		startWithPlaylists();
		openPlaylist(1, "2 songs");
		final List<String> entries = paths(new File(folder, "mix.m3u"));
		clickMenu(R.id.action_save_playlist_as_m3u);
		pickPlaylist(0);
		answerPrompt("Mix Copy");
		final File copy = musicFile("MixCopy.m3u");
		waitFor(() -> copy.exists() && MediaLibraryHelper.getInstance().getPlaylistFilepaths().contains(copy));
		// Saved into another folder, the file: entry is kept as it stands but the relative two.mp3
		// is written as its full path in the original folder.
		assertEquals(Arrays.asList(entries.get(0), new File(folder, "two.mp3").getAbsolutePath()), paths(copy));
	}

	@Test
	public void songsAreAddedToAnExistingOrANewPlaylist() throws Exception
	{
		startWithPlaylists();
		playAllOnTheCurrentList();
		final File mix = new File(folder, "mix.m3u");
		// Adding the playing song appends it as the third entry of mix.m3u and leaves the two
		// existing entries unchanged.
		final String current = player().getCurrentTrackDynamic().getFilePath();
		clickMenu(R.id.action_add_song_to_playlist);
		pickPlaylist(2);
		waitFor(() -> paths(mix).size() == 3);
		assertEquals(current, paths(mix).get(2));
		assertEquals("two.mp3", paths(mix).get(1));

		// The library showed the updated playlist; back to the current list
		activity.getViewPager().setCurrentItem(TabHelper.SONG_LIST_INDEX);
		clickMenu(R.id.action_add_songs_to_playlist);
		pickPlaylist(0);
		// Adding all songs to a new playlist named "added" creates added.pls holding the current
		// list.
		answerPrompt("added");
		final File added = musicFile("added.pls");
		waitFor(() -> added.exists() && MediaLibraryHelper.getInstance().getPlaylistFilepaths().contains(added));
		assertEquals(currentListPaths(), paths(added));
	}

	@Test
	public void openPlaylistIsRemovedOrDeletedAfterConfirmation() throws Exception
	{
		startWithPlaylists();
		final File mix = new File(folder, "mix.m3u");
		openPlaylist(1, "2 songs");
		// Removing takes the playlist out of the library but leaves mix.m3u on disk.
		clickMenu(R.id.action_remove_playlist);
		clickDialogButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		libraryShows("1 playlist");
		assertTrue(mix.exists());

		final File all = new File(folder, "all.pls");
		openPlaylist(0, "3 songs");
		clickMenu(R.id.action_delete_playlist);
		// No cancels the delete; Yes then deletes all.pls from disk as well.
		clickDialogButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(all.exists());
		clickMenu(R.id.action_delete_playlist);
		clickDialogButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		libraryShows("0 playlists");
		assertFalse(all.exists());
		// After a restart the library knows neither playlist.
		restartApp();
		assertTrue(MediaLibraryHelper.getInstance().getPlaylistFilepaths().isEmpty());
	}
}
