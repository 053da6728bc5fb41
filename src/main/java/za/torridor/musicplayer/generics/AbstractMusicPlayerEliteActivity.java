/*
 * Joins the view pager's pages, the player helper and the library helper into one screen. onCreate
 * makes sure a player helper exists, records whether the app was opened on a file, loads the
 * stored sort mode and starts listening to the default shared preferences until onDestroy;
 * onPostCreate ties page changes to the track-seek listeners and the options menu. Dialogs and
 * toasts are built by the callers and posted to the UI thread through small runnables. Folder
 * scans and playlist files run on worker threads wrapped in SafeRunnable. PostInflationRunnable
 * holds the startup order: load the library, offer a scan if it is empty, register the player as a
 * seek listener, play an opening file, then dismiss the progress and enable the GUI.
 */
package za.torridor.musicplayer.generics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import za.torridor.musicplayer.R;
import za.torridor.musicplayer.activities.PageLibrary;
import za.torridor.musicplayer.activities.PrefsActivity;
import za.torridor.musicplayer.generics.MediaLibraryHelper.LibraryListItem;
import za.torridor.musicplayer.generics.MediaLibraryHelper.LibraryMode;
import za.torridor.shared.activities.AbstractBaseTorriDorActivity;

/**
 * Base of the main activity: it joins the pager pages, the player and the library, shows the
 * dialogs and progress the helpers ask for, keeps the settings they read and serves the options
 * menu. getInstance() is the live activity, set first thing in onCreate.
 */
