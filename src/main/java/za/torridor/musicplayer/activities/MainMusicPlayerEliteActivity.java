/*
 * Hosts the player's pager screens and starts library loading once the layout first completes.
 * onCreate sets up the window, the pager adapter and the background view, disables the GUI and
 * shows a progress dialog. A global-layout listener then launches a background initialization
 * thread exactly once. Preference changes, when the inherited REACT_TO_PREFERENCE_CHANGES flag
 * allows, are routed to ads, sorting, keep-screen-on or equalizer reverb updates. Back presses
 * step toward the now-playing view before leaving, and resume and pause pass the screen state to
 * notifyListeners.
 */
package za.torridor.musicplayer.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.ViewTreeObserver;
import android.view.WindowManager.LayoutParams;

import za.torridor.musicplayer.R;
import za.torridor.musicplayer.generics.AbstractMusicPlayerEliteActivity;
import za.torridor.musicplayer.generics.MediaPlayerHelper;
import za.torridor.musicplayer.generics.MusicPlayerPagerAdapter;

public class MainMusicPlayerEliteActivity extends AbstractMusicPlayerEliteActivity  {

	MusicPlayerPagerAdapter musicPlayerPagerAdapter;
	ViewPager mViewPager;

	Handler trackSeekHandler;

	/**
	 * Guards the layout listener, which fires on every layout pass and is never removed, so the
	 * initialization thread starts only on the first pass.
	 */
	boolean librariesInitialized = false;
	

	/**
	 * Current skin bitmap, kept so it can be recycled once a replacement is on screen.
	 */
	Bitmap backgroundBitmap = null;


