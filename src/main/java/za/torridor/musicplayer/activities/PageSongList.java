/*
 * Lists every track of the player's current track list and highlights the current one with a play
 * or pause row; tapping a row makes the player jump to that index. onCreateView inflates the
 * layout, fills the list through updateListItems and registers with MediaPlayerHelper.
 * eventOccurred rebuilds the adapter when the track list changes, refreshes rows on play status or
 * index changes, and scrolls when a notification asks for it. updateListItems also rebuilds
 * playlistTracks and searchableItems from currentTracks; getTracks, getSearchableItems and
 * searchableItemSelected read them. All scrolling goes through scrollToPosition, which runs on the
 * UI thread.
 */
package za.torridor.musicplayer.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import za.torridor.musicplayer.R;
import za.torridor.musicplayer.generics.AbstractMusicPlayerEliteActivity;
import za.torridor.musicplayer.generics.FragmentWithPlaylistControls;
import za.torridor.musicplayer.generics.ISearchableItem;
import za.torridor.musicplayer.generics.ITrackInformation;
import za.torridor.musicplayer.generics.MediaLibraryHelper;
import za.torridor.musicplayer.generics.MediaLibraryHelper.TrackList;
import za.torridor.musicplayer.generics.MediaPlayerHelper;
import za.torridor.musicplayer.generics.MediaPlayerHelper.EventType;
import za.torridor.musicplayer.generics.MediaPlayerHelper.TrackDescription;
import za.torridor.musicplayer.generics.MediaPlayerHelper.TrackIndexNotification;
import za.torridor.musicplayer.generics.PlayListEntry;
import za.torridor.musicplayer.generics.PlayMode;