public abstract class AbstractMusicPlayerEliteActivity extends AbstractBaseTorriDorActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Tag for every entry handleException writes to the system log.
	 */
	private static final String LOG_TAG = "MusicPlayerElite";
	/**
	 * Marker written and read in place of an absent library selection or filter, so a stored
	 * "none" and a never-written value read back alike.
	 */
	private static final String NULL_VALUE = "PREVIOUS_LIBRARY_SELECTION_NULL_VALUE";

	/**
	 * Set to suppress the one jump to the library view that follows a library update.
	 */
	public static volatile boolean DO_NOT_JUMP_TO_LIBRARY = false;
	/**
	 * Cleared when the service hands back a helper that is still playing.
	 */
	public static volatile boolean moveToLibraryOnStartup = true;
	public static volatile boolean REACT_TO_PREFERENCE_CHANGES = true;

	protected View background;
	/**
	 * Set by showAds to whatever the ad lookup found, null included.
	 */
	protected View adView1;
	protected View adView2;
	/**
	 * Written through setReturnToNowPlaying.
	 */
	protected boolean returnToNowPlaying = false;
	/**
	 * Set once in onCreate; PostInflationRunnable reads it to play the opened file and to skip the
	 * startup jump to the library.
	 */
	protected boolean appWasStartedWithFileOpenEvent = false;

	/**
	 * In-memory copy of the stored sort mode; volatile so a value rewritten by
	 * handleSortModeChange is seen by readers on other threads.
	 */
	private volatile SongSortMode currentSongSortMode = SongSortMode.NAME_ASCENDING;
	/**
	 * Insertion-ordered and duplicate-free: a listener registered twice is notified once, and
	 * listeners are called in registration order. Guarded by the activity's monitor through the
	 * synchronized methods.
	 */
	private final Set<ITrackSeekScreenChangeListener> trackSeekScreenListeners = new LinkedHashSet<ITrackSeekScreenChangeListener>();
	/**
	 * Filter texts in first-entry order without duplicates; the suggestion adapter is built from a
	 * copy of this set.
	 */
	private final Set<String> previousTexts = new LinkedHashSet<String>();
	/**
	 * Flips to true the first time updatelibraryOffered offers the folder dialog, so this activity
	 * instance offers it at most once.
	 */
	private boolean libraryUpdateOffered = false;

	public static AbstractMusicPlayerEliteActivity getInstance()
	{
		// Casts whatever the base class holds, so every static helper below that calls getInstance
		// works on this live activity without its own reference.
		return (AbstractMusicPlayerEliteActivity) AbstractBaseTorriDorActivity.getInstance();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The pages register with the player as their views are made.
		if (MediaPlayerHelper.getInstance() == null)
		{
			// Reached only when the plain lookup returns null, so a player helper that already
			// exists is left as it is.
			MediaPlayerHelper.getInstance(true);
		}
		// Both checks are needed: a VIEW intent without data gives nothing to play, and any other
		// action is a normal launch.
		appWasStartedWithFileOpenEvent = Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getData() != null;
		// Falls back to NAME_ASCENDING when nothing or an unknown name is stored.
		currentSongSortMode = readSongSortMode();
		// Paired with the unregister call in onDestroy; preference changes reach this activity
		// only between the two.
		getPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Hooked here rather than in onCreate so the pager, found by id, is in place once the
		// subclass's onCreate has set the layout.
		getViewPager().setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(final int position)
			{
				// Both phases are sent after the page has already changed, each with whether the
				// new page shows the moving track time; listeners get beforeScreenChange, then
				// afterScreenChange, then the menu is rebuilt for the new page.
				notifyListeners(true, isTrackSeekScreenActive(), true);
				notifyListeners(false, isTrackSeekScreenActive(), true);
				clearOptionsMenu();
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		// Unregistered before the base teardown so no preference change arrives on a finishing
		// activity.
		getPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public int getPreferencesScreenId()
	{
		return R.layout.preferences_screen;
	}

	/*------------------------------------------------------------------------------------------------
	 * Error log and small static helpers
	 ------------------------------------------------------------------------------------------------*/

	public static void handleException(final Throwable ex, final boolean... flags)
	{
		// With no message, the log line falls back to the throwable's string form.
		handleException(null, ex, flags);
	}

	/**
	 * The app's error log: writes the message and the trace to the system log and never throws.
	 */
	public static void handleException(final String message, final Throwable ex, final boolean... flags)
	{
		try
		{
			// String.valueOf turns a null throwable into "null", so the log call never gets a null
			// message; passing ex makes Log.e append the stack trace.
			Log.e(LOG_TAG, message != null ? message : String.valueOf(ex), ex);
		}
		catch (final Throwable er)
		{
			// The error log itself must never fail its caller
		}
	}

	public void handleFatalException(final Exception ex)
	{
		handleException("Fatal", ex);
	}

	public void handleNonFatalException(final Exception ex)
	{
		handleException("Non fatal", ex);
	}

	/**
	 * Plain concatenation: merge("a", " : ", "b") gives "a : b", and a null part becomes the text
	 * "null".
	 */
	public static String merge(final String leader, final String separator, final String value)
	{
		return leader + separator + value;
	}

	@SuppressWarnings("deprecation")
	public static void setBackgroundSafely(final Button button, final Drawable drawable)
	{
		try
		{
			// A failure here is logged instead of thrown, so callers need no try block.
			button.setBackgroundDrawable(drawable);
		}
		catch (final Exception ex)
		{
			handleException(ex);
		}
	}

	public static void safeDialogDismiss(final DialogInterface dialog)
	{
		try
		{
			dialog.dismiss();
		}
		catch (final Exception ex)
		{
			// The dialog's window may be gone already
		}
	}

	public static void safeDialogDismiss(final ProgressDialog dialog)
	{
		// The cast selects the DialogInterface overload; without it the call would resolve to this
		// same method and recurse.
		safeDialogDismiss((DialogInterface) dialog);
	}

	public static void requestGarbageCollection()
	{
		// Only a request; the runtime may or may not collect right away.
		System.gc();
	}

	/*------------------------------------------------------------------------------------------------
	 * Pages, pager and GUI state
	 ------------------------------------------------------------------------------------------------*/

	public CustomViewPager getViewPager()
	{
		// Looked up on every call, with no caching; null until the layout holding the pager is
		// set.
		return (CustomViewPager) findViewById(R.id.mainPager);
	}

	public boolean isLibraryActive()
	{
		// The tab index may be null, so it is checked before the comparison with the index
		// constant.
		final Integer index = TabHelper.getCurrentTabIndex();
		return index != null && index == TabHelper.LIBRARY_INDEX;
	}

	public boolean isNowPlayingActive()
	{
		final Integer index = TabHelper.getCurrentTabIndex();
		return index != null && index == TabHelper.NOW_PLAYING_INDEX;
	}

	/**
	 * The Now Playing and Current list pages show the moving track time.
	 */
	public boolean isTrackSeekScreenActive()
	{
		final Integer index = TabHelper.getCurrentTabIndex();
		// Used by the page-change listener and at startup to tell seek listeners whether the time
		// display is visible.
		return index != null && (index == TabHelper.NOW_PLAYING_INDEX || index == TabHelper.SONG_LIST_INDEX);
	}

	public void changeToNowPlayingView()
	{
		// When the page actually changes, the pager calls the onPageSelected hook set in
		// onPostCreate, which notifies the seek listeners and rebuilds the menu.
		getViewPager().setCurrentItem(TabHelper.NOW_PLAYING_INDEX);
	}

	public void changeToLibraryView()
	{
		getViewPager().setCurrentItem(TabHelper.LIBRARY_INDEX);
	}

	public void setReturnToNowPlaying(final boolean returnToNowPlaying)
	{
		this.returnToNowPlaying = returnToNowPlaying;
	}

	/**
	 * Back from a file another app handed over returns to that app.
	 */
	public void returnToCallingApp()
	{
		// Finishing this activity brings back whatever activity sent the view intent.
		finish();
	}

	public abstract Handler getTrackSeekHandler();

	public synchronized void registerTrackseekScreenListener(final ITrackSeekScreenChangeListener listener)
	{
		trackSeekScreenListeners.add(listener);
	}

	public synchronized void deregisterTrackseekScreenListener(final ITrackSeekScreenChangeListener listener)
	{
		trackSeekScreenListeners.remove(listener);
	}

	public synchronized void notifyListeners(final boolean beforeChange, final boolean trackSeekScreen, final boolean visible)
	{
		// Iterates over a copy, so a listener may register or deregister during its callback
		// without a ConcurrentModificationException; the monitor is reentrant, so such calls from
		// the same thread do not block.
		for (final ITrackSeekScreenChangeListener listener : new ArrayList<ITrackSeekScreenChangeListener>(trackSeekScreenListeners))
		{
			if (beforeChange)
			{
				listener.beforeScreenChange(trackSeekScreen, visible);
			}
			else
			{
				listener.afterScreenChange(trackSeekScreen, visible);
			}
		}
	}

	private void changeGuiState(final boolean enabled)
	{
		// Walks every index from 0 to getTabCount() - 1 and applies the same state to each tab
		// TabHelper returns.
		for (int index = 0; index < TabHelper.getTabCount(); index++)
		{
			final AbstractMusicPlayerEliteFragment tab = TabHelper.createTab(this, index);
			if (enabled)
			{
				tab.enableGui();
			}
			else
			{
				tab.disableGui();
			}
		}
	}

	public void disableGUI()
	{
		// Runs on the caller's thread, unlike disableEverything, which posts the same work to the
		// UI thread.
		changeGuiState(false);
	}

	public void disableEverything()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				changeGuiState(false);
			}
		});
	}

	public void enableEverything()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Posted, so this is the variant callable from worker threads.
				enableEverythingUnsafely();
			}
		});
	}

	/**
	 * Only on the UI thread.
	 */
	public void enableEverythingUnsafely()
	{
		changeGuiState(true);
	}

	/*------------------------------------------------------------------------------------------------
	 * Dialogs and progress
	 ------------------------------------------------------------------------------------------------*/

	public void showProgress(final ProgressDialog dialog, final String title, final String message)
	{
		// Every step runs on the UI thread, since dialogs may only be touched there;
		// setCancelable(false) keeps back from closing the progress during the work.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				dialog.setTitle(title);
				dialog.setMessage(message);
				dialog.setCancelable(false);
				dialog.show();
			}
		});
	}

	public void showIndeterminateProgress(final ProgressDialog dialog, final String title, final String message)
	{
		// Set on the caller's thread before the show is posted.
		dialog.setIndeterminate(true);
		showProgress(dialog, title, message);
	}

	public void showOkDialog(final String title, final String message)
	{
		// Built on the caller's thread and shown on the UI thread; the null listener means OK only
		// closes the dialog.
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create();
		runOnUiThread(new AlertDialogDisplayerRunnable(dialog));
	}

	public void showDialog(final int title, final String message, final int yes, final int no, final Runnable yesRunnable,
			final Runnable noRunnable)
	{
		// Cancelling with back or outside touch then runs nothing.
		showDialog(title, message, yes, no, yesRunnable, noRunnable, null);
	}

	/**
	 * A yes/no question; each runnable may be null.
	 */
	public void showDialog(final int title, final String message, final int yes, final int no, final Runnable yesRunnable,
			final Runnable noRunnable, final Runnable cancelRunnable)
	{
		// Each runnable is wrapped in RunnableClickListener, which skips a null one; cancelling
		// with back or outside touch runs cancelRunnable.
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(yes, new RunnableClickListener(yesRunnable))
				.setNegativeButton(no, new RunnableClickListener(noRunnable))
				.setOnCancelListener(new RunnableClickListener(cancelRunnable)).create();
		runOnUiThread(new AlertDialogDisplayerRunnable(dialog));
	}

	/**
	 * A text prompt (the prompts layout); onOk gets the entered text.
	 */
	private void showTextInput(final String title, final String text, final int inputType, final RunnableWithData onOk,
			final Runnable onCancel)
	{
		// Inflated with no parent, since the dialog becomes the view's parent.
		final View view = getLayoutInflater().inflate(R.layout.prompts, null);
		((TextView) view.findViewById(R.id.textViewPromptText)).setText(title);
		final EditText input = (EditText) view.findViewById(R.id.editTextDialogUserInput);
		input.setText(text);
		input.setInputType(inputType);
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialogInterface, final int which)
					{
						// The text is trimmed, so "  Road Trip " arrives as "Road Trip"; setData
						// comes before run because run reads it back through getData.
						onOk.setData(input.getText().toString().trim());
						onOk.run();
					}
				}).setNegativeButton(R.string.string_cancel, new RunnableClickListener(onCancel)).create();
		runOnUiThread(new AlertDialogDisplayerRunnable(dialog));
	}

	private static File getMusicFolder()
	{
		// The shared public music directory on external storage; both file prompts and new
		// playlists start from it.
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
	}

	/**
	 * Asks for a folder to scan into the library, or for a track or playlist file to play. The
	 * path starts at the device's music folder; the work runs off the UI thread.
	 */
	public void showFileSelectionDialog(final boolean playImmediately, final boolean folder)
	{
		// The prompt opens with the music folder's absolute path, which the user edits into the
		// folder or file wanted.
		showTextInput(getString(folder ? R.string.please_select_folder : R.string.please_select_file),
				getMusicFolder().getAbsolutePath(), InputType.TYPE_CLASS_TEXT, new RunnableWithData()
				{
					@Override
					public void run()
					{
						final String path = (String) getData();
						// Only a folder scan shows progress; the dialog is made here on the UI
						// thread, where dialog clicks arrive, before the worker starts.
						final ProgressDialog dialog = folder ? new ProgressDialog(AbstractMusicPlayerEliteActivity.this) : null;
						// The scan or play runs off the UI thread, and SafeRunnable logs anything
						// it throws instead of ending the thread with an uncaught error.
						new Thread(new SafeRunnable(AbstractMusicPlayerEliteActivity.this, new Runnable()
						{
							@Override
							public void run()
							{
								if (folder)
								{
									addFolderToLibrary(path, playImmediately, dialog);
								}
								else
								{
									MediaPlayerHelper.getInstance().playTrackOrPlaylistFile(path);
								}
							}
						})).start();
					}
				}, null);
	}

	private void addFolderToLibrary(final String path, final boolean playImmediately, final ProgressDialog dialog)
	{
		// A null maximum means there is nothing to add, so a toast is shown and no progress
		// appears.
		final Integer progressMax = MediaLibraryHelper.getInstance().getProgressMax(path, true);
		if (progressMax == null)
		{
			runOnUiThread(new MakeTextRunnable(R.string.dialog_title_information, R.string.no_songs_found, Toast.LENGTH_LONG, false));
			return;
		}
		// The progress is set up with the count before adding starts, so addToLibrary can advance
		// it against that maximum.
		MediaLibraryHelper.showProgress(this, dialog, getString(R.string.adding_to_library),
				getString(R.string.searching_for_audio_files) + "...", progressMax);
		MediaLibraryHelper.getInstance().addToLibrary(path, playImmediately, this, dialog, true);
	}

	/**
	 * Asks for a new playlist's name, made safe for a file name and given the extension, in the
	 * device's music folder. An empty name makes no playlist.
	 */
	public void showPlaylistFilenameInput(final RunnableWithPlaylist runnableWithPlaylist, final Runnable cancelRunnable,
			final boolean overwriteSelectedWithoutAsking, final boolean overwriteEnteredWithoutAsking, final String extension)
	{
		showTextInput(getString(R.string.playlist_filename), "", InputType.TYPE_CLASS_TEXT, new RunnableWithData()
		{
			@Override
			public void run()
			{
				// An entry that becomes empty once made file-name safe counts as cancelling.
				final String name = MediaLibraryHelper.makeFilenameSafe((String) getData());
				if (name.isEmpty())
				{
					if (cancelRunnable != null)
					{
						cancelRunnable.run();
					}
					return;
				}
				final File folder = getMusicFolder();
				// The result is not checked; an existing folder leaves mkdirs with nothing to do.
				folder.mkdirs();
				// For an entered name "Road Trip" and an extension argument of "m3u", the file is
				// Road Trip.m3u in the music folder.
				final File file = new File(folder, name + "." + extension);
				runnableWithPlaylist.setPlaylistPath(file.getAbsolutePath());
				// Path and new-or-existing flag are set before any question, so the runnable sees
				// them whether it runs now or after a yes.
				runnableWithPlaylist.setNewPlayList(!file.exists());
				if (file.exists() && !overwriteEnteredWithoutAsking)
				{
					// Yes runs the same runnable as a new file would; no runs cancelRunnable.
					showDialog(R.string.playlist_already_exists, getString(R.string.overwrite_file) + " : " + file.getAbsolutePath(),
							R.string.yes, R.string.no, runnableWithPlaylist, cancelRunnable);
				}
				else
				{
					runnableWithPlaylist.run();
				}
			}
		}, cancelRunnable);
	}

	/**
	 * Offers the folder dialog, once, when the saved library is loaded and found empty; true when
	 * this call offered it.
	 */
	public synchronized boolean updatelibraryOffered()
	{
		final MediaLibraryHelper library = MediaLibraryHelper.getInstance();
		// Already offered, library not yet loaded, or library holding songs: each of these returns
		// false and offers nothing.
		if (libraryUpdateOffered || !library.isInitialised() || !library.isEmpty())
		{
			return false;
		}
		// The flag is set inside the synchronized block before posting, so two callers racing here
		// offer the dialog once.
		libraryUpdateOffered = true;
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				showFileSelectionDialog(false, true);
			}
		});
		return true;
	}

	/*------------------------------------------------------------------------------------------------
	 * Settings
	 ------------------------------------------------------------------------------------------------*/

	private SharedPreferences getPreferences()
	{
		// The default shared preferences, the same store the listener is registered on.
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	public void acknowledgeKeepScreenOnPreference()
	{
		// Read on the caller's thread, applied on the UI thread because window flags belong to it.
		final boolean keepOn = getPreferences().getBoolean("preference_id_screen_options_keep_on", false);
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (keepOn)
				{
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				else
				{
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}

	/**
	 * Keeps the screen on during a long job; acknowledgeKeepScreenOnPreference restores the setting.
	 */
	public void temporarilyKeepScreenOn()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	public String preference_getSkinName()
	{
		// Falls back to "skin" when nothing is stored.
		return getPreferences().getString("preference_id_skin", "skin");
	}

	public int getDrawableReourceIdByName(final String name)
	{
		// getIdentifier returns 0 when there is no drawable of that name in this package.
		return getResources().getIdentifier(name, "drawable", getPackageName());
	}

	public boolean showReverbPresetsOnEqualizer()
	{
		return getPreferences().getBoolean("preference_id_show_reverb_presets_on_equalizer", false);
	}

	public boolean showAllExtensionsInLibrary()
	{
		// Defaults to true, so every extension is listed until the user changes it.
		return getPreferences().getBoolean("preference_id_library_show_all_extensions", true);
	}

	/**
	 * The track extensions (lower case, no dot) the library lists when not all are shown.
	 */
	public List<String> getExtensionForLibrary()
	{
		final List<String> extensions = new ArrayList<String>();
		// Each extension x has its own key "preference_id_library_extension_x"; a key never
		// written counts as enabled.
		for (final String extension : MediaLibraryHelper.SUPPORTED_FILE_EXTENSIONS_WTHOUT_PLAYLISTS)
		{
			if (getPreferences().getBoolean("preference_id_library_extension_" + extension, true))
			{
				extensions.add(extension);
			}
		}
		return extensions;
	}

	private SongSortMode readSongSortMode()
	{
		try
		{
			// Stored as the enum's name; a name that matches no constant makes valueOf throw,
			// which the catch turns into the default.
			return SongSortMode.valueOf(getPreferences().getString("HIDDEN_SORTING_MODE", SongSortMode.NAME_ASCENDING.name()));
		}
		catch (final IllegalArgumentException ex)
		{
			return SongSortMode.NAME_ASCENDING;
		}
	}

	public SongSortMode getCurrentSongSortModeInMemory()
	{
		return currentSongSortMode;
	}

	/**
	 * Takes the stored sort mode and re-sorts the current page when it can be sorted.
	 */
	public void handleSortModeChange()
	{
		// Reads the store rather than taking a parameter, so the value storeSongSortMode committed
		// is the one that takes effect.
		currentSongSortMode = readSongSortMode();
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				final AbstractMusicPlayerEliteFragment tab = TabHelper.getCurrentTab();
				// No page, or a page that cannot be sorted, leaves the lists untouched.
				if (tab != null && tab.isCurrentlySortable())
				{
					tab.resortList();
				}
			}
		});
	}

	/**
	 * The Library page's mode, selection and filter as [mode, selection, filter], or null when none
	 * was written; a missing selection or filter reads as PREVIOUS_LIBRARY_SELECTION_NULL_VALUE.
	 */
	public String[] readLibrarySelectionDescription()
	{
		final SharedPreferences preferences = getPreferences();
		final String mode = preferences.getString("HIDDEN_LIBRARY_MODE", null);
		// The mode alone decides whether anything was stored; selection and filter then fall back
		// to the marker.
		return mode == null ? null : new String[] { mode, preferences.getString("HIDDEN_LIBRARY_SELECTION", NULL_VALUE),
				preferences.getString("HIDDEN_LIBRARY_FILTER", NULL_VALUE) };
	}

	public void writeLibrarySelectionDescription(final LibraryMode mode, final LibraryListItem selection, final String filter)
	{
		String selectionKey = NULL_VALUE;
		if (selection != null)
		{
			// The favourites folder is stored as its marker, a track as its file path and anything
			// else as its string form.
			selectionKey = selection.isFavoritesFolder() ? LibraryListItem.FAVORITES_MARKER
					: selection.getData() instanceof ITrackInformation ? ((ITrackInformation) selection.getData()).getFilePath()
							: selection.getData().toString();
		}
		// mode is dereferenced with no check, so it must not be null; commit writes synchronously
		// before returning.
		getPreferences().edit().putString("HIDDEN_LIBRARY_MODE", mode.name()).putString("HIDDEN_LIBRARY_SELECTION", selectionKey)
				.putString("HIDDEN_LIBRARY_FILTER", filter != null ? filter : NULL_VALUE).commit();
	}

	/**
	 * Remembers a filter text for the suggestions; true when it was new.
	 */
	public synchronized boolean addToPreviousTexts(final boolean tagText, final String text)
	{
		// Returns false for a text already held; the set keeps the first position of each text.
		return previousTexts.add(text);
	}

	public synchronized ArrayAdapter<String> createFilterTextSuggestionAdapter()
	{
		// The adapter gets a snapshot copy, so texts added later show up only in the next adapter
		// made.
		return new ArrayAdapter<String>(this, R.layout.simple_autotext_entry_layout, new ArrayList<String>(previousTexts));
	}

	public void hideKeyboardAfterEnterAction(final AutoCompleteTextView textView)
	{
		// The suggestion list is closed first, then the keyboard is hidden through the text view's
		// window token.
		textView.dismissDropDown();
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(textView.getWindowToken(), 0);
	}

	/*------------------------------------------------------------------------------------------------
	 * Ads and crash report
	 ------------------------------------------------------------------------------------------------*/

	/**
	 * Loads the main layout's ad with the targeting the ad options hold.
	 */
	public void showAds(final Activity activity)
	{
		// Looked up in the given activity, so the ad view must be in that activity's layout.
		final AdView adView = (AdView) activity.findViewById(R.id.adView);
		adView1 = adView;
		if (adView == null)
		{
			return;
		}
		final SharedPreferences preferences = getPreferences();
		// The gender preference is stored as text and parsed here; "0" is used when none is
		// stored.
		final AdRequest.Builder builder = new AdRequest.Builder()
				.setFilterAds(preferences.getBoolean("preference_id_filterads", false))
				.setGender(Integer.parseInt(preferences.getString("preference_id_gender", "0")));
		final String dateOfBirth = preferences.getString("preference_id_dateofbirth", null);
		if (dateOfBirth != null)
		{
			final Calendar birthday = Calendar.getInstance();
			// clear() zeroes the time fields, so the birthday is the start of the stored date.
			birthday.clear();
			birthday.set(DatePreference.getYear(dateOfBirth), DatePreference.getMonth(dateOfBirth), DatePreference.getDay(dateOfBirth));
			builder.setBirthday(birthday.getTime());
		}
		// Location is sent only when the user opted in; without the permission the
		// SecurityException is logged and the ad loads with no location.
		if (preferences.getBoolean("preference_id_accesslocation", false))
		{
			try
			{
				builder.setLocation(((LocationManager) getSystemService(Context.LOCATION_SERVICE))
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
			}
			catch (final SecurityException ex)
			{
				handleException(ex);
			}
		}
		adView.loadAd(builder.build());
	}

	public void showNewAds(final Activity activity)
	{
		showAds(activity);
	}

	/**
	 * Opens the device's e-mail composer with the given recipient, subject and text.
	 */
	public void sendEmail(final String to, final String subject, final String body)
	{
		final Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser to apps that send e-mail.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		// The new-task flag lets the chooser start even when the context is not a running activity
		// task.
		startActivity(Intent.createChooser(intent, getString(R.string.string_email_choose_client))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/*------------------------------------------------------------------------------------------------
	 * Options menu
	 ------------------------------------------------------------------------------------------------*/

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		final AbstractMusicPlayerEliteFragment tab = TabHelper.getCurrentTab();
		// The sort item is visible only while the current page can be sorted.
		menu.findItem(R.id.action_song_sort).setVisible(tab != null && tab.isCurrentlySortable());
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The menu is rebuilt on its next showing, so it follows the current page.
	 */
	public void clearOptionsMenu()
	{
		// Android calls onPrepareOptionsMenu again before the menu next shows, which updates the
		// sort item.
		invalidateOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// Fetched once for all cases; the cases that use it call it without a null check.
		final MediaPlayerHelper player = MediaPlayerHelper.getInstance();
		final AbstractMusicPlayerEliteFragment tab = TabHelper.getCurrentTab();
		switch (item.getItemId())
		{
			case R.id.action_load_songs_from_folder:
				// The folder entry adds songs to the library, while the file entry plays the
				// chosen track or playlist straight away.
				showFileSelectionDialog(false, true);
				return true;
			case R.id.action_open_file:
				showFileSelectionDialog(true, false);
				return true;
			case R.id.action_play_favourites:
				player.playFavourites();
				return true;
			case R.id.action_settings:
				startActivity(new Intent(this, PrefsActivity.class));
				return true;
			case R.id.action_search_list:
				showSearchList(tab);
				return true;
			case R.id.action_go_to_song_by_number:
				showGoToSongByNumber(tab);
				return true;
			case R.id.action_song_details:
				// Details are shown only when information can be extracted, one detail per line.
				final MediaPlayerHelper.TrackDescription track = MediaLibraryHelper.getInstance().attemptToExtractInformation(
						player.getCurrentTrackDescriptionDynamic());
				if (track != null)
				{
					showOkDialog(getString(R.string.song_details), TextUtils.join("\n", track.getDetails()));
				}
				return true;
			case R.id.action_remove_song:
			// The two items share one path; only the delete item also removes the file.
			case R.id.action_delete_song:
				confirmDeleteSong(item.getItemId() == R.id.action_delete_song);
				return true;
			case R.id.action_remove_playlist:
			case R.id.action_delete_playlist:
				confirmDeletePlaylist(item.getItemId() == R.id.action_delete_playlist);
				return true;
			case R.id.action_save_playlist:
			case R.id.action_save_playlist_as_m3u:
				// The first item saves as PLS, the other as M3U.
				savePlaylist(tab, item.getItemId() == R.id.action_save_playlist ? MediaLibraryHelper.PLS_EXTENSION
						: MediaLibraryHelper.M3U_EXTENSION);
				return true;
			case R.id.action_add_song_to_playlist:
				final ITrackInformation currentTrack = player.getCurrentTrackDynamic();
				if (currentTrack != null)
				{
					// Wrapped as a one-entry list so the same playlist path serves one track or
					// many.
					addToPlaylist(Arrays.asList(new PlayListEntry(currentTrack)));
				}
				return true;
			case R.id.action_add_songs_to_playlist:
				if (tab != null && tab.getTracks() != null)
				{
					addToPlaylist(tab.getTracks());
				}
				return true;
			case R.id.action_song_sort_name_asc:
				// storeSongSortMode returns true, so each sort item is reported as handled.
				return storeSongSortMode(SongSortMode.NAME_ASCENDING);
			case R.id.action_song_sort_name_desc:
				return storeSongSortMode(SongSortMode.NAME_DESCENDING);
			case R.id.action_song_sort_by_date_asc:
				return storeSongSortMode(SongSortMode.DATE_ASCENDING);
			case R.id.action_song_sort_by_date_desc:
				return storeSongSortMode(SongSortMode.DATE_DESCENDING);
			case R.id.action_song_sort_by_location_asc:
				return storeSongSortMode(SongSortMode.LOCATION_ASCENDING);
			case R.id.action_song_sort_by_location_desc:
				return storeSongSortMode(SongSortMode.LOCATION_DESCENDING);
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private boolean storeSongSortMode(final SongSortMode mode)
	{
		// Only stores the mode; re-sorting happens in handleSortModeChange, which rereads this
		// value.
		getPreferences().edit().putString("HIDDEN_SORTING_MODE", mode.name()).commit();
		return true;
	}

	private void showSearchList(final AbstractMusicPlayerEliteFragment tab)
	{
		final List<ISearchableItem> items = tab != null ? tab.getSearchableItems() : null;
		if (items == null || items.isEmpty())
		{
			return;
		}
		// Display texts are taken in list order, so the index the dialog reports maps back to the
		// same item.
		final CharSequence[] texts = new CharSequence[items.size()];
		for (int index = 0; index < texts.length; index++)
		{
			texts[index] = items.get(index).getSearchDisplayText();
		}
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.search_list)
				.setItems(texts, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialogInterface, final int which)
					{
						tab.searchableItemSelected(items.get(which));
					}
				}).create();
		runOnUiThread(new AlertDialogDisplayerRunnable(dialog));
	}

	/**
	 * Asks for a song number, counted from 1; text that is not a number goes nowhere.
	 */
	private void showGoToSongByNumber(final AbstractMusicPlayerEliteFragment tab)
	{
		if (tab == null)
		{
			return;
		}
		showTextInput(getString(R.string.please_enter_song_number), "", InputType.TYPE_CLASS_NUMBER,
				new RunnableWithData()
				{
					@Override
					public void run()
					{
						try
						{
							// Numbers count from 1: entering "12" goes to index 11. An empty entry
							// fails parsing and is ignored.
							tab.gotoIndexSelected(Integer.parseInt((String) getData()) - 1);
						}
						catch (final NumberFormatException ex)
						{
							// Not a song number
						}
					}
				}, null);
	}

	private void confirmDeleteSong(final boolean deleteFile)
	{
		final MediaPlayerHelper player = MediaPlayerHelper.getInstance();
		final ITrackInformation track = player.getCurrentTrackDynamic();
		if (track == null)
		{
			return;
		}
		// Track and index are captured when the question opens, so a yes acts on that track even
		// if playback moves on meanwhile.
		final int trackIndex = player.getCurrentTrackIndex();
		showDialog(deleteFile ? R.string.do_you_want_to_delete_song : R.string.do_you_want_to_remove_song, track.getFilePath(),
				R.string.yes, R.string.no, new Runnable()
				{
					@Override
					public void run()
					{
						final boolean done = player.deleteTrack(track, trackIndex, deleteFile);
						// The library file is saved whether or not the delete worked; the toast
						// reports the outcome with the file name.
						MediaLibraryHelper.getInstance().saveLibraryToFile();
						runOnUiThread(new MakeTextRunnable(null, getString(done ? (deleteFile ? R.string.song_deleted
								: R.string.song_removed) : (deleteFile ? R.string.song_could_not_be_deleted
								: R.string.song_could_not_be_removed)) + " : " + track.getFileName(), Toast.LENGTH_LONG, done));
					}
				}, null);
	}

	/**
	 * Acts on the playlist open on the Library page.
	 */
	private void confirmDeletePlaylist(final boolean deleteFile)
	{
		final PageLibrary pageLibrary = PageLibrary.getInstance();
		final String path = pageLibrary != null ? pageLibrary.getCurrentPlayListPath() : null;
		// With no Library page or no open playlist, there is nothing to ask about.
		if (path == null)
		{
			return;
		}
		showDialog(deleteFile ? R.string.do_you_want_to_delete_playlist : R.string.do_you_want_to_remove_playlist, path,
				R.string.yes, R.string.no, new Runnable()
				{
					@Override
					public void run()
					{
						final boolean done = MediaPlayerHelper.getInstance().deletePlaylist(path, deleteFile);
						// As with songs, the library is saved in both cases and the toast names
						// the path.
						MediaLibraryHelper.getInstance().saveLibraryToFile();
						runOnUiThread(new MakeTextRunnable(null, getString(done ? (deleteFile ? R.string.playlist_deleted
								: R.string.playlist_removed) : (deleteFile ? R.string.playlist_could_not_be_deleted
								: R.string.playlist_could_not_be_removed)) + " : " + path, Toast.LENGTH_LONG, done));
					}
				}, null);
	}

	/**
	 * Writes the current page's tracks to a playlist the user picks or names.
	 */
	private void savePlaylist(final AbstractMusicPlayerEliteFragment tab, final String extension)
	{
		// Element 1 of the page's path-and-tracks array holds the track list; a page without
		// tracks saves nothing.
		final List<PlayListEntry> tracks = tab != null ? (List<PlayListEntry>) tab.getPlaylistPathAndTracks()[1] : null;
		if (tracks == null || tracks.isEmpty())
		{
			return;
		}
		new PlaylistSelector(extension, new RunnableWithPlaylist()
		{
			@Override
			public void run()
			{
				final File file = new File(getPlaylistPath());
				// The format flags come from the chosen file's extension, so the written format
				// follows the name picked.
				PlaylistHelper.getInstance().savePlayListTo(file, tracks, MediaLibraryHelper.isPLSPlaylist(file),
						MediaLibraryHelper.isM3UPlaylist(file), MediaLibraryHelper.isM3U8Playlist(file), false);
			}
		}, null, false, false).showDialog();
	}

	private void addToPlaylist(final List<PlayListEntry> tracks)
	{
		new PlaylistSelector(MediaLibraryHelper.PLS_EXTENSION, new RunnableWithPlaylist()
		{
			@Override
			public void run()
			{
				final File file = new File(getPlaylistPath());
				// The same new-file flag is passed for two arguments.
				PlaylistHelper.getInstance().addToPlayListFile(file, tracks, MediaLibraryHelper.isPLSPlaylist(file),
						MediaLibraryHelper.isM3UPlaylist(file), MediaLibraryHelper.isM3U8Playlist(file), isNewPlayList(),
						isNewPlayList());
			}
		}, null, true, false).showDialog();
	}

	/*------------------------------------------------------------------------------------------------
	 * Listeners and runnables the helpers hand to the UI thread
	 ------------------------------------------------------------------------------------------------*/

	/**
	 * A click listener whose failures go to the error log.
	 */
	public static abstract class SmartOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(final View v)
		{
			try
			{
				// Exceptions from processClick are logged rather than left to the view system, so
				// one bad click does not end the app.
				processClick(v);
			}
			catch (final Exception ex)
			{
				handleException(ex);
			}
		}

		public abstract void processClick(View v);
	}

	/**
	 * Runs the runnable, when there is one, on a dialog's button or on its cancelling.
	 */
	private static class RunnableClickListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
	{
		private final Runnable runnable;

		RunnableClickListener(final Runnable runnable)
		{
			this.runnable = runnable;
		}

		@Override
		public void onClick(final DialogInterface dialog, final int which)
		{
			// Buttons reuse the cancel path, so both share the null check; which button was
			// pressed does not matter.
			onCancel(dialog);
		}

		@Override
		public void onCancel(final DialogInterface dialog)
		{
			if (runnable != null)
			{
				runnable.run();
			}
		}
	}

	/**
	 * Runs the runnable and reports what it throws.
	 */
	public static class SafeRunnable implements Runnable
	{
		private final Activity activity;
		private final Runnable runnable;

		public SafeRunnable(final Activity activity, final Runnable runnable)
		{
			this.activity = activity;
			this.runnable = runnable;
		}

		@Override
		public void run()
		{
			try
			{
				// Catches Throwable, errors included, and labels the log entry with the activity's
				// string form.
				runnable.run();
			}
			catch (final Throwable ex)
			{
				handleException("Failure in a task of " + activity, ex);
			}
		}
	}

	/**
	 * Runs once the first layout is done, off the UI thread: loads the saved library, joins the
	 * player to the seek screens, plays a file the app was opened with, then lets the GUI go.
	 */
	public static class PostInflationRunnable implements Runnable
	{
		private final AbstractMusicPlayerEliteActivity activity;
		private final ProgressDialog dialog;

		public PostInflationRunnable(final AbstractMusicPlayerEliteActivity activity, final ProgressDialog dialog)
		{
			this.activity = activity;
			this.dialog = dialog;
		}

		@Override
		public void run()
		{
			try
			{
				// Blocks this worker while the saved library loads, reporting through the given
				// dialog.
				MediaLibraryHelper.getInstance().loadLibraryFromFile(dialog, activity);
				// Runs after loading, so the empty check sees the saved library rather than an
				// uninitialised one.
				activity.updatelibraryOffered();
				activity.registerTrackseekScreenListener(MediaPlayerHelper.getInstance());
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Tells the listeners, the player included, whether the start page shows
						// the track time.
						activity.notifyListeners(true, activity.isTrackSeekScreenActive(), true);
						// Stays on the current page when the service cleared the flag or when a
						// file was opened.
						if (moveToLibraryOnStartup && !activity.appWasStartedWithFileOpenEvent)
						{
							activity.changeToLibraryView();
						}
					}
				});
				if (activity.appWasStartedWithFileOpenEvent)
				{
					final Uri data = activity.getIntent().getData();
					MediaPlayerHelper.getInstance().playTrackOrPlaylistFile("content".equals(data.getScheme())
							? MediaPlayerHelper.getRingtonePathFromContentUri(activity, data) : data.getPath());
				}
			}
			finally
			{
				// In finally so the progress is dismissed and the GUI enabled even when loading
				// throws.
				activity.runOnUiThread(new MediaLibraryHelper.DismissProgressAndEnableEverythingInternalRunable(dialog));
			}
		}
	}

	public static class ShowProgressInternalRunnable implements Runnable
	{
		private final ProgressDialog dialog;
		private final String title;
		private final String message;
		private final int progressMax;

		public ShowProgressInternalRunnable(final ProgressDialog dialog, final String title, final String message,
				final int progressMax)
		{
			this.dialog = dialog;
			this.title = title;
			this.message = message;
			this.progressMax = progressMax;
		}

		@Override
		public void run()
		{
			// Lets worker threads post the progress setup to the UI thread through runOnUiThread.
			MediaLibraryHelper.showProgressInternal(dialog, title, message, progressMax);
		}
	}

	public static class ChangeProgressConfigurationInternalRunnable implements Runnable
	{
		private final ProgressDialog dialog;
		private final String message;
		private final int max;

		public ChangeProgressConfigurationInternalRunnable(final ProgressDialog dialog, final String message, final int max)
		{
			this.dialog = dialog;
			this.message = message;
			this.max = max;
		}

		@Override
		public void run()
		{
			// Same role for changing an open progress dialog's message and maximum.
			MediaLibraryHelper.changeProgressConfigurationInternal(dialog, message, max);
		}
	}

	/**
	 * Shows a message as a toast; a title, when given, leads it.
	 */
	public static class MakeTextRunnable implements Runnable
	{
		/**
		 * Either the two ids or the two strings are set; the other pair stays null, and run checks
		 * the ids first.
		 */
		private final Integer titleId;
		private final Integer messageId;
		private final String title;
		private final String message;
		private final int length;

		public MakeTextRunnable(final int titleId, final int messageId, final int length, final boolean success)
		{
			this.titleId = titleId;
			this.messageId = messageId;
			this.title = null;
			this.message = null;
			this.length = length;
		}

		public MakeTextRunnable(final String title, final String message, final int length, final boolean success)
		{
			this.titleId = null;
			this.messageId = null;
			this.title = title;
			this.message = message;
			this.length = length;
		}

		public MakeTextRunnable(final String title, final String message, final int length, final boolean success,
				final boolean isError)
		{
			this(title, message, length, success);
		}

		@Override
		public void run()
		{
			try
			{
				final AbstractMusicPlayerEliteActivity activity = getInstance();
				// Title "Info" and message "Done" give "Info : Done"; with no title the message
				// shows alone.
				final String titleText = titleId != null ? activity.getString(titleId) : title;
				final String messageText = messageId != null ? activity.getString(messageId) : message;
				Toast.makeText(activity, titleText != null ? titleText + " : " + messageText : messageText, length).show();
			}
			catch (final Exception ex)
			{
				// A missing activity or an unknown resource id is logged instead of thrown on the
				// UI thread.
				handleException(ex);
			}
		}
	}

	public static class AbstractMusicPlayerEliteActivityToast
	{
		/**
		 * May be called off the UI thread: the toast is posted to it.
		 */
		public static void makeText(final Context context, final String text, final int length, final boolean success)
		{
			// The toast is shown through the live activity returned by getInstance.
			getInstance().runOnUiThread(new MakeTextRunnable(null, text, length, success));
		}
	}

	public static class AlertDialogDisplayerRunnable implements Runnable
	{
		private final AlertDialog dialog;

		public AlertDialogDisplayerRunnable(final AlertDialog dialog)
		{
			this.dialog = dialog;
		}

		@Override
		public void run()
		{
			try
			{
				// Showing can fail once the activity's window is gone; the failure is logged, not
				// thrown.
				dialog.show();
			}
			catch (final Exception ex)
			{
				handleException(ex);
			}
		}
	}

	/**
	 * Fills the Library page's list on the UI thread; posted from the page's loader thread.
	 */
	public static class LibraryRetrieveLibraryItemsInternalRunnable implements Runnable
	{
		private final PageLibrary page;
		private final ListView listView;
		private final LibraryListItem previousSelection;
		private final Runnable libraryUpdatePostProcessing1;
		private final Runnable libraryUpdatePostProcessing2;
		private final ProgressDialog dialog;
		private final LibraryMode mode;
		private final LibraryListItem selection;

		public LibraryRetrieveLibraryItemsInternalRunnable(final PageLibrary page, final ListView listView,
				final LibraryListItem previousSelection, final Runnable libraryUpdatePostProcessing1,
				final Runnable libraryUpdatePostProcessing2, final ProgressDialog dialog, final LibraryMode mode,
				final LibraryListItem selection)
		{
			this.page = page;
			this.listView = listView;
			this.previousSelection = previousSelection;
			this.libraryUpdatePostProcessing1 = libraryUpdatePostProcessing1;
			this.libraryUpdatePostProcessing2 = libraryUpdatePostProcessing2;
			this.dialog = dialog;
			this.mode = mode;
			this.selection = selection;
		}

		@Override
		public void run()
		{
			final AbstractMusicPlayerEliteActivity activity = getInstance();
			// The runnable itself may run on the page's worker thread; only the list filling is
			// moved to the UI thread.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					page.retrieveLibraryItemsInternal(listView, previousSelection, libraryUpdatePostProcessing1,
							libraryUpdatePostProcessing2, activity, dialog, mode, selection);
				}
			});
		}
	}

	public static class LibraryPostCreationRunnable implements Runnable
	{
		private final PageLibrary page;

		public LibraryPostCreationRunnable(final PageLibrary page)
		{
			this.page = page;
		}

		@Override
		public void run()
		{
			// Delegates to the page so its earlier selections are restored once it exists.
			page.restorePreviousSelections();
		}
	}

	public static class LibraryPostRestorePreviousSelectionsRunnable implements Runnable
	{
		private final PageLibrary page;
		private final String itemSelection;
		private final String filter;

		public LibraryPostRestorePreviousSelectionsRunnable(final PageLibrary page, final String itemSelection,
				final String filter)
		{
			this.page = page;
			this.itemSelection = itemSelection;
			this.filter = filter;
		}

		@Override
		public void run()
		{
			// Hands the saved selection and filter back to the page once reselection has finished.
			page.afterPreviousItemReselection(itemSelection, filter);
		}
	}

	public static class LibraryChangeModeRunnable implements Runnable
	{
		private final PageLibrary page;
		private final LibraryMode newMode;
		private final Runnable postprocessing;

		public LibraryChangeModeRunnable(final PageLibrary page, final LibraryMode newMode, final Runnable postprocessing)
		{
			this.page = page;
			this.newMode = newMode;
			this.postprocessing = postprocessing;
		}

		@Override
		public void run()
		{
			// The postprocessing runnable is passed through to the page with the new mode.
			page.changeMode(newMode, postprocessing);
		}
	}

	public static class PreprocessingPlayListLoadRunnable implements Runnable
	{
		private final PageLibrary page;
		private final ProgressDialog dialog;

		public PreprocessingPlayListLoadRunnable(final PageLibrary page, final ProgressDialog dialog)
		{
			this.page = page;
			this.dialog = dialog;
		}

		@Override
		public void run()
		{
			// The page gets the live activity from getInstance at run time, not at construction.
			page.preprocessingPlayListLoad(getInstance(), dialog);
		}
	}

	public static class SavePlaylistOnExitInternalRunnable implements Runnable
	{
		private final PageLibrary page;
		private final List<PlayListEntry> tracks;
		private final File file;
		private final Runnable afterSave;

		public SavePlaylistOnExitInternalRunnable(final PageLibrary page, final List<PlayListEntry> tracks, final File file)
		{
			// No follow-up step runs after the save.
			this(page, tracks, file, null);
		}

		/**
		 * afterSave, when given, runs once the save has started: the step the prompt held back.
		 */
		public SavePlaylistOnExitInternalRunnable(final PageLibrary page, final List<PlayListEntry> tracks, final File file,
				final Runnable afterSave)
		{
			this.page = page;
			this.tracks = tracks;
			this.file = file;
			this.afterSave = afterSave;
		}

		@Override
		public void run()
		{
			// afterSave runs only after savePlaylistOnExitInternal returns, on the same thread.
			page.savePlaylistOnExitInternal(tracks, file);
			if (afterSave != null)
			{
				afterSave.run();
			}
		}
	}
}
