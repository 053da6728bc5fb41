/*
 * Robolectric tests that drive the running player through its menu, settings screen, dialogs and
 * crash handler, using the activity, app and helpers of AppTestBase. Settings tests go through
 * openSettings and check. openSettings clicks the settings menu item, checks that the recorded
 * intent names PrefsActivity and builds that activity from it by hand. check ticks or unticks a
 * checkbox preference and then calls waitFor before the caller asserts. Most tests start the app
 * or load songs before they use any menu.
 */
package za.torridor.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.WindowManager;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveId;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import za.torridor.helpers.GoogleDriveHelper;
import za.torridor.musicplayer.activities.PrefsActivity;
import za.torridor.musicplayer.generics.DatePreference;
import za.torridor.musicplayer.generics.TabHelper;

@SuppressWarnings("deprecation")
public class SettingsTest extends AppTestBase
{
	/**
	 * Robolectric only records the intent of the menu click, so the settings activity is built and
	 * taken through setup from that same intent; getNextStartedActivity also takes the intent off
	 * the recorded list.
	 */
	private PreferenceActivity openSettings() throws Exception
	{
		clickMenu(R.id.action_settings);
		final Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PrefsActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PrefsActivity.class, intent).setup().get();
	}

	/**
	 * setChecked stores the value in the shared preferences as a real tick would; the always-true
	 * waitFor makes the caller assert only after waitFor has returned once.
	 */
	private static void check(final PreferenceActivity settings, final String key, final boolean checked) throws Exception
	{
		((CheckBoxPreference) settings.findPreference(key)).setChecked(checked);
		waitFor(() -> true);
	}

	private boolean screenKeptOn()
	{
		// FLAG_KEEP_SCREEN_ON is one bit of the window's flags, so the mask is non-zero exactly
		// when the main activity's window holds it.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	@Test
	public void settingsKeepTheScreenOnAndChooseTheLibrarysFileTypes() throws Exception
	{
		// The three starting songs plus an .ogg song by Cid give three artists, Ann, Bob and Cid.
		final java.util.List<java.io.File> songs = startWithThreeSongs();
		song("album/four.ogg", "Cid", "Third", "Four");
		loadFolder(songs.get(0).getParentFile(), 4);
		final PreferenceActivity settings = openSettings();
		// The settings screen must hold the date, gender, ad-filter and location preferences, with
		// gender values 0, 1 and 2.
		assertTrue(settings.findPreference("preference_id_dateofbirth") instanceof DatePreference);
		assertArrayEquals(new CharSequence[] { "0", "1", "2" },
				((ListPreference) settings.findPreference("preference_id_gender")).getEntryValues());
		assertNotNull(settings.findPreference("preference_id_filterads"));
		assertNotNull(settings.findPreference("preference_id_accesslocation"));

		// Ticking and unticking keep-screen-on must set and clear the flag on the main activity's
		// window, not on the settings window.
		check(settings, "preference_id_screen_options_keep_on", true);
		assertTrue(screenKeptOn());
		check(settings, "preference_id_screen_options_keep_on", false);
		assertFalse(screenKeptOn());

		// With show-all off and mp3 unticked, the artists mode still counts 3 artists while the
		// songs mode lists only 1 song, Four, the .ogg track.
		check(settings, "preference_id_library_show_all_extensions", false);
		check(settings, "preference_id_library_extension_mp3", false);
		showMode(R.id.imageViewArtists, "3 artists");
		showMode(R.id.imageViewSongs, "1 song");
		assertEquals("[Four]", rowTexts().toString());
	}

	@Test
	public void adRequestCarriesTheAdOptions() throws Exception
	{
		startApp();
		final AdView adView = (AdView) activity.findViewById(R.id.adView);
		// Before any setting is changed, the banner's request carries gender 0.
		assertEquals(0, adView.getRequest().getGender());
		final PreferenceActivity settings = openSettings();
		((ListPreference) settings.findPreference("preference_id_gender")).setValue("2");
		check(settings, "preference_id_filterads", true);
		// As the date preference stores it: day, zero-based month, year
		settings.findPreference("preference_id_dateofbirth").getEditor().putString("preference_id_dateofbirth", "5:2:1990").commit();
		// The request is read again after waiting, since the view keeps only the last request it
		// was given; the stored 5:2:1990 must come back as day 5, month index 2, which is
		// Calendar.MARCH, and year 1990.
		waitFor(() -> true);
		final AdRequest request = adView.getRequest();
		assertEquals(2, request.getGender());
		assertTrue(request.isFilterAds());
		final Calendar birthday = Calendar.getInstance();
		birthday.setTime(request.getBirthday());
		assertEquals(1990, birthday.get(Calendar.YEAR));
		assertEquals(Calendar.MARCH, birthday.get(Calendar.MONTH));
		assertEquals(5, birthday.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void searchAndGoToSongScrollTheCurrentList() throws Exception
	{
		startWithThreeSongs();
		// Playing first makes the current list hold the three loaded tracks, which the search
		// dialog then lists in order.
		click(TabHelper.NOW_PLAYING_INDEX, R.id.buttonPlayPause);
		activity.getViewPager().setCurrentItem(TabHelper.SONG_LIST_INDEX);
		final ListView list = (ListView) page(TabHelper.SONG_LIST_INDEX).getView().findViewById(R.id.listViewItems);
		clickMenu(R.id.action_search_list);
		final AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, shadowOf(search).getItems().length);
		// Each dialog item is the track's toString, so item 2 matches the third track.
		assertEquals(player().getCurrentTrackList().getTracks().get(2).toString(), shadowOf(search).getItems()[2].toString());
		shadowOf(search).clickOnItem(2);
		// Picking item 2 must scroll the current list so that row 2 is selected.
		waitFor(() -> list.getSelectedItemPosition() == 2);

		clickMenu(R.id.action_go_to_song_by_number);
		// Song numbers count from 1, so answering 2 selects row 1.
		answerPrompt("2");
		waitFor(() -> list.getSelectedItemPosition() == 1);
		clickMenu(R.id.action_go_to_song_by_number);
		// A non-numeric answer leaves the selection where it was, so it is checked at once without
		// waiting.
		answerPrompt("x");
		assertEquals(1, list.getSelectedItemPosition());
	}

	@Test
	public void searchListOnTheLibraryNamesTheRows() throws Exception
	{
		startWithThreeSongs();
		// On the library page the search items are the names of the shown rows, here the two
		// artists.
		showMode(R.id.imageViewArtists, "2 artists");
		clickMenu(R.id.action_search_list);
		assertEquals("[Ann, Bob]", java.util.Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
	}

	@Test
	public void songDetailsShowTheCurrentSongsTags() throws Exception
	{
		startWithThreeSongs();
		// Playing sets the current track whose tags the details dialog must show.
		click(TabHelper.NOW_PLAYING_INDEX, R.id.buttonPlayPause);
		clickMenu(R.id.action_song_details);
		// Each tag appears in the message as a "Name : value" line.
		final String details = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		final za.torridor.musicplayer.generics.ITrackInformation track = player().getCurrentTrackDynamic();
		assertTrue(details.contains("Artist : " + track.getAlbumInformation().getArtistName()));
		assertTrue(details.contains("Album : " + track.getAlbumInformation().getAlbumName()));
		assertTrue(details.contains("Location : " + track.getFilePath()));
	}

	@Test
	public void uncaughtExceptionOpensTheEmailComposerWithTheReport() throws Exception
	{
		startApp();
		// The app's default handler is called directly; it must start a chooser that wraps an
		// ACTION_SEND mail carrying the report.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		final Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		final Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] { "crash-reports@mail.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		final String report = email.getStringExtra(Intent.EXTRA_TEXT);
		// The report must hold the exception text and one line per stack frame, here a frame of
		// Thread.getStackTrace, and never the array's own toString, which begins with
		// [Ljava.lang.StackTraceElement.
		assertTrue(report.contains("IllegalStateException: boom"));
		assertTrue(report.contains("java.lang.Thread.getStackTrace"));
		assertFalse(report.contains("[Ljava.lang.StackTraceElement"));
	}

	@Test
	public void driveHelperGivesTheFolderOfTheId() throws Exception
	{
		final DriveId folderId = new DriveId("folder-1");
		// The stub getFolder only wraps the id it is given, so this checks that the helper passes
		// the same id through.
		assertEquals(folderId, GoogleDriveHelper.getDriveFolder(new GoogleApiClient(), folderId).getDriveId());
	}

	@Test
	public void sharedPreferenceClassesFindTheAppsResources() throws Exception
	{
		// The app is started first; the shared PrefsActivity is then built without an intent and
		// must still find the keep-screen-on preference.
		startApp();
		final PreferenceActivity shared = Robolectric.buildActivity(za.torridor.shared.activities.PrefsActivity.class).setup().get();
		assertNotNull(shared.findPreference("preference_id_screen_options_keep_on"));
		// A DatePreference made with no attributes must still label its buttons Set and Cancel.
		final za.torridor.shared.activities.DatePreference date = new za.torridor.shared.activities.DatePreference(activity, null);
		assertEquals("Set", date.getPositiveButtonText().toString());
		assertEquals("Cancel", date.getNegativeButtonText().toString());
	}
}
