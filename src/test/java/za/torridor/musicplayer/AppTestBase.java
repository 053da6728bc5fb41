package za.torridor.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.media.audiofx.Equalizer;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

import za.torridor.musicplayer.activities.MainMusicPlayerEliteActivity;
import za.torridor.musicplayer.activities.PageEqualizer;
import za.torridor.musicplayer.activities.PageLibrary;
import za.torridor.musicplayer.generics.AbstractMusicPlayerEliteActivity;
import za.torridor.musicplayer.generics.AbstractMusicPlayerEliteFragment;
import za.torridor.musicplayer.generics.MediaLibraryHelper;
import za.torridor.musicplayer.generics.MediaPlayerHelper;
import za.torridor.musicplayer.generics.TabHelper;

/**
 * Starts the app as a user does, through the manifest's launcher intent, with the host's media
 * player stand-in told that every source plays for TRACK_DURATION; and clears what the app keeps
 * in static fields, since a device would start a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	/**
	 * In milliseconds, so every source reports 200 s.
	 */
	protected static final int TRACK_DURATION = 200000;

	protected Application app;
	protected ActivityController<? extends Activity> controller;
	protected MainMusicPlayerEliteActivity activity;

	@Before
	public void prepareDevice()
	{
		app = RuntimeEnvironment.getApplication();
		// The second argument is the preparation delay; 0 lets prepare complete at once.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_DURATION, 0));
	}

	@After
	public void tearDown() throws Exception
	{
		endProcess();
	}

	/**
	 * What ending the app's process does on a device: the statics go.
	 */
	protected void endProcess() throws Exception
	{
		if (controller != null)
		{
			// The lifecycle is run down first, so the app's own teardown happens before its
			// statics are reset below.
			controller.pause().stop().destroy();
		}
		if (MediaPlayerHelper.getInstance() != null)
		{
			// Disposed and cleared, so the next creation must make its own player.
			MediaPlayerHelper.getInstance().disposeObsolete();
			MediaPlayerHelper.setInstance(null);
		}
		MediaLibraryHelper.getInstance().dispose();
		MediaLibraryHelper.getInstance().deregisterAllListeners();
		((Map<?, ?>) staticField(TabHelper.class, "fragmentPerId").get(null)).clear();
		staticField(PageLibrary.class, "INSTANCE").set(null, null);
		staticField(PageEqualizer.class, "INSTANCE").set(null, null);
		// These statics would otherwise carry into the next start in this JVM.
		AbstractMusicPlayerEliteActivity.moveToLibraryOnStartup = true;
		AbstractMusicPlayerEliteActivity.DO_NOT_JUMP_TO_LIBRARY = false;
		MediaPlayerProtectorService.PROCESSING_HANDLED = false;
		// Nulled so a later endProcess, as from tearDown, does not run the lifecycle down twice.
		controller = null;
	}

	protected MainMusicPlayerEliteActivity restartApp() throws Exception
	{
		endProcess();
		return startApp();
	}

	/**
	 * An audio file in the device's music folder, with the tags the host's tag reader reports for
	 * it; a null tag is missing.
	 */
	protected static File song(final String path, final String artist, final String album, final String title)
			throws IOException
	{
		final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), path);
		// The results are ignored; an existing file is kept, and the file stays empty, since only
		// the registered tags matter.
		file.getParentFile().mkdirs();
		file.createNewFile();
		tag(file, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, artist);
		tag(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		tag(file, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		return file;
	}

	protected static void tag(final File file, final int key, final String value)
	{
		// Keyed by absolute path, so the app sees the tags only when it reads the file by that
		// path.
		ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), key, value);
	}

	/**
	 * Three songs in Music/album, two by one artist; the app started and the folder loaded.
	 */
	protected List<File> startWithThreeSongs() throws Exception
	{
		// Two songs by Ann on album First and one by Bob on Second, all in Music/album.
		final List<File> songs = Arrays.asList(song("album/one.mp3", "Ann", "First", "One"),
				song("album/two.mp3", "Ann", "First", "Two"), song("album/three.mp3", "Bob", "Second", "Three"));
		startApp();
		// The empty library's folder prompt, which the app offers at start
		waitForLibrary(answerPrompt(songs.get(0).getParentFile().getAbsolutePath()), 3);
		return songs;
	}

	/**
	 * The menu's "Load songs from folder", as a user enters the folder.
	 */
	protected void loadFolder(final File folder, final int expectedSongs) throws Exception
	{
		clickMenu(R.id.action_load_songs_from_folder);
		waitForLibrary(answerPrompt(folder.getAbsolutePath()), expectedSongs);
	}

	/**
	 * Waits for the scan's progress dialog to come and go.
	 */
	private static void waitForLibrary(final Dialog prompt, final int expectedSongs) throws Exception
	{
		// A latest dialog other than the prompt means the scan's dialog has opened; it must then
		// be closed and the scan idle, else the count is read mid-scan.
		waitFor(() -> ShadowDialog.getLatestDialog() != prompt && !ShadowDialog.getLatestDialog().isShowing()
				&& !MediaLibraryHelper.isBusy());
		assertEquals(expectedSongs, MediaLibraryHelper.getInstance().getSongCount());
	}

	protected void clickMenu(final int itemId) throws Exception
	{
		shadowOf(activity).clickMenuItem(itemId);
		waitFor(() -> true);
	}

	/**
	 * Types the text into the prompt that is showing and presses OK.
	 */
	protected static AlertDialog answerPrompt(final String text) throws Exception
	{
		// Waits for the text field too, so an alert dialog without it is not answered.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editTextDialogUserInput) != null);
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText(text);
		clickDialogButton(dialog, AlertDialog.BUTTON_POSITIVE);
		return dialog;
	}

	protected static void clickDialogButton(final AlertDialog dialog, final int which) throws Exception
	{
		dialog.getButton(which).performClick();
		waitFor(() -> true);
	}

	protected static TextView libraryText(final int viewId)
	{
		return (TextView) PageLibrary.getInstance().getView().findViewById(viewId);
	}

	protected static ListView libraryList()
	{
		return (ListView) PageLibrary.getInstance().getView().findViewById(R.id.listViewItems);
	}

	/**
	 * Waits until the Library page's count reads as given.
	 */
	protected static void libraryShows(final String count) throws Exception
	{
		try
		{
			// waitFor fails with no detail; after a timeout this repeat shows the expected and
			// actual count.
			waitFor(() -> count.equals(libraryText(R.id.textViewItemCount).getText().toString()));
		}
		catch (final AssertionError timedOut)
		{
			assertEquals(count, libraryText(R.id.textViewItemCount).getText().toString());
		}
	}

	protected static void showMode(final int iconId, final String count) throws Exception
	{
		PageLibrary.getInstance().getView().findViewById(iconId).performClick();
		libraryShows(count);
	}

	protected static void tapLibraryRow(final int position, final String count) throws Exception
	{
		// The row's id is passed as its position.
		libraryList().performItemClick(null, position, position);
		libraryShows(count);
	}

	protected static List<String> rowTexts()
	{
		final List<String> texts = new ArrayList<String>();
		for (int i = 0; i < libraryList().getAdapter().getCount(); i++)
		{
			texts.add(libraryList().getAdapter().getItem(i).toString());
		}
		return texts;
	}

	protected static AbstractMusicPlayerEliteFragment page(final int index)
	{
		return TabHelper.createTab(null, index);
	}

	protected static MediaPlayerHelper player()
	{
		return MediaPlayerHelper.getInstance();
	}

	protected static void click(final int pageIndex, final int viewId) throws Exception
	{
		page(pageIndex).getView().findViewById(viewId).performClick();
		waitFor(() -> true);
	}

	private static Field staticField(final Class<?> owner, final String name) throws Exception
	{
		final Field field = owner.getDeclaredField(name);
		// Needed for private fields; the owner must declare the field itself, not inherit it.
		field.setAccessible(true);
		return field;
	}

	/**
	 * Launches the app and waits until the saved library is loaded and the GUI enabled.
	 */
	protected MainMusicPlayerEliteActivity startApp() throws Exception
	{
		return startApp(launcherIntent());
	}

	protected MainMusicPlayerEliteActivity startApp(final Intent intent) throws Exception
	{
		createApp(intent);
		return showApp();
	}

	/**
	 * The launch up to the activity's creation, when the player is made.
	 */
	@SuppressWarnings("unchecked")
	protected void createApp(final Intent intent) throws Exception
	{
		// Uses the activity the intent names, so the test starts whatever the manifest marks as
		// launcher.
		final Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(activityClass, intent).create();
		// Right after create and before start, so later steps read the prepared values; the player
		// must exist by then or this throws.
		prepareDeviceEqualizer(MediaPlayerHelper.getInstance().getEqualizer());
	}

	/**
	 * The rest of the launch, until the saved library is loaded and the GUI enabled.
	 */
	protected MainMusicPlayerEliteActivity showApp() throws Exception
	{
		// postCreate(null): no saved state, as on a fresh launch.
		controller.start().postCreate(null).resume().visible();
		activity = (MainMusicPlayerEliteActivity) controller.get();
		// The GUI being enabled on Now Playing marks the end of startup loading.
		waitFor(() -> TabHelper.createTab(activity, TabHelper.NOW_PLAYING_INDEX).isGuiEnabled());
		return activity;
	}

	protected Intent launcherIntent()
	{
		// Null when the manifest declares no launcher activity, and startApp then fails.
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/**
	 * The host's equalizer reports no level range or band frequencies and fails to read a band level or the preset
	 * that was never set; a device's has them, no preset in use, and starts flat.
	 */
	private static void prepareDeviceEqualizer(final Equalizer equalizer)
	{
		// Millibels, so the range is -15 to 15 dB; the page shows "-15 dB" as lowest.
		equalizer.setParameter(new int[] { Equalizer.PARAM_LEVEL_RANGE }, new short[] { -1500, 1500 });
		equalizer.setParameter(new int[] { Equalizer.PARAM_CURRENT_PRESET }, new short[] { -1 });
		for (short band = 0; band < equalizer.getNumberOfBands(); band++)
		{
			// Millihertz, each band four times the last: 60000, 240000, 960000, 3840000, 15360000,
			// that is 60 Hz to 15.36 kHz over five bands.
			equalizer.setParameter(new int[] { Equalizer.PARAM_CENTER_FREQ, band }, new int[] { 60000 << (2 * band) });
			try
			{
				// A level the app already set at creation, such as a restored custom preset, is
				// kept; only unset bands start at 0.
				equalizer.getBandLevel(band);
			}
			catch (final RuntimeException notSetYet)
			{
				equalizer.setBandLevel(band, (short) 0);
			}
		}
	}

	/**
	 * Lets the UI thread and the app's own threads work until the condition holds.
	 */
	protected static void waitFor(final BooleanSupplier condition) throws InterruptedException
	{
		// Twenty seconds of wall time, then the test fails.
		final long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			// Each pass runs 10 ms of UI-thread time, so waitFor(() -> true) is one such step.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean())
			{
				return;
			}
			if (System.currentTimeMillis() > end)
			{
				fail("timed out waiting");
			}
			// A real sleep so the app's own threads get to run between passes.
			Thread.sleep(5);
		}
	}
}
