/*
 * Shows details of the one track the player is on: its title, its place in the list, album and
 * artist buttons, album art, a seek bar and a favourite checkbox. onCreateView wires the widgets,
 * registers the fragment as a MediaPlayerHelper listener and calls redrawForm. From then on
 * eventOccurred routes player events to the shuffle, repeat and play-pause drawing, to
 * updateTrackInformation or to the seek bar. updateTrackInformation is the central path: it stores
 * the track, enriches it through MediaLibraryHelper, rebuilds the one-entry list that getTracks
 * returns, and redraws text, buttons, seek bar and image. onDestroy removes the listener.
 */
package za.torridor.musicplayer.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import za.torridor.musicplayer.R;
import za.torridor.musicplayer.generics.AbstractMusicPlayerEliteActivity;
import za.torridor.musicplayer.generics.AbstractMusicPlayerEliteActivity.SmartOnClickListener;
import za.torridor.musicplayer.generics.FragmentWithPlaylistControls;
import za.torridor.musicplayer.generics.ITrackInformation;
import za.torridor.musicplayer.generics.MediaLibraryHelper;
import za.torridor.musicplayer.generics.MediaLibraryHelper.LibraryListItem;
import za.torridor.musicplayer.generics.MediaLibraryHelper.LibraryMode;
import za.torridor.musicplayer.generics.MediaPlayerHelper;
import za.torridor.musicplayer.generics.MediaPlayerHelper.EventType;
import za.torridor.musicplayer.generics.MediaPlayerHelper.TrackDescription;
import za.torridor.musicplayer.generics.PlayListEntry;
import za.torridor.musicplayer.generics.TrackInformationV2;

public class PageNowPlayingOneTrackViewFragment extends FragmentWithPlaylistControls {
	TextView textViewTrackTitle;
	private TextView textViewTrackNumberInformation;
	Button buttonArtist;
	Button buttonAlbum;
	ImageView imageViewTrackImage;
	SeekBar seekbarTrackSeeker;
	CheckBox checkboxFavoriteStar;

	/**
	 * Track last passed to updateTrackInformation, then replaced by its enriched form; null when
	 * nothing is playing, so favourite clicks are ignored.
	 */
	MediaPlayerHelper.TrackDescription currentTrack = null;

	/**
	 * Bitmap shown in the image view; this fragment owns it and recycles it in
	 * clearAndDisposeAlbumImage before another is loaded.
	 */
	Bitmap albumImage = null;

	public PageNowPlayingOneTrackViewFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			View rootView = super.onCreateViewCustom(inflater, container, savedInstanceState, R.layout.fragment_page_nowplayingonetrackview);
			this.checkboxFavoriteStar = (CheckBox)findAndAddToAllViews(rootView, R.id.checkboxFavoriteStar);
			
			this.imageViewTrackImage=(ImageView)findAndAddToAllViews(rootView, R.id.imageViewTrackImage);
			this.textViewTrackNumberInformation=(TextView)findAndAddToAllViews(rootView, R.id.textViewTrackNumberInformation);
			this.textViewTrackTitle=(TextView)findAndAddToAllViews(rootView, R.id.textViewTrackTitle);
			this.buttonArtist=(Button)findAndAddToAllViews(rootView, R.id.buttonArtist);
			this.buttonAlbum=(Button)findAndAddToAllViews(rootView, R.id.buttonAlbum);
			this.seekbarTrackSeeker=(SeekBar)findAndAddToAllViews(rootView, R.id.seekbarTrackSeeker);

			// One listener serves both buttons and reads the LibraryListItem that
			// updateTrackInformation stored in the clicked button's tag. The activity switches to
			// the library view, and is told to return here afterwards, only when PageLibrary
			// exists and accepts the new mode and selection.
			OnClickListener libraryItemClick=new SmartOnClickListener() {				@Override
				public void processClick(View v) {
					PageLibrary pageLibrary=PageLibrary.getInstance();
					if (pageLibrary!=null){
						if (pageLibrary.changeModeAndSelection((LibraryListItem)v.getTag()) ){
							AbstractMusicPlayerEliteActivity.getInstance().changeToLibraryView();
							AbstractMusicPlayerEliteActivity.getInstance().setReturnToNowPlaying(true);
						}
					}
				}
			};
			this.buttonArtist.setOnClickListener(libraryItemClick);
			this.buttonAlbum.setOnClickListener(libraryItemClick);

