package za.torridor.musicplayer.generics;

import java.io.File;

/**
 * One entry of a playlist. Read from a file it holds the path as written there, which may be
 * relative to the playlist's folder or carry "file:", and no track until it is matched; built from
 * a track it wraps that track and shows its tags.
 */
public class PlayListEntry extends TrackInformation
{
	private static final long serialVersionUID = 3404283651416337281L;

	private final ITrackInformation trackInformation;

	/**
	 * The folder of the playlist file the entry was read from; null for an entry built from a track.
	 */
	private final File playListFolder;

	public PlayListEntry(final String filePath, final File playListFolder)
	{
		// No track data until the entry is matched.
		super(null, filePath);
		trackInformation = null;
		this.playListFolder = playListFolder;
	}

	public PlayListEntry(final ITrackInformation track)
	{
		super(track.getLocationFreeTrackData(), track.getFilePath());
		// A wrapped entry is unwrapped, so entries never nest, and its folder is carried over so
		// relative paths still resolve.
		trackInformation = track instanceof PlayListEntry ? ((PlayListEntry) track).getTrackInformation() : track;
		playListFolder = track instanceof PlayListEntry ? ((PlayListEntry) track).playListFolder : null;
	}

	/**
	 * The path as a playlist file in the given folder must write it to name the same file: a path
	 * relative to another playlist's folder is resolved against that folder.
	 */
	public String getFilePathFor(final File folder)
	{
		final File file = FilepathManager.getFile(getFilePath());
		// Example: "b.mp3" read from /x/list.m3u and written into /y gives "/x/b.mp3"; written
		// back into /x it stays "b.mp3". File.equals compares path names, so another spelling of
		// the same folder also yields the absolute path, which still names the file.
		return playListFolder == null || playListFolder.equals(folder) || file.isAbsolute() ? getFilePath()
				: new File(playListFolder, file.getPath()).getAbsolutePath();
	}

	/**
	 * The wrapped or matched library track; null while the entry is unmatched.
	 */
	public ITrackInformation getTrackInformation()
	{
		return trackInformation;
	}

	@Override
	public boolean isPlayListEntry()
	{
		return true;
	}
}// PlayListEntry class
