/*
 * Base fragment that remembers the views it looked up so they can be enabled or disabled together,
 * and supplies do-nothing defaults for the playlist and search provider interface. Views found
 * through findAndAddToAllViews join the list. disableGui or enableGui then sets every listed view
 * and the isGuiEnabled flag in one pass.
 */
package za.torridor.musicplayer.generics;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract public class AbstractMusicPlayerEliteFragment extends Fragment implements ICurrentItemsAndPlaylistTracksProvider
{
	protected boolean isGuiEnabled = false;
	/**
	 * Filled only by findAndAddToAllViews; ids missing from the layout add nothing.
	 */
	private List<View> allViews = new ArrayList<View>();
	protected List<PlayListEntry> playlistTracks = null;
	protected List<ISearchableItem> searchableItems = Collections.emptyList();

	protected View findAndAddToAllViews(View viewRoot, int id)
	{
		View view = viewRoot.findViewById(id);
		if (view != null)
			allViews.add(view);
		return view;
	}
	
	private void changeGuiState(boolean enabled)
	{
		isGuiEnabled = enabled;
		for (View view:allViews){
			view.setEnabled(enabled);
			// Button is a TextView subclass, so buttons have clickable toggled as well as plain
			// labels.
			if (view instanceof TextView)
				view.setClickable(enabled);
		}
	}
	
	protected void disableGui(){
		changeGuiState(false);
	}

	protected void enableGui(){
		changeGuiState(true);
	}

	public boolean isGuiEnabled() {
		return isGuiEnabled;
	}

	public synchronized List<PlayListEntry> getTracks()
	{
		return null;
	}


	public synchronized String getCurrentPlayListPath()
	{
		return null;
	}


	/**
	 * Calls the two overridable getters, so an override is picked up; element 0 is the path and
	 * element 1 the tracks, and with these defaults both are null.
	 */
	public synchronized Object[] getPlaylistPathAndTracks()
	{
		return new Object[] { getCurrentPlayListPath(), getTracks() };
	}


	public List<ISearchableItem> getSearchableItems() 
	{
		return null;
	}

	
	public void searchableItemSelected(ISearchableItem item) 
	{
	}

	
	public void gotoIndexSelected(Integer trackIndex) 
	{
	}


	public boolean isCurrentlySortable() {
		return false;
	}


	public void resortList() {
	}

}