			this.seekbarTrackSeeker.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// setProgress calls made for TRACK_SEEK_STATUS_CHANGE events also fire this
					// callback, with fromUser false; without this check each position update would
					// be sent back to the player as a seek.
					if (fromUser==true){
						MediaPlayerHelper.getInstance().setCurrentTrackPositionRisky(progress);
					}
				}
			});

			this.checkboxFavoriteStar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The checkbox state after the toggle is saved as the favourite status of the
					// current track's source.
					if (currentTrack!=null){
						MediaLibraryHelper.getInstance().setFavoriteStatus(currentTrack.getSource(), checkboxFavoriteStar.isChecked());
					}
				}
			});
			// Must be matched by deregisterListener in onDestroy; redrawForm then pulls the
			// player's present state so the page is right before any event arrives.
			MediaPlayerHelper.getInstance().registerListener(this);		
			this.redrawForm();
			return rootView;
	}
	
	@Override
	public synchronized void eventOccurred(EventType eventType, Object oldValue, Object newValue) {
		
		// Events can come while the fragment is detached; returning early keeps views and
		// resources from being touched then.
		if (this.isAdded()==false){
			return;
		}
		
		super.eventOccurred(eventType, oldValue, newValue);
		if (eventType==EventType.SHUFFLE_STATUS_CHANGE){
			this.drawShuffle();
		}else if (eventType==EventType.PLAY_STATUS_CHANGE){
			this.drawPlayPause();
		}else if (eventType==EventType.REPEAT_STATUS_CHANGE){
			this.drawRepeat();
		}else if (eventType==EventType.TRACK_START_EVENT){
			// newValue is cast directly; a null description clears the display through the else
			// branch of updateTrackInformation.
			TrackDescription trackDescription=(TrackDescription)newValue;
			this.updateTrackInformation(trackDescription);
		}else if (eventType==EventType.TRACK_SEEK_STATUS_CHANGE){
			// Only Integer values are taken as a position in the seek bar's units.
			if (newValue instanceof Integer){
				int trackPosition=(Integer) newValue;
				this.seekbarTrackSeeker.setProgress(trackPosition);
			}
		}else if (eventType==EventType.HELPER_CHANGED){
			redrawForm();
		}
		
	}
	
	/**
	 * Clearing the view first means it no longer draws the bitmap about to be recycled. Each step
	 * has its own try, so one failure does not skip the later steps, and albumImage ends null
	 * whenever it was set.
	 */
	private void clearAndDisposeAlbumImage(){
		try{
			this.imageViewTrackImage.setImageDrawable(null);
		}catch(Exception ex){
			AbstractMusicPlayerEliteActivity.handleException("Problem setting null image drawable", ex, true, false, false);	
			
		}
		try{
			this.imageViewTrackImage.setImageBitmap(null);
		}catch(Exception ex){
			AbstractMusicPlayerEliteActivity.handleException("Problem setting null bitmap", ex, true, false, false);	
			
		}
		if (this.albumImage!=null){
			try{
				this.albumImage.recycle();
			}catch(Exception ex){
				AbstractMusicPlayerEliteActivity.handleException("Problem recycling bitmap", ex, true, false, false);	
				
			}
			this.albumImage=null;
		}
	}
	
	/**
	 * Shows the library's image for the track, or the launcher drawable when there is no track or
	 * no image. Catching Throwable means errors as well as exceptions from decoding are passed to
	 * handleException and not thrown.
	 */
	protected void loadAlbumImage(TrackDescription trackDescription) {
		try{
			if (trackDescription!=null){
				this.albumImage=MediaLibraryHelper.getInstance().getImageForPlayingTrack(trackDescription);
				if (this.albumImage!=null){
					this.imageViewTrackImage.setImageBitmap(this.albumImage);
				}else{
					this.albumImage=BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher_web);
					this.imageViewTrackImage.setImageBitmap(this.albumImage);
				}
			}else{
				this.albumImage=BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher_web);
				this.imageViewTrackImage.setImageBitmap(this.albumImage);
			}
		}catch(Throwable er){
			AbstractMusicPlayerEliteActivity.handleException("Problem loading album image", er, true, false, false);	
		}
	}


	private void acknowledgeCurrentTrackFavoriteStatus(){
		this.acknowledgeCurrentTrackFavoriteStatus(this.currentTrack);
	}
	
	/**
	 * The checkbox is hidden first and stays hidden unless the source, after unwrapping one
	 * PlayListEntry level, is a TrackInformationV2 that carries a favourite flag.
	 */
	private void acknowledgeCurrentTrackFavoriteStatus(TrackDescription trackDescription){				
		this.checkboxFavoriteStar.setVisibility(View.INVISIBLE);
		if (this.isAdded()==false){
			return;
		}
		if (trackDescription!=null){
			ITrackInformation source=trackDescription.getSource();
			if (source instanceof PlayListEntry){
				source=((PlayListEntry)source).getTrackInformation();
			}
			if (source instanceof TrackInformationV2){
				TrackInformationV2 trackInformation=(TrackInformationV2)source;
				this.checkboxFavoriteStar.setChecked(trackInformation.isOneOfFavourites());
				this.checkboxFavoriteStar.setVisibility(View.VISIBLE);
			}
		}		
	}
	
	@Override
	protected void updateTrackInformation(TrackDescription trackDescription) {
		super.updateTrackInformation(trackDescription);
		this.currentTrack=trackDescription;
		// One PlayListEntry wrapping the current track, or null, so the playlist controls act on
		// just this track.
		this.playlistTracks=this.currentTrack!=null ? new ArrayList(Arrays.asList(new PlayListEntry[]{new PlayListEntry(this.currentTrack)})): null;
		this.acknowledgeCurrentTrackFavoriteStatus(this.currentTrack);
		this.clearAndDisposeAlbumImage();
		if (trackDescription!=null){
			this.currentTrack=MediaLibraryHelper.getInstance().attemptToExtractInformation(currentTrack);
			this.playlistTracks=this.currentTrack!=null ? new ArrayList(Arrays.asList(new PlayListEntry[]{new PlayListEntry(this.currentTrack)})): null;
			this.acknowledgeCurrentTrackFavoriteStatus(this.currentTrack);
			trackDescription=this.currentTrack;
						
			//update the data
			this.buttonAlbum.setVisibility(View.INVISIBLE);
			this.buttonArtist.setVisibility(View.INVISIBLE);
			String album ="";
			if (trackDescription.getAlbumInformation()!=null){
				album=trackDescription.getAlbumInformation().getAlbumName(true);				
			}			
			if (album.length()>0){
				this.buttonAlbum.setVisibility(View.VISIBLE);
				this.buttonAlbum.setText(album);
				buttonAlbum.setTag(new LibraryListItem(LibraryMode.ALBUMS, "UNNECESSARY_DISPLAY_TEXT", trackDescription.getAlbumInformation()));
			}
			
			String artist ="";			
			if (trackDescription.getAlbumInformation()!=null){
				artist=trackDescription.getAlbumInformation().getArtistName(true);				
			}			
			if (artist.length()>0){
				this.buttonArtist.setVisibility(View.VISIBLE);
				this.buttonArtist.setText(artist);
				buttonArtist.setTag(new LibraryListItem(LibraryMode.ARTISTS, "UNNECESSARY_DISPLAY_TEXT", artist));
			}
			
			// A zero-based index and a count, e.g. index 0 of 12 gives "1/12".
			String tracknumberInformation=""+(trackDescription.getTrackIndex()+1)+"/"+trackDescription.getTrackCount();
			this.textViewTrackNumberInformation.setText(tracknumberInformation);
			this.textViewTrackTitle.setText(trackDescription.getMainText());		
			
			// A negative duration gives a max of 0, so the bar has no range to seek.
			if (trackDescription.getTotalDuratation()>=0){
				this.seekbarTrackSeeker.setMax(trackDescription.getTotalDuratation());
			}else{
				this.seekbarTrackSeeker.setMax(0);
			}
			// Progress restarts at 0; later TRACK_SEEK_STATUS_CHANGE events move it.
			this.seekbarTrackSeeker.setProgress(0);
			this.seekbarTrackSeeker.setEnabled(true);
		}else{
			this.buttonAlbum.setVisibility(View.INVISIBLE);
			this.buttonArtist.setVisibility(View.INVISIBLE);
			this.textViewTrackNumberInformation.setText("");
			this.textViewTrackTitle.setText("");
			this.seekbarTrackSeeker.setMax(0);
			this.seekbarTrackSeeker.setProgress(0);
			this.seekbarTrackSeeker.setEnabled(false);
		}
		
		// Gets the enriched description, or null, which shows the default image.
		this.loadAlbumImage(trackDescription);			
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MediaPlayerHelper.getInstance().deregisterListener(this);	
	}


	@Override
	public synchronized List<PlayListEntry> getTracks() {
		return this.playlistTracks;
	}

	
	@Override
	protected synchronized void redrawForm() {
		this.drawShuffle();
		this.drawRepeat();
		this.drawPlayPause();
		this.updateTrackInformation(MediaPlayerHelper.getInstance().getCurrentTrackDescriptionDynamic());		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redrawn on resume because events are dropped while the fragment is detached.
		this.redrawForm();		
	}



}
