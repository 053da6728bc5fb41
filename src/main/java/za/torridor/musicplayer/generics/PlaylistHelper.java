package za.torridor.musicplayer.generics;

import android.app.ProgressDialog;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import za.torridor.helpers.PathHelper;
import za.torridor.musicplayer.R;

/** Helper methods for reading and writing playlist files.
 */
public class PlaylistHelper {
	public final static String UTF8 = "UTF-8";
	public final static String CODING_M3U = "ISO-8859-1";
	
	private final static PlaylistHelper INSTANCE = new PlaylistHelper();
	private PlaylistHelper() {}
	public static PlaylistHelper getInstance() { return INSTANCE; }
	
	
	/**
	 * Returns the text after the last dot, for example "list.m3u8" gives "m3u8". A trailing dot
	 * gives "".
	 */
	private static String getExtension(String filename, String defaultValue) {
        if (filename != null && filename.contains("."))
            return filename.substring(filename.lastIndexOf(".") + 1);

        return defaultValue;
    }
	
	
	    /** Function for getting the filepaths of all the tracks in the playlist with the playlistFilepath path
	     *  @param playlistFilepath An absolute path for the playlist file.
	     *  @param throwException If false, then the expections will be handled quietly.
	     *  @param displayError If true, then a Toast with the error-message will be displayed to the user. 
	     */
	    public List<ITrackInformation> getTrackFilepaths(String playlistFilepath, boolean throwException, boolean displayError) throws IOException {
	            List<ITrackInformation> playlistTracks = null;
	            
	            File playlistFile = null;
	            if (playlistFilepath != null)
	            	playlistFile = new File(playlistFilepath);
	            
	            // A null path or a non-existent file yields null, not an empty list. Callers use
	            // null to mean "no playlist".
	            if (playlistFile == null || !PathHelper.fileExists(playlistFile)) 
	            	return null;
	            
		        AbstractMusicPlayerEliteActivity activity = AbstractMusicPlayerEliteActivity.getInstance();
	            // Any other extension falls to the else branch. It reports the error but never
	            // throws, even when throwException is true, and returns null.
	            if (MediaLibraryHelper.isM3UPlaylist(playlistFile) || MediaLibraryHelper.isPLSPlaylist(playlistFile)) {	//Only M3U and PLS playlists are supported
	            	PlayList playList = null;
	            	try {
	                	playList = PlayList.createFromFile(playlistFile, MediaLibraryHelper.isM3U8Playlist(playlistFile));
	            	} catch (IOException ex) {
	            		if (displayError) {
		            		// Inform user
		            		activity.runOnUiThread(new AbstractMusicPlayerEliteActivity.MakeTextRunnable(null,
		    						activity.getString(R.string.error_could_not_read_playlist) + " : " + ex.getMessage(),
		    					    Toast.LENGTH_LONG, false));
	            		}
	            		// Save to error log
	            		AbstractMusicPlayerEliteActivity.handleException(activity.getString(R.string.error_could_not_read_playlist), ex, true);
	            		
	            		// When not rethrown, playList stays null and the null branch below logs
	            		// it. The method then returns null.
	            		if (throwException)
	            			throw ex;
	            	}
	            	
	            	if (playList == null) {
	           		 	final String MESSAGE = "PlayList.createFromFile returned null";
	           		 	AbstractMusicPlayerEliteActivity.handleException(MessageFormat.format(MESSAGE, playlistFile), new NullPointerException());
	                } else {	//If everything succeeded:
	                	// The instance is fetched but not used here.
	                	MediaLibraryHelper.getInstance();
	                
	                	playlistTracks = new ArrayList<ITrackInformation>();
	                	// Entries keep the file's order.
	                	for (PlayListEntry playListEntry : playList.getAllEntries()) {
	                		playlistTracks.add(playListEntry);
	                	}
		    	    } // End playList != null
	    	    } // End isM3U
	            else {
	            	if (displayError)
	           		activity.runOnUiThread(new AbstractMusicPlayerEliteActivity.MakeTextRunnable(null,
    						activity.getString(R.string.error_unsupported_extension) + " : " + getExtension(playlistFile.getName(), playlistFile.getName()),
    					    Toast.LENGTH_LONG, false));
            		// Save to error log
	           		final String MESSAGE = "Playlist type for {0} not supported";
	           		AbstractMusicPlayerEliteActivity.handleException(MessageFormat.format(MESSAGE, playlistFile), new UnsupportedEncodingException());
	            }
	            return playlistTracks;
	    }
	    
	    
	    
