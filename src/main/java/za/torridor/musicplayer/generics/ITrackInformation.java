package za.torridor.musicplayer.generics;

import java.util.List;

/**
 * Common interface for items loaded as media items or provided by a media helper or library 
 *
 */
public interface ITrackInformation extends ILocationFreeTrackData, ISearchableItem, Comparable<ITrackInformation> {

	/**
	 * Releases this track; the inherited use count lets shared metadata be freed once no track
	 * holds it.
	 */
	void dispose();

	void freeData();

	String getFileName();

	String getFilePath();

	String getMainText();

	String getSubText();

	boolean isPlayListEntry();

	void setSkipTrack(boolean skipTrack);

	boolean skipTrack();

	/**
	 * Identity test between tracks, separate from isSameDataAs on their metadata.
	 */
	boolean isSameTrackAs(ITrackInformation otherTrack);

	List<String> getDetails();
	
	public ILocationFreeTrackData getLocationFreeTrackData();

}
