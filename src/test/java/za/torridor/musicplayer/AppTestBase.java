package za.torridor.musicplayer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.os.Looper;

import java.lang.reflect.Field;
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
import org.robolectric.shadows.ShadowMediaPlayer;

import za.torridor.musicplayer.activities.MainMusicPlayerEliteActivity;
import za.torridor.musicplayer.activities.PageEqualizer;
import za.torridor.musicplayer.activities.PageLibrary;
import za.torridor.musicplayer.generics.AbstractMusicPlayerEliteActivity;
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
	protected static final int TRACK_DURATION = 200000;

	protected Application app;
	protected ActivityController<? extends Activity> controller;
	protected MainMusicPlayerEliteActivity activity;

	@Before
	public void prepareDevice()
	{
		app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_DURATION, 0));
	}

	@After
	public void endProcess() throws Exception
	{
		if (controller != null)
		{
			controller.pause().stop().destroy();
		}
		if (MediaPlayerHelper.getInstance() != null)
		{
			MediaPlayerHelper.getInstance().disposeObsolete();
			MediaPlayerHelper.setInstance(null);
		}
		MediaLibraryHelper.getInstance().dispose();
		MediaLibraryHelper.getInstance().deregisterAllListeners();
		((Map<?, ?>) staticField(TabHelper.class, "fragmentPerId").get(null)).clear();
		staticField(PageLibrary.class, "INSTANCE").set(null, null);
		staticField(PageEqualizer.class, "INSTANCE").set(null, null);
		AbstractMusicPlayerEliteActivity.moveToLibraryOnStartup = true;
		AbstractMusicPlayerEliteActivity.DO_NOT_JUMP_TO_LIBRARY = false;
		MediaPlayerProtectorService.PROCESSING_HANDLED = false;
	}

	private static Field staticField(final Class<?> owner, final String name) throws Exception
	{
		final Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/**
	 * Launches the app and waits until the saved library is loaded and the GUI enabled.
	 */
	protected MainMusicPlayerEliteActivity startApp() throws Exception
	{
		return startApp(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	@SuppressWarnings("unchecked")
	protected MainMusicPlayerEliteActivity startApp(final Intent intent) throws Exception
	{
		final Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(activityClass, intent).create();
		prepareDeviceEqualizer(MediaPlayerHelper.getInstance().getEqualizer());
		controller.start().postCreate(null).resume().visible();
		activity = (MainMusicPlayerEliteActivity) controller.get();
		waitFor(() -> TabHelper.createTab(activity, TabHelper.NOW_PLAYING_INDEX).isGuiEnabled());
		return activity;
	}

	/**
	 * The host's equalizer reports no level range or band frequencies and fails to read a band level
	 * that was never set; a device's has them and starts flat.
	 */
	private static void prepareDeviceEqualizer(final Equalizer equalizer)
	{
		equalizer.setParameter(new int[] { Equalizer.PARAM_LEVEL_RANGE }, new short[] { -1500, 1500 });
		for (short band = 0; band < equalizer.getNumberOfBands(); band++)
		{
			equalizer.setParameter(new int[] { Equalizer.PARAM_CENTER_FREQ, band }, new int[] { 60000 << (2 * band) });
			try
			{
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
		final long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean())
			{
				return;
			}
			if (System.currentTimeMillis() > end)
			{
				fail("timed out waiting");
			}
			Thread.sleep(5);
		}
	}
}
