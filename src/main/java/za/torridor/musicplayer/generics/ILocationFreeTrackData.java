package za.torridor.musicplayer.generics;

import java.io.Serializable;

/**
 * Track metadata that does not depend on where the file is stored, so several tracks can share one
 * instance.
 */
public interface ILocationFreeTrackData extends Serializable {

	public static final String SUBTEXT_DATA_SEPARARTOR = " - ";

	/**
	 * Tag associated with counting the number of time this track data part is
	 * used for track information instances. Allows management of track data
	 * instances with no track associations as opposed to relying on garbage
	 * collection
	 */
	public void incrementUseCount();

	/**
	 * Pairs with incrementUseCount; calls should balance so unused data can be released.
	 */
	public void decrementUseCount();

	public IAlbumInformation getAlbumInformation();

	public String getTrackName();

	public String getContributingArtists();

	public String getGenre();

	public String getYear();

	public Integer getTrackNumber();

	public String getBitRate();

	public String getTrackDuration();

	boolean isSameDataAs(ILocationFreeTrackData otherData);

}
