/*
 * Keeps the in-memory music library, a map of track records keyed by file path, together with
 * sorted indexes by artist, album, genre and folder and a set of playlist paths, and saves them
 * with Java serialization to the app's files directory. Adding a path first purges the entries
 * below it, then walks the file tree creating track records from media tags, rebuilds the indexes,
 * saves, and notifies registered listeners through the UI thread. Long operations drive an
 * optional ProgressDialog through runnables posted to the UI thread, and their maximums are
 * computed to match the number of increment calls that follow. Library pages are built from the
 * indexes per LibraryMode, filtered by space-separated search terms and sorted by the comparator
 * for the current sort mode. Most methods synchronize on the singleton, while a static busy flag
 * lets other threads skip work during loads and adds.
 */
package za.torridor.musicplayer.generics;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import za.torridor.helpers.PathHelper;
import za.torridor.musicplayer.R;
import za.torridor.musicplayer.activities.PageLibrary;

public class MediaLibraryHelper {
    public static final String M3U_EXTENSION = "m3u";
    public static final String PLS_EXTENSION = "pls";
    /**
     * Largest image file, 1024 * 1024 = 1,048,576 bytes, that getAlbumImage will consider as a
     * folder cover.
     */
    public static final int MAX_COVER_IMAGE_SIZE_IN_BYTES = 1024 * 1024;
    /**
     * Marker for every tag that is missing or unreadable; the filter helpers skip it and
     * comparePossibleUnknownStrings sorts it ahead of known text.
     */
    public static final String UNKNOWN = "{UNKNOWN}";

    /**
     * Shared instance returned by getInstance; it is not final, so setInstance can swap it, and
     * LibrarySaver works on whatever instance is current when it runs.
     */
    private static MediaLibraryHelper INSTANCE = new MediaLibraryHelper();

    /**
     * Main serialized library file; the two sibling names are used by saveLibraryToFile for the
     * moved-aside previous copy and the freshly written copy, and by loadLibraryFromFile to
     * recover the previous copy.
     */
    private static final String LIBRARY_FILE_NAME = "musicplayerelite.library";
    private static final String LIBRARY_FILE_NAME_TEMP_OLD = "musicplayerelite_tempold.library";
    private static final String LIBRARY_FILE_NAME_TEMP_NEW = "musicplayerelite_tempnew.library";
    /**
     * Lowercase extensions that the scan accepts; playlist extensions are included so playlists
     * pass the first check and are then separated by isPlaylist.
     */
    private static final List<String> SUPPORTED_FILE_EXTENSIONS = Arrays.asList("aac", "flac", "imy", "m4a", "mid", "mkv", "mp3", "mp4", "ogg", "ota", "rtttl", "rtx", "mxmf", "ts", "wav", "xmf", "m3u", "m3u8", "pls", "tampl");
    public static final List<String> SUPPORTED_FILE_EXTENSIONS_WTHOUT_PLAYLISTS = Arrays.asList("aac", "flac", "imy", "m4a", "mid", "mkv", "mp3", "mp4", "ogg", "ota", "rtttl", "rtx", "mxmf", "ts", "wav", "xmf");
    private static final List<String> SUPPORTED_PLAYLIST_FILE_EXTENSIONS = Arrays.asList("m3u", "m3u8", "pls", "tampl");
    private static final List<String> M3U_PLAYLIST_FILE_EXTENSIONS = Arrays.asList("m3u", "m3u8");
    private static final List<String> MP3_FILE_EXTENSIONS = Arrays.asList("mp3");
    private static final List<String> PLS_PLAYLIST_FILE_EXTENSIONS = Arrays.asList("pls", "tampl");
    private static final List<String> M3U8_PLAYLIST_FILE_EXTENSIONS = Arrays.asList("m3u8");
    /**
     * Matches a whole file name made of characters other than dots and asterisks, ending in .jpg,
     * .png or .bmp in any case; "cover.JPG" matches, while "cover.old.jpg" does not because of its
     * inner dot.
     */
    private static final String IMAGE_FILE_EXTENSIONS_PATTERN_TEXT = "([^.*]+(\\.(?i)(jpg|png|bmp))$)";
    private static Pattern IMAGE_FILE_EXTENSIONS_PATTERN = Pattern.compile(IMAGE_FILE_EXTENSIONS_PATTERN_TEXT);

    /**
     * Single characters dropped when building a file-name stem near the end of this class; the
     * space is one of them.
     */
    private static final List<String> CHARACTERS_TO_AVOID = Arrays.asList("#", "%", "&", "{", "}", "\\", "/", "<", ">", "*", "?", " ", "$", "!", "'", "\"", ":", "@", "+", "`", "|", "=");

    /**
     * Every known track keyed by its trimmed absolute file path; the collections below are indexes
     * derived from these values by updateCachedData.
     */
    private final Map<String, ITrackInformation> library = new HashMap<String, ITrackInformation>();

    /**
     * Album-artist name to that artist's albums, kept in name order by the TreeMap and in album
     * order by the TreeSet values.
     */
    private final Map<String, Set<IAlbumInformation>> albumsPerArtist = new TreeMap<String, Set<IAlbumInformation>>();
    /**
     * Album to its tracks; both levels rely on the compareTo of the album and track types, so two
     * objects that compare as equal share one slot.
     */
    private final Map<IAlbumInformation, Set<ITrackInformation>> songsPerAlbum = new TreeMap<IAlbumInformation, Set<ITrackInformation>>();
    private final Map<String, Set<ITrackInformation>> songsPerGenre = new TreeMap<String, Set<ITrackInformation>>();
    /**
     * Every ancestor folder of every track, ordered shortest path first so a parent folder
     * precedes its subfolders.
     */
    private final Set<String> songFolders = new TreeSet<String>(FilePathComparatorShortestPathFirst.INSTANCE);
    /**
     * Known playlist files in discovery order; saved with the library and extended by scans.
     */
    private final Set<String> playlistFilepaths = new LinkedHashSet<String>();

    /**
     * One retriever shared by all metadata reads; the getFileData helpers read whichever source
     * createInformation set last, so they must run after setDataSource.
     */
    private static MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
    /**
     * Listeners notified in registration order; registering the same listener twice keeps one
     * entry.
     */
    private Set<IMediaLibraryHelperListener> listeners = new LinkedHashSet<MediaLibraryHelper.IMediaLibraryHelperListener>();
    private static final Map<SongSortMode, Comparator<LibraryListItem>> sorterPerMode;

    static {
        // Maps each SongSortMode to its comparator; a mode missing here falls back to the default
        // name sort in getSorter.
        Map<SongSortMode, Comparator<LibraryListItem>> sorterPerModeTemp = new HashMap<SongSortMode, Comparator<LibraryListItem>>(SongSortMode.values().length);
        sorterPerModeTemp.put(SongSortMode.NAME_ASCENDING, LibraryListItemSorterDefault.INSTANCE);
        sorterPerModeTemp.put(SongSortMode.NAME_DESCENDING, LibraryListItemSorterDescendingName.INSTANCE);
        sorterPerModeTemp.put(SongSortMode.DATE_ASCENDING, LibraryListItemSorterAscendingDate.INSTANCE);
        sorterPerModeTemp.put(SongSortMode.DATE_DESCENDING, LibraryListItemSorterDescendingDate.INSTANCE);
        sorterPerModeTemp.put(SongSortMode.LOCATION_ASCENDING, LibraryListItemSorterAscendingLocation.INSTANCE);
        sorterPerModeTemp.put(SongSortMode.LOCATION_DESCENDING, LibraryListItemSorterDescendingLocation.INSTANCE);

        sorterPerMode = sorterPerModeTemp;
    }

    /**
     * Set during addToLibrary and loadLibraryFromFile; static and volatile so other threads can
     * read it without taking the instance lock.
     */
    private volatile static boolean isBusy = false;
    /**
     * Dialog of a running load, exposed through getProgressDialog and reset to null when loading
     * ends.
     */
    private volatile static ProgressDialog progressDialog = null;
    /**
     * Becomes true when loadLibraryFromFile finishes, whether or not the file could be read.
     */
    private volatile boolean isInitialised = false;

    /**
     * A titled list of tracks handed to the player, with the kind of source and an optional folder
     * against which relative playlist entries are resolved by attemptToExtractInformation.
     */
    public static class TrackList implements Serializable {
        private final String listTitle;
        private final TrackListType type;
        private final List<ITrackInformation> tracks;
        private final File trackRoot;

        public TrackList(String listTitle, TrackListType type, List<ITrackInformation> tracks, File trackRoot) {
            this.listTitle = listTitle;
            this.type = type;
            this.tracks = tracks;
            this.trackRoot = trackRoot;
        }

        /**
         * Shares the source's track list object rather than copying its elements.
         */
        public TrackList(TrackList source) {
            this(source.getListTitle(), source.getType(), source.getTracks(), source.getTrackRoot());
        }

        public String getListTitle() {
            return listTitle;
        }

        public TrackListType getType() {
            return type;
        }

        public List<ITrackInformation> getTracks() {
            return tracks;
        }

        public File getTrackRoot() {
            return trackRoot;
        }
    }

    /**
     * Tells the player where a TrackList came from.
     */
    public static enum TrackListType {
        TRACKS_LOADED_OUTSIDE_OF_APP,
        TRACKS_JUST_LOADED_WITHIN_APP,
        LIBRARY_TRACKS,
        PLAYLIST_TRACKS,
        ALBUM_TRACKS,
        ARTIST_TRACKS,
        ALL_SONGS_REQUESTED_USING_PLAY_BUTTON
    }

    private MediaLibraryHelper() {
    }

    public static MediaLibraryHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Builds a play-all list from the whole library, keeping tracks whose extension the library
     * settings show and, when asked, favourites only. With returnNullForEmpty, an empty library or
     * an empty result gives null; otherwise an empty list is still wrapped. Example: 10 tracks of
     * which 3 are favourites, with returnFavoritesOnly set, gives a list of those 3 that pass the
     * extension check.
     */
    public synchronized TrackList getAllSongs(boolean returnNullForEmpty, boolean returnFavoritesOnly) {
        TrackList rslt = null;
        if (!library.isEmpty() || !returnNullForEmpty) {
            // typesToShow stays null when every type is shown; showFileType then never reads it.
            boolean showAllTypes = AbstractMusicPlayerEliteActivity.getInstance().showAllExtensionsInLibrary();
            List<String> typesToShow = null;
            if (!showAllTypes) {
                typesToShow = AbstractMusicPlayerEliteActivity.getInstance().getExtensionForLibrary();
            }
            List<ITrackInformation> tracks = new ArrayList<ITrackInformation>();

            for (ITrackInformation track : library.values()) {
                if (showFileType(track, typesToShow, showAllTypes)) {
                    if (!returnFavoritesOnly || isOneOfFavorites(track)) {
                        tracks.add(track);
                    }
                }
            }

            if (!tracks.isEmpty() || !returnNullForEmpty) {
                rslt = new TrackList("All songs requested on play without selection", TrackListType.ALL_SONGS_REQUESTED_USING_PLAY_BUTTON, tracks, null);
            }
        }
        return rslt;
    }