	    /** Adds the selected songs to the selected playlist file.
	     *  If the playlist doesn't exist yet, then it's created, and the given items are added to it.
	     *  
	     *  This method is run on a new thread.
	     *  
	     */
	    public synchronized void addToPlayListFile(final File playlistFile, final List<PlayListEntry> newItems, final boolean writePLSFile, boolean writeM3U, boolean writeM3U8, final boolean continueOnReadError, final boolean newPlaylist) {
	    	final AbstractMusicPlayerEliteActivity activity = AbstractMusicPlayerEliteActivity.getInstance();
	    	// The UI stays disabled until postprocessing runs on the UI thread. Every exit of the
	    	// worker must post it, or the UI remains locked.
	    	activity.disableEverything();
	    	
	    	final ProgressDialog pd = new ProgressDialog(activity);
	    	activity.showProgress(pd, activity.getString(R.string.adding_to_playlist), activity.getString(R.string.adding_to_playlist) + "...");
	    	final Runnable postprocessing =  new MediaLibraryHelper.DismissProgressAndEnableEverythingInternalRunable(pd);
	    	
								// The write runs off the UI thread. This method returns as soon as
								// the thread starts, so callers get no success result.
								Thread thrd = new Thread(new AbstractMusicPlayerEliteActivity.SafeRunnable(AbstractMusicPlayerEliteActivity.getInstance(),
																		new AddToPlaylistRunnableOperationInternalRunnable(this,
																				playlistFile,
																				newItems,
																				writePLSFile,
																				writeM3U,
																				writeM3U8,
																				continueOnReadError,
																				newPlaylist,
																				postprocessing)));
								thrd.start();
	    }
	    
	    /**
	     * Carries the arguments to the worker thread. It is single-use, because run clears the
	     * references afterwards.
	     */
	    public static class AddToPlaylistRunnableOperationInternalRunnable implements Runnable {
	    	PlaylistHelper helper;
	    	File playlistFile;
	    	List<PlayListEntry> newItems;
	    	boolean writePLSFile;
	    	boolean writeM3U;
	    	boolean writeM3U8;
	    	boolean continueOnReadError;
	    	boolean newPlaylist;
	    	Runnable postprocessing;
	    	
	    	public AddToPlaylistRunnableOperationInternalRunnable(PlaylistHelper helper, File playlistFile, List<PlayListEntry> newItems, boolean writePLSFile, boolean writeM3U, boolean writeM3U8, boolean continueOnReadError, boolean newPlaylist, Runnable postprocessing) {
	    		this.helper = helper;
	    		this.playlistFile = playlistFile;
	    		this.newItems = newItems;
	    		this.writePLSFile = writePLSFile;
	    		this.writeM3U = writeM3U;
	    		this.writeM3U8 = writeM3U8;
	    		this.continueOnReadError = continueOnReadError;
	    		this.newPlaylist = newPlaylist;
	    		this.postprocessing = postprocessing;
	    	}
	    	
	    	public void run() {
	    		helper.addToPlaylistRunnableOperationInternal(playlistFile,
									newItems,
									writePLSFile,
									writeM3U,
									writeM3U8,
									continueOnReadError,
									newPlaylist,
									postprocessing);
	    		// Releases the list, file and dialog runnable so they are not held after the work
	    		// completes.
	    		dispose();
	    	}

			private void dispose() {
	    		helper = null;
	    		playlistFile = null;
	    		newItems = null;
	    		postprocessing = null;
			}

	    }
	    
	    /**
	     * This is synchronized on the helper like the other entry points, so only one playlist
	     * read or write runs at a time.
	     */
	    public synchronized void addToPlaylistRunnableOperationInternal(File playlistFile, List<PlayListEntry> newItems, boolean writePLSFile, boolean writeM3U, boolean writeM3U8, boolean continueOnReadError, boolean newPlaylist, Runnable postprocessing) {
	    	addToPlayListFileInternal(playlistFile,
	    			newItems,
	    			writePLSFile,
					writeM3U,
					writeM3U8,
					continueOnReadError,
					newPlaylist,
					postprocessing);
	    }
	    