	public static final String ARG_OBJECT = "object";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.activity_musicplayer_main);
			
			acknowledgeKeepScreenOnPreference();

			// Pan the window so the key-board doesn't hide the focused UI element
			this.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);
			// Hardware acceleration is requested on every version except API 21 (Lollipop).
			if (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP) {
				this.getWindow().setFlags(LayoutParams.FLAG_HARDWARE_ACCELERATED, LayoutParams.FLAG_HARDWARE_ACCELERATED);
			}

			musicPlayerPagerAdapter = new MusicPlayerPagerAdapter(getSupportFragmentManager());
			mViewPager = (ViewPager) findViewById(R.id.mainPager);
			mViewPager.setAdapter(musicPlayerPagerAdapter);
			background = findViewById(R.id.background);

			trackSeekHandler = new Handler();

			disableGUI();

			// Start initializing of libraries, and nonviewed-related stuff
			final ProgressDialog dialog = new ProgressDialog(this);
			// The same dialog is handed to PostInflationRunnable below together with the activity.
			showProgress(dialog, getString(R.string.loading_library), getString(R.string.loading_library) + "...");
			// Wait until UI is initialized before continuing initializations
			background.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					// Layout callbacks run on the UI thread, so this check-and-set needs no
					// locking.
					if (!librariesInitialized) {
						librariesInitialized = true;
						SafeRunnable initializationRunnable = new SafeRunnable(MainMusicPlayerEliteActivity.this,
								new PostInflationRunnable(MainMusicPlayerEliteActivity.this, dialog));
						// Initialization runs off the UI thread so it does not block layout and
						// drawing.
						Thread initializationThread = new Thread(initializationRunnable);
						initializationThread.start();
					}
				}

			});

			showAds(this);
		} catch (Exception ex) {
			// Any failure during setup, inflation included, goes to the inherited handler instead
			// of crashing.
			handleException(ex);
		}
	}

	// Some preferences need to trigger screen changes
	private synchronized void acknowledgePreferenceChange(String preferenceName) {
		// Synchronized, so concurrent preference callbacks are handled one at a time. The
		// ad-targeting keys rebuild ads, the skin key does nothing, and unknown keys are ignored.
		if ("preference_id_filterads".equals(preferenceName) || "preference_id_accesslocation".equals(preferenceName)
				|| "preference_id_dateofbirth".equals(preferenceName) || "preference_id_gender".equals(preferenceName)) {
			showNewAds(this);
		} else if ("preference_id_skin".equals(preferenceName)) {
			// Skin changes need no action here
		} else if ("HIDDEN_SORTING_MODE".equals(preferenceName)) {
			handleSortModeChange();
		} else if ("preference_id_screen_options_keep_on".equals(preferenceName)) {
			acknowledgeKeepScreenOnPreference();
		} else if ("preference_id_show_reverb_presets_on_equalizer".equals(preferenceName)) {
			final PageEqualizer pageEqualizer = PageEqualizer.getInstance();
			// Reverb is only valid after page was initialized.
			if (pageEqualizer != null) {
				// The equalizer update is run through runOnUiThread because the page's views must
				// be changed on the UI thread; exceptions there are swallowed.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							pageEqualizer.acknowledgeShowReverbSettings();
						} catch (Exception ex) {
							// Make sure nothing crashes
						}
					}
				});
			}
		}
	}

	/**
	 * Decodes the skin drawable named by the preference and sets it as background, then recycles
	 * the previous bitmap only after the swap so the view never draws a recycled one. Catching
	 * Throwable also covers OutOfMemoryError from decoding.
	 */
	private void loadSkinDeleted() {
		try {
			String skinName = preference_getSkinName();

			int imageId = getDrawableReourceIdByName(skinName);

			Bitmap oldBitmap = backgroundBitmap;
			backgroundBitmap = BitmapFactory.decodeResource(getResources(), (imageId));
			background.setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));

			if (oldBitmap != null) {
				try {
					oldBitmap.recycle();
					requestGarbageCollection();
				} catch (Exception ex) {
					handleException("Problem recycling bitmap", ex, true, false, false);
				}
			}
		} catch (Throwable ex) {
			handleException("Problems loading a skin", ex, true, false, false);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// While the inherited flag is false, changes are dropped rather than queued.
		if (REACT_TO_PREFERENCE_CHANGES) {
			acknowledgePreferenceChange(key);
		}
	}

	/**
	 * Either ad view may be null, so each is changed independently.
	 */
	private void changeAdVisibility(int visibility) {
		if (adView1 != null) {
			adView1.setVisibility(visibility);
		}
		if (adView2 != null) {
			adView2.setVisibility(visibility);
		}
	}

	@Override
	public void onBackPressed() {
		// Order matters: a pending returnToNowPlaying request wins, then the library page may
		// consume the press, then a loaded track pulls the user back to now playing, and only
		// after that does the app leave.
		PageLibrary pageLibrary = PageLibrary.getInstance();
		boolean libraryActive = isLibraryActive();
		boolean nowPlayingActive = isNowPlayingActive();
		boolean trackLoaded = MediaPlayerHelper.getInstance().isTrackLoaded();

		if (returnToNowPlaying) {
			// One-shot flag, cleared so the next back press falls through to the later checks.
			returnToNowPlaying = false;
			changeToNowPlayingView();
		} else if (libraryActive && pageLibrary != null && pageLibrary.handleBackButton()) {
			//The library page handles back button click, leave it
		} else if (!nowPlayingActive && trackLoaded) {
			changeToNowPlayingView();
		} else {
			// When the app was opened by a file-open event, back returns to the calling app;
			// otherwise the HOME intent sends the app to the background without finishing this
			// activity.
			if (this.appWasStartedWithFileOpenEvent) {
				returnToCallingApp();
			} else {
				// Go to the home screen
				Intent i = new Intent();
				i.setAction(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				startActivity(i);
			}
		}
	}

	@Override
	public Handler getTrackSeekHandler() {
		return trackSeekHandler;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Called for both values of the first flag with true on resume; onPause below makes the
		// same pair of calls with false.
		notifyListeners(true, isTrackSeekScreenActive(), true);
		notifyListeners(false, isTrackSeekScreenActive(), true);
	}

	@Override
	public void onPause() {
		super.onPause();
		notifyListeners(true, isTrackSeekScreenActive(), false);
		notifyListeners(false, isTrackSeekScreenActive(), false);
	}
}
