package za.torridor.musicplayer.generics;

/**
 * One entry of a playlist. Read from a file it holds the path as written there, which may be
 * relative to the playlist's folder or carry "file:", and no track until it is matched; built from
 * a track it wraps that track and shows its tags.
 */
public class PlayListEntry extends TrackInformation
{
	private static final long serialVersionUID = 3404283651416337281L;

	private final ITrackInformation trackInformation;

	public PlayListEntry(final String filePath)
	{
		super(null, filePath);
		trackInformation = null;
	}

	public PlayListEntry(final ITrackInformation track)
	{
		super(track.getLocationFreeTrackData(), track.getFilePath());
		trackInformation = track instanceof PlayListEntry ? ((PlayListEntry) track).getTrackInformation() : track;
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
