/*
 * Extends a track with a favourite flag, which is set at construction and can be changed later
 * through its setter.
 */
package za.torridor.musicplayer.generics;

public class TrackInformationV2 extends TrackInformation
{
	private static final long serialVersionUID = -7095621892581374016L;

	private boolean isOneOfFavourites = false;

	public TrackInformationV2(final ITrackInformation source)
	{
		// Copies the source's path and metadata record. The super constructor takes a fresh use
		// count on that record, and the favourite flag is looked up from the library helper at
		// copy time.
		this(source.getLocationFreeTrackData(), source.getFilePath(), MediaLibraryHelper.isOneOfFavorites(source));

	}// this constructor

	public TrackInformationV2(final ILocationFreeTrackData locationFreeTrackData, final String filePath,
			final boolean isOneOfFavourites)
	{
		super(locationFreeTrackData, filePath);
		this.isOneOfFavourites = isOneOfFavourites;
	}

	public boolean isOneOfFavourites()
	{
		return isOneOfFavourites;
	}

	public void setIsOneOfFavourites(final boolean isOneOfFavourites)
	{
		this.isOneOfFavourites = isOneOfFavourites;
	}

}// TrackInformationV2 class