	    /** Used to actually add to playlist on another thread,
	     *  from the method addToPlayListFile.
	     *  
	     *  @param continueOnReadError If true, then errors while reading the existing playlist-file are ignored.
	     */
	    private synchronized boolean addToPlayListFileInternal(File playlistFile, List<PlayListEntry> newItems, boolean writePLSFile, boolean writeM3U, boolean writeM3U8, boolean continueOnReadError, boolean newPlaylist, Runnable postprocessing) {
	    	AbstractMusicPlayerEliteActivity activity = AbstractMusicPlayerEliteActivity.getInstance();
	    	
			// Fetch current playlist entries and add to them
			List<ITrackInformation> playlistItems = null;
			try {
				// The read error is rethrown so the catch below decides. A Toast is shown only
				// when the error is not going to be ignored.
				playlistItems = getTrackFilepaths(playlistFile.getAbsolutePath(), true, !continueOnReadError);
	    	
				// A missing file makes getTrackFilepaths return null rather than throw, so this
				// check turns it into the same failure path as a read error.
				if (playlistItems == null && !continueOnReadError) {	//Only fail here, if we encountered a problem, and we aren't supposed to ignore it
					// Save to error log
					final String MESSAGE = "Playlist {0} not found";
					AbstractMusicPlayerEliteActivity.handleException(MessageFormat.format(MESSAGE, playlistFile), new FileNotFoundException());
					throw new Exception(activity.getString(R.string.error_could_not_read_playlist) + " : " + playlistFile.getName());
				}
			}
			catch (Exception ex) {
				// When read errors are ignored, execution falls through with playlistItems still
				// null. The file is then treated as empty, and the save below writes only
				// newItems.
				if (!continueOnReadError) {
					// Dismiss progress and re-enable the UI
					if (postprocessing != null)
						activity.runOnUiThread(postprocessing);
					// The progress dialog is dismissed here because the finally block further down
					// is never reached on this early return.
					return false;	//Indicate failure
				}
			}
			
			// This covers both a missing file and an ignored read error; either way the merge
			// starts from an empty list.
			if (playlistItems == null)
				playlistItems = new ArrayList<ITrackInformation>();
		
			List<PlayListEntry> allItems = new ArrayList<PlayListEntry>(playlistItems.size());
		
			//Add all items to one playlist...
			for (ITrackInformation trackInformation : playlistItems) {
				// The cast holds because every entry returned by getTrackFilepaths is a
				// PlayListEntry taken from PlayList.getAllEntries.
				allItems.add((PlayListEntry)trackInformation);
			}
			// Existing entries come first and new items are appended after them. Duplicates are
			// not removed.
			allItems.addAll(newItems);	//Add also the items that will be added to the playlist...
			
	    	boolean success = true;	//Used to keep track if writing of playlist was successful
	    	
			try {
				// Save to disk
				PlayList.savePlayListTo(playlistFile, allItems, writePLSFile, writeM3U, writeM3U8);			
				// The success Toast is shown before the library update. A failure in addToLibrary
				// therefore also shows the save-failure Toast and returns false, even though the
				// file was written.
				AbstractMusicPlayerEliteActivity.AbstractMusicPlayerEliteActivityToast.makeText(null,
						((newPlaylist) ? activity.getString(R.string.playlist_created) :
										 activity.getString(R.string.playlist_updated)) + " : " + playlistFile.getName(),
														  			Toast.LENGTH_LONG, true);	//Notify that the operation has finished
			
				// Add playlist file to library so that it can be easily played later on
				MediaLibraryHelper mediaLibraryHelper = MediaLibraryHelper.getInstance();
			
				String playlistPath = playlistFile.getAbsolutePath();

				// Add to library and keep track of changes
				mediaLibraryHelper.addToLibrary(playlistPath, false, activity, null, false);
			} catch (Exception ex) {
				AbstractMusicPlayerEliteActivity.AbstractMusicPlayerEliteActivityToast.makeText(null,
						activity.getString(R.string.exception_could_not_save_playlist) + " : " + playlistFile.getName() + " : " + ex.getMessage(),
					    Toast.LENGTH_LONG, false);
				success = false;	//Indicate failure
			} finally {
				// Dismiss progress and re-enable the UI
		    	if (postprocessing != null)
		    		activity.runOnUiThread(postprocessing);
			}
			return success;
	    }
	    
	    
	    /** This is called to save a playlist to file.
	     */
	public synchronized void savePlayListTo(File playlistFile, List<PlayListEntry> items, boolean writePLSFile, boolean writeM3U, boolean writeM3U8, boolean changeJumpFlag) {
			final AbstractMusicPlayerEliteActivity activity = AbstractMusicPlayerEliteActivity.getInstance();
			// Re-enabled by postprocessing after savePlayListToInternal finishes.
			activity.disableEverything();
			
	    	final ProgressDialog pd = new ProgressDialog(activity);
	    	activity.showProgress(pd, activity.getString(R.string.saving_playlist), activity.getString(R.string.saving_playlist) + "...");
	    	final Runnable postprocessing = new MediaLibraryHelper.DismissProgressAndEnableEverythingInternalRunable(pd);
	    	
			Thread thrd = new Thread(new AbstractMusicPlayerEliteActivity.SafeRunnable(AbstractMusicPlayerEliteActivity.getInstance(),
									new SavePlaylistToOperationRunnable(this, playlistFile, items, writePLSFile, writeM3U, writeM3U8, postprocessing, changeJumpFlag)));
			thrd.start();
	    }
	    
