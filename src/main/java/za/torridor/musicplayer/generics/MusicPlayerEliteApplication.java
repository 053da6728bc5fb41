/*
 * Installs a process-wide crash handler at startup and keeps a static reference to itself. It also
 * stores player settings in the default SharedPreferences: shuffle, repeat mode, equalizer preset,
 * custom band levels, reverb preset and bass boost. Each setting has a fixed key and is written
 * with a synchronous commit. A static in-memory flag records whether the settings screen is
 * active.
 */
package za.torridor.musicplayer.generics;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MusicPlayerEliteApplication extends Application {

	private Thread.UncaughtExceptionHandler defaultUEH;


	public static final String HIDDEN_LAST_FATAL_ERROR = "LAST_FATAL_ERROR";
	private static MusicPlayerEliteApplication INSTANCE;

	@Override
	public void onCreate() {
		super.onCreate();
		appInitialization();
		// INSTANCE is set only after the handler is installed; until onCreate runs, getInstance
		// returns null.
		INSTANCE = this;
	}

	private void appInitialization() {
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);
	}

	private Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			// A null throwable is replaced so the report below can still be built.
			if (ex == null) {
				ex = new Exception("Unknown Error");
			}
			// The report holds a header, the throwable's stack trace, a blank line and then the
			// failing thread's own frames, one per line. The trace is also printed to standard
			// error, and the report goes to the activity's sendEmail with the current time in the
			// subject.
			final StringWriter sw = new StringWriter();
			sw.write("Fatal Error information \n");
			final PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			sw.write("\n\n");
			// The frames of the thread that failed follow the exception's own trace.
			for (StackTraceElement element : thread.getStackTrace()) {
				sw.write(element + "\n");
			}
			ex.printStackTrace();
			AbstractMusicPlayerEliteActivity.getInstance().sendEmail("crash-reports@mail.example",
				"Exception " + Calendar.getInstance().getTime(), sw.toString());
		}
	};

	public void writeLastFatalError(String stackTrace) {
		writePreference(HIDDEN_LAST_FATAL_ERROR, stackTrace);
	}

	public String readLastFatalError() {
		return readPreference(HIDDEN_LAST_FATAL_ERROR, null);
	}

	private String readPreference(final String preferenceKey, final String defaultValue) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		return pref.getString(preferenceKey, defaultValue);
	}

	/**
	 * Reads and writes both go through the default shared preferences; commit writes synchronously
	 * and its result is ignored.
	 */
	private void writePreference(final String preferenceKey, final String preferenceValue) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(preferenceKey, preferenceValue);
		editor.commit();
	}

	public static MusicPlayerEliteApplication getInstance() {
		return INSTANCE;
	}

	protected int readIntPreference(final String preferenceKey, final int defaultValue) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		return settings.getInt(preferenceKey, defaultValue);
	}

	public short readBassBoostPreference() {
		// Bass boost is stored as an int and narrowed to short on read; it is 0 when absent.
		return (short) readIntPreference("HIDDEN_BASS_BOOST_LEVEL", 0);
	}

	public Boolean getPreferencesShuffleStatus(final Boolean defaultValue) {
		String value = readPreference("HIDDEN_CURRENT_SHUFFLE_STATUS", null);
		// A missing setting yields the caller's default; any stored text other than "true" (in any
		// case) reads as false.
		return value != null ? Boolean.valueOf(value) : defaultValue;
	}

	public RepeatMode getPreferencesRepeatMode(final RepeatMode defaultValue) {
		String value = readPreference("HIDDEN_CURRENT_REPEAT_STATUS", null);
		// The stored text must name a RepeatMode constant, because valueOf throws
		// IllegalArgumentException otherwise.
		return value != null ? RepeatMode.valueOf(value) : defaultValue;
	}

	public String getCurrentEqualizerPresetFromPreferences(final String defaultActivePreset) {
		return readPreference("HIDDEN_CURRENT_EQUALIZER_PRESET", defaultActivePreset);
	}

	public void setCurrentEqualizerPresetInPreferences(final String preset) {
		writePreference("HIDDEN_CURRENT_EQUALIZER_PRESET", preset);
	}

	/**
	 * Reads band levels from keys ending in 0, 1, 2 and so on, stopping at the first missing
	 * index, with Integer.MIN_VALUE as the absent marker. For example, levels -300, 0 and 450
	 * stored under indices 0 to 2, with nothing at 3, give [-300, 0, 450].
	 */
	public List<Short> getCustomPresetBandLevels() {
		short bandIndex = 0;
		int value = readIntPreference("HIDDEN_PREFERENCE_EQUALIZER_CURRENT_CUSTOM_PRESET_BAND_LEVELS" + bandIndex, Integer.MIN_VALUE);
		List<Short> result = new ArrayList<Short>();
		while (value != Integer.MIN_VALUE) {
			result.add((short) value);
			bandIndex++;
			value = readIntPreference("HIDDEN_PREFERENCE_EQUALIZER_CURRENT_CUSTOM_PRESET_BAND_LEVELS" + bandIndex, Integer.MIN_VALUE);
		}
		return result;
	}

	/**
	 * Writes each level under the shared key prefix plus its list index, so the list order is the
	 * band order read back.
	 */
	public void setCustomPresetBandLevels(final List<Short> levels) {
		for (int bandIndex = 0; bandIndex < levels.size(); bandIndex++) {
			writeIntPreference("HIDDEN_PREFERENCE_EQUALIZER_CURRENT_CUSTOM_PRESET_BAND_LEVELS" + bandIndex, levels.get(bandIndex));
		}
	}

	private String readPreference(final String preferenceKey) {
		return readPreference(preferenceKey, null);
	}

	public ReverbPreset getCurrentReverbPreset(final ReverbPreset defaultValue) {
		String value = readPreference("HIDDEN_REVERB_PRESET");
		return value != null ? ReverbPreset.valueOf(value) : defaultValue;
	}

	public void setCurrentReverbPreset(final ReverbPreset reverbPreset) {
		writePreference("HIDDEN_REVERB_PRESET", reverbPreset.name());
	}

	public void setPreferencesRepeatMode(RepeatMode repeatMode) {
		writePreference("HIDDEN_CURRENT_REPEAT_STATUS", repeatMode.toString());
	}

	public void setPreferencesShuffleStatus(boolean currentValue) {
		writePreference("HIDDEN_CURRENT_SHUFFLE_STATUS", Boolean.toString(currentValue));
	}

	public void writeBassBoostPreference(final short strength) {
		writeIntPreference("HIDDEN_BASS_BOOST_LEVEL", strength);
	}

	protected void writeIntPreference(final String preferenceKey, final int preferenceValue) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(preferenceKey, preferenceValue);
		editor.commit();
	}

    /**
     * In-memory flag for whether the settings screen is active; it is not persisted.
     */
    private static boolean settingsScreenActive;
    public static boolean isSettingsScreenActive() {
        return settingsScreenActive;
    }
    public static void setSettingsScreenActive(final boolean active) {
    	settingsScreenActive = active;
    }
    
}