    /**
     * Returns the existing playlist files sorted by file name ignoring case, with repeated paths
     * removed and paths that no longer exist or are folders dropped.
     */
    public synchronized List<File> getPlaylistFilepaths() {
        Comparator<String> comparator = new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                File lhsFile = new File(lhs);
                File rhsFile = new File(rhs);
                return lhsFile.getName().compareToIgnoreCase(rhsFile.getName());
            }
        };

        List<String> paths = new ArrayList<String>(playlistFilepaths.size());
        paths.addAll(playlistFilepaths);
        Collections.sort(paths, comparator);

        // The LinkedHashSet removes repeats while keeping the sorted order.
        List<String> uniquePaths = new ArrayList<String>(new LinkedHashSet<String>(paths));
        List<File> rslt = new ArrayList<File>(uniquePaths.size());
        for (String path : uniquePaths) {
            File file = new File(path);
            if (PathHelper.fileExists(file) && file.isFile()) {
                rslt.add(file);
            }
        }

        return rslt;
    }

    public synchronized int getSongCount() {
        int rslt = 0;
        if (library != null) {
            rslt = library.size();
        }
        return rslt;
    }

    public boolean isEmpty() {
        return getSongCount() == 0;
    }

    /**
     * Replaces the singleton used by getInstance and by LibrarySaver.
     */
    public static void setInstance(MediaLibraryHelper instance) {
        INSTANCE = instance;
    }

    /**
     * Counts the regular files under root, recursing into folders only when searchSubfolders is
     * set; a folder with searchSubfolders false counts 0. Every file counts, supported or not,
     * matching the one progress step the scan takes per file. Example: a folder holding a.mp3,
     * notes.txt and a subfolder with b.ogg gives 3 with subfolders and 0 without.
     */
    private static int getFileCount(File root, int currentCount, boolean searchSubfolders) {
        if (root != null && root.isFile()) {
            currentCount++;
        }
        else if (root != null && root.isDirectory() && searchSubfolders) {
            File[] subfiles = root.listFiles();
            if (subfiles != null) {
                for (File subFile : subfiles) {
                    currentCount = getFileCount(subFile, currentCount, searchSubfolders);
                }
            }
        }

        return currentCount;
    }

    /**
     * Empties the library and all derived indexes; the library file on disk is not touched.
     */
    public void dispose() {
        library.clear();
        clearCachedData();
    }

    private static String getExtension(File file) {
        String rslt = "";
        if (file != null) {
            rslt = getExtension(file.getName());
        }

        return rslt;
    }

    /**
     * Returns the text after the last dot, lowercased: "Song.MP3" gives "mp3", "a.tar.gz" gives
     * "gz", and a name without a dot gives an empty string.
     */
    private static String getExtension(String filename) {
        String rslt = "";
        if (filename != null && filename.contains(".")) {
            String extension = filename.substring(filename.lastIndexOf(".") + 1);
            rslt = extension.toLowerCase(Locale.US);
        }
        return rslt;
    }

    /**
     * Both overloads compare the lowercased extension against the given list by exact equality.
     */
    private static boolean extensionMatchesExpectation(String filename, List<String> expectedExtensions) {
        String libraryFileExtension = getExtension(filename);
        return expectedExtensions.contains(libraryFileExtension);
    }

    private static boolean extensionMatchesExpectation(File file, List<String> expectedExtensions) {
        String libraryFileExtension = getExtension(file);
        return expectedExtensions.contains(libraryFileExtension);
    }

    private static boolean isFileSupported(File file) {
        return extensionMatchesExpectation(file, SUPPORTED_FILE_EXTENSIONS);
    }

    public static boolean isPlaylist(File file) {
        return extensionMatchesExpectation(file, SUPPORTED_PLAYLIST_FILE_EXTENSIONS);
    }

    public static boolean isM3UPlaylist(File file) {
        return extensionMatchesExpectation(file, M3U_PLAYLIST_FILE_EXTENSIONS);
    }

    public static boolean isM3U8Playlist(File file) {
        return extensionMatchesExpectation(file, M3U8_PLAYLIST_FILE_EXTENSIONS);
    }

    public static boolean isPLSPlaylist(File file) {
        return extensionMatchesExpectation(file, PLS_PLAYLIST_FILE_EXTENSIONS);
    }

    public static boolean isMp3File(String filename) {
        return extensionMatchesExpectation(filename, MP3_FILE_EXTENSIONS);
    }

    public static boolean isMp3File(File file) {
        // Requires an existing regular file, unlike the name-only overload.
        return file != null && file.isFile() && isMp3File(file.getName());
    }

    /**
     * Clears the derived indexes and the playlist paths but leaves library itself, so
     * updateCachedData can rebuild the indexes from it.
     */
    private synchronized void clearCachedData() {
        albumsPerArtist.clear();
        songFolders.clear();
        songsPerAlbum.clear();
        songsPerGenre.clear();
        playlistFilepaths.clear();
    }

    /**
     * Entry point for adding a folder or file: scans it through addToLibraryInternal, then
     * optionally starts playback and switches the library page to the new content. isBusy is held
     * for the whole call and reset in finally, together with the screen-on preference.
     */
    public synchronized void addToLibrary(final String path, final boolean playImmediately, final AbstractMusicPlayerEliteActivity activity, ProgressDialog dialog, final boolean searchSubfolders) {
        try {
            isBusy = true;
            try {
                // Keeps the screen awake during the scan; a failure here is ignored so the scan
                // still runs.
                AbstractMusicPlayerEliteActivity.getInstance().temporarilyKeepScreenOn();
            }
            catch (Exception ex) {

            }
            final List<String> playlistPathsFound = new ArrayList<String>();
            final List<String> resolvedPathList = new ArrayList<String>();
            // resolvedPathList receives the path actually scanned, which may be a "storage"
            // subfolder of the requested path.
            final List<ITrackInformation> addedTracks = addToLibraryInternal(path, activity, dialog, playlistPathsFound, searchSubfolders, resolvedPathList);
            final String resolvedPath = resolvedPathList != null && !resolvedPathList.isEmpty() ? resolvedPathList.get(0) : path;
            // Playback prefers the tracks just added; if none were added the first playlist found
            // is played, and if neither exists an informational toast is posted to the UI thread.
            if (playImmediately) {
                if (!addedTracks.isEmpty()) {
                    TrackList trackList = new TrackList(path, TrackListType.TRACKS_JUST_LOADED_WITHIN_APP, addedTracks, null);
                    MediaPlayerHelper.getInstance().setCurrentTrackList(trackList, true, true);
                }
                else if (!playlistPathsFound.isEmpty()) {
                    PageLibrary.playNewPlaylist(playlistPathsFound.get(0));
                }
                else {
                    try {
                        activity.runOnUiThread(new AbstractMusicPlayerEliteActivity.MakeTextRunnable(R.string.dialog_title_information, R.string.no_songs_found, Toast.LENGTH_LONG, true));
                    }
                    catch (Exception ex) {
                    }
                }
            }

            try {
                if (!addedTracks.isEmpty()) {
                    // DO_NOT_JUMP_TO_LIBRARY suppresses one view change and is reset here, so the
                    // next add navigates again.
                    if (AbstractMusicPlayerEliteActivity.DO_NOT_JUMP_TO_LIBRARY) {
                        AbstractMusicPlayerEliteActivity.DO_NOT_JUMP_TO_LIBRARY = false;
                    }
                    else {
                        // Selects the scanned folder in folder mode; the view changes only if the
                        // library page accepts the selection.
                        final LibraryListItem item = new LibraryListItem(LibraryMode.FOLDERS, path, path);
                        final PageLibrary library = PageLibrary.getInstance();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (library != null) {
                                        if (library.changeModeAndSelection(item)) {
                                            activity.changeToLibraryView();
                                            activity.setReturnToNowPlaying(true);
                                        }
                                    }
                                }
                                catch (Exception ex) {

                                }
                            }
                        });
                    }
                }
                else if (!playlistPathsFound.isEmpty()) {
                    if (AbstractMusicPlayerEliteActivity.DO_NOT_JUMP_TO_LIBRARY) {
                        AbstractMusicPlayerEliteActivity.DO_NOT_JUMP_TO_LIBRARY = false;
                    }
                    else {
                        // With no tracks but some playlists found, the first playlist is selected
                        // in playlist mode, labelled with its file name.
                        File file = new File(playlistPathsFound.get(0));
                        final LibraryListItem item = new LibraryListItem(LibraryMode.PLAYLISTS, file.getName(), playlistPathsFound.get(0));
                        final PageLibrary library = PageLibrary.getInstance();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (library != null) {
                                        if (library.changeModeAndSelection(item)) {
                                            activity.changeToLibraryView();
                                            activity.setReturnToNowPlaying(true);
                                        }
                                    }
                                }
                                catch (Exception ex) {

                                }
                            }
                        });
                    }
                }
            }
            catch (Exception ex) {

            }
        }
        finally {
            try {
                isBusy = false;
                AbstractMusicPlayerEliteActivity.getInstance().acknowledgeKeepScreenOnPreference();
            }
            catch (Exception ex) {

            }
        }
    }

    /**
     * Computes the progress maximum for an add before it starts, counting one step per operation
     * the add performs: a step per file walked, one per library entry and per index entry visited
     * by the purge, plus a fixed 100. Returns null for an empty or missing path or when no files
     * are counted. Example: 10 files, 20 tracks, and index sizes of 3 albums, 5 folders, 20 genre
     * entries, 20 album entries and 2 playlists give 10 + 20 + 100 + 50 = 180.
     */
    public synchronized Integer getProgressMax(String path, boolean searchSubfolders) {
        Integer rslt = null;
        if (path != null && !path.isEmpty()) {
            File file = new File(path);
            File parent = file.getParentFile();
            // A directory directly under the file system root is scanned through its "storage" subfolder if present
            if (PathHelper.fileExists(file) && file.isDirectory() && (parent == null || parent.getAbsolutePath().trim().length() <= 1)) {
                // Example: "/mnt" becomes "/mnt/storage" when that folder exists;
                // addToLibraryInternal repeats the same adjustment so both measure the same tree.
                File adjustedFile = new File(file, "storage");
                if (PathHelper.fileExists(adjustedFile) && adjustedFile.isDirectory()) {
                    path = adjustedFile.getAbsolutePath();
                }
            }

            File root = new File(path);
            if (PathHelper.fileExists(root)) {
                int fileCount = getFileCount(root, 0, searchSubfolders);
                if (fileCount != 0) {
                    boolean updateCache = true;
                    int finalProgress = 100;
                    rslt = fileCount + library.size() + finalProgress;
                    if (updateCache) {
                        rslt += getAlbumProgressMax(albumsPerArtist) + getTrackProgressMaxExtended(songFolders) + getTrackProgressMax(songsPerGenre) + getAlbumTrackProgressMax(songsPerAlbum) + playlistFilepaths.size();
                    }
                }
            }
        }
        return rslt;
    }

    /**
     * Purges the target path, rescans it and rebuilds the indexes, then saves the library and
     * dismisses the dialog. The purge runs first so re-adding a folder replaces its old entries
     * instead of duplicating them, and it records favourite flags in favoriteStatusPerPath so
     * createInformation can restore them. Playlists found go into playlistPathsFound, and the
     * returned list holds the new track records.
     */
    public synchronized List<ITrackInformation> addToLibraryInternal(String path, AbstractMusicPlayerEliteActivity activity, ProgressDialog dialog, List<String> playlistPathsFound, boolean searchSubfolders, List<String> resolvedPathList) {
        StringBuilder logBuffer =  new StringBuilder("MediaLibraryHelper.addToLibraryInternal: \n");

        boolean updateCache = true;
        File file = new File(path);
        File parent = file.getParentFile();

        logBuffer.append(MessageFormat.format(" file = {0} \n", file));
        logBuffer.append(MessageFormat.format(" parent = {0} \n", parent));
        logBuffer.append(MessageFormat.format(" file exists = {0} \n", PathHelper.fileExists(file)));
        logBuffer.append(MessageFormat.format(" file is directory = {0} \n", file.isDirectory()));

        // Same root-level "storage" adjustment as getProgressMax, so the scanned tree matches the
        // counted one.
        if (PathHelper.fileExists(file) && file.isDirectory() && (parent == null || parent.getAbsolutePath().trim().length() <= 1)) {
            File adjustedFile = new File(file, "storage");
            logBuffer.append(MessageFormat.format(" adjustedFile = {0} \n", adjustedFile));
            if (PathHelper.fileExists(adjustedFile) && adjustedFile.isDirectory()) {
                path = adjustedFile.getAbsolutePath();
            }
        }
        String resolvedPath = path;
        if (resolvedPathList != null) {
            resolvedPathList.add(resolvedPath);
        }

        logBuffer.append(MessageFormat.format(" resolvedPathList = {0} \n", resolvedPathList));

        Map<String, Boolean> favoriteStatusPerPath = new HashMap<String, Boolean>();

        purgePartOfLibrary(path, updateCache, dialog, favoriteStatusPerPath);
        if (resolvedPath != null && !resolvedPath.equals(resolvedPath)) {
            purgePartOfLibrary(path, updateCache, null, favoriteStatusPerPath);
        }

        List<ITrackInformation> addedTracks = new ArrayList<ITrackInformation>();
        // Stops any absolute path from being visited twice during this scan.
        Set<String> processedPaths = new HashSet<String>();

        addToLibrary(addedTracks, playlistPathsFound, new File(resolvedPath), activity, dialog, searchSubfolders, true, processedPaths, favoriteStatusPerPath);

        // updateCachedData takes four progress steps per added track, so the dialog is reset to
        // that maximum: 25 new tracks give 100.
        int newMax = addedTracks.size() * 4;
        changeProgressConfiguration(activity, dialog, MusicPlayerEliteApplication.getInstance().getString(R.string.updating_library), newMax);

        updateCachedData(false, addedTracks, activity, dialog, R.string.updating_library, playlistPathsFound);
        // Saving happens before dismissal, so the dialog stays up while the file is written.
        saveLibraryToFile();
        dismissProgress(activity, dialog);

        return addedTracks;
    }

    /**
     * Posts the dialog setup to the UI thread; a null dialog means the caller runs without
     * progress display.
     */
    public static void showProgress(Activity context, ProgressDialog dialog, String title, String message, int progressMax) {
        if (dialog != null) {
            context.runOnUiThread(new AbstractMusicPlayerEliteActivity.ShowProgressInternalRunnable(dialog, title, message, progressMax));
        }
    }

    /**
     * Configures a horizontal, non-cancellable dialog and shows it; any exception from the dialog
     * is swallowed.
     */
    public static void showProgressInternal(ProgressDialog dialog, String title, String message, int progressMax) {
        try {
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setMax(progressMax);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setCancelable(false);
            dialog.show();
        }
        catch (Exception ex) {

        }
    }

    /**
     * Starts a new phase: posts a runnable that resets progress to 0 under a new maximum, keeping
     * the old message when message is null.
     */
    public static void changeProgressConfiguration(Activity context, ProgressDialog dialog, String message, int max) {
        if (dialog != null) {
            try {
                context.runOnUiThread(new AbstractMusicPlayerEliteActivity.ChangeProgressConfigurationInternalRunnable(dialog, message, max));
            }
            catch (Exception ex) {

            }
        }
    }

    public static void changeProgressConfigurationInternal(ProgressDialog dialog, String message, int max) {
        try {
            dialog.setIndeterminate(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setProgress(0);
            dialog.setMax(max);
            if (message != null) {
                dialog.setMessage(message);
            }
        }
        catch (Exception ex) {

        }
    }

    /**
     * Posts a one-step advance; callers pass null as message to keep the current text and avoid
     * building a string per step.
     */
    public static void incrementProgress(Activity context, ProgressDialog dialog, String message) {
        if (dialog != null) {
            try {
                context.runOnUiThread(new IncrementProgressInternal(dialog, message));
            }
            catch (Exception ex) {

            }
        }
    }

    /**
     * Runs one increment on the UI thread and then releases its references to the dialog and
     * message.
     */
    public static class IncrementProgressInternal implements Runnable {
        private String message = null;
        private ProgressDialog dialog = null;

        public IncrementProgressInternal(ProgressDialog dialog, String message) {
            this.message = message;
            this.dialog = dialog;
        }

        @Override
        public void run() {
            incrementProgressInternal(dialog, message);
            dispose();
        }

        private void dispose() {
            message = null;
            dialog = null;
        }
    }

    /**
     * Adds one to the current progress and replaces the message only when one is given.
     */
    public static void incrementProgressInternal(ProgressDialog dialog, String message) {
        try {
            dialog.setProgress(dialog.getProgress() + 1);
            if (message != null) {
                dialog.setMessage(message);
            }
        }
        catch (Exception ex) {

        }
    }

    /**
     * Posts a dismissal through safeDialogDismiss; a null dialog is ignored.
     */
    public static void dismissProgress(Activity context, ProgressDialog dialog) {
        if (dialog != null) {
            context.runOnUiThread(new DismissProgressInternalRunnable(dialog));
        }
    }

    public static class DismissProgressInternalRunnable implements Runnable {
        private ProgressDialog dialog = null;

        public DismissProgressInternalRunnable(ProgressDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void run() {
            try {
                AbstractMusicPlayerEliteActivity.safeDialogDismiss(dialog);
            }
            catch (Exception ex) {

            }
            dispose();
        }

        private void dispose() {
            dialog = null;
        }
    }

    /**
     * Dismisses the dialog and re-enables the activity's controls in one UI-thread step; an
     * exception from the dismissal skips the re-enabling.
     */
    public static class DismissProgressAndEnableEverythingInternalRunable implements Runnable {
        private ProgressDialog dialog = null;

        public DismissProgressAndEnableEverythingInternalRunable(ProgressDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void run() {
            try {
                AbstractMusicPlayerEliteActivity.safeDialogDismiss(dialog);
                AbstractMusicPlayerEliteActivity.getInstance().enableEverythingUnsafely();
            }
            catch (Exception ex) {

            }
            dispose();
        }

        private void dispose() {
            dialog = null;
        }
    }

    /**
     * Sum of album counts across artists, matching the number of steps in the purge's artist pass.
     */
    private int getAlbumProgressMax(Map<String, Set<IAlbumInformation>> cache) {
        int rslt = 0;
        for (Set<IAlbumInformation> cachedValues : cache.values()) {
            rslt += cachedValues.size();
        }

        return rslt;
    }

    /**
     * Sum of tracks across genres, matching the purge's genre pass.
     */
    private int getTrackProgressMax(Map<String, Set<ITrackInformation>> cache) {
        int rslt = 0;
        for (Set<ITrackInformation> cachedValues : cache.values()) {
            rslt += cachedValues.size();
        }

        return rslt;
    }

    /**
     * Number of folders, matching the purge's folder pass.
     */
    private int getTrackProgressMaxExtended(Set<String> cache) {
        return cache.size();
    }

    /**
     * Sum of tracks across albums, matching the purge's album pass.
     */
    private int getAlbumTrackProgressMax(Map<IAlbumInformation, Set<ITrackInformation>> cache) {
        int rslt = 0;
        for (Set<ITrackInformation> cachedValues : cache.values()) {
            rslt += cachedValues.size();
        }

        return rslt;
    }

    /**
     * Recursive scan step, handling each absolute path once per scan. A supported file takes one
     * progress step and becomes either a playlist path or a new track in library and addedTracks;
     * a folder is descended only with searchSubfolders; any other file still takes a progress step
     * so the total matches getFileCount. A folder whose name has no supported extension takes no
     * step.
     */
    private synchronized void addToLibrary(final List<ITrackInformation> addedTracks, final List<String> playlistPathsFound, File currentPath, final AbstractMusicPlayerEliteActivity activity, final ProgressDialog dialog, boolean searchSubfolders, boolean resolvePath, Set<String> processedPaths, Map<String, Boolean> favoriteStatusPerPath) {
        String oldPath = currentPath.getAbsolutePath();
        String resolvedPath = oldPath;
        boolean pathResolved = !oldPath.equals(resolvedPath);
        if (pathResolved) {
            currentPath = new File(resolvedPath);
        }
        if (processedPaths.add(currentPath.getAbsolutePath())) {
            if (isFileSupported(currentPath)) {
                incrementProgress(activity, dialog, activity.getString(R.string.processing_file) + " : " + currentPath.getName());
                if (isPlaylist(currentPath)) {
                    playlistFilepaths.add(currentPath.getAbsolutePath());
                    playlistPathsFound.add(currentPath.getAbsolutePath());

                }
                else {
                    try {
                        // Tag-reading failures inside createInformation leave tags at UNKNOWN;
                        // anything else thrown here is reported and the file is skipped.
                        ITrackInformation trackInformation = createInformation(currentPath, library.values(), favoriteStatusPerPath);
                        if (trackInformation != null) {
                            // The key is trimmed, as loadLibraryFromFile does, so lookups by path
                            // see the same form.
                            library.put(currentPath.getAbsolutePath().trim(), trackInformation);
                            addedTracks.add(trackInformation);
                        }
                    }
                    catch (Exception ex) {
                        AbstractMusicPlayerEliteActivity.handleException(ex);
                    }
                }
            }
            else if (currentPath != null && currentPath.isDirectory()) {
                if (searchSubfolders) {
                    File[] subFiles = currentPath.listFiles();
                    if (subFiles != null) {
                        for (File subFile : subFiles) {
                            addToLibrary(addedTracks, playlistPathsFound, subFile, activity, dialog, searchSubfolders, (resolvePath && !pathResolved), processedPaths, favoriteStatusPerPath);
                        }
                    }
                }
            }
            else {
                incrementProgress(activity, dialog, activity.getString(R.string.processing_file) + " : " + currentPath.getName());
            }
        }
    }

    /**
     * Builds a track record from the file's media tags. Every tag starts as UNKNOWN, and since one
     * catch surrounds all reads, a failure leaves the failing tag and every later one at its
     * default. Returns null for null input or for anything that is not a regular file.
     */
    private static TrackInformationV2 createInformation(File file, Collection<ITrackInformation> existingTracks, Map<String, Boolean> favoriteStatusPerPath) {
        TrackInformationV2 track = null;
        if (file != null && file.isFile()) {
            String artist = UNKNOWN;
            String album = UNKNOWN;
            IAlbumInformation albumInformation = new AlbumInformation(artist, album);
            Integer trackNumber = null;
            String title = UNKNOWN;
            String contributingArtists = UNKNOWN;
            String genre = UNKNOWN;
            String bitRate = UNKNOWN;
            String year = UNKNOWN;
            String duration = UNKNOWN;
            try {
                mediaMetadataRetriever.setDataSource(file.getAbsolutePath());
                // The album artist, not the track artist, groups tracks into albums; the track
                // artist goes to contributingArtists.
                artist = getFileData(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
                album = getFileData(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                albumInformation = new AlbumInformation(artist, album);
                trackNumber = getTrackNumber();
                title = getFileData(MediaMetadataRetriever.METADATA_KEY_TITLE);
                contributingArtists = getFileData(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                genre = getFileData(MediaMetadataRetriever.METADATA_KEY_GENRE);
                bitRate = getBitrate();
                year = getYear();
                duration = getDuration();
            }
            catch (Exception e) {
            }

            // Share the tag data object with an identical existing track
            ILocationFreeTrackData data = new LocationFreeTrackData(albumInformation, trackNumber, title, contributingArtists, genre, bitRate, year, duration);
            // The search compares against every existing track, so each new file costs one pass
            // over the library.
            for (ITrackInformation existingInformation : existingTracks) {
                if (data.isSameDataAs(existingInformation.getLocationFreeTrackData())) {
                    data = existingInformation.getLocationFreeTrackData();
                    break;
                }
            }

            // Favourite flags saved by the purge are looked up by absolute path; a path absent
            // from the map, or a null map, gives false.
            Boolean favoriteStatus = false;
            if (favoriteStatusPerPath != null) {
                favoriteStatus = favoriteStatusPerPath.get(file.getAbsolutePath());
            }
            favoriteStatus = favoriteStatus == null ? Boolean.FALSE : favoriteStatus;

            track = new TrackInformationV2(data, file.getAbsolutePath(), favoriteStatus);
        }
        return track;
    }

    private static String getFileData(int code) {
        return getFileData(code, UNKNOWN);
    }

    /**
     * Parses the leading number of the track tag: "3/12" or "3\12" gives 3, while "0", a negative
     * value or text that is not a number gives null.
     */
    private static Integer getTrackNumber() {
        String rawData = getFileData(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, UNKNOWN);
        Integer rslt = null;
        if (!UNKNOWN.equals(rawData)) {
            try {
                if (rawData.contains("/")) {
                    rawData = rawData.substring(0, rawData.indexOf("/"));
                }
                else if (rawData.contains("\\")) {
                    rawData = rawData.substring(0, rawData.indexOf("\\"));
                }
                rslt = Integer.valueOf(rawData);
                if (rslt != null && rslt <= 0) {
                    rslt = null;
                }
            }
            catch (Exception e) {
            }
        }

        return rslt;
    }

    /**
     * Converts bits per second to whole kilobits: "128000" gives "128 kbps" and "320999" gives
     * "320 kbps", as integer division drops the remainder.
     */
    private static String getBitrate() {
        String rawData = getFileData(MediaMetadataRetriever.METADATA_KEY_BITRATE, UNKNOWN);
        String rslt = UNKNOWN;
        if (!UNKNOWN.equals(rawData)) {
            try {
                int number = Integer.parseInt(rawData);
                rslt = (number / 1000) + " kbps";
            }
            catch (Exception e) {
            }
        }
        return rslt;
    }

    /**
     * Accepts a year from 1800 up to the current calendar year; "1799", a future year or a value
     * that is not a plain number leaves UNKNOWN.
     */
    private static String getYear() {
        String rawData = getFileData(MediaMetadataRetriever.METADATA_KEY_YEAR, UNKNOWN);
        rawData = rawData.trim();
        String rslt = UNKNOWN;
        if (!UNKNOWN.equals(rawData)) {
            try {
                int number = Integer.parseInt(rawData);
                if (number > 1799 && number <= Calendar.getInstance().get(Calendar.YEAR)) {
                    rslt = rawData;
                }
            }
            catch (Exception e) {
            }
        }

        return rslt;
    }

    /**
     * The duration tag holds milliseconds as text; FormatHelper.printDuration formats the parsed
     * number, and unparsable text leaves UNKNOWN.
     */
    private static String getDuration() {
        String rawData = getFileData(MediaMetadataRetriever.METADATA_KEY_DURATION, UNKNOWN);
        String rslt = UNKNOWN;
        if (!UNKNOWN.equals(rawData)) {
            try {
                int number = Integer.parseInt(rawData);
                rslt = FormatHelper.printDuration(number);
            }
            catch (Exception e) {
            }
        }
        return rslt;
    }

    /**
     * Trims the raw tag; a null or blank tag yields defaultValue, so callers compare with UNKNOWN
     * instead of checking for null.
     */
    private static String getFileData(int code, String defaultValue) {
        String rslt = mediaMetadataRetriever.extractMetadata(code);
        if (rslt != null) {
            rslt = rslt.trim();
        }

        if (rslt == null || rslt.isEmpty()) {
            rslt = defaultValue;
        }
        return rslt;
    }

    /**
     * Same as getAlbumImage; a null track gives null.
     */
    public Bitmap getImageForPlayingTrack(ITrackInformation trackInformation) {
        return getAlbumImage(trackInformation);
    }

    /**
     * Adds each track to the artist, album, folder and genre indexes, taking four progress steps
     * per track to match the maximums callers set, then notifies listeners once with the whole
     * batch. Entries are only added here; removal is the job of purgePartOfLibrary.
     */
    private synchronized void updateCachedData(boolean clearFirst, Collection<ITrackInformation> addedTracks, AbstractMusicPlayerEliteActivity activity, ProgressDialog dialog, int progressTextResId, List<String> playlistPathsFound) {
        Set<String> processedFolderPaths = new HashSet<String>();

        for (ITrackInformation trackInformation : addedTracks) {
            Set<IAlbumInformation> artistAlbums = null;
            // Artists are keyed by album-artist name, so all albums of one album artist share an
            // entry.
            artistAlbums = albumsPerArtist.get(trackInformation.getAlbumInformation().getArtistName());
            if (artistAlbums == null) {
                artistAlbums = new TreeSet<IAlbumInformation>();
                albumsPerArtist.put(trackInformation.getAlbumInformation().getArtistName(), artistAlbums);
            }

            artistAlbums.add(trackInformation.getAlbumInformation());
            incrementProgress(activity, dialog, MusicPlayerEliteApplication.getInstance().getString(progressTextResId) + " : " + trackInformation.getFileName());

            Set<ITrackInformation> albumSongs;
            albumSongs = songsPerAlbum.get(trackInformation.getAlbumInformation());
            if (albumSongs == null) {
                albumSongs = new TreeSet<ITrackInformation>();
                songsPerAlbum.put(trackInformation.getAlbumInformation(), albumSongs);
            }
            incrementProgress(activity, dialog, null);

            albumSongs.add(trackInformation);

            // Register every ancestor folder below the root, stopping at one already handled
            File file = new File(trackInformation.getFilePath());
            File folder = file.getParentFile();

            // Example: "/sdcard/Music/A/x.mp3" registers "/sdcard/Music/A", "/sdcard/Music" and
            // "/sdcard", stopping before "/"; a later track in "/sdcard/Music/B" adds B and stops
            // at "/sdcard/Music", already handled in this call.
            while (folder != null && folder.getAbsolutePath() != null && folder.getAbsolutePath().trim().length() > 1 && processedFolderPaths.add(folder.getAbsolutePath())) {
                songFolders.add(folder.getAbsolutePath());
                folder = folder.getParentFile();
            }

            incrementProgress(activity, dialog, null);
            Set<ITrackInformation> genreSongs = null;
            genreSongs = songsPerGenre.get(trackInformation.getGenre());
            if (genreSongs == null) {
                genreSongs = new TreeSet<ITrackInformation>();
                songsPerGenre.put(trackInformation.getGenre(), genreSongs);
            }

            genreSongs.add(trackInformation);
            incrementProgress(activity, dialog, null);
        }

        // Listeners receive the collection passed in, which during a load is the library.values()
        // view itself.
        notifyListenersitemsUpdated(addedTracks, playlistPathsFound);
    }

    /**
     * Embedded art is read only for names ending in .mp3; other formats get null here.
     */
    private byte[] getAlbumImageData(ITrackInformation trackInformation) {
        if (isMp3File(trackInformation.getFileName())) {
            byte[] imageBytes = getImageBytes(trackInformation.getFilePath());
            if (imageBytes != null) {
                return imageBytes;
            }
        }
        return null;
    }

    private Bitmap getAlbumImage(ITrackInformation trackInformation) {
        Bitmap rslt = null;

        if (trackInformation == null) {
            rslt = null;
        }
        else {
            byte[] albumImageData = getAlbumImageData(trackInformation);

            // Without embedded art, fall back to an image file in the track's folder, preferring "cover.*"
            if (albumImageData == null) {
                try {
                    File file = new File(trackInformation.getFilePath());
                    File folder = file.getParentFile();
                    // Only files up to MAX_COVER_IMAGE_SIZE_IN_BYTES whose names match the image
                    // pattern qualify; a folder that cannot be listed yields null and no image.
                    File[] imageFiles = folder.listFiles(new FileFilter() {

                        @Override
                        public boolean accept(File pathname) {
                            return pathname.length() <= MAX_COVER_IMAGE_SIZE_IN_BYTES && IMAGE_FILE_EXTENSIONS_PATTERN.matcher(pathname.getName()).matches();
                        }
                    });
                    File imageWinner = null;
                    if (imageFiles != null && imageFiles.length > 0) {
                        if (imageFiles.length == 1) {
                            imageWinner = imageFiles[0];
                        }
                        else {
                            // Lowercased keys let "Cover.JPG" win as "cover.jpg"; names differing
                            // only in case collapse to the last one listed.
                            Map<String, File> filePerName = new LinkedHashMap<String, File>(imageFiles.length);
                            for (File contender : imageFiles) {
                                filePerName.put(contender.getName().toLowerCase(Locale.US), contender);
                            }

                            if (filePerName.containsKey("cover.jpg")) {
                                imageWinner = filePerName.get("cover.jpg");
                            }
                            else if (filePerName.containsKey("cover.png")) {
                                imageWinner = filePerName.get("cover.png");
                            }
                            else if (filePerName.containsKey("cover.bmp")) {
                                imageWinner = filePerName.get("cover.bmp");
                            }
                            else {
                                // With no cover file, the first candidate in listing order is
                                // used, and File.listFiles promises no particular order.
                                imageWinner = filePerName.values().iterator().next();
                            }
                        }
                    }

                    if (imageWinner != null) {
                        // The decoded file is returned directly; an exception anywhere in this
                        // fallback leaves albumImageData null and the result null.
                        return BitmapFactory.decodeFile(imageWinner.getAbsolutePath());
                    }
                }
                catch (Exception e) {
                }
            }
            // Reached with embedded bytes or, when the fallback found nothing, with null, which
            // getBitmapFromImageBytes turns into null.
            rslt = getBitmapFromImageBytes(albumImageData);
        }

        return rslt;
    }

    /**
     * Returns the outcome of deleting the file, or true when deleteFile is false; the library
     * entries are purged even when the file could not be deleted. Listeners get the track and its
     * path through itemsUpdated.
     */
    public synchronized boolean deleteTrack(ITrackInformation track, boolean deleteFile) {
        boolean rslt = true;
        if (deleteFile) {
            rslt = new File(track.getFilePath()).delete();
        }

        // Matching ignores case, so a track whose path differs from this one's only in case is
        // removed as well.
        purgePartOfLibrary(track.getFilePath(), true, null, null);
        notifyListenersitemsUpdated(Arrays.asList(track), Arrays.asList(track.getFilePath()));

        return rslt;
    }

    /**
     * Same removal as deleteTrack, applied to a playlist path.
     */
    public synchronized boolean deletePlaylist(String path, boolean deleteFile) {
        boolean rslt = true;
        if (deleteFile) {
            // A failed delete makes the result false, but the path is purged from the indexes
            // either way.
            rslt = new File(path).delete();
        }

        purgePartOfLibrary(path, true, null, null);
        notifyListenersitemsUpdated(Collections.EMPTY_LIST, Arrays.asList(path));

        return rslt;
    }

    /**
     * True when currentPath is path itself or lies below it as a folder; "/music/a" does not
     * cover "/music/ab".
     */
    private static boolean isUnderPath(String currentPath, String path) {
        // Example: "/music/a/x.mp3" under "/music/a" passes because the character after the prefix
        // is the separator; with path "/music/", any longer path starting with it passes.
        return currentPath.startsWith(path) && (currentPath.length() == path.length()
                || path.endsWith(File.separator) || currentPath.charAt(path.length()) == File.separatorChar);
    }

    /**
     * Removes every library entry, folder, genre, album, artist and playlist whose path is path
     * or lies below it, ignoring case. Returns the number of tracks removed from the library. One progress step is
     * taken per entry visited in each pass.
     */
    private synchronized int purgePartOfLibrary(String path, boolean updateCachedData, ProgressDialog dialog, Map<String, Boolean> favoriteStatusPerPath) {
        int rslt = 0;

        String lowerCasePath = path.toLowerCase(Locale.US);
        AbstractMusicPlayerEliteActivity activity = AbstractMusicPlayerEliteActivity.getInstance();
        String progressMessage = activity.getString(R.string.preparing_library) + "...";

        Iterator<ITrackInformation> trackIterator = library.values().iterator();
        while (trackIterator.hasNext()) {
            // The message goes only with the first step and is then set to null, so later steps
            // keep that text and skip rebuilding it.
            incrementProgress(activity, dialog, progressMessage);

            progressMessage = null;
            ITrackInformation trackInformation = trackIterator.next();
            String currentPath = trackInformation.getFilePath().toLowerCase(Locale.US);
            if (isUnderPath(currentPath, lowerCasePath)) {
                rslt++;

                // Remember the favourite flag so that re-added tracks keep it
                if (favoriteStatusPerPath != null) {
                    favoriteStatusPerPath.put(trackInformation.getFilePath(), isOneOfFavorites(trackInformation));
                }

                // Removing through the iterator lets entries go while the map is being walked;
                // removing from the map directly here would throw ConcurrentModificationException.
                trackIterator.remove();
            }
        }

        if (updateCachedData) {
            Iterator<String> folderSongsIterator = songFolders.iterator();
            while (folderSongsIterator.hasNext()) {
                incrementProgress(activity, dialog, null);
                String currentPath = folderSongsIterator.next();
                // A folder shorter than the path cannot lie below it, so the string test is
                // skipped; its progress step was already taken, keeping the count aligned with
                // getProgressMax.
                if (lowerCasePath.length() > currentPath.length()) {
                    continue;
                }
                else {
                    if (isUnderPath(currentPath.toLowerCase(Locale.US), lowerCasePath)) {
                        folderSongsIterator.remove();
                    }
                }
            }

            Iterator<Map.Entry<String, Set<ITrackInformation>>> genreSongsIterator = songsPerGenre.entrySet().iterator();
            while (genreSongsIterator.hasNext()) {
                Map.Entry<String, Set<ITrackInformation>> mainEntry = genreSongsIterator.next();
                Iterator<ITrackInformation> songsIterator = mainEntry.getValue().iterator();
                while (songsIterator.hasNext()) {
                    incrementProgress(activity, dialog, null);
                    ITrackInformation trackInformation = songsIterator.next();
                    String currentPath = trackInformation.getFilePath().toLowerCase(Locale.US);
                    if (isUnderPath(currentPath, lowerCasePath)) {
                        songsIterator.remove();
                    }
                }

                // A genre left without tracks is dropped entirely.
                if (mainEntry.getValue().isEmpty()) {
                    genreSongsIterator.remove();
                }
            }

            // Albums that lose their last track are remembered so the artist pass can drop them;
            // an album that keeps tracks stays under its artist.
            Set<IAlbumInformation> removedAlbums = new HashSet<IAlbumInformation>();
            Iterator<Map.Entry<IAlbumInformation, Set<ITrackInformation>>> albumSongsIterator = songsPerAlbum.entrySet().iterator();
            while (albumSongsIterator.hasNext()) {
                Map.Entry<IAlbumInformation, Set<ITrackInformation>> mainEntry = albumSongsIterator.next();
                Iterator<ITrackInformation> songsIterator = mainEntry.getValue().iterator();
                while (songsIterator.hasNext()) {
                    incrementProgress(activity, dialog, null);
                    ITrackInformation trackInformation = songsIterator.next();
                    String currentPath = trackInformation.getFilePath().toLowerCase(Locale.US);
                    if (isUnderPath(currentPath, lowerCasePath)) {
                        songsIterator.remove();
                    }
                }

                if (mainEntry.getValue().isEmpty()) {
                    removedAlbums.add(mainEntry.getKey());
                    albumSongsIterator.remove();
                }
            }

            Iterator<Map.Entry<String, Set<IAlbumInformation>>> artistAlbumsIterator = albumsPerArtist.entrySet().iterator();
            while (artistAlbumsIterator.hasNext()) {
                Map.Entry<String, Set<IAlbumInformation>> mainEntry = artistAlbumsIterator.next();
                Iterator<IAlbumInformation> albumsIterator = mainEntry.getValue().iterator();
                while (albumsIterator.hasNext()) {
                    incrementProgress(activity, dialog, null);
                    IAlbumInformation album = albumsIterator.next();
                    if (removedAlbums.contains(album)) {
                        albumsIterator.remove();
                    }
                }

                // An artist whose last album went is removed.
                if (mainEntry.getValue().isEmpty()) {
                    artistAlbumsIterator.remove();
                }
            }

            Iterator<String> playlistIterator = playlistFilepaths.iterator();
            while (playlistIterator.hasNext()) {
                incrementProgress(activity, dialog, null);
                String currentPath = playlistIterator.next();
                if (isUnderPath(currentPath.toLowerCase(Locale.US), lowerCasePath)) {
                    playlistIterator.remove();
                }
            }
        }

        // Asks for a garbage collection after the removals.
        AbstractMusicPlayerEliteActivity.requestGarbageCollection();
        return rslt;
    }

    /**
     * Gathers the tracks of every album of the artist into one list; the artist must be a key of
     * albumsPerArtist and each of its albums a key of songsPerAlbum.
     */
    private synchronized List<LibraryListItem> getArtistSongs(String artist, String filter, boolean sortResults) {
        List<ITrackInformation> tracks = new ArrayList<ITrackInformation>();
        Set<IAlbumInformation> albums = albumsPerArtist.get(artist);
        for (IAlbumInformation album : albums) {
            Set<ITrackInformation> songs = songsPerAlbum.get(album);
            tracks.addAll(songs);
        }

        return createLibraryList(LibraryMode.ARTISTS, tracks, filter, sortResults);
    }

    /**
     * Returns on the first favourite whose extension the library settings show; an empty library
     * gives false.
     */
    private synchronized boolean favoriteSongsExist() {
        List<LibraryListItem> rslt = new ArrayList<LibraryListItem>();

        boolean showAllTypes = AbstractMusicPlayerEliteActivity.getInstance().showAllExtensionsInLibrary();
        List<String> typesToShow = null;
        if (!showAllTypes) {
            typesToShow = AbstractMusicPlayerEliteActivity.getInstance().getExtensionForLibrary();
        }

        for (ITrackInformation trackInformation : library.values()) {
            if (isOneOfFavorites(trackInformation)) {
                if (showFileType(trackInformation, typesToShow, showAllTypes)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Lists favourites that pass the extension settings and filter as FOLDERS-mode items, sorted
     * by the current sort mode.
     */
    private synchronized List<LibraryListItem> getFavoriteSongs(String filter, boolean sortResults) {
        List<LibraryListItem> rslt = new ArrayList<LibraryListItem>();

        boolean showAllTypes = AbstractMusicPlayerEliteActivity.getInstance().showAllExtensionsInLibrary();
        List<String> typesToShow = null;
        if (!showAllTypes) {
            typesToShow = AbstractMusicPlayerEliteActivity.getInstance().getExtensionForLibrary();
        }

        for (ITrackInformation trackInformation : library.values()) {
            if (isOneOfFavorites(trackInformation)) {
                if (showFileType(trackInformation, typesToShow, showAllTypes) && matchesFilter(trackInformation, filter, true)) {
                    rslt.add(new LibraryListItem(LibraryMode.FOLDERS, trackInformation.toString(), trackInformation));
                }
            }
        }

        sortLibraryList(sortResults, LibraryListItem.FAVOURITES_FOLDER.getMode(), LibraryListItem.FAVOURITES_FOLDER.getOwnerData(), rslt);

        return rslt;
    }

    /**
     * Filtered list for one album; album must be a key of songsPerAlbum.
     */
    private synchronized List<LibraryListItem> getAlbumSongs(IAlbumInformation album, String filter, boolean sortResults) {
        Set<ITrackInformation> tracks = songsPerAlbum.get(album);
        return createLibraryList(LibraryMode.ALBUMS, tracks, filter, sortResults);
    }

    /**
     * Filtered list for one genre; genre must be a key of songsPerGenre.
     */
    private synchronized List<LibraryListItem> getGenreSongs(String genre, String filter, boolean sortResults) {
        Set<ITrackInformation> tracks = songsPerGenre.get(genre);
        return createLibraryList(LibraryMode.GENRES, tracks, filter, sortResults);
    }

    /**
     * Folder membership is case-sensitive on the track path, unlike the case-insensitive purge:
     * a track is included when its path lies below the given folder.
     */
    private synchronized List<LibraryListItem> getFolderSongs(String folderPath, String filter, boolean sortResults, boolean isFavoritesFolder) {
        if (!isFavoritesFolder) {
            List<ITrackInformation> tracks = new ArrayList<ITrackInformation>();
            for (ITrackInformation track : library.values()) {
                String currentPath = track.getFilePath();

                // The length check skips paths too short to lie below the folder before
                // isUnderPath runs.
                if (currentPath != null && currentPath.length() >= folderPath.length()) {
                    if (isUnderPath(currentPath, folderPath)) {
                        tracks.add(track);
                    }
                }
            }

            return createLibraryList(LibraryMode.FOLDERS, tracks, filter, sortResults);
        }
        else {
            return getFavoriteSongs(filter, sortResults);
        }
    }

    /**
     * Replaces a playlist entry that has no linked track with a description built from the
     * library's record of the same file, so playback shows its tags. isBusy is read before taking
     * the lock, so during a load or add the description comes back unchanged instead of waiting
     * for the lock.
     */
    public MediaPlayerHelper.TrackDescription attemptToExtractInformation(MediaPlayerHelper.TrackDescription trackDescription) {
        if (!isBusy) {
            synchronized (this) {
                if (library != null && library.size() > 0) {
                    if (trackDescription != null && trackDescription.getSource() != null && trackDescription.getSource().isPlayListEntry()) {
                        PlayListEntry playListEntry = (PlayListEntry) trackDescription.getSource();
                        if (playListEntry.getTrackInformation() == null) {
                            ITrackInformation existingInformation = null;
                            String newPath = playListEntry.getFilePath();
                            try {
                                // cleanPath normalises the entry's path; if it throws, the raw
                                // path is looked up instead.
                                newPath = FilepathManager.cleanPath(newPath);
                            }
                            catch (Exception ex) {
                            }

                            existingInformation = library.get(newPath);
                            // Relative playlist entries are resolved against the playlist's folder
                            if (existingInformation == null && trackDescription.getTrackRoot() != null) {
                                try {
                                    // Example: entry "songs/a.mp3" with track root "/sdcard/lists"
                                    // is looked up as "/sdcard/lists/songs/a.mp3".
                                    newPath = new File(trackDescription.getTrackRoot(), playListEntry.getFilePath()).getAbsolutePath();
                                    existingInformation = library.get(newPath);
                                }
                                catch (Exception ex) {
                                }
                            }

                            if (existingInformation != null) {
                                // The new description keeps the duration, index, count and root of
                                // the old one.
                                trackDescription = new MediaPlayerHelper.TrackDescription(existingInformation, trackDescription.getTotalDuratation(), trackDescription.getTrackIndex(), trackDescription.getTrackCount(), trackDescription.getTrackRoot());
                            }
                        }
                    }
                }
            }
        }
        return trackDescription;
    }

    /**
     * Lists a playlist's tracks in file order, without filter or sorting; an IOException while
     * reading gives null.
     */
    private synchronized List<LibraryListItem> getPlayListSongs(String playListFilePath) {
        List<LibraryListItem> rslt = null;

        List<ITrackInformation> playListTracks = null;
        try {
            playListTracks = PlaylistHelper.getInstance().getTrackFilepaths(playListFilePath, false, true);
        }
        catch (IOException e) {
        }

        if (playListTracks != null) {
            if (playListTracks == null) {
                playListTracks = new ArrayList<ITrackInformation>();
            }
            rslt = createLibraryList(LibraryMode.PLAYLISTS, playListFilePath, playListTracks, null, false);
        }
        return rslt;
    }

    /**
     * Wraps each song that passes the extension settings and the filter in a LibraryListItem of
     * the given mode, labelled by the song's toString and tagged with ownerData, then sorts when
     * asked.
     */
    private synchronized List<LibraryListItem> createLibraryList(LibraryMode mode, Object ownerData, Collection<ITrackInformation> songs, String filter, boolean sortResults) {
        boolean showAllTypes = AbstractMusicPlayerEliteActivity.getInstance().showAllExtensionsInLibrary();
        List<String> typesToShow = null;
        if (!showAllTypes) {
            typesToShow = AbstractMusicPlayerEliteActivity.getInstance().getExtensionForLibrary();
        }

        List<LibraryListItem> rslt = new ArrayList<LibraryListItem>();
        for (ITrackInformation song : songs) {
            if (showFileType(song, typesToShow, showAllTypes)) {
                if (matchesFilter(song, filter, true)) {
                    rslt.add(new LibraryListItem(mode, song.toString(), song, ownerData));
                }
            }
        }

        sortLibraryList(sortResults, mode, ownerData, rslt);

        return rslt;
    }

    /**
     * With showAll the extension list is not consulted, so callers may pass null for it.
     */
    private synchronized boolean showFileType(ITrackInformation trackInformation, List<String> typesToShow, boolean showAll) {
        return showAll ? true : extensionMatchesExpectation(trackInformation.getFileName(), typesToShow);
    }

    private synchronized List<LibraryListItem> createLibraryList(LibraryMode mode, Collection<ITrackInformation> songs, String filter, boolean sortResults) {
        return createLibraryList(mode, null, songs, filter, sortResults);
    }

    /**
     * Builds one page of the library view. A selectedItem of the same mode opens that group and
     * returns its songs; otherwise the groups of the mode are listed, labelled with a count of
     * albums or songs. SONGS lists all visible tracks. The result is sorted by the current sort
     * mode, and in folder mode the favourites pseudo-folder is put first.
     */
    public synchronized List<LibraryListItem> getLibraryList(LibraryMode mode, String filter, LibraryListItem selectedItem) {
        List<LibraryListItem> rslt = new ArrayList<LibraryListItem>();
        AbstractMusicPlayerEliteActivity activity = AbstractMusicPlayerEliteActivity.getInstance();

        boolean sortResults = true;
        if (mode == LibraryMode.ARTISTS) {
            if (selectedItem != null && selectedItem.getMode() == mode) {
                return getArtistSongs((String) selectedItem.getData(), filter, sortResults);
            }

            for (String artist : albumsPerArtist.keySet()) {
                if (matchesFilter(artist, filter)) {
                    Set<IAlbumInformation> albums = albumsPerArtist.get(artist);
                    // Example: an artist with 3 albums is labelled with the album-count text
                    // followed by " : 3".
                    String displayText = append(activity.getString(R.string.album_count), " : ", (albums != null ? Integer.toString(albums.size()) : "0"));
                    rslt.add(new LibraryListItem(mode, displayText, artist));
                }
            }
        }
        else if (mode == LibraryMode.ALBUMS) {
            if (selectedItem != null && selectedItem.getMode() == mode) {
                return getAlbumSongs((IAlbumInformation) selectedItem.getData(), filter, sortResults);
            }
            for (IAlbumInformation albumInformation : songsPerAlbum.keySet()) {
                if (matchesFilter(albumInformation, filter)) {
                    Set<ITrackInformation> tracks = songsPerAlbum.get(albumInformation);
                    String displayText = append(activity.getString(R.string.song_count), " : ", (tracks != null ? Integer.toString(tracks.size()) : "0"));
                    rslt.add(new LibraryListItem(mode, displayText, albumInformation));
                }
            }
        }
        else if (mode == LibraryMode.SONGS) {
            boolean showAllTypes = AbstractMusicPlayerEliteActivity.getInstance().showAllExtensionsInLibrary();
            List<String> typesToShow = showAllTypes ? null : AbstractMusicPlayerEliteActivity.getInstance().getExtensionForLibrary();
            // Filter parts are built once, and each track gets its own copy because matchesFilter
            // removes matched parts from the set it receives.
            Set<String> filterParts = buildFilterParts(filter);

            for (ITrackInformation trackInformation : library.values()) {
                if (showFileType(trackInformation, typesToShow, showAllTypes)
                        && (filterParts.isEmpty() || matchesFilter(getValuesToCheck(trackInformation, true), new LinkedHashSet<String>(filterParts)))) {
                    rslt.add(new LibraryListItem(mode, trackInformation.toString(), trackInformation));
                }
            }
        }
        else if (mode == LibraryMode.GENRES) {
            if (selectedItem != null && selectedItem.getMode() == mode) {
                return getGenreSongs((String) selectedItem.getData(), filter, sortResults);
            }
            for (String genre : songsPerGenre.keySet()) {
                if (matchesFilter(genre, filter)) {
                    Set<ITrackInformation> tracks = songsPerGenre.get(genre);
                    String displayText = append(activity.getString(R.string.song_count), " : ", (tracks != null ? Integer.toString(tracks.size()) : "0"));
                    rslt.add(new LibraryListItem(mode, displayText, genre));
                }
            }
        }
        else if (mode == LibraryMode.FOLDERS) {
            if (selectedItem != null && selectedItem.getMode() == mode) {
                // The favourites folder is recognised by identity with the shared
                // FAVOURITES_FOLDER instance.
                boolean isFavoritesFolder = selectedItem == LibraryListItem.FAVOURITES_FOLDER;
                return getFolderSongs((String) selectedItem.getData(), filter, sortResults, isFavoritesFolder);
            }
            for (String folderPath : songFolders) {
                if (matchesFilter(folderPath, filter)) {
                    String displayText = new File(folderPath).getName();
                    rslt.add(new LibraryListItem(mode, displayText, folderPath));
                }
            }
        }
        else if (mode == LibraryMode.PLAYLISTS) {
            if (selectedItem != null && selectedItem.getMode() == mode) {
                // A playlist that fails to open gives null rather than an empty list.
                rslt = null;
                try {
                    return getPlayListSongs((String) selectedItem.getData());
                }
                catch (Exception ex) {
                    return rslt;
                }
            }

            for (String playlistPath : playlistFilepaths) {
                if (matchesFilter(playlistPath, filter)) {
                    String displayText = new File(playlistPath).getName();
                    rslt.add(new LibraryListItem(mode, displayText, playlistPath));
                }
            }
        }

        sortLibraryList(sortResults, mode, selectedItem, rslt);

        // Inserted after sorting so the favourites entry stays at the top of the folder list.
        if (mode == LibraryMode.FOLDERS && (selectedItem == null || selectedItem.getMode() != mode)) {
            rslt.add(0, LibraryListItem.FAVOURITES_FOLDER);
        }

        return rslt;
    }

    /**
     * Picks the comparator for the activity's in-memory sort mode, falling back to the
     * name-ascending sorter when there is no activity or no mapping.
     */
    private Comparator<LibraryListItem> getSorter() {
        Comparator<LibraryListItem> sorter;
        AbstractMusicPlayerEliteActivity activity = AbstractMusicPlayerEliteActivity.getInstance();

        if (activity != null) {
            sorter = sorterPerMode.get(activity.getCurrentSongSortModeInMemory());
            if (sorter != null) {
                return sorter;
            }
        }

        return LibraryListItemSorterDefault.INSTANCE;
    }

    /**
     * Sorts in place with the current comparator; after an exception the sort is tried once more,
     * and a second failure is only printed, leaving the list in whatever order it then has.
     */
    public void sortLibraryList(boolean performSort, LibraryMode mode, Object ownerData, List<LibraryListItem> items) {
        if (performSort) {
            try {
                Collections.sort(items, getSorter());
            }
            catch (Exception ex) {
                ex.printStackTrace();
                try {
                    Collections.sort(items, getSorter());
                }
                catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }
    }

    /**
     * The six ways the library page can group its items.
     */
    public static enum LibraryMode {
        ARTISTS,
        ALBUMS,
        SONGS,
        GENRES,
        FOLDERS,
        PLAYLISTS
    }

    public static interface IMediaLibraryHelperListener {
        public void itemsUpdated(Collection<ITrackInformation> addedTracks, List<String> playlistPathsFound);
    }

    /**
     * One row of the library view: its mode, the text shown, the object it stands for (a track,
     * album, artist or genre name, folder path or playlist path) and, for song rows built from a
     * group, the owning group.
     */
    public static class LibraryListItem implements ISearchableItem {
        public static final String FAVORITES_MARKER = "[FAVOURITES]";
        /**
         * Pseudo-folder listing favourite tracks; its texts come from string resources at display
         * time, and matches returns false for any search text.
         */
        public static final LibraryListItem FAVOURITES_FOLDER = new LibraryListItem(LibraryMode.FOLDERS, FAVORITES_MARKER, FAVORITES_MARKER, FAVORITES_MARKER) {
            @Override
            public String getDisplayText() {
                return AbstractMusicPlayerEliteActivity.getInstance().getString(R.string.favourites_uppercase);
            }

            @Override
            public Object getData() {
                return AbstractMusicPlayerEliteActivity.getInstance().getString(R.string.favourites_description);
            }

            @Override
            public boolean matches(String text) {
                return false;
            }

            @Override
            public boolean isFavoritesFolder() {
                return true;
            }
        };

        final LibraryMode mode;
        final String displayText;
        final Object data;
        final Object ownerData;

        public LibraryListItem(LibraryMode mode, String displayText, Object data) {
            this(mode, displayText, data, null);
        }

        public LibraryListItem(LibraryMode mode, String displayText, Object data, Object ownerData) {
            this.mode = mode;
            this.displayText = displayText;
            this.data = data;
            this.ownerData = ownerData;
        }

        public LibraryListItem(LibraryListItem source) {
            this(source.getMode(), source.getDisplayText(), source.getData(), source.getOwnerData());
        }

        public LibraryMode getMode() {
            return mode;
        }

        public String getDisplayText() {
            return displayText;
        }

        public Object getData() {
            return data;
        }

        public Object getOwnerData() {
            return ownerData;
        }

        @Override
        public boolean matches(String text) {
            // The text is lowercased because the value sets it is compared with are lowercased.
            text = text.toLowerCase(Locale.US);
            return getData() instanceof ITrackInformation ? matchesFilter((ITrackInformation) getData(), text, true)
                    : getData() instanceof IAlbumInformation ? matchesFilter((IAlbumInformation) getData(), text)
                            : matchesFilter(getData().toString(), text);
        }

        /**
         * Artist, album and genre rows show a count as display text; they are searched by name.
         */
        @Override
        public String getSearchDisplayText() {
            return (mode == LibraryMode.ARTISTS || mode == LibraryMode.ALBUMS || mode == LibraryMode.GENRES)
                    && !(getData() instanceof ITrackInformation) ? getData().toString() : getDisplayText();
        }

        @Override
        public String toString() {
            return getDisplayText();
        }

        public boolean isFavoritesFolder() {
            return false;
        }
    }

    /**
     * Name order: only two distinct items with different data objects, the same mode and the same
     * data class are compared, and every other pair counts as equal. Tracks and albums use their
     * own compareTo, artists and genres their name, other items their display text.
     */
    public static class LibraryListItemSorterDefault implements Comparator<LibraryListItem> {
        public static final Comparator<LibraryListItem> INSTANCE = new LibraryListItemSorterDefault();

        @Override
        public int compare(LibraryListItem lhs, LibraryListItem rhs) {
            if (lhs != rhs && (lhs == null || rhs == null || lhs.getData() != rhs.getData()) && lhs.getMode() == rhs.getMode() && lhs.getData().getClass() == rhs.getData().getClass()) {
                if (lhs.getData() instanceof ITrackInformation) {
                    return ((ITrackInformation) lhs.getData()).compareTo((ITrackInformation) rhs.getData());
                }
                else if (lhs.getData() instanceof IAlbumInformation) {
                    return ((IAlbumInformation) lhs.getData()).compareTo((IAlbumInformation) rhs.getData());
                }
                else if (lhs.getMode() == LibraryMode.ARTISTS || lhs.getMode() == LibraryMode.GENRES) {
                    return comparePossibleUnknownStrings(lhs.getData().toString(), rhs.getData().toString());
                }
                else {
                    return comparePossibleUnknownStrings(lhs.getDisplayText(), rhs.getDisplayText());
                }
            }
            else {
                return 0;
            }
        }
    }

    /**
     * Groups tracks by parent folder, ignoring case and with a null parent first, then by track
     * order; non-track items are ordered as in the default sorter. Items of different modes or
     * data classes count as equal.
     */
    public static class LibraryListItemSorterAscendingLocation implements Comparator<LibraryListItem> {
        public static final Comparator<LibraryListItem> INSTANCE = new LibraryListItemSorterAscendingLocation();
        @Override
        public int compare(LibraryListItem lhs, LibraryListItem rhs) {
            int rslt = 0;
            if ((lhs != null && (lhs == rhs || lhs.getData() == rhs.getData()))
                    || lhs.getMode() != rhs.getMode()
                    || !(lhs.getData().getClass() == rhs.getData().getClass())) {
                return 0;
            }
            else if (lhs.getData() instanceof ITrackInformation) {
                File lhsFile = new File(((ITrackInformation) lhs.getData()).getFilePath());
                File rhsFile = new File(((ITrackInformation) rhs.getData()).getFilePath());

                rslt = comparePossibleUnknownStrings(lhsFile.getParent(), rhsFile.getParent());
                if (rslt == 0) {
                    rslt = ((ITrackInformation) lhs.getData()).compareTo(((ITrackInformation) rhs.getData()));
                }
            }
            else if (lhs.getData() instanceof IAlbumInformation) {
                rslt = ((IAlbumInformation) lhs.getData()).compareTo((IAlbumInformation) rhs.getData());
            }
            else if (lhs.getMode() == LibraryMode.ARTISTS || lhs.getMode() == LibraryMode.GENRES) {
                rslt = comparePossibleUnknownStrings(lhs.getData().toString(), rhs.getData().toString());
            }
            else {
                rslt = comparePossibleUnknownStrings(lhs.getDisplayText(), rhs.getDisplayText());
            }

            return rslt;
        }
    }

    /**
     * Reverses the location order by swapping the arguments.
     */
    public static class LibraryListItemSorterDescendingLocation implements Comparator<LibraryListItem> {
        public static final Comparator<LibraryListItem> INSTANCE = new LibraryListItemSorterDescendingLocation();

        @Override
        public int compare(LibraryListItem lhs, LibraryListItem rhs) {
            return LibraryListItemSorterAscendingLocation.INSTANCE.compare(rhs, lhs);
        }
    }

    /**
     * Orders tracks by file modification time, oldest first, falling back to track order on equal
     * times; a missing file reports time 0 and therefore sorts first.
     */
    public static class LibraryListItemSorterAscendingDate implements Comparator<LibraryListItem> {
        public static final Comparator<LibraryListItem> INSTANCE = new LibraryListItemSorterAscendingDate();

        @Override
        public int compare(LibraryListItem lhs, LibraryListItem rhs) {
            int rslt = 0;

            if ((lhs != null && (lhs == rhs || lhs.getData() == rhs.getData()))
                    || lhs.getMode() != rhs.getMode() || !(lhs.getData().getClass() == rhs.getData().getClass())) {
                return 0;
            }
            else if (lhs.getData() instanceof ITrackInformation) {
                File lhsFile = new File(((ITrackInformation) lhs.getData()).getFilePath());
                File rhsFile = new File(((ITrackInformation) rhs.getData()).getFilePath());

                rslt = lhsFile.lastModified() == rhsFile.lastModified() ? ((ITrackInformation) lhs.getData()).compareTo(((ITrackInformation) rhs.getData()))
                        : (lhsFile.lastModified() > rhsFile.lastModified() ? 1 : -1);
            }
            else if (lhs.getData() instanceof IAlbumInformation) {
                rslt = ((IAlbumInformation) lhs.getData()).compareTo((IAlbumInformation) rhs.getData());
            }
            else if (lhs.getMode() == LibraryMode.ARTISTS || lhs.getMode() == LibraryMode.GENRES) {
                rslt = comparePossibleUnknownStrings(lhs.getData().toString(), rhs.getData().toString());
            }
            else {
                rslt = comparePossibleUnknownStrings(lhs.getDisplayText(), rhs.getDisplayText());
            }

            return rslt;
        }
    }

    /**
     * Reverses the date order by swapping the arguments.
     */
    public static class LibraryListItemSorterDescendingDate implements Comparator<LibraryListItem> {
        public static final Comparator<LibraryListItem> INSTANCE = new LibraryListItemSorterDescendingDate();

        @Override
        public int compare(LibraryListItem lhs, LibraryListItem rhs) {
            return LibraryListItemSorterAscendingDate.INSTANCE.compare(rhs, lhs);
        }
    }

    /**
     * Reverses the default name order by swapping the arguments.
     */
    public static class LibraryListItemSorterDescendingName implements Comparator<LibraryListItem> {
        public static final Comparator<LibraryListItem> INSTANCE = new LibraryListItemSorterDescendingName();

        @Override
        public int compare(LibraryListItem lhs, LibraryListItem rhs) {
            return LibraryListItemSorterDefault.INSTANCE.compare(rhs, lhs);
        }
    }

    /**
     * Concatenates the items' string forms; a null item appears as "null".
     */
    private String append(Object... items) {
        StringBuilder builder = new StringBuilder();
        for (Object item : items) {
            builder.append(item);
        }
        return builder.toString();
    }

    /**
     * Matches one value against a space-separated filter. A null or empty filter matches
     * everything, while the UNKNOWN value matches no non-empty filter. "kbps" is stripped from the
     * filter, so "128 kbps" searches for "128"; the value is lowercased here but the filter is
     * used as given.
     */
    public static boolean matchesFilter(String value, String filter) {
        boolean rslt = false;
        if (filter != null && !filter.isEmpty()) {
            if (!UNKNOWN.equals(value)) {
                filter = filter.replaceAll("kbps", "");
                String[] filterParts = filter.split(" ");

                if (filterParts == null || filterParts.length == 0) {
                    rslt = true;
                }
                else {
                    rslt = matchesFilter(new LinkedHashSet<String>(Arrays.asList(value.toLowerCase(Locale.US))), new LinkedHashSet<String>(Arrays.asList(filterParts)));
                }
            }
        }
        else {
            rslt = true;
        }
        return rslt;
    }

    /**
     * Same splitting as above, returned as a set; a null, empty or UNKNOWN filter gives an empty
     * immutable set, which matchesFilter accepts without modifying. Example: "rock  80" gives
     * {"rock", "", "80"}, and the empty part counts as satisfied.
     */
    private static Set<String> buildFilterParts(String filter) {
        Set<String> filterSet;
        if (filter == null || filter.isEmpty() || UNKNOWN.equals(filter)) {
            filterSet = Collections.emptySet();
        }
        else {
            filter = filter.replaceAll("kbps", "");
            String[] filterParts = filter.split(" ");
            if (filterParts == null || filterParts.length == 0) {
                filterSet = Collections.emptySet();
            }
            else {
                filterSet = new LinkedHashSet<String>(Arrays.asList(filterParts));
            }
        }
        return filterSet;
    }

    public static boolean matchesFilter(Set<String> valuesToCheck, String filter) {
        return matchesFilter(valuesToCheck, buildFilterParts(filter));
    }

    // Every filter part has to be contained in at least one of the values; matched parts are removed from the given set
    public static boolean matchesFilter(Set<String> valuesToCheck, Set<String> remainingfilterParts) {
        // Example: values {"abba", "gold"} with parts {"ab", "go"}: "abba" removes "ab", "gold"
        // removes "go", the set empties and the result is true; parts {"ab", "xy"} leave "xy" and
        // give false. With no values at all, even empty parts remain and the result is false.
        boolean rslt = true;
        if (!remainingfilterParts.isEmpty()) {
            for (String valueToCheck : valuesToCheck) {
                Iterator<String> remainingFilterPartIterator = remainingfilterParts.iterator();
                while (remainingFilterPartIterator.hasNext()) {
                    String filterPart = remainingFilterPartIterator.next();
                    boolean checkPart = filterPart != null && filterPart.length() > 0;
                    if (checkPart) {
                        if (valueToCheck.contains(filterPart)) {
                            remainingFilterPartIterator.remove();
                        }
                    }
                    else {
                        remainingFilterPartIterator.remove();
                    }
                }

                if (remainingfilterParts.isEmpty()) {
                    break;
                }
            }

            rslt = remainingfilterParts.isEmpty();
        }

        return rslt;
    }

    /**
     * Adds the lowercased value unless it is null, empty or UNKNOWN, so unknown tags never match
     * search text.
     */
    private static void addIfNotEmpty(String value, Collection<String> items) {
        if (value != null && value.length() > 0 && !UNKNOWN.equals(value)) {
            items.add(value.toLowerCase(Locale.US));
        }
    }

    /**
     * Album artist and album name; a null album gives an empty set.
     */
    private static Set<String> getValuesToCheck(IAlbumInformation albumInformation) {
        Set<String> rslt;
        if (albumInformation == null) {
            rslt = Collections.emptySet();
        }
        else {
            rslt = new LinkedHashSet<String>(2);
            addIfNotEmpty(albumInformation.getArtistName(), rslt);
            addIfNotEmpty(albumInformation.getAlbumName(), rslt);
        }
        return rslt;
    }

    /**
     * Search fields of a track: album fields, title, contributing artists and file path, plus
     * genre, year and bitrate with checkExtraTags; a search for "1999" can therefore match a year
     * or a path.
     */
    private static Set<String> getValuesToCheck(ITrackInformation trackInformation, boolean checkExtraTags) {
        Set<String> rslt = new LinkedHashSet<String>();
        rslt.addAll(getValuesToCheck(trackInformation.getAlbumInformation()));
        addIfNotEmpty(trackInformation.getTrackName(), rslt);
        addIfNotEmpty(trackInformation.getContributingArtists(), rslt);
        addIfNotEmpty(trackInformation.getFilePath(), rslt);
        if (checkExtraTags) {
            addIfNotEmpty(trackInformation.getGenre(), rslt);
            addIfNotEmpty(trackInformation.getYear(), rslt);
            addIfNotEmpty(trackInformation.getBitRate(), rslt);
        }

        return rslt;
    }


    public static boolean matchesFilter(IAlbumInformation albumInformation, String filter) {
        return matchesFilter(getValuesToCheck(albumInformation), buildFilterParts(filter));
    }

    public static boolean matchesFilter(ITrackInformation trackInformation, String filter, boolean checkExtraTags) {
        return matchesFilter(getValuesToCheck(trackInformation, checkExtraTags), buildFilterParts(filter));
    }

    /**
     * Library files live in the activity's private files directory.
     */
    private synchronized File getLibraryFilePath(String filename) {
        return new File(AbstractMusicPlayerEliteActivity.getInstance().getFilesDir(), filename);
    }

    /**
     * Replaces the in-memory library with the saved one and rebuilds every index, returning true
     * when the file was read. The file holds two objects in order, the track set and then the
     * playlist path set, as saveLibraryToFile writes them. Older track records are upgraded to
     * TrackInformationV2. isBusy, progressDialog and the screen-on flag cover the whole load, and
     * isInitialised is set at the end either way.
     */
    public synchronized boolean loadLibraryFromFile(ProgressDialog dialog, AbstractMusicPlayerEliteActivity activity) {

        try {
            AbstractMusicPlayerEliteActivity.getInstance().temporarilyKeepScreenOn();
        }
        catch (Exception ex) {

        }
        try {
            isBusy = true;
            progressDialog = dialog;
            File file = getLibraryFilePath(LIBRARY_FILE_NAME);
            // Recover the previous library if an earlier save was interrupted
            if (file != null && !PathHelper.fileExists(file)) {
                try {
                    File old = getLibraryFilePath(LIBRARY_FILE_NAME_TEMP_OLD);
                    if (PathHelper.fileExists(old)) {
                        old.renameTo(file);
                    }
                }
                catch (Exception ex) {
                }
            }

            if (file != null && PathHelper.fileExists(file) && file.canRead()) {
                FileInputStream fis = null;
                ObjectInputStream ois = null;
                boolean fileCouldNotBeRead = true;

                try {
                    try {
                        fis = new FileInputStream(file);
                        ois = new ObjectInputStream(fis);
                        Set<ITrackInformation> fileLibrary = (Set<ITrackInformation>) ois.readObject();
                        // Set only after the first object was read, so a file that cannot be
                        // deserialised at all is deleted, while later failures keep it.
                        fileCouldNotBeRead = false;
                        // Clearing waits until the read succeeded, so an unreadable file leaves
                        // the current contents in place.
                        library.clear();
                        clearCachedData();

                        for (ITrackInformation info : fileLibrary) {
                            ITrackInformation actualInfo = info instanceof TrackInformationV2 ? info : new TrackInformationV2(info);
                            // Keys are trimmed the same way the scan stores them.
                            library.put(actualInfo.getFilePath() != null ? actualInfo.getFilePath().trim() : actualInfo.getFilePath(), actualInfo);
                        }

                        playlistFilepaths.clear();
                        Set<String> filePlayLists = (Set<String>) ois.readObject();
                        playlistFilepaths.addAll(filePlayLists);

                        if (library.size() > 0) {
                            // Four progress steps per track, matching updateCachedData.
                            int newMax = library.size() * 4;
                            changeProgressConfiguration(activity, dialog, activity.getString(R.string.loading_library), newMax);
                            // Listeners get the whole library and the saved playlist paths.
                            updateCachedData(false, library.values(), activity, dialog, R.string.loading_library, new ArrayList<String>(filePlayLists));
                        }
                    }
                    finally {
                        try {
                            if (ois != null) {
                                ois.close();
                            }
                        }
                        catch (IOException ex) {
                        }

                        try {
                            if (fis != null) {
                                fis.close();
                            }
                        }
                        catch (IOException ex) {
                        }
                    }
                }
                catch (Exception ex) {
                    if (fileCouldNotBeRead) {
                        try {
                            file.delete();
                        }
                        catch (Exception ex2) {
                        }
                    }
                    ex.printStackTrace();
                    return false;
                }
                return true;
            }
            else {
                return false;
            }
        }
        finally {
            try {
                AbstractMusicPlayerEliteActivity.getInstance().acknowledgeKeepScreenOnPreference();
            }
            catch (Exception ex) {

            }
            isBusy = false;
            progressDialog = null;
            isInitialised = true;
        }
    }

    /**
     * Posts the runnable to the activity's UI thread; the lock covers only the posting, not the
     * run.
     */
    public synchronized void run(Runnable runnable) {
        AbstractMusicPlayerEliteActivity.getInstance().runOnUiThread(runnable);
    }

    // An existing library is moved aside first and replaced only after the new one was written completely
    public synchronized boolean saveLibraryToFile() {
        File file = getLibraryFilePath(LIBRARY_FILE_NAME);
        if (file != null) {
            File oldFile = null;
            File newFile = null;
            boolean fileSaved = false;
            // With an existing file the steps are: rename it to the old temp name, write the new
            // temp file, rename that to the main name, delete the old temp. When no file existed,
            // the main name is written directly.
            if (PathHelper.fileExists(file)) {
                oldFile = getLibraryFilePath(LIBRARY_FILE_NAME_TEMP_OLD);
                file.renameTo(oldFile);
                newFile = getLibraryFilePath(LIBRARY_FILE_NAME_TEMP_NEW);
                file = newFile;
            }

            FileOutputStream fos = null;
            ObjectOutputStream oos = null;
            try {
                try {
                    fos = new FileOutputStream(file);
                    oos = new ObjectOutputStream(fos);
                    // Write order must match the read order in loadLibraryFromFile: tracks first,
                    // then playlist paths.
                    oos.writeObject(new LinkedHashSet<ITrackInformation>(library.values()));
                    oos.writeObject(playlistFilepaths);
                    // Streams are closed before the rename so the file is complete when it takes
                    // the main name, and nulled so the finally block does not close them again.
                    if (newFile != null) {
                        try {
                            oos.flush();
                            oos.close();
                        }
                        catch (IOException ex) {
                        }
                        try {
                            fos.close();
                        }
                        catch (IOException ex) {
                        }

                        oos = null;
                        fos = null;

                        newFile.renameTo(getLibraryFilePath(LIBRARY_FILE_NAME));
                        fileSaved = true;
                        oldFile.delete();
                    }
                    else {
                        fileSaved = true;
                    }
                    return true;
                }
                catch (Exception ex) {
                    // On a write failure the previous library is renamed back to the main name.
                    if (oldFile != null && !fileSaved) {
                        oldFile.renameTo(getLibraryFilePath(LIBRARY_FILE_NAME));
                        fileSaved = true;
                    }
                }
            }
            finally {
                if (oos != null) {
                    try {
                        oos.flush();
                        oos.close();
                    }
                    catch (IOException ex) {
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    }
                    catch (IOException ex) {
                    }
                }

                // When writing straight to the main name failed, the partial file is deleted so a
                // later load does not read it.
                if (!fileSaved) {
                    try {
                        getLibraryFilePath(LIBRARY_FILE_NAME).delete();
                    }
                    catch (Exception ex) {
                    }
                }
            }
        }
        // Reached only after a failure; success returns true from inside the try.
        return false;
    }

    /**
     * Fills a list row from a track: main and sub text, the track as the row's tag and, in
     * playlist edit mode, a visible checkbox checked when itemPosition is among the selected
     * positions. Outside edit mode the checkbox container's visibility is left unchanged.
     */
    public synchronized void populateTrackItem(boolean isLibraryMode, ITrackInformation holder, View row, TextView textViewMainTextItem, TextView textViewSubTextItem, RelativeLayout relativeLayoutCheckboxContainer, CheckBox checkboxItemSelection, boolean playlistEditModeActive, Collection<Integer> selectedPlaylistItems, int itemPosition, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        if (playlistEditModeActive) {
            relativeLayoutCheckboxContainer.setVisibility(View.VISIBLE);
            checkboxItemSelection.setChecked(selectedPlaylistItems.contains(itemPosition));
            checkboxItemSelection.setOnCheckedChangeListener(onCheckedChangeListener);
        }
        textViewMainTextItem.setText(holder.getMainText());
        textViewSubTextItem.setText(holder.getSubText());
        row.setTag(holder);
    }

    /**
     * Reads the album image from an ID3v2 tag with mp3agic; a file without that tag, or any read
     * error, gives null.
     */
    private static byte[] getImageBytes(String mp3Filename) {
        try {
            Mp3File song = new Mp3File(mp3Filename);
            if (song.hasId3v2Tag()) {
                ID3v2 id3v2tag = song.getId3v2Tag();
                return id3v2tag.getAlbumImage();
            }
        }
        catch (Exception e) {
        }
        return null;
    }

    /**
     * Null, empty or undecodable bytes give null.
     */
    private static Bitmap getBitmapFromImageBytes(byte[] imageData) {
        Bitmap bitmap = null;
        if (imageData != null && imageData.length != 0) {
            try {
                bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            }
            catch (Exception e) {
            }
        }
        return bitmap;
    }

    /**
     * Orders paths by length, then by text: "/a" precedes "/a/b", and "/ab" precedes "/ba".
     */
    private static class FilePathComparatorShortestPathFirst implements Comparator<String> {
        public static final Comparator<String> INSTANCE = new FilePathComparatorShortestPathFirst();

        private FilePathComparatorShortestPathFirst() {
        }

        @Override
        public int compare(String lhs, String rhs) {
            int rslt = lhs.length() - rhs.length();
            if (rslt == 0) {
                rslt = lhs.compareTo(rhs);
            }
            return rslt;
        }
    }

    /**
     * Builds a file-name stem: the text before the first dot with every CHARACTERS_TO_AVOID
     * character removed. Example: "my song!.v2.mp3" becomes "mysong". Null gives an empty string,
     * as does a name starting with a dot.
     */
    public static String makeFilenameSafe(String filename) {
        String rslt;

        if (filename == null) {
            rslt = "";
        }
        else {
            if (filename.contains(".")) {
                filename = filename.substring(0, filename.indexOf("."));
            }

            rslt = "";
            for (int i = 0; i < filename.length(); i++) {
                String character = filename.substring(i, i + 1);
                if (!CHARACTERS_TO_AVOID.contains(character)) {
                    rslt += character;
                }
            }
        }
        return rslt;
    }

    public synchronized void registerListener(IMediaLibraryHelperListener listener) {
        listeners.add(listener);
    }

    public synchronized void deregisterListener(IMediaLibraryHelperListener listener) {
        listeners.remove(listener);
    }

    public synchronized void deregisterAllListeners() {
        listeners.clear();
    }

    /**
     * Posts a separate runnable per listener to the UI thread, in registration order.
     */
    private synchronized void notifyListenersitemsUpdated(final Collection<ITrackInformation> addedTracks, final List<String> playlistPathsFound) {
        for (final IMediaLibraryHelperListener listener : listeners) {
            AbstractMusicPlayerEliteActivity.getInstance().runOnUiThread(new NotifyListenersInternalRunnable(this, addedTracks, playlistPathsFound, listener));
        }
    }

    /**
     * Carries one notification to the UI thread and clears its fields after delivery.
     */
    public static class NotifyListenersInternalRunnable implements Runnable {
        private MediaLibraryHelper helper = null;
        private Collection<ITrackInformation> addedTracks = null;
        private List<String> playlistPathsFound = null;
        private IMediaLibraryHelperListener listener = null;

        public NotifyListenersInternalRunnable(MediaLibraryHelper helper, Collection<ITrackInformation> addedTracks, List<String> playlistPathsFound, IMediaLibraryHelperListener listener) {
            this.helper = helper;
            this.addedTracks = addedTracks;
            this.playlistPathsFound = playlistPathsFound;
            this.listener = listener;
        }

        @Override
        public void run() {
            helper.notifyListenersInternal(addedTracks, playlistPathsFound, listener);
            dispose();
        }

        private void dispose() {
            helper = null;
            addedTracks = null;
            playlistPathsFound = null;
            listener = null;
        }
    }

    public void notifyListenersInternal(Collection<ITrackInformation> addedTracks, List<String> playlistPathsFound, IMediaLibraryHelperListener listener) {
        listener.itemsUpdated(addedTracks, playlistPathsFound);
    }

    // Case-insensitive comparison that puts null first and the unknown marker before known values
    public static int comparePossibleUnknownStrings(String lhs, String rhs) {
        String lower1 = lhs != null ? lhs.toLowerCase(Locale.US) : null;
        String lower2 = rhs != null ? rhs.toLowerCase(Locale.US) : null;

        if (lower1 == null && lower2 == null) {
            return 0;
        }
        else if (lower1 == null && lower2 != null) {
            return -1;
        }
        else if (lower1 != null && lower2 == null) {
            return 1;
        }

        if (lower1.equals(lower2)) {
            return 0;
        }
        else if (!lower1.equalsIgnoreCase(UNKNOWN) && lower2.equalsIgnoreCase(UNKNOWN)) {
            return 1;
        }
        else if (lower1.equalsIgnoreCase(UNKNOWN) && !lower2.equalsIgnoreCase(UNKNOWN)) {
            return -1;
        }
        else {
            return lower1.compareTo(lower2);
        }
    }

    /**
     * Playlist entries are unwrapped to their linked track; only TrackInformationV2 carries a
     * favourite flag, so other records and unlinked entries give false.
     */
    public static boolean isOneOfFavorites(ITrackInformation trackInformation) {
        if (trackInformation instanceof PlayListEntry) {
            trackInformation = ((PlayListEntry) trackInformation).getTrackInformation();
        }
        return trackInformation instanceof TrackInformationV2 ? ((TrackInformationV2) trackInformation).isOneOfFavourites() : false;
    }

    /**
     * Returns true when the flag could be stored; the library is then saved on a background thread
     * unless an add or load is running.
     */
    public boolean setFavoriteStatus(ITrackInformation trackInformation, boolean newStatus) {
        if (trackInformation instanceof PlayListEntry) {
            trackInformation = ((PlayListEntry) trackInformation).getTrackInformation();
        }
        boolean rslt = false;
        if (trackInformation instanceof TrackInformationV2) {
            rslt = true;
            ((TrackInformationV2) trackInformation).setIsOneOfFavourites(newStatus);
            if (!isBusy) {
                new LibrarySaver().start();
            }
        }

        return rslt;
    }

    /**
     * Saves on its own thread; saveLibraryToFile waits for the helper's lock, so it runs after any
     * synchronized call in progress.
     */
    private static class LibrarySaver extends Thread {
        @Override
        public void run() {
            MediaLibraryHelper.getInstance().saveLibraryToFile();
        }
    }

    /**
     * True when both are null or the first equals the second.
     */
    public static boolean trackDataValueMatches(Object value1, Object value2) {
        return (value1 == null && value2 == null) || (value1 != null && value2 != null && value1.equals(value2));
    }

    public static boolean isBusy() {
        return isBusy;
    }

    /**
     * Non-null only while loadLibraryFromFile runs.
     */
    public static ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    public boolean isInitialised() {
        return isInitialised;
    }

    /**
     * Cancels an alert dialog on the UI thread, ignoring failures, then drops the reference.
     */
    public static class CancelAlertDialogInternalRunnable implements Runnable {
        private DialogInterface dialog = null;

        public CancelAlertDialogInternalRunnable(DialogInterface dialog) {
            this.dialog = dialog;
        }

        @Override
        public void run() {
            try {
                dialog.cancel();
            }
            catch (Exception ex) {
            }
            dispose();
        }

        private void dispose() {
            dialog = null;
        }
    }
}
