/*
 * Artist and album pair used as an album key. Equality and hashing use both names. Ordering sorts
 * by artist, then by album, through MediaLibraryHelper.comparePossibleUnknownStrings. The display
 * text and the flagged getters hide the MediaLibraryHelper.UNKNOWN marker.
 */
package za.torridor.musicplayer.generics;

public class AlbumInformation implements IAlbumInformation
{

	private static final long serialVersionUID = 9171771677903051199L;

	final String artistName, albumName;

	/**
	 * Marked transient, so the image bytes are left out when the object is serialized.
	 */
	transient
	byte[] imageData;

	public AlbumInformation(String artistName, String albumName)
	{
		this.artistName = artistName;
		this.albumName = albumName;
	}

	public String getArtistName()
	{
		return artistName;
	}

	public String getAlbumName()
	{
		return albumName;
	}

	@Override
	public boolean equals(Object o)
	{
		boolean result = true;
		if (this == o)
		{
			result = true;
		}
		else if (o == null)
		{
			result = false;
		}
		else if (o instanceof IAlbumInformation)
		{
			IAlbumInformation albumInformation = (IAlbumInformation) o;
			// Any IAlbumInformation with equal album and artist names counts as equal, not only
			// this class.
			result = (getAlbumName().equals(albumInformation.getAlbumName()))
					&& (getArtistName().equals(albumInformation.getArtistName()));
		}
		else
		{
			result = super.equals(o);
		}
		return result;
	}

	@Override
	public int hashCode()
	{
		// Weights the artist hash by 10, so swapping the album and artist names usually gives a
		// different hash.
		return albumName.hashCode() + 10 * artistName.hashCode();
	}

	public int compareTo(IAlbumInformation another)
	{
		int result;
		if ((another != null) && (this == another))
		{
			result = 0;
		}
		else
		{
			// The artist decides first; the album breaks ties only when the artists compare equal.
			result = MediaLibraryHelper.comparePossibleUnknownStrings(getArtistName(), another.getArtistName());
			if (result == 0)
			{
				result = MediaLibraryHelper.comparePossibleUnknownStrings(getAlbumName(), another.getAlbumName());
			}
		}
		return result;
	}

	@Override
	public String toString()
	{
		// An unknown artist is dropped, so the text is just the album name instead of "artist -
		// album".
		return (MediaLibraryHelper.UNKNOWN.equals(artistName)) ? getAlbumName() : getArtistName() + " - "
				+ getAlbumName();
	}

	public String getArtistName(boolean returnEmptyStringForUnknown)
	{
		return ((returnEmptyStringForUnknown) && (MediaLibraryHelper.UNKNOWN.equals(getArtistName()))) ? "" : getArtistName();
	}

	public String getAlbumName(boolean returnEmptyStringForUnknown)
	{
		return ((returnEmptyStringForUnknown) && (MediaLibraryHelper.UNKNOWN.equals(getAlbumName()))) ? "" : getAlbumName();
	}
}
