/*
 * Keeps a single shared Android MediaPlayer, together with an Equalizer, BassBoost and
 * PresetReverb attached to its audio session, and drives playback through a current track list and
 * a play order of track indices. setCurrentTrackList builds that order with createTrackSequence,
 * and startTrackAtIndex then pauses, resumes or stops the current track, rebuilds the order when
 * shuffle or repeat changed after the last build, steps through the order, loads a file with
 * setDataSource, requests audio focus and starts playback. Every state change goes through
 * togglePlayStatus or a setter and then notifyListeners, which posts each event to the current
 * activity's UI thread and refreshes the protector service. Completion, audio focus, headset-plug
 * broadcasts and seek-screen visibility all call back into the same instance, and a one-second
 * runnable reports the playback position while the seek screen is shown.
 */
package za.torridor.musicplayer.generics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import za.torridor.musicplayer.MediaPlayerProtectorService;
import za.torridor.musicplayer.R;
import za.torridor.musicplayer.generics.MediaLibraryHelper.TrackList;

/**
 * One object serves as completion listener, audio focus listener, headset broadcast receiver and
 * seek-screen listener, so every one of those callbacks reads and changes the same play state.
 */
public class MediaPlayerHelper extends BroadcastReceiver implements MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener, ITrackSeekScreenChangeListener, Serializable {
	
	private static final long serialVersionUID = 2826789963663828810L;
	
	/**
	 * This is the user's current shuffle setting. startTrackAtIndex compares it with
	 * currentTrackListShuffleStatus to tell whether the play order has to be rebuilt.
	 */
	private boolean shuffleActive = false;	
	private short bassBoostLevel;
	private RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * LinkedHashSet keeps listeners in the order they registered and ignores a listener added
	 * twice. Being transient, the set is left out of serialization.
	 */
	private transient Set<IMediaPlayerHelperListener> listeners = new LinkedHashSet<IMediaPlayerHelperListener>();	
	private MediaPlayer mediaPlayer;
	private Equalizer mEqualizer;

	/**
	 * Created when the class is first loaded, so the constructor's calls into the application
	 * object run at that moment.
	 */
	private static MediaPlayerHelper INSTANCE = new MediaPlayerHelper();
	/**
	 * Nothing in this class changes this flag, so the lazy getters always recreate a missing audio
	 * component unless the helper has been disposed.
	 */
	private static boolean INITIALIZE_NULL_COMPONENTS_ON_GET = true;

	private PlayMode playMode = PlayMode.NOT_PLAYING;	
	private boolean bassBoostSupported;	
	
	private TrackList currentTrackList = null;
	/**
	 * Copies of the shuffle and repeat settings taken by the last createTrackSequence call. If
	 * either differs from the live setting, the next track change rebuilds the order.
	 */
	private boolean currentTrackListShuffleStatus = shuffleActive;
	private RepeatMode currentTrackListRepeatMode = repeatMode;
	/**
	 * Position in currentTrackList.getTracks() of the loaded track. It is null before any track is
	 * chosen and is reset to null when a different list is set.
	 */
	private Integer currentTrackIndex = null;
	/**
	 * Play order as track indices, with indexWithinSequence pointing into it. In repeat ONE it
	 * holds exactly one index, and it is empty when no list is set.
	 */
	private List<Integer> currentTrackSequence = Collections.emptyList();
	private Integer indexWithinSequence = 0;
	/**
	 * Read by TrackSeekUpdate to stop its self-reposting loop.
	 */
	private boolean isAlive = true;		
	/**
	 * Set by setCurrentTrackList when a different list object is assigned. startTrackAtIndex reads
	 * it and clears it, so that a pause or resume request for the same index still loads the new
	 * list.
	 */
	private boolean listChanged;	
	
	private BassBoost mBassBoost;
	private boolean reverbSupported;
	private PresetReverb mPresetReverb;
	
	/**
	 * The runnable that posts position updates, and a flag recording whether one is scheduled.
	 * startSeekThread and stopSeekThread keep the two in step.
	 */
	TrackSeekUpdate trackSeekUpdate;
	boolean trackSeekingUpdatesActive = false;	
	private AudioManager mAudioManager;	
	
	/**
	 * Stream whose file descriptor was handed to the player for the current track.
	 * resetMediaPlayerForNextSong and disposeObsolete close it.
	 */
	FileInputStream musicInputStream = null;
	boolean isDisposed = false;
	private MediaLibraryHelper storedLibraryHelper;
		
	/**
	 * Only a pause through togglePlayStatus with isPausedByFocusLoss true sets this. Every other
	 * togglePlayStatus call clears it, so regaining focus resumes only if nothing else changed the
	 * play state in between.
	 */
	private boolean pausedByFocusLoss = false;
	
	/**
	 * Supplied from outside through setService. Whether it is null changes what onCompletion does
	 * and whether updateServiceNotificationData sends anything.
	 */
	private transient MediaPlayerProtectorService service; 
	Context appContext = null;
	Context baseContext = null; 
	