public class PageSongList extends FragmentWithPlaylistControls {
	View ourRootView;
	ListView listViewItems;
	TextView textViewItemCount;
	private TextView textViewTrackNumberInformation;
	/**
	 * Tracks of the current track list, or an empty list when there is none; a list position is
	 * used directly as the player's track index.
	 */
	List<ITrackInformation> currentTracks;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=null;
		try{

		view = super.onCreateViewCustom(inflater, container, savedInstanceState, R.layout.fragment_page_song_list);
		this.listViewItems = (ListView)view.findViewById(R.id.listViewItems);
		this.textViewItemCount = (TextView)view.findViewById(R.id.textViewItemCount);
		this.textViewTrackNumberInformation=(TextView)findAndAddToAllViews(view, R.id.textViewTrackNumberInformation);
		this.ourRootView=view;
		this.listViewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// A plain tap goes to processLongItemClick, which sets the player's current track
				// to the tapped position.
				processLongItemClick(position);
				
			}
		});
		this.updateListItems();		
		MediaPlayerHelper.getInstance().registerListener(this);				
		this.redrawForm();
		}catch(Exception er){
			AbstractMusicPlayerEliteActivity.getInstance().handleFatalException(er);
			view=null;
		}
		return view;
	} 
	
	private synchronized boolean processItemClick(int position){
		return true;
	}
	
	private synchronized boolean processLongItemClick(int position){
		MediaPlayerHelper.getInstance().setCurrentTrackIndex(position,true, false);
		return true;
	}

	private synchronized void updateListItems(){
		try{
		TrackList trackList=MediaPlayerHelper.getInstance().getCurrentTrackList();
		// A missing track list becomes an empty list, so the count reads "0" followed by the
		// plural word.
		this.currentTracks=trackList!=null ? trackList.getTracks():  Collections.EMPTY_LIST;		
		this.buildPlaylistTracks();
		// The singular string is used only for exactly one track, e.g. "1" plus song_lowercase; 0
		// or 3 use songs_lowercase.
		this.textViewItemCount.setText(""+this.currentTracks.size() + " "+AbstractMusicPlayerEliteActivity.getInstance().getString(this.currentTracks.size()==1? R.string.song_lowercase:R.string.songs_lowercase));
		ArrayAdapter<ITrackInformation> itemsAdapter =
	        new ArrayAdapter<ITrackInformation>(AbstractMusicPlayerEliteActivity.getInstance(), R.layout.list_item_artist_album_genre_etc_alt1,
	        		this.currentTracks){
	        	// convertView is not reused; each call inflates a fresh row because the layout
	        	// depends on position and playback state. Even positions use alt1 and odd ones
	        	// alt2, e.g. position 3 uses alt2; a skipped track uses the cannot-play layout.
	        	public View getView(int position, View convertView, ViewGroup parent) {
	        		View row=null;
	        		try{
		        		ITrackInformation holder =PageSongList.this.currentTracks.get(position);
		        		int layout=position%2==0? R.layout.list_item_artist_album_genre_etc_alt1 : R.layout.list_item_artist_album_genre_etc_alt2 ;
		        		if (holder.skipTrack()){
		        			layout=R.layout.list_item_artist_album_genre_etc_cannot_play;
		        		}
		        		// the current track shows its play or pause layout even if it cannot be played
		        		Object[] currentTrackAndPlayingStatus= MediaPlayerHelper.getInstance().getCurrentTrackAndPlayingModeDynamic();
		        		ITrackInformation currentTrack = (ITrackInformation)currentTrackAndPlayingStatus[0];
		        		Boolean trackPlaying=(((PlayMode)currentTrackAndPlayingStatus[1])==PlayMode.PLAYING);
		        		if (holder!=null && holder.isSameTrackAs(currentTrack)){
		        			if (trackPlaying==true){
		        				layout=R.layout.list_item_artist_album_genre_etc_play;
		        			}else{
		        				layout=R.layout.list_item_artist_album_genre_etc_pause;
		        			}
		        		}
		        		LayoutInflater inflater = AbstractMusicPlayerEliteActivity.getInstance().getLayoutInflater();
		        		row=inflater.inflate(layout, parent, false);
		        		CheckBox checkBoxItemSelection = (CheckBox)row.findViewById(R.id.checkBoxItemSelection);
		        		RelativeLayout relativeLayoutCheckContainer = (RelativeLayout)row.findViewById(R.id.relativeLayoutCheckContainer);
		        		// The selection checkbox container is hidden, since this list offers no
		        		// multi-selection.
		        		relativeLayoutCheckContainer.setVisibility(View.GONE);
		        		TextView textViewTrackIndex = (TextView)row.findViewById(R.id.textViewTrackIndex);
		        		TextView textViewMainTextItem = (TextView)row.findViewById(R.id.textViewMainTextItem);
		        		TextView textViewSubTextItem = (TextView)row.findViewById(R.id.textViewSubTextItem);
		        		// Numbers are 1-based, e.g. position 0 shows "1.".
		        		textViewTrackIndex.setText(""+(position+1)+".");
		        		MediaLibraryHelper.getInstance().populateTrackItem(false,holder, row, textViewMainTextItem, textViewSubTextItem,relativeLayoutCheckContainer,checkBoxItemSelection,false,Collections.EMPTY_SET,position,null);
	        		}catch(Exception er){
	        			AbstractMusicPlayerEliteActivity.handleException(er);
	        			row=null;
	        		}
	        		return row;
	        	}		
	        	
	        	
	        };
        this.listViewItems.setAdapter(itemsAdapter);
		}catch(Exception er){
			AbstractMusicPlayerEliteActivity.handleException(er);
		}
	}
	@Override
	public synchronized void eventOccurred(EventType eventType, Object oldValue, Object newValue) {
		
		if (this.isAdded()==false){
			return;
		}
		super.eventOccurred(eventType, oldValue, newValue);
		if (eventType==EventType.SHUFFLE_STATUS_CHANGE){
			this.drawShuffle();
		}else if (eventType==EventType.PLAY_STATUS_CHANGE){
			try{
			// Rows must be rebuilt so the current track switches between its play and pause
			// layouts.
			ArrayAdapter<ITrackInformation> tracksAdapter = (ArrayAdapter<ITrackInformation>)this.listViewItems.getAdapter();
			tracksAdapter.notifyDataSetChanged();
			}catch (Exception ex){
				AbstractMusicPlayerEliteActivity.handleException(ex);
			}
			this.drawPlayPause();
		}else if (eventType==EventType.REPEAT_STATUS_CHANGE){
			this.drawRepeat();
		}else if (eventType==EventType.TRACK_LIST_CHANGED){
			// A new track list replaces the adapter and the playlist and search lists.
			this.updateListItems();		
		}else if (eventType==EventType.TRACK_START_EVENT){
			TrackDescription trackDescription=(TrackDescription)newValue;
			this.updateTrackInformation(trackDescription);
		}else if (eventType==EventType.TRACK_INDEX_CHANGED){
			try{
				// The highlighted row moves to the new index, so all rows are redrawn.
				ArrayAdapter<ITrackInformation> tracksAdapter = (ArrayAdapter<ITrackInformation>)this.listViewItems.getAdapter();
				tracksAdapter.notifyDataSetChanged();
			}catch (Exception ex){
				AbstractMusicPlayerEliteActivity.handleException(ex);
			}
			try{
				if (newValue instanceof TrackIndexNotification){
					TrackIndexNotification trackIndexNotification=(TrackIndexNotification)newValue;
					// Scrolls only when the notification explicitly asks for it and carries an
					// index.
					if (trackIndexNotification.getUpdateListSelection()!=null &&  trackIndexNotification.getUpdateListSelection()==true && trackIndexNotification.getIndex()!=null){
						scrollToPosition(trackIndexNotification.getIndex());
					}
				}
				
			}catch (Exception ex){
			    AbstractMusicPlayerEliteActivity.handleException(ex);				
			}
		}else if (eventType==EventType.HELPER_CHANGED){
			redrawForm();
		}
	}

	/**
	 * Each track is wrapped in a PlayListEntry; a null or empty list leaves playlistTracks null,
	 * while searchableItems becomes a copy of the tracks or an empty list.
	 */
	private synchronized void buildPlaylistTracks(){
		List<ITrackInformation> currentTracks=this.currentTracks;
		if (currentTracks!=null && currentTracks.size()>0){
				List<PlayListEntry> newPlaylistTracks=new ArrayList(currentTracks.size());
				for (ITrackInformation track : currentTracks){
					newPlaylistTracks.add(new PlayListEntry(track));
				}
				this.playlistTracks=newPlaylistTracks;
		}else{
			this.playlistTracks=null;
		}
		this.searchableItems=currentTracks!=null ? new ArrayList(currentTracks):Collections.EMPTY_LIST;
	}


	@Override
	public synchronized List<PlayListEntry> getTracks() {
		return this.playlistTracks;
	}

	@Override
	public synchronized List<ISearchableItem> getSearchableItems() {
		return this.searchableItems;
	}
	
	@Override
	public synchronized void searchableItemSelected(ISearchableItem searchableItem) {
		// Tracks are matched by reference, not equals, and only the first match is scrolled to.
		List<ITrackInformation> currentTracks=this.currentTracks;
		
		if (currentTracks==null || currentTracks.size()<=0){
			return;
		}
		for (int index=0;index<currentTracks.size(); index++){
			ITrackInformation track=currentTracks.get(index);
			if (searchableItem==track){
				if (this.currentTracks!=null && this.currentTracks.size()==currentTracks.size()){
					this.scrollToPosition(index);
				}
				break;
			}
		}
		
	}
	@Override
	public void gotoIndexSelected(Integer selectedIndex) {
		// Scrolls only to indexes below the list view's item count.
		if (selectedIndex!=null && this.listViewItems!=null && this.listViewItems.getCount()>selectedIndex){
			try{
				scrollToPosition(selectedIndex);
			}catch (Exception ex){
			    AbstractMusicPlayerEliteActivity.handleException(ex);				
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		this.redrawForm();
	}

	@Override
	protected void updateTrackInformation(TrackDescription trackDescription) {
		super.updateTrackInformation(trackDescription);
		// Shows a 1-based position and count, e.g. index 4 of 20 gives "5/20"; a null description
		// clears the text.
		if (trackDescription!=null){
			String tracknumberInformation=""+(trackDescription.getTrackIndex()+1)+"/"+trackDescription.getTrackCount();
			this.textViewTrackNumberInformation.setText(tracknumberInformation);
		}else{
			this.textViewTrackNumberInformation.setText("");
		}
	}
	
	


	
	/**
	 * Callable from any thread: the work runs on the UI thread, focus is cleared, and setSelection
	 * is posted so it runs after pending layout of the list. Exceptions here are ignored.
	 */
	protected void scrollToPosition(final int index){ 
		
		AbstractMusicPlayerEliteActivity.getInstance().runOnUiThread(new Runnable(){
			public void run() {
				try{
					PageSongList.this.listViewItems.clearFocus();
					PageSongList.this.listViewItems.post(new Runnable() {
				    	@Override
				        public void run() {
				        	PageSongList.this.listViewItems.setSelection(index);
				        }
				    });			
				}catch (Exception ex){
				}
			}
		});
	}

	@Override
	protected synchronized void redrawForm() {
		// After the base redraw, the list scrolls to the player's current track.
		super.redrawForm();
		try{
			TrackDescription td=MediaPlayerHelper.getInstance().getCurrentTrackDescriptionDynamic();
			if (td!=null){
				this.scrollToPosition(td.getTrackIndex());
			}
		}catch (Exception ex){				
		}

	}



	
	
}