	/**
	 * This overwrites the file with items only; the existing contents are not merged. It returns
	 * false on any exception, after showing a Toast and logging it.
	 */
	private synchronized boolean savePlayListToInternal(File playlistFile, List<PlayListEntry> items, boolean writePLSFile, boolean writeM3U, boolean writeM3U8, Runnable postprocessing) {
			final AbstractMusicPlayerEliteActivity activity = AbstractMusicPlayerEliteActivity.getInstance();
	    	boolean success = true;	//Keep track of failures
	    	
			try {
				// Save to disk
				PlayList.savePlayListTo(playlistFile, items, writePLSFile, writeM3U, writeM3U8);
				
				// Add playlist file-path to library so that it can be easily played later on
				MediaLibraryHelper mediaLibraryHelper = MediaLibraryHelper.getInstance();
				
				// Add to library and keep track of changes
				mediaLibraryHelper.addToLibrary(playlistFile.getAbsolutePath(), false, activity, null, false);
				
				// The full absolute path is shown here, unlike the add path, which shows only the
				// file name.
				AbstractMusicPlayerEliteActivity.AbstractMusicPlayerEliteActivityToast.makeText(null,
						activity.getString(R.string.playlist_saved) + " : " + playlistFile.getAbsolutePath(),
					    Toast.LENGTH_LONG, true);
				
			} catch (Exception ex) {
				AbstractMusicPlayerEliteActivity.AbstractMusicPlayerEliteActivityToast.makeText(null,
						activity.getString(R.string.exception_could_not_save_playlist) + " : " + playlistFile + " : " + ex.getMessage(),
					    Toast.LENGTH_LONG, false);
				
				// Save to error log
				AbstractMusicPlayerEliteActivity.handleException(activity.getString(R.string.exception_could_not_save_playlist), ex, true);
				
				// Indicate failure
				success = false;
			} finally {
				// Dismiss progress and re-enable the UI
    			if (postprocessing != null)
    				activity.runOnUiThread(postprocessing);
			}
			
			return success;	//Return the success status for possible use by the caller
	}

	/**
	 * Single-use carrier for savePlayListTo. The shorter constructor leaves changeJumpFlag false.
	 */
	public static class SavePlaylistToOperationRunnable implements Runnable {
	    	PlaylistHelper helper;
	    	File playlistFile;
	    	List<PlayListEntry> newItems;
	    	boolean writePLSFile;
	    	boolean writeM3U;
	    	boolean writeM3U8;
	    	Runnable postprocessing;
	    	boolean changeJumpFlag = false;
	    	
	    	public SavePlaylistToOperationRunnable(PlaylistHelper helper, File playlistFile, List<PlayListEntry> newItems, boolean writePLSFile, boolean writeM3U, boolean writeM3U8, Runnable postprocessing) {
	    		this(helper, playlistFile, newItems, writePLSFile, writeM3U, writeM3U8, postprocessing, false);
	    	}
	    	
	    	public SavePlaylistToOperationRunnable(PlaylistHelper helper, File playlistFile, List<PlayListEntry> newItems, boolean writePLSFile, boolean writeM3U, boolean writeM3U8, Runnable postprocessing, boolean changeJumpFlag) {
	    		this.helper = helper;
	    		this.playlistFile = playlistFile;
	    		this.newItems = newItems;
	    		this.writePLSFile = writePLSFile;
	    		this.writeM3U = writeM3U;
	    		this.writeM3U8 = writeM3U8;
	    		this.postprocessing = postprocessing;
	    		this.changeJumpFlag = changeJumpFlag;
	    	}
	    	
	    	public void run() {
	    		// The static flag is only ever set to true here, never reset. It is set before the
	    		// save and the library update run.
	    		if (changeJumpFlag) {
	    			AbstractMusicPlayerEliteActivity.DO_NOT_JUMP_TO_LIBRARY = true;
	    		}
	    		
	    		helper.savePlaylistToOperation(playlistFile,
									newItems,
									writePLSFile,
									writeM3U,
									writeM3U8,
									postprocessing);
	    		dispose();
	    	}

			private void dispose() {
	    		helper = null;
	    		playlistFile = null;
	    		newItems = null;
	    		postprocessing = null;
			}
	}
	
	/**
	 * This is not synchronized itself; the exclusion comes from savePlayListToInternal.
	 */
	public void savePlaylistToOperation(File playlistFile, List<PlayListEntry> items, boolean writePLSFile, boolean writeM3U, boolean writeM3U8, Runnable postprocessing) {
		savePlayListToInternal(playlistFile, items, writePLSFile, writeM3U, writeM3U8, postprocessing);
	}
}
