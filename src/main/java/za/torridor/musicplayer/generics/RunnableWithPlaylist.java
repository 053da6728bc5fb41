package za.torridor.musicplayer.generics;

/**
 * The payload is the playlist path. getPlaylistPath casts the payload, so setData with a
 * non-String would fail at read time.
 */
public abstract class RunnableWithPlaylist extends RunnableWithData
{
	/**
	 * @param path
	 *            the playlistPath to set
	 */
	public void setPlaylistPath(final String path)
	{
		setData(path);
	}

	/**
	 * @return the playlistPath
	 */
	public String getPlaylistPath()
	{
		return (String) getData();
	}

	private boolean isNewPlayList = false;

	public boolean isNewPlayList()
	{
		return isNewPlayList;
	}

	public void setNewPlayList(final boolean isNewPlayList)
	{
		this.isNewPlayList = isNewPlayList;
	}

}// RunnableWithPlaylist class
