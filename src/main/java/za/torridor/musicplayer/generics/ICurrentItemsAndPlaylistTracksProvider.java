package za.torridor.musicplayer.generics;

import java.util.List;

/**
 * Interface for Fragments that provide access to Track Data and Search item data & behaviour
 */
public interface ICurrentItemsAndPlaylistTracksProvider {

	List<PlayListEntry> getTracks();

	List<ISearchableItem> getSearchableItems();

	void searchableItemSelected(ISearchableItem item);

	void gotoIndexSelected(Integer index);

	String getCurrentPlayListPath();

	/**
	 * Array pairing the current playlist path with its tracks.
	 */
	Object[] getPlaylistPathAndTracks();

}