	/**
	 * At this point bassBoostSupported is still false, so adjustBassBoost only stores the saved
	 * level, writes it back and notifies an empty listener set. initMediaPlayer later applies the
	 * level to the real effect.
	 */
	private MediaPlayerHelper() {
		mAudioManager = (AudioManager) MusicPlayerEliteApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
		try{
			adjustBassBoost(MusicPlayerEliteApplication.getInstance().readBassBoostPreference());
		}
		catch(Exception ex){}
		
		// With no activity yet this call throws, and the exception is discarded. getAudioManager
		// repeats the call later.
		try{
			AbstractMusicPlayerEliteActivity.getInstance().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
		catch(Exception ex){}
		initMediaPlayer(true);
	}
	
	/**
	 * Returns null once the helper is disposed. Otherwise it fetches the audio service again if
	 * the field was cleared.
	 */
	private synchronized AudioManager getAudioManager(){
		if(isDisposed)
			return null;
		if(mAudioManager == null && INITIALIZE_NULL_COMPONENTS_ON_GET){
			mAudioManager = (AudioManager) MusicPlayerEliteApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
			try{
				AbstractMusicPlayerEliteActivity.getInstance().setVolumeControlStream(AudioManager.STREAM_MUSIC);
			}
			catch(Exception ex){}
		}
		return mAudioManager;
	}
	
	/**
	 * Replaces the player and all three effects. Old resources are released first, then a new
	 * player is created from a raw resource, effects are built on its audio session id, stored
	 * settings are restored, and the player is reset so it is idle and ready for setDataSource.
	 */
	public void initMediaPlayer(boolean setShuffleAndRepeat){
			//IF NOT FIRST INSTANCE - DISPOSE EXISTING RESOURCES		
		if(mediaPlayer != null){
			try{				
				// Detaching the listener first means the old player can no longer call
				// onCompletion on this helper while it is torn down.
				mediaPlayer.setOnCompletionListener(null);				
			}
			catch(Exception ex){}
			
			try{				
				// Each teardown step has its own try, so a failure in reset does not stop release,
				// and a failing effect release does not keep the others alive.
				mediaPlayer.reset();				
			}
			catch(Exception ex){}
			
			try{
				mediaPlayer.release();
			}
			catch(Exception ex){}
			
			mediaPlayer = null;
		}

		if(mEqualizer != null){
			try{
				mEqualizer.release();
			}
			catch(Exception ex){}
			
			mEqualizer = null;
		}
		
		if(mBassBoost != null){
			try{
				mBassBoost.release();
			}
			catch(Exception ex){}

			mBassBoost = null;
		}												

		if(mPresetReverb != null){
			try{
				mPresetReverb.release();
			}
			catch(Exception ex){}

			mPresetReverb = null;
		}
		
		//RE-INITIALIZE 		
		// Built with the application context, so the player outlives any one activity.
		mediaPlayer = MediaPlayer.create(MusicPlayerEliteApplication.getInstance(), R.raw.intro_sound);		
		
		// Completion of any track comes back to onCompletion, which advances the play order.
		mediaPlayer.setOnCompletionListener(this);		
		
		// Unlike the other effects, the equalizer is not guarded, so a failure here leaves
		// initMediaPlayer with an exception.
		mEqualizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
		mEqualizer.setEnabled(true);

		
		try {
			// If construction fails, mBassBoost stays null and bassBoostSupported keeps its
			// earlier value. The effect is enabled only when the device reports that strength can
			// be set.
			mBassBoost = new BassBoost(0,mediaPlayer.getAudioSessionId());
			bassBoostSupported = mBassBoost.getStrengthSupported();
			if(bassBoostSupported){
				mBassBoost.setEnabled(true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		//============
		try {		    
			// Reverb is an auxiliary effect, so it has to be attached to the player by id. The
			// send level of 1.0 routes the full signal into it. It starts at PRESET_NONE until
			// updateReverbSetting applies the saved preset.
			mPresetReverb = new PresetReverb(0,  mediaPlayer.getAudioSessionId());
			mPresetReverb.setPreset(PresetReverb.PRESET_NONE);
			mPresetReverb.setEnabled(true);
		    mediaPlayer.attachAuxEffect(mPresetReverb.getId());
		    mediaPlayer.setAuxEffectSendLevel(1.0f);
		    reverbSupported = true;
		} catch (Exception ex) {
			ex.printStackTrace();
			reverbSupported = false;
		}				
		//============
		
		registerHeadsetBroadcastReceiver();

		// Applies the saved strength to the newly created BassBoost, because the effect instance
		// it was set on earlier has been released.
		if(bassBoostSupported){	
			adjustBassBoost(MusicPlayerEliteApplication.getInstance().readBassBoostPreference());
		}
		
		// toggleShuffle and toggleRepeatMode write the same values back to preferences and notify
		// listeners.
		if(setShuffleAndRepeat){
			toggleShuffle(MusicPlayerEliteApplication.getInstance().getPreferencesShuffleStatus(false));
			toggleRepeatMode(MusicPlayerEliteApplication.getInstance().getPreferencesRepeatMode(RepeatMode.OFF));
		}
		// Runs before the final reset, so the equalizer and reverb already carry the saved
		// settings when the first track loads.
		initializePreset();
		
		try{
			mediaPlayer.reset();
		}
		catch(Exception ex){}
	}	
	
	/**
	 * Context the receiver is registered with. It is null while nothing is registered, which lets
	 * unregister tell whether there is anything to undo.
	 */
	Context headsetChangeRegistry;
	
	/**
	 * Unregistering first means repeated initMediaPlayer calls leave at most one headset
	 * registration.
	 */
	private void registerHeadsetBroadcastReceiver(){
		unregisterHeadsetBroadcastReceiver();
		try{
			headsetChangeRegistry = MusicPlayerEliteApplication.getInstance().getApplicationContext();
			headsetChangeRegistry.registerReceiver(this, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		}
		catch(Exception ex){}
	}
	
	private void unregisterHeadsetBroadcastReceiver(){
		if(headsetChangeRegistry != null){
			try{
				headsetChangeRegistry.unregisterReceiver(this);
				headsetChangeRegistry = null;
			}			
			catch(Exception ex){}
		}
	}	
	
	/**
	 * Returns null after disposal. Otherwise a missing equalizer is rebuilt on the current
	 * player's audio session.
	 */
	public synchronized Equalizer getEqualizer() {
		if(isDisposed)
			return null;
		if(mEqualizer == null && INITIALIZE_NULL_COMPONENTS_ON_GET){
			mEqualizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
			mEqualizer.setEnabled(true);
		}
		return mEqualizer;
	}	

	/**
	 * Lazy counterpart of the reverb setup in initMediaPlayer. reverbSupported records whether
	 * construction and attachment worked.
	 */
	private synchronized PresetReverb getPresetReverb() {
		if(isDisposed)
			return null;
		if(mPresetReverb == null && INITIALIZE_NULL_COMPONENTS_ON_GET){
			try {		    
				mPresetReverb = new PresetReverb(0,  mediaPlayer.getAudioSessionId());
				mPresetReverb.setPreset(PresetReverb.PRESET_NONE);
				mPresetReverb.setEnabled(true);
			    mediaPlayer.attachAuxEffect(mPresetReverb.getId());
			    mediaPlayer.setAuxEffectSendLevel(1.0f);
			    reverbSupported = true;
			} catch (Exception ex) {
				ex.printStackTrace();
				reverbSupported = false;
			} 
		}
		return mPresetReverb;
	}	
	
	/**
	 * Restores the saved equalizer choice by matching its display text against the available
	 * presets. The custom choice instead replays the stored band levels, with element i going to
	 * band i. The reverb preset is applied at the end in every case.
	 */
	private synchronized void initializePreset(){
		List<IEqualizerPreset> presets = EqualizerPreset.getAllPresets(getEqualizer());
		
		String previousSetting = MusicPlayerEliteApplication.getInstance().getCurrentEqualizerPresetFromPreferences(null);
		
		if(previousSetting != null){
			// Any name other than the custom entry is looked up among the presets. A name that
			// matches nothing leaves the equalizer unchanged.
			if(!EqualizerPreset.CUSTOM.getDisplayText().equals(previousSetting)){ 
				for(IEqualizerPreset preset : presets){
					if(preset.getDisplayText().equals(previousSetting)){
						setEqualizerPreset(preset.getIndex());
						break;
					}
				}	
			}
			else{
				List<Short> storedLevels = MusicPlayerEliteApplication.getInstance().getCustomPresetBandLevels();
				if(storedLevels != null && !storedLevels.isEmpty()){
					for (short i = 0; i < storedLevels.size(); i++) {
						setBandLevel(i, storedLevels.get(i));
					}	
				}
			}
		}
		updateReverbSetting();
	}	
	
	/**
	 * Reads the saved reverb preset, with NONE as the default, and applies it.
	 */
	public synchronized void updateReverbSetting() {
		setReverbSetting(MusicPlayerEliteApplication.getInstance().getCurrentReverbPreset(ReverbPreset.NONE));
	}
	
	public synchronized void setReverbActiveStatus(boolean status) {
		if(getPresetReverb() != null)
			getPresetReverb().setEnabled(status);
	}
	
	/**
	 * Sets the preset level and enables the effect only for presets other than NONE. If that
	 * fails, it still tries to switch the reverb off so no half-applied preset stays audible.
	 */
	private synchronized void setReverbSetting(ReverbPreset reverbPreset) {
		if(reverbSupported && getPresetReverb() != null){
			try{
				getPresetReverb().setPreset(reverbPreset.getPresetLevel());
				setReverbActiveStatus(reverbPreset != ReverbPreset.NONE);
			}
			catch(Exception ex){
				ex.printStackTrace();
				try{
					setReverbActiveStatus(false);
				}
				catch(Exception ex2){
					ex2.printStackTrace();
				}
			}
		}
	}	

	/**
	 * Asks for full, non-transient focus on the music stream each time. It returns false when the
	 * audio manager is unavailable or the request is denied.
	 */
	private boolean isAudioFocusGranted(){
		getService();
		if (getAudioManager() != null) {
			int result = getAudioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				return true;
			}
		}
		return false;
	}	
	
	private void abandonAudioFocus(){
		if(getAudioManager() != null)
			getAudioManager().abandonAudioFocus(this);
	}	
	
	/**
	 * Passing true replaces the shared instance with a brand-new helper. The previous one is
	 * neither disposed nor copied, so its listeners and track list do not carry over.
	 */
	public static synchronized MediaPlayerHelper getInstance(boolean recreateInstance) {
		if(recreateInstance)
			INSTANCE = new MediaPlayerHelper();
		return INSTANCE;
	}
	
	public static synchronized void setInstance(MediaPlayerHelper mediaPlayerHelper) {
		INSTANCE = mediaPlayerHelper;
	}
	
	public static synchronized MediaPlayerHelper getInstance() {
		return getInstance(false);
	}
	
	/**
	 * Library loading is delegated to MediaLibraryHelper with the current activity.
	 */
	public synchronized void playTrackOrPlaylistFile(String filepath) {
		MediaLibraryHelper.getInstance().addToLibrary(filepath, true, AbstractMusicPlayerEliteActivity.getInstance(), null, false);
	}	
	
	public PlayMode getPlayMode() {
		return playMode;
	}
	
	public boolean isTrackLoaded(){
		return playMode == PlayMode.PAUSED || playMode == PlayMode.PLAYING; 
	}

	public synchronized TrackList getCurrentTrackList() {
		return currentTrackList;
	}

	/**
	 * Combines the current track with the player's duration, its position in the list, the list
	 * size and the list root. Any exception, including unboxing a null duration into the int
	 * constructor argument, is printed and null is returned.
	 */
	public synchronized TrackDescription getCurrentTrackDescriptionDynamic(){
		TrackDescription result = null;
		try{
			ITrackInformation currentTrack = getCurrentTrackDynamic();
			int trackIndex = currentTrackIndex != null ? currentTrackIndex : 0;
			result = currentTrack != null ? new TrackDescription(currentTrack, getCurrentTrackTotalDurationDynamic(), trackIndex, currentTrackList.getTracks().size(),
					currentTrackList.getTrackRoot()) : null;
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return result;
	}		
	
	/**
	 * Returns the duration in milliseconds, or null when there is no player or the player rejects
	 * the call in its current state.
	 */
	public synchronized Integer getCurrentTrackTotalDurationDynamic(){
		try{
			if(mediaPlayer!=null)
				return mediaPlayer.getDuration();
		}
		catch(Exception ex){}
		
		return null;
	}
		
	public synchronized ITrackInformation getCurrentTrackDynamic(){
		ITrackInformation result = null;
		TrackList trackList = currentTrackList;

		// The index is bounds-checked against the live list, because deleteTrack can shrink the
		// list under a stored index.
		if(currentTrackIndex != null && trackList != null && trackList.getTracks() != null && currentTrackIndex >= 0 && currentTrackIndex < trackList.getTracks().size()){
			int position = currentTrackIndex;
			result = trackList.getTracks().get(position);
		}
		
		return result;
	}

	public synchronized Object[] getCurrentTrackAndPlayingModeDynamic(){
		return new Object[]{getCurrentTrackDynamic(), getPlayMode()};
	}	
	
	/**
	 * Always starts at index 0 of the list, not at the first entry of a shuffled order.
	 */
	public synchronized void setCurrentTrackList(TrackList currentTrackList, boolean playImmediately, boolean updateListSelection){
		setCurrentTrackList(currentTrackList, 0, playImmediately, updateListSelection);
	}
	
	/**
	 * Loads favourites only. If none exist, it explains how to mark tracks. Otherwise it starts at
	 * the first entry of the play order because the index is null.
	 */
	public synchronized void playFavourites(){
		TrackList favourites = MediaLibraryHelper.getInstance().getAllSongs(true, true);
		if (favourites == null) {
			AbstractMusicPlayerEliteActivity activity = AbstractMusicPlayerEliteActivity.getInstance();
			String title = MusicPlayerEliteApplication.getInstance().getString(R.string.play_favourites);
			String message = "\n"
					+ MusicPlayerEliteApplication.getInstance().getString(R.string.no_songs_found)
					+ "\n\n"
					+ MusicPlayerEliteApplication.getInstance().getString(
							R.string.mark_favorites_now_playing_screen)
					+ ": \n"
					+ MusicPlayerEliteApplication.getInstance().getString(R.string.strings_tab_title_nowplaying);
			try{
				activity.showOkDialog(title, message);
			}
			catch(Exception ex){}
		}
		else
			setCurrentTrackList(favourites, null, true, true);
	}
	
	/**
	 * With no songs in the library, the file selection dialog opens instead of playing anything.
	 */
	public synchronized void getSongsToPlay(){
		TrackList songs = MediaLibraryHelper.getInstance().getAllSongs(true, false);
		if(songs == null) {
			try{
				AbstractMusicPlayerEliteActivity.getInstance().showFileSelectionDialog(true, true);
			}
			catch(Exception ex){}
		}
		else
			setCurrentTrackList(songs, null, true, true);
	}	
	
	public synchronized void setCurrentTrackList(TrackList currentTrackList, Integer trackIndex, boolean playImmediately, boolean updateListSelection){
		setCurrentTrackList(currentTrackList, trackIndex, playImmediately, updateListSelection, false);
	}
	
	/**
	 * Swaps in a list and rebuilds the play order, which also snapshots shuffle and repeat. With
	 * an explicit index that track is selected; otherwise the first entry of the order is.
	 * Example: 5 tracks shuffled to [3,0,4,1,2] with a null index selects track 3. With a null
	 * index the list must hold a track, since get(0) on an empty order throws.
	 */
	public synchronized void setCurrentTrackList(TrackList currentTrackList, Integer trackIndex, boolean playImmediately, boolean updateListSelection, boolean forceListChanged){
		// Lists are compared by identity, so passing the same list object again does not count as
		// a change unless forceListChanged is set.
		listChanged = this.currentTrackList != currentTrackList;
		
		if(forceListChanged || listChanged){
			currentTrackIndex = null;
		}
		
		TrackList oldValue = this.currentTrackList;
		this.currentTrackList = currentTrackList;
		TrackList newValue = this.currentTrackList;
		// Listeners hear about the new list before the order is rebuilt and before any track index
		// event.
		notifyListeners(EventType.TRACK_LIST_CHANGED, oldValue, newValue);
		currentTrackSequence = createTrackSequence(null, true, null, null);

		if (trackIndex != null) {
			setCurrentTrackIndex(trackIndex, playImmediately, updateListSelection);
		} else {
			indexWithinSequence = 0;
			// When playImmediately is true, setCurrentTrackIndex goes through startTrackAtIndex.
			// Because listChanged is set, it loads the new list's track instead of just pausing or
			// resuming.
			setCurrentTrackIndex(currentTrackSequence.get(indexWithinSequence), playImmediately, updateListSelection);
		}
	}
		
	/**
	 * While playing with rewind enabled, a position beyond 3.5 s rewinds the current track to 0
	 * instead of going back. Example: at 10,000 ms it seeks to 0; at 2,000 ms it steps to the
	 * previous entry of the order.
	 */
	public synchronized void playPreviousTrack(boolean userRequested, boolean enableRewindToStart){
		//PLAYBACK POSITION BEYOND WHICH "PREVIOUS" REWINDS THE CURRENT TRACK INSTEAD
		int SELECT_PREV_DURATION = 3500; //Milliseconds
		boolean oldTrackChangeSelectedOnList = false;
		boolean newTrackChanges = true;
		boolean shouldPause = false;
		boolean shouldResume = false;	
		
		if(playMode == PlayMode.PLAYING && enableRewindToStart){
			try{
				// This getter returns the current playback position, not the track length.
				Integer duration = getCurrentTrackDurationRisky();
				if(duration != null && duration > SELECT_PREV_DURATION){
					setCurrentTrackPositionRisky(0);
					return;
				}
			}
			catch(Exception ex){}
		}
			
		Integer oldTrackIndex = currentTrackIndex;
		Integer trackIndex = null;
		// The first argument is always true here, so stepping back wraps around from the start of
		// the order even with repeat off.
		startTrackAtIndex(true, oldTrackChangeSelectedOnList, oldTrackIndex, trackIndex, newTrackChanges, shouldPause, shouldResume, -1, false, true, userRequested);
	}	
	
	/**
	 * changedByUser follows userRequested. An automatic advance past the last entry therefore
	 * stops when repeat is OFF, while a user press wraps to the start.
	 */
	public synchronized void playNextTrack(boolean userRequested){
		boolean oldTrackChangeSelectedOnList = false;
		boolean newTrackChanges = true;
		boolean shouldPause = false;
		boolean shouldResume = false;
		
		Integer oldTrackIndex = currentTrackIndex;
		Integer trackIndex = null;
		startTrackAtIndex(userRequested, oldTrackChangeSelectedOnList, oldTrackIndex, trackIndex, newTrackChanges, shouldPause, shouldResume, 1, true, false, userRequested);
	}
	
	/**
	 * Core transition. First it decides among stopping, pausing the same track, resuming, or
	 * bailing out. Then it places a newly requested index, rebuilds the order if shuffle or repeat
	 * changed since it was last built, steps forward or back, and tries entries until one loads
	 * and starts.
	 */
	public synchronized void startTrackAtIndex(boolean changedByUser, boolean selectedOnList, Integer oldTrackIndex, Integer newTrackIndex, boolean stopCurrentTrack, boolean pauseCurrentTrack, boolean resumeCurrentTrack, Integer trackChangeDirection, boolean increaseIndex, boolean decreaseIndex, boolean maintainPausedMode) {
		ITrackInformation track = null;
		try {			
			boolean trackHasBeenStopped = false;
			boolean wasInitiallyPaused = playMode == PlayMode.PAUSED;		 
			boolean adjustIndex = true;							
			boolean wasListChanged = listChanged;
			// Selection stays false only when the user picked the track from the list, since that
			// list already shows the choice.
			boolean updateListSelection = (!changedByUser || !selectedOnList);
			// The flag is read once and cleared here, so a later call for the same index treats
			// the list as unchanged.
			listChanged = false;
			
			//==== PRELIMINARIES =====
			if (playMode == PlayMode.PLAYING) {		
				// Stopping sets NOT_PLAYING, so the code below loads a track instead of resuming.
				if(stopCurrentTrack){
					try {
						if (mediaPlayer != null)
							mediaPlayer.stop();
						
						trackHasBeenStopped = true;
						togglePlayStatus(false, PlayMode.NOT_PLAYING);
					} catch (Exception ex) {}						
				} else if (pauseCurrentTrack) {
					// Asking for the playing index again acts as pause. togglePlayStatus with a
					// null mode flips PLAYING to PAUSED.
					if (newTrackIndex != null && newTrackIndex.equals(currentTrackIndex) && !wasListChanged) {
						if (mediaPlayer != null)
							mediaPlayer.pause();
						
						togglePlayStatus(false, null);
						return;
					}
				} else {
					// Playing with neither stop nor pause requested leaves playback untouched.
					return;
				}
			} else {			
				// Resumes the paused track when the requested index equals the old one, counting
				// null and null as equal, and the list is unchanged. If focus is denied, nothing
				// starts but the call still ends here.
				if (playMode == PlayMode.PAUSED && resumeCurrentTrack && (oldTrackIndex == null ? newTrackIndex == null : oldTrackIndex.equals(newTrackIndex)) && !wasListChanged) {
					if (isAudioFocusGranted()) {			
						if (mediaPlayer != null)
							mediaPlayer.start();
						togglePlayStatus(false, null);
					}
					return;
				} else {
					// Nothing to play, so the song selection path runs instead.
					if (currentTrackList == null || currentTrackList.getTracks() == null || currentTrackList.getTracks().isEmpty()) {
						getSongsToPlay();// SHOW FILE SELECTION DIALOG
						return;
					}
				}
			}
			
			//==== CHECK OR SET NEW TRACK INDEX =====
			boolean isNewIndex = false;
			if (newTrackIndex != null) {
				isNewIndex = !newTrackIndex.equals(currentTrackIndex);
				if (isNewIndex) {
					// A pick from the list rebuilds the order before the position is looked up.
					// The index argument is only used in repeat ONE; otherwise the rebuild
					// reshuffles when shuffle is on.
					if(changedByUser && selectedOnList){
						currentTrackSequence = createTrackSequence(newTrackIndex, false, null, null);						
					}
					
					setCurrentTrackIndex(newTrackIndex, false, updateListSelection);
					indexWithinSequence = currentTrackSequence.indexOf(newTrackIndex);
					// The requested track itself must play, so the forward/back step is skipped.
					adjustIndex = false;
				}				
			}
			
			// This is the paused-resume case for when no new index was set.
			if (!trackHasBeenStopped && playMode == PlayMode.PAUSED && !isNewIndex && resumeCurrentTrack) {
				if (isAudioFocusGranted()) {			
					if (mediaPlayer != null)
						mediaPlayer.start();
					togglePlayStatus(false, null);
				}
			} else {										
				//===== CHECK FOR SORTING STRATEGY CHANGE ======	
				if (repeatMode != currentTrackListRepeatMode || shuffleActive != currentTrackListShuffleStatus) {
					// Each flag names one change between the settings the order was built with and
					// the live settings. The checks run in order, so the first match wins when
					// both shuffle and repeat changed.
					boolean newTrackListNewRepeatOneTRANSITION = currentTrackListRepeatMode != RepeatMode.ONE && repeatMode == RepeatMode.ONE;
					boolean newTrackListRepeatAllTRANSITION = currentTrackListRepeatMode == RepeatMode.ALL && repeatMode == RepeatMode.OFF;
					boolean newTrackListRepeatOneExitTRANSITION = currentTrackListRepeatMode == RepeatMode.ONE && repeatMode == RepeatMode.OFF;
						
					boolean newTrackListNewShuffleUNSEQ = !currentTrackListShuffleStatus && shuffleActive;
					boolean newTrackListShuffleTRANSITION = currentTrackListShuffleStatus && !shuffleActive;
					boolean newTrackListNoTransition = currentTrackListShuffleStatus == shuffleActive;
						
					// Going from repeat ALL to OFF with shuffle unchanged keeps the order. The
					// snapshots are not refreshed, so later calls land here again.
					if(newTrackListRepeatAllTRANSITION && newTrackListNoTransition){
						//EXIT REPEAT ALL WITH SHUFFLE UNCHANGED: RETAIN THE CURRENT SEQUENCE
					}
					else if(newTrackListRepeatOneExitTRANSITION){
						//EXIT REPEAT ONE: CONTINUE WITH THE TRACK FOLLOWING THE CURRENT ONE
						currentTrackSequence = createTrackSequence(null, false, null, null);
						
						try{
							indexWithinSequence = currentTrackSequence.indexOf(oldTrackIndex);
							indexWithinSequence = indexWithinSequence == currentTrackSequence.size() - 1 ? 0 : indexWithinSequence + 1;
						}
						catch(Exception ex){
							indexWithinSequence = 0;
							AbstractMusicPlayerEliteActivity.handleException(ex);
						}
						adjustIndex = false;
					}						
					else if(newTrackListNewRepeatOneTRANSITION){											
						//ENTERING REPEAT ONE = SEQUENCE OF ONLY THE CURRENT TRACK
						currentTrackSequence = createTrackSequence(oldTrackIndex, false, null, null);
						indexWithinSequence = 0;
						adjustIndex = false;
					}						
					else if(newTrackListNewShuffleUNSEQ){						
						//ENTERING SHUFFLE MODE = START A NEWLY SHUFFLED SEQUENCE FROM ITS BEGINNING
						currentTrackSequence = createTrackSequence(oldTrackIndex, false, null, null);
						indexWithinSequence = 0;
						adjustIndex = false;
					}
					else if(newTrackListShuffleTRANSITION){					
						//EXIT SHUFFLE INSERT ORDERED ARRAY AUTOMATICALLY, CALC CORRECT POSITION WITHIN ARRAYLIST, SET POSITION TO NEXT
						currentTrackSequence = createTrackSequence(changedByUser && !selectedOnList && trackChangeDirection != null ? newTrackIndex : oldTrackIndex, false, null, null);
						try{
							indexWithinSequence = currentTrackSequence.indexOf(oldTrackIndex);
							indexWithinSequence = indexWithinSequence == currentTrackSequence.size() - 1 ? 0 : indexWithinSequence + 1;
						}
						catch(Exception ex){
							indexWithinSequence = 0;
							AbstractMusicPlayerEliteActivity.handleException(ex);
						}
						
						adjustIndex = false;
					}
					else if(shuffleActive){			
						//RESHUFFLE, MOVING A REQUESTED TRACK TO THE END
						currentTrackSequence = createTrackSequence(changedByUser && !selectedOnList && trackChangeDirection != null ? newTrackIndex : oldTrackIndex, false, null, newTrackIndex);
					} else{
						currentTrackSequence = createTrackSequence(changedByUser && !selectedOnList && trackChangeDirection != null ? newTrackIndex : oldTrackIndex, false, null, null);
					}
											
					// Records the track at the current slot of the rebuilt order, so listeners see
					// an index that belongs to it.
					setCurrentTrackIndex(currentTrackSequence.get(indexWithinSequence), false, updateListSelection);
				}
				
				
				// Example: an order of size 5 at slot 4 steps to 5 and wraps to 0. An automatic
				// advance with repeat OFF then returns without loading, while repeat ALL or a user
				// press plays slot 0. In repeat ONE the single slot always wraps back to itself.
				if(adjustIndex){
					if(increaseIndex){
						++indexWithinSequence;//PLAY NEXT
						
						if (indexWithinSequence >= currentTrackSequence.size()) {
							indexWithinSequence = 0;
							if (!changedByUser && repeatMode == RepeatMode.OFF) {
								return;
							}
						}				
					}
					else if(decreaseIndex){
						--indexWithinSequence;//PLAY PREV
		
						if (indexWithinSequence < 0) {
							indexWithinSequence = currentTrackSequence.size() - 1;
						}
					}					
				}
								
				// Attempts are capped at the number of tracks, so a list where every file fails
				// ends instead of looping forever.
				int trackCount = currentTrackList.getTracks().size();
				File trackRoot = currentTrackList.getTrackRoot();				
				
				for (int trackAttempts = 0; trackAttempts < trackCount; trackAttempts++) {					
					try {					
						int position = currentTrackSequence.get(indexWithinSequence);
						track = currentTrackList.getTracks().get(position);
						
						// Tracks flagged after an earlier failure are skipped unless the user
						// picked exactly this one from the list.
						if((!changedByUser || !selectedOnList) && track.skipTrack())
							throw new SkipTrackException("Skipping " + track.getFilePath());
						
						// Prepares the file and only then clears the skip flag, so the flag is
						// cleared only for a track that loaded.
						setDataSource(track);			
						track.setSkipTrack(false);
						
						setCurrentTrackIndex(position, false, updateListSelection);										
						
						// If focus is denied, the track stays loaded and selected but not started,
						// and no further track is tried.
						if(isAudioFocusGranted()){
							mediaPlayer.start();
							notifyListeners(EventType.TRACK_START_EVENT, null, new TrackDescription(track, getCurrentTrackTotalDurationDynamic(), currentTrackIndex, trackCount, trackRoot));
							togglePlayStatus(false, PlayMode.PLAYING);
							
							// playPreviousTrack and playNextTrack pass userRequested here. A user
							// skip made while paused therefore starts the new track and pauses it
							// at once, keeping the paused state.
							if(maintainPausedMode && wasInitiallyPaused){
								try{
									mediaPlayer.pause();
									togglePlayStatus(false, PlayMode.PAUSED);
								}
								catch(Exception ex){
									AbstractMusicPlayerEliteActivity.handleException("Could not resume paused mode. Processing : " + (track != null ? track.getFilePath() : ""), ex, false);
								}
							}
						}
						return;
					} 					
					catch (SkipTrackException ste) {
						//SKIPPED TRACKS MOVE ON TO THE NEXT ONE
					}
					catch (Exception ex) {						
						// A failed load shows a toast on the UI thread and flags the track, so
						// later automatic passes step over it.
						AbstractMusicPlayerEliteActivity activity = AbstractMusicPlayerEliteActivity.getInstance();
						try {
							activity.runOnUiThread(new AbstractMusicPlayerEliteActivity.MakeTextRunnable(null, MusicPlayerEliteApplication.getInstance().getString(R.string.error_file_could_not_be_played) + " :  " + ex.getLocalizedMessage(),
									Toast.LENGTH_LONG, false, true));
						} 
						catch (Exception ex2) {}
						
						if(track != null)
							track.setSkipTrack(true);
						
						AbstractMusicPlayerEliteActivity.handleException("Processing : " + (track != null ? track.getFilePath() : ""), ex, false, false, true, true);
					}
					
					//MOVE ON TO ANOTHER TRACK, BACKWARDS WHEN PLAYING PREVIOUS
					updateListSelection = true;

					// After a failure the attempt moves the way the request went: backward with
					// wraparound for a negative direction, otherwise forward with wraparound.
					if (changedByUser && trackChangeDirection != null && trackChangeDirection < 0) {//PLAY PREV
						--indexWithinSequence;
						if (indexWithinSequence < 0) {
							indexWithinSequence = (currentTrackSequence == null || currentTrackSequence.isEmpty()) ? 0 : currentTrackSequence.size() - 1;
						}
					}
					else{//PLAY NEXT
						++indexWithinSequence;
						if (indexWithinSequence >= currentTrackSequence.size()) {
							indexWithinSequence = 0;
						}
					}
				}
			}
		} catch (Exception ex) {						
			// All arguments are logged so an unexpected failure anywhere in the transition can be
			// traced.
			AbstractMusicPlayerEliteActivity.handleException("Uncaught exception in MediaPlayerHelper.startTrackAtIndex(changedByUser=" + changedByUser + ", selectedOnList=" + selectedOnList + 
					", oldTrackIndex=" + oldTrackIndex + ", newTrackIndex=" + newTrackIndex + ", stopCurrentTrack=" + stopCurrentTrack + ", pauseCurrentTrack=" +
					pauseCurrentTrack + ", resumeCurrentTrack=" + resumeCurrentTrack + ", trackChangeDirection=" + trackChangeDirection + ", increaseIndex=" +
					increaseIndex + ", decreaseIndex=" + decreaseIndex + ", maintainPausedMode=" + maintainPausedMode + "):  track = "+ track, ex, true, false);			
		}
	}
	
	/**
	 * Returns the player to idle and closes the previous file stream before a new source is set.
	 */
	private synchronized void resetMediaPlayerForNextSong(){		
		try{
			if(mediaPlayer !=null)
				mediaPlayer.reset();
		}catch(Exception ex){}
		if(musicInputStream != null){
			try{
				musicInputStream.close();
			}
			catch(Exception ex){}
		}
		AbstractMusicPlayerEliteActivity.requestGarbageCollection();
	}
	
	/**
	 * Opens the cleaned track path. If that fails and the list has a root folder, it resolves the
	 * path against it, so "music/a.mp3" under root "/sdcard" becomes "/sdcard/music/a.mp3". A
	 * failure of that retry propagates to the caller.
	 */
	private synchronized void setDataSource(ITrackInformation track) throws Exception {
		resetMediaPlayerForNextSong();		

		String path = null;
		try{
			path = track.getFilePath();
			path = FilepathManager.cleanPath(path);		
			
			// The stream stays in the field after prepare and is closed by the next reset or by
			// disposal.
			musicInputStream = new FileInputStream(new File(path));
			if(mediaPlayer != null){
				mediaPlayer.setDataSource(musicInputStream.getFD());
				mediaPlayer.prepare();
			}
		}
		catch(Exception ex){
			resetMediaPlayerForNextSong();
			TrackList trackList = currentTrackList;
			if(trackList != null && trackList.getTrackRoot() != null){
				//RETRY RELATIVE TO THE TRACK LIST'S ROOT FOLDER
				File trackFile = new File(trackList.getTrackRoot(), path);
				musicInputStream = new FileInputStream(trackFile);
				if(mediaPlayer != null){
					mediaPlayer.setDataSource(musicInputStream.getFD());
					mediaPlayer.prepare();
				}							
			}
			else
				throw ex;//no track root to retry with
		}
	}	
	
	/**
	 * Tries several ways to set a source. A content URI is first turned into a file path through
	 * MediaStore, keeping the URI if that fails. Then it tries a path string or a parsed URI
	 * depending on API level, then a file descriptor, then a MediaStore content URI built from the
	 * path. The outer catch reports any remaining failure without rethrowing it.
	 */
	private static void setMediaPlayerDataSource(Context context, MediaPlayer mp, String fileInfo) throws Exception{
		try{
			if(fileInfo.startsWith("content://")){
				try{
					Uri uri = Uri.parse(fileInfo);
					fileInfo = getRingtonePathFromContentUri(context, uri);
				}
				catch(Exception ex){}
			}
			
			try{
				// Before Honeycomb, the plain path string is tried first and the URI form is the
				// fallback.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
					try{
						setMediaPlayerDataSourcePreHoneyComb(context, mp, fileInfo);
					}
					catch(Exception ex){
						setMediaPlayerDataSourcePostHoneyComb(context, mp, fileInfo);
					}	
				}
				else{	
					setMediaPlayerDataSourcePostHoneyComb(context, mp, fileInfo);
				}
			}
			catch(Exception ex){
				try{
					setMediaPlayerDataSourceUsingFileDescriptor(context, mp, fileInfo);
				}
				catch(Exception ex2){
					String newIdentifier = getRingtoneUriFromPath(context, fileInfo);
					mp.reset();
					mp.setDataSource(newIdentifier);
				}
			}
		}
		catch(Exception ex){
			AbstractMusicPlayerEliteActivity.handleException("Uncaught exception in setMediaPlayerDataSource(context=" + context + ", mp=" + mp + ", fileInfo=" + fileInfo +")", ex, true, false);
		} 
	}		
		
	private static void setMediaPlayerDataSourcePreHoneyComb(Context context, MediaPlayer mp, String fileInfo) throws Exception{
		mp.reset();
		mp.setDataSource(fileInfo);
	}
	
	/**
	 * The whole string is passed through Uri.encode before parsing into a URI.
	 */
	private static void setMediaPlayerDataSourcePostHoneyComb(Context context, MediaPlayer mp, String fileInfo) throws Exception{
		mp.reset();
		mp.setDataSource(context, Uri.parse(Uri.encode(fileInfo)));
	}		
	
	/**
	 * The stream is closed right after the player has taken the descriptor.
	 */
	private static void setMediaPlayerDataSourceUsingFileDescriptor(Context context, MediaPlayer mp, String fileInfo) throws Exception{
		File file = new File(fileInfo);
		FileInputStream inputStream = new FileInputStream(file);
		mp.reset();
		mp.setDataSource(inputStream.getFD());
		inputStream.close();
	}
		
	/**
	 * Looks up the MediaStore row whose _data column equals the path and takes its _ID. It appends
	 * the id to the collection URI unless that URI already ends with it. Example: id 42 gives the
	 * collection URI followed by "/42".
	 */
	private static String getRingtoneUriFromPath(Context context, String filePath){
		Uri storage_uri= MediaStore.Audio.Media.getContentUriForPath(filePath);
		
		Cursor ringtoneCursor = context.getContentResolver().query(storage_uri, null, "_data=?", new String[]{ filePath }, null);
		ringtoneCursor.moveToFirst();
		long id =ringtoneCursor.getLong(ringtoneCursor.getColumnIndex(android.provider.BaseColumns._ID));
		ringtoneCursor.close();
		Uri uri=null;
		
		if(!storage_uri.toString().endsWith(String.valueOf(id))){
			uri=Uri.parse(storage_uri+"/"+id);
		}
		else {
			uri=Uri.parse(storage_uri.toString());
		}
		
		return uri.toString();
	}
	
	/**
	 * Reads the DATA column of the first row for the URI. The cursor is closed even when reading
	 * throws.
	 */
	public static String getRingtonePathFromContentUri(Context context, Uri contentUri) {
		String[] proj = { MediaStore.Audio.Media.DATA };
		Cursor ringtoneCursor = context.getContentResolver().query(contentUri,  proj, null, null, null);

		try{
			ringtoneCursor.moveToFirst();
			return ringtoneCursor.getString(ringtoneCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
		}
		finally{
			ringtoneCursor.close();
		}
	}		
	
	/**
	 * Snapshots shuffle and repeat first, so later comparisons use the settings this order was
	 * built with. Repeat ONE gives a single-element list. Otherwise it returns 0..n-1, shuffled
	 * when shuffle is on, with numberToStartWith moved to the front and numberToEndWith moved to
	 * the end. Example: 4 tracks unshuffled with end=1 gives [0,2,3,1].
	 */
	private synchronized List<Integer> createTrackSequence(Integer mainTrackIndexForRepeat, boolean listHasChanged, Integer numberToStartWith, Integer numberToEndWith) {		
		currentTrackListShuffleStatus = shuffleActive;
		currentTrackListRepeatMode = repeatMode;
		List<Integer> result;			
		if (currentTrackList == null || currentTrackList.getTracks() == null) {
			result = Collections.emptyList();
		} else {
			if (repeatMode == RepeatMode.ONE) {
				Integer trackIndexForRepeat;
				if(mainTrackIndexForRepeat != null){
					trackIndexForRepeat = mainTrackIndexForRepeat;
				}
				else if(currentTrackIndex != null)
					trackIndexForRepeat = currentTrackIndex;
				else
					trackIndexForRepeat = 0;
										
				// Arrays.asList returns a fixed-size list, so nothing may add to or remove from a
				// repeat ONE order.
				result = Arrays.asList(trackIndexForRepeat);
			} else {
				result = new ArrayList<Integer>(currentTrackList.getTracks().size());
				for (int i = 0; i < currentTrackList.getTracks().size(); i++) {
					result.add(i);
				}
				if (isShuffleActive())
					Collections.shuffle(result, new Random(Calendar.getInstance().getTimeInMillis()));
				if(numberToStartWith != null){
					// The Integer parameter makes remove delete by value, not by position.
					result.remove(numberToStartWith);
					result.add(0, numberToStartWith);
				}
				
				if(numberToEndWith != null){
					result.remove(numberToEndWith);
					result.add(numberToEndWith);					
				}								
			}
		}
		
		return result;
	}	
	
	/**
	 * Reports 0 when no track has been chosen yet.
	 */
	public synchronized int getCurrentTrackIndex(){
		return currentTrackIndex != null ? currentTrackIndex : 0;
	}

	/**
	 * With playMedia true this acts as a list selection. Picking the playing track pauses it,
	 * picking the paused one resumes it, and any other index starts that track. With playMedia
	 * false it only records the index and notifies with old and new TrackIndexNotification values.
	 */
	public synchronized void setCurrentTrackIndex(int newTrackIndex, boolean playMedia, boolean updateListSelection) {
		if(playMedia){
			boolean oldTrackChangeSelectedOnList = true;
			boolean shouldPause = true;
			boolean shouldResume = true;
			
			Integer oldTrackIndex = currentTrackIndex;		
			startTrackAtIndex(true, oldTrackChangeSelectedOnList, oldTrackIndex, newTrackIndex, false, shouldPause, shouldResume, 1, false, false, false);
		}
		else{
			Integer oldValue = currentTrackIndex;
			currentTrackIndex = newTrackIndex;
			notifyListeners(EventType.TRACK_INDEX_CHANGED, new TrackIndexNotification(oldValue, updateListSelection), new TrackIndexNotification(currentTrackIndex, updateListSelection));
		}
	}
	
	/**
	 * Registers with whatever instance is current at the time of the call; a replaced instance
	 * keeps its registrations.
	 */
	public static void registerListenerWithInstance(IMediaPlayerHelperListener listener){
		if(INSTANCE != null && !INSTANCE.isDisposed)
			INSTANCE.registerListener(listener);
	}
	
	public synchronized void registerListener(IMediaPlayerHelperListener listener) {
		if(!isDisposed)
			listeners.add(listener);
	}
	
	private synchronized void registerListeners(Collection<IMediaPlayerHelperListener> listeners) {
		if(!isDisposed)
			this.listeners.addAll(listeners);
	}
	
	public synchronized void deregisterListener(IMediaPlayerHelperListener listener) {
		listeners.remove(listener);
	}
	
	public synchronized void deregisterAllListeners() {
		listeners.clear();
	}
	
	/**
	 * Play status and track start events also refresh the service notification. Each listener gets
	 * its own runnable on the current activity's UI thread, so delivery is asynchronous. If there
	 * is no activity, that listener's event is silently dropped.
	 */
	private synchronized void notifyListeners(EventType eventType, Object oldValue, Object newValue){		
		if(eventType == EventType.PLAY_STATUS_CHANGE || eventType == EventType.TRACK_START_EVENT)
			updateServiceNotificationData();
		for (IMediaPlayerHelperListener listener : listeners) {
			try{
				AbstractMusicPlayerEliteActivity.getInstance().runOnUiThread(new EventOccurredInternal(this, eventType, oldValue, newValue, listener));
			}
			catch(Exception ex){}
		}
	}
	
	/**
	 * A null status flips the setting. The play order is not rebuilt here; startTrackAtIndex
	 * notices the difference on the next track change.
	 */
	public synchronized void toggleShuffle(Boolean status) {		
		Boolean oldValue = shuffleActive;
		
		if(status == null)
			shuffleActive = !shuffleActive;
		else
			shuffleActive = status;
		
		MusicPlayerEliteApplication.getInstance().setPreferencesShuffleStatus(shuffleActive);
		Boolean newValue = shuffleActive;
		notifyListeners(EventType.SHUFFLE_STATUS_CHANGE, oldValue, newValue);
	}
	
	/**
	 * Lazy rebuild of the bass boost on the current session, refreshing bassBoostSupported from
	 * the new effect.
	 */
	private synchronized BassBoost getBassBoost() {
		if(isDisposed)
			return null;
		if(mBassBoost == null && INITIALIZE_NULL_COMPONENTS_ON_GET){
			try{
				mBassBoost = new BassBoost(0,mediaPlayer.getAudioSessionId());
				bassBoostSupported = mBassBoost.getStrengthSupported();
				if(bassBoostSupported){
					mBassBoost.setEnabled(true);
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return mBassBoost;
	}
	
	/**
	 * Always stores, persists and announces the level. It is sent to the effect only when the
	 * device supports strength control.
	 */
	public synchronized void adjustBassBoost(short level) {		
		Short oldValue = bassBoostLevel;		
		bassBoostLevel = level;
		
		if(bassBoostSupported){			
			getBassBoost().setStrength(bassBoostLevel);				
		}
		
		MusicPlayerEliteApplication.getInstance().writeBassBoostPreference(bassBoostLevel);
		Short newValue = bassBoostLevel;
		notifyListeners(EventType.BASS_BOOST_LEVEL_CHANGE, oldValue, newValue);
	}
	
	public boolean isBassBoostSupported() {
		return bassBoostSupported;
	}	

	public synchronized void togglePlayStatus(boolean playMedia, PlayMode newPlayMode){
		togglePlayStatus(playMedia, newPlayMode, null);
	}	
	
	/**
	 * With playMedia true this acts as the play/pause button. It pauses while playing, recording
	 * whether focus loss caused the pause; otherwise it calls startTrackAtIndex with null indices,
	 * which resumes a paused track (null equals null) or loads one. With playMedia false only the
	 * mode changes, and a null mode flips PLAYING with PAUSED. A real change is announced and
	 * starts or stops the seek updates.
	 */
	public synchronized void togglePlayStatus(boolean playMedia, PlayMode newPlayMode, Boolean isPausedByFocusLoss) {
		PlayMode oldValue = this.playMode;
		// Cleared on every call, so only the latest pause can carry the focus-loss mark.
		pausedByFocusLoss = false;
		
		if (playMedia) {
			if(playMode == PlayMode.PLAYING){
				try{
					if(mediaPlayer != null)
						mediaPlayer.pause();									
					playMode = PlayMode.PAUSED;
					
					if(isPausedByFocusLoss != null)
						pausedByFocusLoss = isPausedByFocusLoss;
				}
				catch(IllegalStateException ex){
					
				}
			}
			else{
				//we know that we are NOT playing and want to play
				boolean oldTrackChangeSelectedOnList = false;
				boolean newTrackChanges = false;
				boolean shouldPause = true;
				boolean shouldResume = true;
				
				Integer oldTrackIndex = null;		
				Integer trackIndex = null;
				startTrackAtIndex(true, oldTrackChangeSelectedOnList, oldTrackIndex, trackIndex, newTrackChanges, shouldPause, shouldResume, 1, false, false, false);
			}
		}
		else {
			if (newPlayMode == null)
				playMode = (playMode == PlayMode.PLAYING) ? PlayMode.PAUSED : PlayMode.PLAYING;
			else
				playMode = newPlayMode;
		}
		
		PlayMode newValue = playMode;		
		if(!oldValue.equals(newValue)){
			notifyListeners(EventType.PLAY_STATUS_CHANGE, oldValue, newValue);
			if(playMode == PlayMode.PLAYING)
				startSeekThread(false);
			else
				stopSeekThread();
		}
				
		// Asks the protector service to start on every call that leaves the helper playing, not
		// only on transitions.
		if(playMode == PlayMode.PLAYING)
			StartParallelMediaPlayerService();
	}

	/**
	 * A null mode advances to the next state of the RepeatMode cycle. Like shuffle, the change
	 * reaches the play order only on the next track change.
	 */
	public synchronized void toggleRepeatMode(RepeatMode newMode) {
		RepeatMode oldValue = repeatMode;
		if(newMode == null)
			repeatMode = repeatMode.getNextState();
		else
			repeatMode = newMode;
		MusicPlayerEliteApplication.getInstance().setPreferencesRepeatMode(repeatMode);
		RepeatMode newValue = repeatMode;
		notifyListeners(EventType.REPEAT_STATUS_CHANGE, oldValue, newValue);
	}

	public synchronized boolean isShuffleActive() {
		return shuffleActive;
	}

	public short getBassBoostLevel() {
		return bassBoostLevel;
	}

	public synchronized RepeatMode getRepeatMode() {
		return repeatMode;
	}
	
	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}
	
	public synchronized short getLowerEqualizerBandLevel(){
		return getEqualizerBandLevelLimit(true);
	}
	
	public synchronized short getUpperEqualizerBandLevel(){
		return getEqualizerBandLevelLimit(false);
	}
	
	/**
	 * The equalizer reports its allowed band levels in millibels as a two-element range, minimum
	 * first. Without an equalizer the result is 0.
	 */
	private synchronized short getEqualizerBandLevelLimit(boolean lowerLimit){
		return getEqualizer() != null ? getEqualizer().getBandLevelRange()[lowerLimit ? 0 : 1] : 0;
	}
	
	/**
	 * Any failure is reported without rethrowing, so a rejected preset leaves the current one in
	 * place.
	 */
	public synchronized void setEqualizerPreset(short presetIndex){
		if(getEqualizer() != null)
			try{
				getEqualizer().usePreset(presetIndex);
			}
			catch(Exception ex){
				AbstractMusicPlayerEliteActivity.handleException("Possibly crash that's been happening worldwide", ex, true, false, false, false);
			}
	}
	
	public synchronized short getEqualizerPreset(){
		return getEqualizer() != null ? getEqualizer().getCurrentPreset() : 0;
	}

	public synchronized short getBandLevel(short value){
		return getEqualizer() != null ? getEqualizer().getBandLevel(value) : 0;		
	}	
	
	public synchronized int getCenterFrequency(short value){
		return getEqualizer() != null ? getEqualizer().getCenterFreq(value) : 0;		
	}	
	
	public synchronized void setBandLevel(short band, short level){
		if(getEqualizer() != null)
			getEqualizer().setBandLevel(band, level);
	}	
	
	/**
	 * Despite the name, this returns the current playback position in milliseconds, or null when
	 * there is no player or the call fails.
	 */
	public synchronized Integer getCurrentTrackDurationRisky(){
		Integer result = null;
		if(mediaPlayer != null){
			try{
				result = mediaPlayer.getCurrentPosition();
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * After a successful seek, listeners receive the position the player now reports, not the
	 * value that was requested.
	 */
	public synchronized void setCurrentTrackPositionRisky(int value){
		if(mediaPlayer != null){
			try{
				mediaPlayer.seekTo(value);
			}
			catch(Exception ex){
				ex.printStackTrace();
				return;
			}
			
			try{
				Integer seekInformation = getCurrentTrackDurationRisky();
				if(seekInformation != null)
					notifyListeners(EventType.TRACK_SEEK_STATUS_CHANGE, null, seekInformation);								
			}
			catch(Exception ex){}
		}
	}
	
	public static synchronized void StartParallelMediaPlayerService(){		
		getMediaPlayerService(false, false);
	}
	
	/**
	 * With performMinorDispose set, it first gives the player a partial wake lock so playback can
	 * continue with the screen off, then drops listeners and seek updates. It then sends the
	 * protector service a check or main action. Any failure, including a missing instance, is
	 * reported and not rethrown.
	 */
	public static synchronized void getMediaPlayerService(boolean performMinorDispose, boolean checkAction){
		if(performMinorDispose && INSTANCE != null && INSTANCE.getMediaPlayer() != null && INSTANCE.getAppContext() != null)
			INSTANCE.getMediaPlayer().setWakeMode(INSTANCE.getAppContext(), PowerManager.PARTIAL_WAKE_LOCK);
		
		try{
			if(performMinorDispose){		
				INSTANCE.minorDispose();
			}
			
			Intent i = new Intent(INSTANCE.getBaseContext(), MediaPlayerProtectorService.class);
			i.setAction(checkAction ? MediaPlayerProtectorService.Constants.ACTION.CHECK_ACTION : MediaPlayerProtectorService.Constants.ACTION.MAIN_ACTION);
			INSTANCE.getAppContext().startService(i);
		}
		catch(Exception ex){
			AbstractMusicPlayerEliteActivity.handleException(ex, false);
		}
	}
	
	/**
	 * Both context getters fall back to the application object when nothing was stored.
	 */
	private Context getBaseContext(){
		if(baseContext == null)
			baseContext = MusicPlayerEliteApplication.getInstance();
		return baseContext;
	}
	
	private Context getAppContext(){
		if(appContext == null)
			appContext = MusicPlayerEliteApplication.getInstance();
		return appContext;
	}
	
	/**
	 * Sends the update action only while a service is attached.
	 */
	public synchronized void updateServiceNotificationData(){
		if(getService()!=null){
			try{
				Intent i = new Intent(getBaseContext(), MediaPlayerProtectorService.class);
				i.setAction(MediaPlayerProtectorService.Constants.ACTION.UPDATE_ACTION);
				getAppContext().startService(i);
			}
			catch(Exception ex){}
		}
	}
	
	/**
	 * Hands playback over to the service only when a non-empty list is loaded.
	 */
	public synchronized void disposeAccordingly(){
		if(!isDisposed && currentTrackList != null && currentTrackList.getTracks() != null && !currentTrackList.getTracks().isEmpty()){
			getMediaPlayerService(true, false);
		}
	}
	
	/**
	 * Asks the protector service to exit through its exit action.
	 */
	public static synchronized void closeRunningServiceObsolete(){
		try{
			Context appContext = MusicPlayerEliteApplication.getInstance();
			Intent i = new Intent(appContext, MediaPlayerProtectorService.class);
			i.setAction(MediaPlayerProtectorService.Constants.ACTION.EXIT_ACTION);
			appContext.startService(i);
		}
		catch(Exception ex){
			AbstractMusicPlayerEliteActivity.handleException(ex, false);
		}
	}
	
	/**
	 * Cuts every connection to the UI, namely the seek-screen listener, event listeners and
	 * position updates, while leaving the player and effects running.
	 */
	private synchronized void minorDispose() {
		AbstractMusicPlayerEliteActivity activity = AbstractMusicPlayerEliteActivity.getInstance();
		if(activity != null)
			activity.deregisterTrackseekScreenListener(this);		
		deregisterAllListeners();
		stopSeekThread();
	}
	
	/**
	 * Runs once. isDisposed is set first, so the lazy getters return null and no new listeners are
	 * accepted. The method then detaches from the UI and headset broadcasts, releases the player
	 * and effects, and closes the file stream.
	 */
	public synchronized void disposeObsolete() {		
		if(!isDisposed){
			isDisposed = true;
			isAlive = false;
			
			minorDispose();
			unregisterHeadsetBroadcastReceiver();
			
			if(reverbSupported && getPresetReverb() != null){
				try{
					setReverbActiveStatus(false);
					mediaPlayer.setAuxEffectSendLevel(0.0f);
					getPresetReverb().release();
				}
				catch(Exception ex){}
			}
					
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			
			if (mEqualizer != null) {
				mEqualizer.release();
				mEqualizer = null;
			}
			
			if(mBassBoost != null){
				mBassBoost.release();
				mBassBoost = null;
			}				
			
			if(musicInputStream != null){
				try{				
					musicInputStream.close();
				}
				catch(Exception ex){}
			}	
			
			abandonAudioFocus();
		}
	}
	
	public boolean isAlive() {
		return isAlive;
	}

	public void setAlive(boolean isAlive) {
		this.isAlive = isAlive;
	}

	/**
	 * Marks the runnable dead and removes its pending post, so neither a queued run nor a later
	 * self-post continues the loop.
	 */
	private synchronized void stopSeekThread(){
		if(trackSeekingUpdatesActive){
			trackSeekingUpdatesActive = false;
			if(trackSeekUpdate != null)
				trackSeekUpdate.setDie(true);
							
			AbstractMusicPlayerEliteActivity activity = AbstractMusicPlayerEliteActivity.getInstance();
			if(activity != null && activity.getTrackSeekHandler() != null)
				activity.getTrackSeekHandler().removeCallbacks(trackSeekUpdate);
			
			trackSeekUpdate = null;
		}
	}
	
	/**
	 * Starts only when the seek screen is active or forceStart is set. The first update comes one
	 * second after scheduling.
	 */
	private synchronized void startSeekThread(boolean forceStart){
		if(!trackSeekingUpdatesActive){									
			AbstractMusicPlayerEliteActivity activity = AbstractMusicPlayerEliteActivity.getInstance();
			if(activity != null && (forceStart || AbstractMusicPlayerEliteActivity.getInstance().isTrackSeekScreenActive())){
				trackSeekingUpdatesActive = true;
				trackSeekUpdate = new TrackSeekUpdate(this, activity.getTrackSeekHandler());
				trackSeekUpdate.setDie(false);
					
				activity.getTrackSeekHandler().postDelayed(trackSeekUpdate, 1000);					
			}			
		}
		
	}
	
	/**
	 * Without a service the mode is first set to NOT_PLAYING, so the advance goes straight to
	 * loading the next entry. With a service the mode is still PLAYING and the advance stops the
	 * player first. The advance counts as automatic, so with repeat OFF playback ends after the
	 * last entry.
	 */
	@Override
	public synchronized void onCompletion(MediaPlayer mp) {		
		MediaPlayerProtectorService service = getService();
		if(service == null){
			togglePlayStatus(false, PlayMode.NOT_PLAYING);
		}
			
		playNextTrack(false);
	}
	
	/**
	 * Reapplies the saved bass boost, which is needed after focus returns or the helper wakes.
	 */
	private void restoreSoundEffects(){
		try{
			if(bassBoostSupported)	
				adjustBassBoost(MusicPlayerEliteApplication.getInstance().readBassBoostPreference());		
		}
		catch(Exception ex){}
	}
	
	/**
	 * Transient or permanent loss while playing pauses through togglePlayStatus with the
	 * focus-loss mark. Regaining focus resumes only if this helper caused the pause and nothing
	 * has changed the play state since, and it then restores sound effects.
	 */
	@Override
	public synchronized void onAudioFocusChange(int focusChange) {
		try{
			if(focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT){
				if (playMode == PlayMode.PLAYING) {
					musicWasInterrupted = true;
					togglePlayStatus(true, null, true);
				}
			}
			else if(focusChange == AudioManager.AUDIOFOCUS_GAIN){
				if(musicWasInterrupted && playMode == PlayMode.PAUSED && pausedByFocusLoss){
					musicWasInterrupted = false;
					togglePlayStatus(true, null, false);
					restoreSoundEffects();
				}
			}
			else if(focusChange == AudioManager.AUDIOFOCUS_LOSS){
				if (playMode == PlayMode.PLAYING){
					musicWasInterrupted = true;
					togglePlayStatus(true, null, true);
				}
			}
			else if(focusChange == AudioManager.AUDIOFOCUS_LOSS){
				musicWasInterrupted = true;
				if (playMode == PlayMode.PLAYING){
					try {
						if (mediaPlayer != null)
							mediaPlayer.stop();
						
						togglePlayStatus(false, PlayMode.NOT_PLAYING);
					} catch (Exception ex) {
						AbstractMusicPlayerEliteActivity.handleException("Could not stop media player on audio focus lost", ex, true, false);
					}
				}

				abandonAudioFocus();
			}
		}
		catch(Exception ex){
			AbstractMusicPlayerEliteActivity.handleException(ex, true);
		}
	}
	
	/**
	 * Stops the player and sets NOT_PLAYING, so the next play request loads a track instead of
	 * resuming.
	 */
	public void stopMediaPlayerInternal(){
		try {
			if (mediaPlayer != null)
				mediaPlayer.stop();
			
			togglePlayStatus(false, PlayMode.NOT_PLAYING);
		} catch (Exception ex) {
			AbstractMusicPlayerEliteActivity.handleException("Could not stop media player", ex, true, false);
		}
	}
	
	/**
	 * If the index is valid for the current list, the entry is removed and the list replayed,
	 * keeping the current index if it is still in range and otherwise using 0. Example: 3 tracks
	 * with current index 2; deleting 0 leaves 2 tracks, 2 is not below 2, so index 0 plays. The
	 * library deletion runs in every case, and its result is returned.
	 */
	public synchronized boolean deleteTrack(ITrackInformation trackInformation, Integer trackIndex, boolean deleteFile) {
		if (currentTrackList != null && currentTrackList.getTracks() != null && trackIndex != null && currentTrackList.getTracks().size() > trackIndex) {
			// intValue selects removal by position rather than by object.
			currentTrackList.getTracks().remove(trackIndex.intValue());

			// An empty list after removal opens song selection instead of replaying.
			if (currentTrackList.getTracks().isEmpty()) {
				getSongsToPlay();// show File Selection Dialog
			} else {
				int newTrackListPosition = 0;
				if (currentTrackIndex != null) {
					if (currentTrackIndex < currentTrackList.getTracks().size()) {
						newTrackListPosition = currentTrackIndex;
					}
				}

				// The list object is the same one, so forceListChanged is needed to clear the old
				// index and reload.
				setCurrentTrackList(currentTrackList, newTrackListPosition, true, true, true);
			}
		}
		
		return MediaLibraryHelper.getInstance().deleteTrack(trackInformation, deleteFile);
	}
	
	public synchronized boolean deletePlaylist(String filePath, boolean deleteFile) {
		return MediaLibraryHelper.getInstance().deletePlaylist(filePath, deleteFile);
	}
	
	/**
	 * Called on the UI thread with the values before and after the change. Their types depend on
	 * the event.
	 */
	public static interface IMediaPlayerHelperListener {
		public void eventOccurred(EventType eventType, Object oldValue, Object newValue);
	}

	public static enum EventType {
		SHUFFLE_STATUS_CHANGE, REPEAT_STATUS_CHANGE, BASS_BOOST_LEVEL_CHANGE, TRACK_SEEK_STATUS_CHANGE, PLAY_STATUS_CHANGE, PLAYLIST_LOAD_EVENT, TRACK_END_EVENT, TRACK_START_EVENT, TRACK_LIST_CHANGED, TRACK_INDEX_CHANGED, HELPER_CHANGED;
	}
	
	/**
	 * Payload of a TRACK_INDEX_CHANGED event, telling list views whether to move their selection
	 * to the index.
	 */
	public static class TrackIndexNotification {
		private final Integer index;
		private final Boolean updateListSelection;
		
		public TrackIndexNotification(Integer index, Boolean updateListSelection) {
			super();
			this.index = index;
			this.updateListSelection = updateListSelection;
		}
		
		public Integer getIndex() {
			return index;
		}

		public Boolean getUpdateListSelection() {
			return updateListSelection;
		}
	}
	
	/**
	 * Snapshot of a track taken when it starts: duration, position, list size and root, plus a
	 * favourite flag read from the library at construction.
	 */
	public static class TrackDescription extends TrackInformationV2{
		private static final long serialVersionUID = 875732310388663496L;
		
		private final int totalDuratation;
		private final int trackIndex;
		private final int trackCount;
		private final File trackRoot;
		private final boolean isPlaylistEntry;
		private final ITrackInformation source;
		
		public TrackDescription(ITrackInformation source, int totalDuratation, int trackIndex, int trackCount, File trackRoot) {
			super(source.getLocationFreeTrackData(), source.getFilePath(), MediaLibraryHelper.getInstance().isOneOfFavorites(source));
			this.totalDuratation = totalDuratation;
			this.trackIndex = trackIndex;
			this.trackCount = trackCount;
			this.trackRoot = trackRoot;
			this.isPlaylistEntry = source.isPlayListEntry();
			this.source = source;
		}
		
		public int getTrackIndex() {
			return trackIndex;
		}

		public int getTrackCount() {
			return trackCount;
		}

		public int getTotalDuratation() {
			return totalDuratation;
		}

		public File getTrackRoot() {
			return trackRoot;
		}
		
		@Override
		public boolean isPlayListEntry() {
			return isPlaylistEntry;
		}		
		
		public ITrackInformation getSource() {
			return source;
		}
	}
	
	/**
	 * Thrown inside the try loop of startTrackAtIndex to move on to the next entry without showing
	 * an error.
	 */
	static class SkipTrackException extends Exception{

		private static final long serialVersionUID = -9095599241844940789L;

		public SkipTrackException() {
			super();
		}

		public SkipTrackException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}

		public SkipTrackException(String detailMessage) {
			super(detailMessage);
		}

		public SkipTrackException(Throwable throwable) {
			super(throwable);
		}
	}	
	
	/**
	 * Reposts itself on the handler every second. Each run sends the current position while
	 * playing, and the loop ends once it is marked dead or the owner is no longer alive or is
	 * disposed.
	 */
	private static class TrackSeekUpdate implements Runnable, Serializable{
		private boolean die = false;
	    Integer timer = null;
	    private MediaPlayerHelper owner;
	    private Handler handler;
	    
	    private TrackSeekUpdate(MediaPlayerHelper owner, Handler handler) {
			this.owner = owner;
			this.handler = handler;
		}

		@Override
		public void run() {
	    	// Checked again after notifying, since stopSeekThread may have run in the meantime.
	    	if (die || !owner.isAlive() || owner.isDisposed) {
				return;
			}			
			
	    	if(owner.getPlayMode() == PlayMode.PLAYING){
		    	try{				    		
					Integer seekInformation = owner.getCurrentTrackDurationRisky();
					if(seekInformation != null){
						owner.notifyListeners(EventType.TRACK_SEEK_STATUS_CHANGE, null, seekInformation);
					}
				} 
				catch(Exception ex){
					ex.printStackTrace();
				}
			}

	    	if(die || !owner.isAlive())
	    		return;
			handler.postDelayed(this, 1000);
	    }

		public void setDie(boolean die) {
			this.die = die;
		}
	}
	
	/**
	 * One-shot carrier for a single listener call. After running it clears its references, so it
	 * holds nothing once done.
	 */
	private static class EventOccurredInternal implements Runnable{
		private MediaPlayerHelper helper;
		private EventType eventType;
		private Object oldValue;
		private Object newValue;
		private IMediaPlayerHelperListener listener;
		
		public EventOccurredInternal(MediaPlayerHelper helper, EventType eventType, Object oldValue, Object newValue, IMediaPlayerHelperListener listener) {
			this.helper = helper;
			this.eventType = eventType;
			this.oldValue = oldValue;
			this.newValue = newValue;
			this.listener = listener;
		}
	
		@Override
		public void run() {
			helper.eventOccurredInternal(eventType, oldValue, newValue, listener);
			dispose();
		}
		
		private void dispose(){
			helper = null;
			eventType = null;
			oldValue = null;
			newValue = null;
			listener = null;			
		}
	}
	
	public void eventOccurredInternal(EventType eventType, Object oldValue, Object newValue, IMediaPlayerHelperListener listener){
		listener.eventOccurred(eventType, oldValue, newValue);
	}
	
	/**
	 * Updates run only when seeking is enabled and the screen is visible. Forcing the start while
	 * playing bypasses the screen check in startSeekThread.
	 */
	@Override
	public void beforeScreenChange(boolean trackSeekingEnabled, boolean screenVisible) {
		boolean threadShouldBeActive = trackSeekingEnabled && screenVisible;
		if(threadShouldBeActive && !trackSeekingUpdatesActive)
			startSeekThread(getPlayMode() == PlayMode.PLAYING);
		else if(!threadShouldBeActive && trackSeekingUpdatesActive)
			stopSeekThread();
	}
	
	/**
	 * Restores effects and resumes position updates when playing or when the seek screen is
	 * active.
	 */
	public void wakeUp(){
		try{
			restoreSoundEffects();
		}
		catch(Exception ex){}
		
		startSeekThread(getPlayMode() == PlayMode.PLAYING);				
	}

	public void afterScreenChange(boolean trackSeekingEnabled, boolean screenVisible) {
		//NOT USED
	}
	
	/**
	 * Records that focus loss paused playback, so a later focus gain can resume it. Unplugging
	 * headphones clears it.
	 */
	private boolean musicWasInterrupted = false;

	/**
	 * Plugging in while paused resumes through the play/pause path, where the given mode is
	 * ignored. Unplugging while playing pauses.
	 */
	public synchronized void reactToHeadsetChange(boolean pluggedIn) {
		if(pluggedIn && this.playMode == PlayMode.PAUSED){
			togglePlayStatus(true, PlayMode.PLAYING);
		}
		else if(!pluggedIn){
			if(this.playMode == PlayMode.PLAYING){
				togglePlayStatus(true, PlayMode.PAUSED);
			}
			musicWasInterrupted = false;
		}
	}
	
	/**
	 * The state extra is 0 for unplugged and 1 for plugged in. Any other value, including the
	 * default of -1, is ignored.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		switch(intent.getAction()){
			case Intent.ACTION_HEADSET_PLUG:
				//State 1: head set is plugged
				int state = intent.getIntExtra("state", -1);
				switch(state){
					case 0:
						reactToHeadsetChange(false);
						break;
					case 1:
						reactToHeadsetChange(true);
						break;					
				}
				break;
		}	
	}
	
	/**
	 * Returns the live set itself, so callers' changes affect which listeners are notified.
	 */
	public Set<IMediaPlayerHelperListener> getListeners() {
		return listeners;
	}

	public boolean isReverbSupported() {
		return reverbSupported;
	}
	
	/**
	 * Maps the reverb's current preset level back to its enum value, falling back to NONE when
	 * reverb is unsupported, the lookup fails or no value matches.
	 */
	public ReverbPreset getCurrentlySetReverbPreset(){
		if(reverbSupported)
			try{
				short targetLevel = getPresetReverb().getPreset();
				for(ReverbPreset preset : ReverbPreset.values()){
					if(preset.getPresetLevel() == targetLevel){
						return preset;
					}
				}
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
		return ReverbPreset.NONE;
	}	
	
	/**
	 * Its presence decides whether onCompletion resets the mode first and whether service
	 * notification updates are sent.
	 */
	public MediaPlayerProtectorService getService() {
		return service;
	}

	public void setService(MediaPlayerProtectorService service) {
		this.service = service;
	}
	
	public MediaLibraryHelper getStoredLibraryHelper() {
		return storedLibraryHelper;
	}

	public void setStoredLibraryHelper(
			MediaLibraryHelper storedLibraryHelper) {
		this.storedLibraryHelper = storedLibraryHelper;
	}
}
