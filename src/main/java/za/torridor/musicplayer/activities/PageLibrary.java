/*
 * Shows the media library as one list that switches between artists, albums, songs, genres,
 * playlists and folders. Tapping a group entry drills into its tracks, and tapping a track plays
 * the whole list from that row. Each mode keeps its own drilled-in item and two filters, one for
 * its top-level list and one for the drilled-in list, in maps that the synchronized methods share.
 * Every visible change goes through acknowledgeModeChange, which sets up the toolbars and calls
 * retrieveLibraryItems; that method captures mode and selection and starts a thread, and
 * retrieveLibraryItemsInternal fetches the items and rebuilds the adapter and labels. An open
 * playlist can have its rows checked, moved, duplicated, removed or shuffled, and the save prompts
 * in handleBackButton and handleExit depend on those edits.
 */
package za.torridor.musicplayer.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import za.torridor.musicplayer.R;
import za.torridor.musicplayer.generics.AbstractMusicPlayerEliteActivity;
import za.torridor.musicplayer.generics.AbstractMusicPlayerEliteActivity.LibraryChangeModeRunnable;
import za.torridor.musicplayer.generics.AbstractMusicPlayerEliteActivity.LibraryPostCreationRunnable;
import za.torridor.musicplayer.generics.AbstractMusicPlayerEliteActivity.LibraryPostRestorePreviousSelectionsRunnable;
import za.torridor.musicplayer.generics.AbstractMusicPlayerEliteActivity.LibraryRetrieveLibraryItemsInternalRunnable;
import za.torridor.musicplayer.generics.AbstractMusicPlayerEliteActivity.PreprocessingPlayListLoadRunnable;
import za.torridor.musicplayer.generics.AbstractMusicPlayerEliteActivity.SafeRunnable;
import za.torridor.musicplayer.generics.AbstractMusicPlayerEliteActivity.SavePlaylistOnExitInternalRunnable;
import za.torridor.musicplayer.generics.AbstractMusicPlayerEliteActivity.SmartOnClickListener;
import za.torridor.musicplayer.generics.AbstractMusicPlayerEliteFragment;
import za.torridor.musicplayer.generics.AlbumInformation;
import za.torridor.musicplayer.generics.IAlbumInformation;
import za.torridor.musicplayer.generics.ISearchableItem;
import za.torridor.musicplayer.generics.ITrackInformation;
import za.torridor.musicplayer.generics.MediaLibraryHelper;
import za.torridor.musicplayer.generics.MediaLibraryHelper.IMediaLibraryHelperListener;
import za.torridor.musicplayer.generics.MediaLibraryHelper.LibraryListItem;
import za.torridor.musicplayer.generics.MediaLibraryHelper.LibraryMode;
import za.torridor.musicplayer.generics.MediaLibraryHelper.TrackList;
import za.torridor.musicplayer.generics.MediaLibraryHelper.TrackListType;
import za.torridor.musicplayer.generics.MediaPlayerHelper;
import za.torridor.musicplayer.generics.MediaPlayerHelper.EventType;
import za.torridor.musicplayer.generics.MediaPlayerHelper.IMediaPlayerHelperListener;
import za.torridor.musicplayer.generics.PlayListEntry;
import za.torridor.musicplayer.generics.PlayMode;
import za.torridor.musicplayer.generics.PlaylistHelper;

public class PageLibrary extends AbstractMusicPlayerEliteFragment implements IMediaPlayerHelperListener, IMediaLibraryHelperListener
{

	ImageView imageViewArtists, imageViewAlbums, imageViewSongs, imageViewGenres, imageViewPlaylists, imageViewFolders;

	LinearLayout artistsContainer, albumsContainer, songsContainer, genresContainer, playlistsContainer, foldersContainer;

	View ourRootView;

	ListView listViewItems;

	/**
	 * Mode shown on screen. It starts at SONGS and is changed only by changeMode(LibraryMode,
	 * Runnable) and changeModeAndSelection.
	 */
	MediaLibraryHelper.LibraryMode currentMode = LibraryMode.SONGS;

	/**
	 * Filter text per mode for that mode's top-level list, used while selectionPerMode holds no
	 * item for the mode; a null entry means no filter.
	 */
	volatile Map<LibraryMode, String> filterPerModeForMainList = new HashMap<LibraryMode, String>(LibraryMode.values().length);
	/**
	 * Filter text per mode for the list shown inside a drilled-in item, kept apart so that leaving
	 * the item brings back the top-level filter.
	 */
	volatile Map<LibraryMode, String> filterPerModeForSubList = new HashMap<LibraryMode, String>(LibraryMode.values().length);
	/**
	 * Item the user has drilled into for each mode; a missing or null entry means the mode shows
	 * its top-level list. Entries survive mode changes, so coming back to a mode shows the same
	 * item again.
	 */
	volatile Map<LibraryMode, LibraryListItem> selectionPerMode = new HashMap<LibraryMode, LibraryListItem>(LibraryMode.values().length);

	AutoCompleteTextView editTextViewSearch;

	Button buttonClearSearchText;

	TextView textViewItemCount;

	TextView textViewLibraryListDescription;

	LinearLayout linearLayoutPlaylistEditButtons;
	LinearLayout linearLayoutLibraryFilter;
	LinearLayout linearLayoutLibraryListDescription;

	LinearLayout linearlayoutPlaylistControls;

	Button buttonRemoveSelected;

	Button buttonDuplicateSelected;

	Button buttonShuffleAll;

	CheckBox checkBoxSelectAll;

	/**
	 * Items behind the list, replaced on every load and by the playlist edit operations; the
	 * adapter, the playlist tracks and the searchable items are all built from this list.
	 */
	List<LibraryListItem> currentLibraryItems;

	/**
	 * Positions of the checked rows while a playlist is open, kept sorted and free of duplicates
	 * by sortSelectedItemIndices; the first entry sets the seek bar and anchors the up and down
	 * moves.
	 */
	List<Integer> selectedPlaylistItemsIndices = new ArrayList<Integer>();

	SeekBar seekbarMovePlaylistTracks;

	Button buttonMoveToTop, buttonMoveUp, buttonMoveDown, buttonMoveToBottom;

	/**
	 * File path of the open playlist, set by retrieveLibraryItemsInternal and cleared at the
	 * playlist list or on a mode change; both save prompts need it to be non-empty.
	 */
	String currentPlaylistPath = null;
	/**
	 * Set by any edit to the open playlist; together with currentPlaylistPath it makes
	 * handleBackButton and handleExit ask whether to save.
	 */
	boolean playlistChangesMade = false;

	/**
	 * Stays false until restorePreviousSelections has run, so mode changes during start-up are not
	 * written back as the stored library selection.
	 */
	private boolean restoreSelectionDone = false;

	Map<Integer, CheckBox> checkBoxPerPosition = new HashMap<Integer, CheckBox>();

	/**
	 * Binds the views, wires every listener and shows the default mode; any exception goes to
	 * handleFatalException and no view is returned.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{

		// Set before anything else so that getInstance works for code that runs while the view is
		// still being built.
		INSTANCE = this;

		try
		{
			final View view = inflater.inflate(R.layout.fragment_page_artists_albums_genres_etc, container, false);

			imageViewArtists = (ImageView) findAndAddToAllViews(view, R.id.imageViewArtists);
			imageViewAlbums = (ImageView) findAndAddToAllViews(view, R.id.imageViewAlbums);
			imageViewSongs = (ImageView) findAndAddToAllViews(view, R.id.imageViewSongs);
			imageViewGenres = (ImageView) findAndAddToAllViews(view, R.id.imageViewGenres);
			imageViewPlaylists = (ImageView) findAndAddToAllViews(view, R.id.imageViewPlaylists);
			imageViewFolders = (ImageView) findAndAddToAllViews(view, R.id.imageViewFolders);

			artistsContainer = (LinearLayout) view.findViewById(R.id.artistsContainer);
			albumsContainer = (LinearLayout) view.findViewById(R.id.albumsContainer);
			songsContainer = (LinearLayout) view.findViewById(R.id.songsContainer);
			genresContainer = (LinearLayout) view.findViewById(R.id.genresContainer);
			playlistsContainer = (LinearLayout) view.findViewById(R.id.playlistsContainer);
			foldersContainer = (LinearLayout) view.findViewById(R.id.foldersContainer);

			editTextViewSearch = (AutoCompleteTextView) view.findViewById(R.id.editTextViewSearch);

			buttonClearSearchText = (Button) view.findViewById(R.id.buttonClearSearchText);

			textViewItemCount = (TextView) view.findViewById(R.id.textViewItemCount);

			listViewItems = (ListView) view.findViewById(R.id.listViewItems);

			linearLayoutLibraryListDescription = (LinearLayout) view.findViewById(R.id.linearLayoutLibraryListDescription);
			linearLayoutLibraryFilter = (LinearLayout) view.findViewById(R.id.linearLayoutLibraryFilter);

			textViewLibraryListDescription = (TextView) view.findViewById(R.id.textViewLibraryListDescription);

			linearlayoutPlaylistControls = (LinearLayout) view.findViewById(R.id.linearlayoutPlaylistControls);
			linearLayoutPlaylistEditButtons = (LinearLayout) view.findViewById(R.id.linearLayoutPlaylistEditButtons);
			checkBoxSelectAll = (CheckBox) view.findViewById(R.id.checkBoxSelectAll);
			buttonRemoveSelected = (Button) view.findViewById(R.id.buttonRemoveSelected);
			buttonDuplicateSelected = (Button) view.findViewById(R.id.buttonDuplicateSelected);
			buttonShuffleAll = (Button) view.findViewById(R.id.buttonShuffleAll);
			buttonMoveToTop = (Button) view.findViewById(R.id.buttonMoveToTop);
			buttonMoveUp = (Button) view.findViewById(R.id.buttonMoveUp);
			buttonMoveDown = (Button) view.findViewById(R.id.buttonMoveDown);
			buttonMoveToBottom = (Button) view.findViewById(R.id.buttonMoveToBottom);
			seekbarMovePlaylistTracks = (SeekBar) view.findViewById(R.id.seekbarMovePlaylistTracks);

			ourRootView = view;

			// A plain tap goes to processLongItemClick, which either drills into the tapped group
			// or plays the list from that row.
			listViewItems.setOnItemClickListener(new OnItemClickListener()
			{

				@Override
				public void onItemClick(final AdapterView<?> arg0, final View arg1, final int position, final long arg3)
				{
					processLongItemClick(position);
				}
			});

			// The search box gets its suggestion adapter before any filter text is put into it.
			updateFilterSuggestions();

			editTextViewSearch.setOnEditorActionListener(new OnEditorActionListener()
			{

				@Override
				public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
				{
					// Reacts to the keyboard's Done action or to an Enter key release; true is
					// returned for every action, so the editor never falls back to its own
					// handling.
					if (actionId == EditorInfo.IME_ACTION_DONE || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)))
					{
						// The text is stored for the current mode and list level first, because
						// acknowledgeModeChange reads it back into the box and loads with it.
						storeFilter();

						acknowledgeModeChange(true);

						AbstractMusicPlayerEliteActivity.getInstance().hideKeyboardAfterEnterAction(editTextViewSearch);

					}

					return true;
				}
			});

			buttonClearSearchText.setOnClickListener(new SmartOnClickListener()
			{
				@Override
				public void processClick(final View v)
				{
					// Clearing a box that is already empty does nothing, so no reload is started.
					if (editTextViewSearch.getText().toString().length() > 0)
					{
						editTextViewSearch.setText("");

						storeFilter();

						acknowledgeModeChange(true);
					}
				}
			});

			seekbarMovePlaylistTracks.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
			{

				public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
				{
					// Only drags by the user move tracks; setProgress calls made in code, as in
					// acknowlegdePlaylistSelectionAndMinorEvents, arrive with fromUser false and
					// are ignored here.
					if (fromUser)
					{
						// The progress value is the target index, from 0 up to the maximum set in
						// acknowlegdePlaylistChanges, which equals the row count.
						moveSelectedItems(progress, true);
					}
				}

				public void onStartTrackingTouch(final SeekBar seekBar)
				{

				}

				public void onStopTrackingTouch(final SeekBar seekBar)
				{
				}
			});

			// The move buttons pass false, so scrollToPosition clears the list's focus and the
			// seek bar follows the new position.
			buttonMoveDown.setOnClickListener(new SmartOnClickListener()
			{

				@Override
				public void processClick(final View v)
				{
					moveSelectedItemsDown(false);
				}
			});

			buttonMoveUp.setOnClickListener(new SmartOnClickListener()
			{

				@Override
				public void processClick(final View v)
				{
					moveSelectedItemsUp(false);
				}
			});
			buttonMoveToBottom.setOnClickListener(new SmartOnClickListener()
			{

				@Override
				public void processClick(final View v)
				{
					moveSelectedItemsToBottom(false);
				}
			});

			buttonMoveToTop.setOnClickListener(new SmartOnClickListener()
			{
				@Override
				public void processClick(final View v)
				{
					moveSelectedItemsToTop(false);
				}
			});

			// Changing this box, by the user or by setChecked(false) in the remove and duplicate
			// handlers when it was checked, checks or unchecks every row.
			checkBoxSelectAll.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{

				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
				{
					checkAllBoxes(isChecked);
				}
			});

			buttonRemoveSelected.setOnClickListener(new SmartOnClickListener()
			{

				@Override
				public void processClick(final View v)
				{
					removeSelectedPlaylistItems();
				}
			});

			buttonDuplicateSelected.setOnClickListener(new SmartOnClickListener()
			{

				@Override
				public void processClick(final View v)
				{
					duplicateSelectedPlaylistItems();
				}
			});

			buttonShuffleAll.setOnClickListener(new SmartOnClickListener()
			{

				@Override
				public void processClick(final View v)
				{
					shuffleAllPlaylistItems();
				}
			});

			// Each mode icon switches to its mode; tapping the icon of the mode already shown does
			// nothing, see changeMode.
			setModeChangeEvent(imageViewArtists, LibraryMode.ARTISTS);
			setModeChangeEvent(imageViewAlbums, LibraryMode.ALBUMS);
			setModeChangeEvent(imageViewSongs, LibraryMode.SONGS);
			setModeChangeEvent(imageViewGenres, LibraryMode.GENRES);
			setModeChangeEvent(imageViewPlaylists, LibraryMode.PLAYLISTS);
			setModeChangeEvent(imageViewFolders, LibraryMode.FOLDERS);

			// Shows the default SONGS list; restoreSelectionDone is still false here, so this is
			// not stored as the last selection.
			acknowledgeModeChange(true);

			// Player events arrive in eventOccurred and library events in itemsUpdated.
			MediaPlayerHelper.getInstance().registerListener(this);

			MediaLibraryHelper.getInstance().registerListener(this);

			// The post-creation runnable is queued on the library helper only when
			// updatelibraryOffered returns false.
			if (!AbstractMusicPlayerEliteActivity.getInstance().updatelibraryOffered())
			{
				MediaLibraryHelper.getInstance().run(new LibraryPostCreationRunnable(this));
			}

			return view;
		}

		catch (Exception e)
		{
			AbstractMusicPlayerEliteActivity.getInstance().handleFatalException(e);
			return null;
		}

	}

	/**
	 * Checks or unchecks all rows in playlist edit mode. Only rows that exist as child views can
	 * be set directly, and any listener calls this triggers do not matter because the index list
	 * is cleared and rebuilt afterwards. With checked true and 5 rows the selection becomes 0 to
	 * 4, and the adapter refresh redraws the other rows from that list.
	 */
	private synchronized void checkAllBoxes(final boolean checked)
	{
		for (int i = 0; i < listViewItems.getChildCount(); i++)
		{
			View v = listViewItems.getChildAt(i);

			// Only LinearLayout children are searched for a checkbox; other child views are
			// skipped.
			CheckBox checkbox = v instanceof LinearLayout ? (CheckBox) v.findViewById(R.id.checkBoxItemSelection) : null;

			if (checkbox != null && checkbox.isChecked() != checked)
			{
				checkbox.setChecked(checked);
			}
		}

		selectedPlaylistItemsIndices.clear();

		if (checked)
		{
			for (int i = 0; i < listViewItems.getCount(); i++)
			{
				selectedPlaylistItemsIndices.add(i);
			}
		}

		((ArrayAdapter<LibraryListItem>) listViewItems.getAdapter()).notifyDataSetChanged();

		acknowlegdePlaylistSelectionAndMinorEvents();
	}

	/**
	 * Keeps every row whose position is not checked, in order; with rows A, B, C, D and positions
	 * 1 and 3 checked, the playlist becomes A, C. Nothing happens when no row is checked.
	 */
	private synchronized void removeSelectedPlaylistItems()
	{
		if (!selectedPlaylistItemsIndices.isEmpty())
		{
			final ArrayAdapter<LibraryListItem> adapter = (ArrayAdapter<LibraryListItem>) listViewItems.getAdapter();

			List<LibraryListItem> newList = new ArrayList<LibraryListItem>();

			for (int i = 0; i < adapter.getCount(); i++)
			{
				if (!selectedPlaylistItemsIndices.contains(i))
				{
					newList.add(adapter.getItem(i));
				}
			}

			// The old positions no longer fit the shortened list, so the selection is dropped
			// before the adapter is refilled.
			selectedPlaylistItemsIndices.clear();

			// If the select-all box was checked this runs checkAllBoxes(false), which leaves the
			// already empty selection empty.
			checkBoxSelectAll.setChecked(false);

			updateAdapterForPlaylistMode(newList);

			// Marks the playlist as edited, rebuilds the tracks used for saving and sets the seek
			// bar range to the new row count.
			acknowlegdePlaylistChanges(true);
		}
	}

	/**
	 * Inserts a copy of each checked row directly after it; with rows A, B, C and positions 0 and
	 * 2 checked, the result is A, A', B, C, C'. Each copy is a new LibraryListItem made by the
	 * constructor that takes another item.
	 */
	private synchronized void duplicateSelectedPlaylistItems()
	{
		if (!selectedPlaylistItemsIndices.isEmpty())
		{
			final ArrayAdapter<LibraryListItem> adapter = (ArrayAdapter<LibraryListItem>) listViewItems.getAdapter();

			List<LibraryListItem> newList = new ArrayList<LibraryListItem>();

			for (int i = 0; i < adapter.getCount(); i++)
			{
				newList.add(adapter.getItem(i));

				if (selectedPlaylistItemsIndices.contains(i))
				{
					newList.add(new LibraryListItem(adapter.getItem(i)));
				}
			}

			selectedPlaylistItemsIndices.clear();

			checkBoxSelectAll.setChecked(false);

			updateAdapterForPlaylistMode(newList);

			acknowlegdePlaylistChanges(true);
		}
	}

	/**
	 * Needs at least two rows. The order is shuffled with a Random seeded from the current time in
	 * milliseconds, and the selection is dropped because its positions no longer point at the same
	 * tracks.
	 */
	private synchronized void shuffleAllPlaylistItems()
	{
		if (listViewItems.getCount() >= 2)
		{
			final ArrayAdapter<LibraryListItem> adapter = (ArrayAdapter<LibraryListItem>) listViewItems.getAdapter();

			List<LibraryListItem> newList = new ArrayList<LibraryListItem>();

			for (int i = 0; i < adapter.getCount(); i++)
			{
				newList.add(adapter.getItem(i));
			}

			Collections.shuffle(newList, new Random(Calendar.getInstance().getTimeInMillis()));

			selectedPlaylistItemsIndices.clear();

			updateAdapterForPlaylistMode(newList);

			acknowlegdePlaylistChanges(true);
		}
	}

	/**
	 * Makes newList the current items and shows it: a new adapter is created when the list has
	 * none, otherwise the existing adapter is emptied and refilled. ArrayAdapter keeps the list it
	 * was built with, which is also the list getView reads, so clearing and refilling the adapter
	 * changes what getView sees.
	 */
	private synchronized void updateAdapterForPlaylistMode(final List<LibraryListItem> newList)
	{
		currentLibraryItems = newList;

		final ArrayAdapter<LibraryListItem> adapter = (ArrayAdapter<LibraryListItem>) listViewItems.getAdapter();

		if (adapter == null)
		{
			final ArrayAdapter<LibraryListItem> itemsAdapter = createAdapter(currentLibraryItems);
			listViewItems.setAdapter(itemsAdapter);
		}

		else
		{
			adapter.clear();
			adapter.addAll(newList);

			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reapplies the mode, drilled-in item and filter stored by writeLibrarySelectionDescription;
	 * the stored array holds the mode name, the item value and the filter at indexes 0, 1 and 2.
	 * The item is matched at once when the mode is already shown, otherwise as post-processing
	 * after the new mode's list has loaded.
	 */
	public synchronized void restorePreviousSelections()
	{
		String[] previousSelectionDescription = AbstractMusicPlayerEliteActivity.getInstance().readLibrarySelectionDescription();

		if (previousSelectionDescription != null)
		{
			// valueOf throws IllegalArgumentException when the stored name is not a LibraryMode
			// constant.
			final LibraryMode newMode = LibraryMode.valueOf(previousSelectionDescription[0]);

			final String itemSelection = previousSelectionDescription[1];

			final String filter = previousSelectionDescription[2];

			final Runnable restoreSelection = new LibraryPostRestorePreviousSelectionsRunnable(this, itemSelection, filter);

			// changeMode does nothing for the mode already shown
			if (newMode == currentMode)
			{
				restoreSelection.run();
			}

			else
			{
				changeMode(newMode, restoreSelection);
			}
		}

		// Set even when nothing was stored, so later mode changes are written back from now on.
		restoreSelectionDone = true;
	}

	/**
	 * Takes the stored item value and filter, where the string
	 * "PREVIOUS_LIBRARY_SELECTION_NULL_VALUE" marks a missing value. A stored item is looked up in
	 * the current list; only when a row matches does it become the selection, its filter is
	 * applied, and the list reloads to show the item's contents.
	 */
	public void afterPreviousItemReselection(final String itemSelection, final String filter)
	{
		if (!"PREVIOUS_LIBRARY_SELECTION_NULL_VALUE".equals(itemSelection))
		{
			if ((currentLibraryItems != null) && (currentLibraryItems.size() > 0))
			{
				boolean restoredSelection = false;

				for (LibraryListItem item : currentLibraryItems)
				{
					if (storedSelectionMatchesItem(itemSelection, item))
					{
						restoredSelection = true;

						// Selecting the item first matters: storeFilter then files the filter
						// under the drilled-in list rather than the top-level one.
						selectionPerMode.put(currentMode, item);

						break;
					}
				}

				if (restoredSelection)
				{
					if (!"PREVIOUS_LIBRARY_SELECTION_NULL_VALUE".equals(filter))
					{
						storeFilter(filter);
					}

					acknowledgeModeChange(true);
				}
			}
		}
		else if (!"PREVIOUS_LIBRARY_SELECTION_NULL_VALUE".equals(filter))
		{
			// With no stored item only the filter is restored, for whichever list level the mode
			// now shows.
			storeFilter(filter);

			acknowledgeModeChange(true);
		}
	}

	/**
	 * Compares a stored selection string with a row. The favourites folder entry matches the
	 * favourites marker; group modes compare the toString of the item data, and songs compare the
	 * track's file path, so a song is matched by its file. Any other mode never matches.
	 */
	private static boolean storedSelectionMatchesItem(final String storedValue, final LibraryListItem item)
	{
		if ((item == LibraryListItem.FAVOURITES_FOLDER) && (storedValue.equals(LibraryListItem.FAVORITES_MARKER)))
		{
			return true;
		}

		switch (item.getMode())
		{
			case ARTISTS:
			case ALBUMS:
			case GENRES:
			case FOLDERS:
			case PLAYLISTS:
			{
				return storedValue.equals(item.getData().toString());
			}

			case SONGS:
			{
				return storedValue.equals(((ITrackInformation) item.getData()).getFilePath());
			}

			default:
			{
				return false;
			}
		}
	}

	/**
	 * Stores whatever is in the search box for the current mode and list level.
	 */
	private synchronized void storeFilter()
	{
		storeFilter(editTextViewSearch.getText().toString());
	}

	private synchronized void updateFilterSuggestions()
	{
		editTextViewSearch.setAdapter(AbstractMusicPlayerEliteActivity.getInstance().createFilterTextSuggestionAdapter());
	}

	/**
	 * Files the text in the main-list or sub-list map depending on whether the mode has a
	 * drilled-in item. Non-empty text is also added to the previous-texts history, and the
	 * suggestions are rebuilt only when addToPreviousTexts reports the text as new; empty or null
	 * text is stored as null.
	 */
	private synchronized void storeFilter(final String filterText)
	{
		final Map<LibraryMode, String> filterPerMode =
				selectionPerMode.get(currentMode) == null ?
						filterPerModeForMainList :
						filterPerModeForSubList;

		if ((filterText != null) && (filterText.length() > 0))
		{
			boolean newTextSubmitted = AbstractMusicPlayerEliteActivity.getInstance().addToPreviousTexts(false, filterText);

			if (newTextSubmitted)
			{
				updateFilterSuggestions();
			}

			filterPerMode.put(currentMode, filterText);
		}

		else
		{
			filterPerMode.put(currentMode, null);
		}
	}

	private void setModeChangeEvent(final ImageView imageView, final LibraryMode mode)
	{
		imageView.setOnClickListener(new SmartOnClickListener()
		{
			@Override
			public void processClick(final View v)
			{
				// false means a tap on the icon of the mode already shown is ignored.
				changeMode(mode, false);
			}
		});

	}

	/**
	 * Routes the switch through handleExit, so an edited playlist can be saved first; the
	 * LibraryChangeModeRunnable runs once the prompt is answered, or at once when there is nothing
	 * to save.
	 */
	private synchronized void changeMode(final LibraryMode newMode, final boolean processModeReselection)
	{
		if (processModeReselection || (newMode != currentMode))
		{
			handleExit(new LibraryChangeModeRunnable(this, newMode, null));
		}
	}

	/**
	 * Switches mode and reloads, running postprocessing after the load. The playlist selection,
	 * path and change flag are reset, while per-mode selections and filters are kept, so coming
	 * back to a mode shows the same item and filter. Nothing happens, not even postprocessing,
	 * when newMode is already shown.
	 */
	public synchronized void changeMode(final LibraryMode newMode, final Runnable postprocessing)
	{
		if (newMode != currentMode)
		{
			AbstractMusicPlayerEliteActivity.getInstance().setReturnToNowPlaying(false);

			selectedPlaylistItemsIndices.clear();

			currentPlaylistPath = null;

			playlistChangesMade = false;

			currentMode = newMode;

			acknowledgeModeChange(true, postprocessing, null);
		}
	}

	/**
	 * Jumps straight to the item's mode with the item drilled into, clears both filters of that
	 * mode and reloads. Unlike changeMode it does not reset the playlist path or change flag and
	 * does not prompt to save. Returns false, changing nothing, for a null item or an item without
	 * a mode.
	 */
	public synchronized boolean changeModeAndSelection(final LibraryListItem item)
	{
		boolean ok = true;

		if ((item != null) && (item.getMode() != null))
		{
			this.currentMode = item.getMode();

			selectionPerMode.put(item.getMode(), item);

			clearFilters(true);
		}

		else
		{
			ok = false;
		}

		return ok;
	}

	/**
	 * Reloads while passing the item just left, so the new list scrolls back to it.
	 */
	private synchronized void acknowledgeModeChange(final boolean updateFilterText, final LibraryListItem previousSelection)
	{
		acknowledgeModeChange(updateFilterText, null, null, previousSelection);
	}

	/**
	 * Reloads with no post-processing and no item to scroll back to.
	 */
	private synchronized void acknowledgeModeChange(final boolean updateFilterText)
	{
		acknowledgeModeChange(updateFilterText, null);
	}

	private synchronized void acknowledgeModeChange(final boolean updateFilterText,
			final Runnable libraryUpdatePostProcessing1, final Runnable libraryUpdatePostProcessing2)
	{
		acknowledgeModeChange(updateFilterText, libraryUpdatePostProcessing1, libraryUpdatePostProcessing2, null);
	}

	/**
	 * Every reload ends here. All mode indicator containers are hidden with INVISIBLE and the
	 * playlist controls with GONE, then the current mode's container is shown; PLAYLISTS also
	 * hides the filter bar, and retrieveLibraryItemsInternal shows the playlist controls when a
	 * playlist is open. The load runs on its own thread, so the write below records the mode,
	 * selection and filter fields, not the loaded list.
	 */
	private synchronized void acknowledgeModeChange(final boolean updateFilterText,
			final Runnable libraryUpdatePostProcessing1, final Runnable libraryUpdatePostProcessing2, final LibraryListItem previousSelection)
	{
		try
		{
			artistsContainer.setVisibility(View.INVISIBLE);
			albumsContainer.setVisibility(View.INVISIBLE);
			songsContainer.setVisibility(View.INVISIBLE);
			foldersContainer.setVisibility(View.INVISIBLE);
			playlistsContainer.setVisibility(View.INVISIBLE);
			genresContainer.setVisibility(View.INVISIBLE);

			linearlayoutPlaylistControls.setVisibility(View.GONE);
			seekbarMovePlaylistTracks.setVisibility(View.GONE);
			linearLayoutPlaylistEditButtons.setVisibility(View.GONE);

			linearLayoutLibraryFilter.setVisibility(View.VISIBLE);

			switch (currentMode)
			{
				case ARTISTS:
				{
					artistsContainer.setVisibility(View.VISIBLE);
					break;
				}

				case ALBUMS:
				{
					albumsContainer.setVisibility(View.VISIBLE);
					break;
				}

				case SONGS:
				{
					songsContainer.setVisibility(View.VISIBLE);
					break;
				}

				case GENRES:
				{
					genresContainer.setVisibility(View.VISIBLE);
					break;
				}

				case FOLDERS:
				{
					foldersContainer.setVisibility(View.VISIBLE);
					break;
				}

				case PLAYLISTS:
				{
					playlistsContainer.setVisibility(View.VISIBLE);

					linearLayoutLibraryFilter.setVisibility(View.INVISIBLE);

					break;
				}

				default:
				{
					break;
				}
			}

			if (updateFilterText)
			{
				// Copies the stored filter for this mode and level into the search box, so the box
				// shows the filter the load will use.
				updateFilterText();
			}

			retrieveLibraryItems(listViewItems, previousSelection, libraryUpdatePostProcessing1, libraryUpdatePostProcessing2);
		}

		catch (Exception ex)
		{
			AbstractMusicPlayerEliteActivity.handleException(ex);
		}

		// Runs even when the setup above threw. Until restorePreviousSelections has run nothing is
		// stored, so start-up does not overwrite the saved selection.
		if (restoreSelectionDone)
		{
			AbstractMusicPlayerEliteActivity.getInstance().writeLibrarySelectionDescription(currentMode, getSelection(), getFilterText());

			AbstractMusicPlayerEliteActivity.getInstance().clearOptionsMenu();
		}

	}

	public synchronized void rereadLibrary()
	{
		retrieveLibraryItems(listViewItems, null, null, null);
	}

	/**
	 * True when a playlist is open: PLAYLISTS mode with a selected playlist item. Row checkboxes
	 * and the edit controls only act in this state.
	 */
	public synchronized boolean playlistEditModeActive()
	{
		return (currentMode == LibraryMode.PLAYLISTS) && (selectionPerMode.get(currentMode) != null);
	}

	/**
	 * Handles a row checkbox change. In playlist edit mode the position is added or removed, the
	 * list re-sorted and the controls refreshed; outside it nothing happens. Always returns true.
	 */
	public synchronized boolean processItemClick(final int position, final boolean checked)
	{
		boolean handled = true;

		if (playlistEditModeActive())
		{
			if (checked)
			{
				selectedPlaylistItemsIndices.add(position);
			}

			else
			{
				// The cast selects List.remove(Object), which removes the value; without it
				// remove(int) would remove the entry at that index.
				selectedPlaylistItemsIndices.remove((Integer) position);
			}

			// Also removes a duplicate left when the same position was added twice.
			sortSelectedItemIndices();

			acknowlegdePlaylistSelectionAndMinorEvents();
		}

		return handled;
	}

	/**
	 * Replaces the list with a new sorted, duplicate-free list, so 4, 1, 4 becomes 1, 4; the field
	 * then refers to a new list object.
	 */
	private synchronized void sortSelectedItemIndices()
	{
		selectedPlaylistItemsIndices = new ArrayList<Integer>(new TreeSet<Integer>(selectedPlaylistItemsIndices));
	}

	/**
	 * Moves the checked block so it starts one place after its first row. With 6 rows and rows 2
	 * and 3 checked the target is 3: the unchecked rows 0, 1, 4, 5 get the block after their third
	 * entry, giving 0, 1, 4, 2, 3, 5. Without a selection the list position moves down one
	 * instead.
	 */
	private synchronized void moveSelectedItemsDown(final boolean isTriggeredBySeekBar)
	{
		if (selectedPlaylistItemsIndices.size() > 0)
		{
			moveSelectedItems(selectedPlaylistItemsIndices.get(0) + 1, isTriggeredBySeekBar);
		}

		else
		{
			moveSeekbarForNonSelectionDelta(1, isTriggeredBySeekBar);
		}
	}

	/**
	 * The row count as target is clamped in moveSelectedItemsInternal to the number of unchecked
	 * rows, which puts the block at the end. Without a selection the list scrolls to its last row.
	 */
	private synchronized void moveSelectedItemsToBottom(final boolean isTriggeredBySeekbar)
	{
		if (selectedPlaylistItemsIndices.size() > 0)
		{
			moveSelectedItems(listViewItems.getCount(), isTriggeredBySeekbar);
		}

		else
		{
			moveSeekbarForNonSelection(listViewItems.getCount() - 1, isTriggeredBySeekbar);
		}
	}

	/**
	 * The target is one before the first checked row; at the top it is clamped to 0, where the
	 * block is already in place and nothing changes.
	 */
	private synchronized void moveSelectedItemsUp(final boolean isTriggeredBySeekbar)
	{
		if (selectedPlaylistItemsIndices.size() > 0)
		{
			moveSelectedItems(selectedPlaylistItemsIndices.get(0) - 1, isTriggeredBySeekbar);
		}

		else
		{
			moveSeekbarForNonSelectionDelta(-1, isTriggeredBySeekbar);
		}
	}

	/**
	 * Target 0 puts the block first; without a selection the list scrolls to the top.
	 */
	private synchronized void moveSelectedItemsToTop(final boolean isTriggeredBySeekbar)
	{
		if (selectedPlaylistItemsIndices.size() > 0)
		{
			moveSelectedItems(0, isTriggeredBySeekbar);
		}

		else
		{
			moveSeekbarForNonSelection(0, isTriggeredBySeekbar);
		}
	}

	/**
	 * Shared by the buttons and the seek bar: with rows checked it moves them, otherwise it only
	 * scrolls the list to newIndex.
	 */
	private synchronized void moveSelectedItems(final int newIndex, final boolean isTriggeredBySeekbar)
	{
		if (selectedPlaylistItemsIndices.size() > 0)
		{
			moveSelectedItemsInternal(newIndex, isTriggeredBySeekbar);
		}

		else
		{
			moveSeekbarForNonSelection(newIndex, isTriggeredBySeekbar);
		}
	}

	/**
	 * Moves the checked rows as one block, keeping their order, so the block starts at newIndex
	 * among the unchecked rows. The target is clamped to 0 up to the row count, then to the number
	 * of unchecked rows. With 5 rows, rows 1 and 3 checked and target 0, the unchecked rows 0, 2,
	 * 4 get the block in front, giving 1, 3, 0, 2, 4, and the selection becomes 0 and 1.
	 */
	private synchronized void moveSelectedItemsInternal(int newIndex, final boolean isTriggeredBySeekBar)
	{
		if ((listViewItems.getCount() == 0) || selectedPlaylistItemsIndices.isEmpty())
		{
			return;
		}

		if (newIndex < 0)
		{
			newIndex = 0;
		}

		else if (newIndex > listViewItems.getCount())
		{
			newIndex = listViewItems.getCount();
		}

		final ArrayAdapter<LibraryListItem> allItems = (ArrayAdapter<LibraryListItem>) listViewItems.getAdapter();

		List<LibraryListItem> selectedItems = new ArrayList<LibraryListItem>(selectedPlaylistItemsIndices.size());
		List<LibraryListItem> unselectedItems = new ArrayList<LibraryListItem>(listViewItems.getCount() - selectedPlaylistItemsIndices.size());

		for (int i = 0; i < allItems.getCount(); i++)
		{
			if (selectedPlaylistItemsIndices.contains(i))
			{
				selectedItems.add(allItems.getItem(i));
			}

			else
			{
				unselectedItems.add(allItems.getItem(i));
			}
		}

		// When every row is checked the block can only start at 0.
		if (unselectedItems.isEmpty())
		{
			newIndex = 0;
		}

		else if (newIndex > unselectedItems.size())
		{
			newIndex = unselectedItems.size();
		}

		final Set<Integer> nextSelectedPlaylistItemsIndices = new TreeSet<Integer>();

		// the moved items end up as one consecutive block starting at the new index
		for (int i = newIndex; i < selectedPlaylistItemsIndices.size() + newIndex; i++)
		{
			nextSelectedPlaylistItemsIndices.add(i);
		}

		// If the block would land on the positions it already holds, nothing changes and the
		// playlist is not marked as edited.
		if (!new TreeSet<Integer>(selectedPlaylistItemsIndices).equals(nextSelectedPlaylistItemsIndices))
		{
			// The unchecked list with the block inserted becomes the new playlist order.
			unselectedItems.addAll(newIndex, selectedItems);

			selectedPlaylistItemsIndices.clear();

			selectedPlaylistItemsIndices.addAll(nextSelectedPlaylistItemsIndices);

			sortSelectedItemIndices();

			updateAdapterForPlaylistMode(unselectedItems);

			// Scrolls to the block only when its first row exists in the refreshed list.
			if ((selectedPlaylistItemsIndices != null) && (selectedPlaylistItemsIndices.size() > 0) && (selectedPlaylistItemsIndices.get(0) < listViewItems.getCount()))
			{
				scrollToPosition(listViewItems, selectedPlaylistItemsIndices.get(0), isTriggeredBySeekBar);
			}

			playlistChangesMade = true;

			// Also sets the seek bar range and moves the bar to the block's first row.
			acknowlegdePlaylistChanges(true);
		}
	}

	/**
	 * With nothing checked the seek bar follows the list's selected position;
	 * getSelectedItemPosition gives AdapterView.INVALID_POSITION (-1) when no row is selected,
	 * which is shown as 0.
	 */
	private void moveSeekbarForNonSelection()
	{
		int selection = listViewItems.getSelectedItemPosition();

		if (selection < 0)
		{
			selection = 0;
		}

		seekbarMovePlaylistTracks.setProgress(selection);
	}

	/**
	 * The seek bar is moved only when the move did not come from it, since it already shows the
	 * dragged value.
	 */
	private void moveSeekbarForNonSelection(final int position, final boolean isTriggeredBySeekbar)
	{
		scrollToPosition(listViewItems, position, isTriggeredBySeekbar);

		if (!isTriggeredBySeekbar)
		{
			seekbarMovePlaylistTracks.setProgress(position);
		}
	}

	/**
	 * Needs a selected list position; a step that would leave the range 0 to count-1 is ignored.
	 */
	private void moveSeekbarForNonSelectionDelta(final int delta, final boolean isTriggeredBySeekbar)
	{
		int selection = listViewItems.getSelectedItemPosition();

		if (selection >= 0)
		{
			selection += delta;

			if (selection >= 0 && selection < listViewItems.getCount())
			{
				scrollToPosition(listViewItems, selection, isTriggeredBySeekbar);

				if (!isTriggeredBySeekbar)
				{
					seekbarMovePlaylistTracks.setProgress(selection);
				}
			}
		}
	}

	/**
	 * Redraws rows so their checkboxes follow the selection. Then it either hides the remove and
	 * duplicate buttons and lets the seek bar follow the list, or shows them and puts the seek bar
	 * on the first checked row. Does nothing while the list has no adapter.
	 */
	private synchronized void acknowlegdePlaylistSelectionAndMinorEvents()
	{
		if ((listViewItems != null) && (listViewItems.getAdapter() != null))
		{

			((ArrayAdapter<LibraryListItem>) listViewItems.getAdapter()).notifyDataSetChanged();

			final boolean isSelectionOK = !selectedPlaylistItemsIndices.isEmpty();

			if (!isSelectionOK)
			{
				moveSeekbarForNonSelection();

				buttonRemoveSelected.setVisibility(View.INVISIBLE);
				buttonDuplicateSelected.setVisibility(View.INVISIBLE);
			}

			else
			{
				seekbarMovePlaylistTracks.setProgress(selectedPlaylistItemsIndices.get(0));

				buttonRemoveSelected.setVisibility(View.VISIBLE);
				buttonDuplicateSelected.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Sets the seek bar maximum to the row count, so its range 0 to count matches the targets
	 * moveSelectedItemsInternal accepts, and rebuilds the tracks used for saving. With changesMade
	 * false it refreshes after a load without marking the playlist edited.
	 */
	private synchronized void acknowlegdePlaylistChanges(final boolean changesMade)
	{
		seekbarMovePlaylistTracks.setMax(listViewItems.getCount());

		buildPlaylistTracks();

		if (changesMade)
		{
			playlistChangesMade = true;
		}

		acknowlegdePlaylistSelectionAndMinorEvents();
	}

	/**
	 * Handles a tap on a row. In a top-level list of any mode but SONGS, the tapped item becomes
	 * the mode's selection and its contents are loaded. Otherwise the tracks of the rows become a
	 * track list that the player starts at the tapped position. Always returns true.
	 */
	private synchronized boolean processLongItemClick(final int position)
	{
		if ((selectionPerMode.get(currentMode) == null) && (currentMode != LibraryMode.SONGS))
		{
			final ArrayAdapter<LibraryListItem> adapter = (ArrayAdapter<LibraryListItem>) listViewItems.getAdapter();

			selectionPerMode.put(currentMode, adapter.getItem(position));

			acknowledgeModeChange(true);
		}
		else
		{
			final MediaPlayerHelper helper = MediaPlayerHelper.getInstance();

			if (helper.getPlayMode() == PlayMode.PLAYING || helper.getPlayMode() == PlayMode.PAUSED)
			{
				helper.getCurrentTrackDynamic();
			}

			ITrackInformation track = null;

			final ArrayAdapter<LibraryListItem> adapter = (ArrayAdapter<LibraryListItem>) listViewItems.getAdapter();

			final LibraryListItem selectedItem = adapter.getItem(position);

			if ((selectedItem != null) && (selectedItem.getData() instanceof ITrackInformation))
			{
				track = (ITrackInformation) selectedItem.getData();
			}

			// createTracklist returns null when no row holds a track, and then nothing is played.
			final TrackList trackList = createTracklist();

			if (trackList != null)
			{
				helper.setCurrentTrackList(trackList, position, true, false);
			}
		}

		return true;
	}

	/**
	 * Plays a playlist file from its first track, with the playlist's parent directory as the
	 * track root. If reading the file throws IOException or yields no tracks, nothing is played.
	 */
	public synchronized static void playNewPlaylist(final String playlistFilepath)
	{
		List<ITrackInformation> trackFilepaths = null;

		try
		{
			trackFilepaths = PlaylistHelper.getInstance().getTrackFilepaths(playlistFilepath, false, true);
		}

		catch (IOException e)
		{
			// do nothing
		}

		if ((trackFilepaths != null) && (trackFilepaths.size() > 0))
		{
			TrackList trackList = createTracklist(trackFilepaths, new File(playlistFilepath).getParentFile());

			if (trackList != null)
			{
				MediaPlayerHelper.getInstance().setCurrentTrackList(trackList, 0, true, true);
			}
		}
	}

	/**
	 * Wraps the tracks in a LIBRARY_TRACKS track list with the given root directory; null or empty
	 * input gives null.
	 */
	private static synchronized TrackList createTracklist(final List<ITrackInformation> tracks, final File trackRoot)
	{
		if ((tracks != null) && !tracks.isEmpty())
		{
			return new TrackList("Tracklist from Library selection", TrackListType.LIBRARY_TRACKS, tracks, trackRoot);
		}

		else
		{
			return null;
		}
	}

	/**
	 * Builds a track list from every row whose data is a track, in row order; rows holding other
	 * data are skipped.
	 */
	private synchronized TrackList createTracklist()
	{
		final ArrayAdapter<LibraryListItem> adapter =
				(ArrayAdapter<LibraryListItem>) listViewItems.getAdapter();

		final List<ITrackInformation> tracks = new ArrayList<ITrackInformation>(adapter.getCount());

		for (int i = 0; i < adapter.getCount(); i++)
		{
			if (adapter.getItem(i).getData() instanceof ITrackInformation)
			{
				tracks.add((ITrackInformation) adapter.getItem(i).getData());
			}
		}

		final Object[] modeAndSelection = getModeAndSelection();

		// A track root is given only for an open playlist, as the playlist file's parent
		// directory, so data "a/b.m3u" gives "a"; for any other list it is null.
		return createTracklist(
				tracks,
				modeAndSelection[0] != LibraryMode.PLAYLISTS ||
								!(modeAndSelection[1] instanceof LibraryListItem) ||
								((LibraryListItem) modeAndSelection[1]).getMode() != LibraryMode.PLAYLISTS ?
						null :
						new File((String) ((LibraryListItem) modeAndSelection[1]).getData()).getParentFile());
	}

	public synchronized LibraryListItem getSelection()
	{
		return selectionPerMode.get(currentMode);
	}

	/**
	 * Reads the mode and its selection under one lock, so both come from the same state; index 0
	 * is the LibraryMode and index 1 the LibraryListItem or null.
	 */
	public synchronized Object[] getModeAndSelection()
	{
		return new Object[]
		{ currentMode, getSelection() };
	}

	/**
	 * Makes the same map choice as storeFilter, so it returns the filter for the list level now
	 * shown.
	 */
	private synchronized String getFilterText()
	{
		final Map<LibraryMode, String> filterPerMode =
				selectionPerMode.get(currentMode) == null ?
						filterPerModeForMainList :
						filterPerModeForSubList;

		return filterPerMode.get(currentMode);
	}

	/**
	 * Puts the stored filter for the current mode and level into the search box, or empties the
	 * box when none is stored.
	 */
	private synchronized void updateFilterText()
	{
		final Map<LibraryMode, String> filterPerMode =
				selectionPerMode.get(currentMode) == null ?
						filterPerModeForMainList :
						filterPerModeForSubList;

		String filter = filterPerMode.get(currentMode);

		try
		{
			// Any exception from ending a batch edit is ignored, so the text is still set.
			editTextViewSearch.endBatchEdit();
		}
		catch (Exception e)
		{
			// do nothing
		}

		if (filter != null)
		{
			editTextViewSearch.setText(filter);
		}

		else
		{
			editTextViewSearch.setText("");
		}
	}

	/**
	 * Starts the load of the list on a new thread. Mode and selection are read here, before the
	 * thread starts, so later changes to either do not alter this load. A progress dialog is
	 * created only when a playlist is being opened; a PreprocessingPlayListLoadRunnable for it is
	 * posted to the UI thread, and the same dialog is handed to the load runnable.
	 */
	private synchronized void retrieveLibraryItems(final ListView listView,
			final LibraryListItem previousSelection,
			final Runnable libraryUpdatePostProcessing1,
			final Runnable libraryUpdatePostProcessing2)
	{
		final AbstractMusicPlayerEliteActivity activity = AbstractMusicPlayerEliteActivity.getInstance();
		final Object[] modeAndSelection = getModeAndSelection();
		final LibraryMode mode = (LibraryMode) modeAndSelection[0];
		final LibraryListItem selection = (LibraryListItem) modeAndSelection[1];

		final ProgressDialog dialog;

		if ((currentMode == LibraryMode.PLAYLISTS) && (selection != null))
		{
			dialog = new ProgressDialog(activity);

		}

		else
		{
			dialog = null;
		}

		if (dialog != null)
		{
			activity.runOnUiThread(new PreprocessingPlayListLoadRunnable(this, dialog));
		}

		// The load runnable is wrapped in a SafeRunnable before the thread runs it.
		Thread thread = new Thread(new SafeRunnable(AbstractMusicPlayerEliteActivity.getInstance(),
				new LibraryRetrieveLibraryItemsInternalRunnable(this, listView, previousSelection, libraryUpdatePostProcessing1, libraryUpdatePostProcessing2, dialog, mode, selection)));

		thread.start();
	}

	/**
	 * Builds the list adapter. getView inflates a new row on each call and picks its layout from
	 * the row's track and the player state.
	 */
	private ArrayAdapter<LibraryListItem> createAdapter(final List<LibraryListItem> items)
	{
		final ArrayAdapter<LibraryListItem> itemsAdapter =
				new ArrayAdapter<LibraryListItem>(
						AbstractMusicPlayerEliteActivity.getInstance(),
						R.layout.list_item_artist_album_genre_etc_alt1, items)
				{
					@Override
					public View getView(final int position, final View convertView,
							final ViewGroup parent)

					{
						try
						{
							final LibraryListItem holder = items.get(position);

							final Object itemData = holder.getData();

							final LibraryMode itemMode = holder.getMode();

							final ITrackInformation track =
									itemData instanceof ITrackInformation ?
											(ITrackInformation) itemData :
											null;

							// Even rows use alt1 and odd rows alt2, so position 3 gets alt2; the
							// checks below can replace this layout.
							int rowId = position % 2 == 0 ?
									R.layout.list_item_artist_album_genre_etc_alt1 :
									R.layout.list_item_artist_album_genre_etc_alt2;

							// Tracks for which skipTrack returns true use the cannot-play layout.
							if ((track != null) && track.skipTrack())
							{
								rowId = R.layout.list_item_artist_album_genre_etc_cannot_play;
							}

							final Object[] currentTrackAndPlayingStatus =
									MediaPlayerHelper.getInstance().getCurrentTrackAndPlayingModeDynamic();

							final ITrackInformation currentTrack = (ITrackInformation) currentTrackAndPlayingStatus[0];

							final Boolean trackPlaying = (((PlayMode) currentTrackAndPlayingStatus[1]) == PlayMode.PLAYING);

							// The row of the player's current track uses the play layout while
							// playing and the pause layout in any other play mode; this check
							// comes last, so it wins over the cannot-play layout.
							if ((track != null) && track.isSameTrackAs(currentTrack))
							{
								rowId = trackPlaying ?
										R.layout.list_item_artist_album_genre_etc_play :
										R.layout.list_item_artist_album_genre_etc_pause;
							}

							final LayoutInflater inflater =
									AbstractMusicPlayerEliteActivity.getInstance().getLayoutInflater();

							final View row = inflater.inflate(rowId, parent, false);

							final CheckBox checkBoxItemSelection =
									(CheckBox) row.findViewById(R.id.checkBoxItemSelection);

							// Both tags start as the position; the row tag is replaced by the item
							// at the end, while the checkbox keeps the position that the listener
							// below reads.
							row.setTag(position);
							checkBoxItemSelection.setTag(position);

							// Checkbox changes go to processItemClick with the row position; a
							// missing tag is ignored.
							OnCheckedChangeListener onCheckedChangeListener = new OnCheckedChangeListener()
							{

								@Override
								public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
								{
									final Integer pos = (Integer) buttonView.getTag();

									if (pos != null)
									{
										processItemClick(pos, isChecked);
									}
								}
							};

							RelativeLayout relativeLayoutCheckContainer = (RelativeLayout) row.findViewById(R.id.relativeLayoutCheckContainer);

							// The check container starts hidden; for track rows populateTrackItem
							// receives it along with the edit mode state and the selection list.
							relativeLayoutCheckContainer.setVisibility(View.GONE);

							TextView textViewTrackIndex = (TextView) row.findViewById(R.id.textViewTrackIndex);

							final TextView textViewMainTextItem = (TextView) row.findViewById(R.id.textViewMainTextItem);
							final TextView textViewSubTextItem = (TextView) row.findViewById(R.id.textViewSubTextItem);

							// Rows are numbered from 1, so position 0 shows "1.".
							textViewTrackIndex.setText((position + 1) + ".");

							// Track rows are filled by the library helper. For artists, albums and
							// genres the item data goes on top and the display text below; for
							// folders and playlists the display text goes on top and the path
							// below.
							if (itemData instanceof ITrackInformation)
							{
								MediaLibraryHelper.getInstance().populateTrackItem(true,
										(ITrackInformation) itemData,
										row,
										textViewMainTextItem,
										textViewSubTextItem,
										relativeLayoutCheckContainer,
										checkBoxItemSelection,
										playlistEditModeActive(),
										selectedPlaylistItemsIndices,
										position,
										onCheckedChangeListener);
							}
							else if (itemMode == LibraryMode.ARTISTS)
							{
								final String artistName = (String) itemData;

								textViewMainTextItem.setText(artistName);

								textViewSubTextItem.setText(holder.getDisplayText());
							}

							else if (itemMode == LibraryMode.ALBUMS)
							{
								final IAlbumInformation albumInformation = (AlbumInformation) itemData;

								textViewMainTextItem.setText(albumInformation.toString());

								textViewSubTextItem.setText(holder.getDisplayText());
							}

							else if (itemMode == LibraryMode.GENRES)
							{
								final String genre = (String) itemData;

								textViewMainTextItem.setText(genre);

								textViewSubTextItem.setText(holder.getDisplayText());

							}

							else if (itemMode == LibraryMode.FOLDERS)
							{
								final String folderPath = (String) itemData;

								textViewMainTextItem.setText(holder.getDisplayText());

								textViewSubTextItem.setText(folderPath);

							}

							else if (itemMode == LibraryMode.PLAYLISTS)
							{
								final String playlistPath = (String) itemData;

								textViewMainTextItem.setText(holder.getDisplayText());

								textViewSubTextItem.setText(playlistPath);
							}

							row.setTag(holder);

							return row;
						}

						catch (Exception ex)
						{
							// On any error the exception is reported and null is returned for the
							// row.
							AbstractMusicPlayerEliteActivity.handleException(ex);

							return null;
						}

					}
				};

		return itemsAdapter;
	}

	/**
	 * Set in onCreateView; holds the fragment whose view was created last.
	 */
	private static PageLibrary INSTANCE;

	public static PageLibrary getInstance()
	{
		return INSTANCE;
	}

	/**
	 * A started track scrolls the list to it; a play state change redraws the rows so the play and
	 * pause layouts follow.
	 */
	@Override
	public synchronized void eventOccurred(final EventType eventType, final Object oldValue, final Object newValue)
	{
		if ((eventType == EventType.TRACK_START_EVENT))
		{
			scrollToPlayingSong();
		}

		else if (eventType == EventType.PLAY_STATUS_CHANGE)
		{
			((ArrayAdapter<LibraryListItem>) listViewItems.getAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * Only lists of tracks are searched, meaning the SONGS list or the contents of a drilled-in
	 * item. When the player is playing or paused, the list scrolls to the first row whose track
	 * isSameTrackAs the current one. Any exception here, including a cast of row data that is not
	 * a track, goes to handleException.
	 */
	public synchronized void scrollToPlayingSong()
	{
		try
		{
			if ((currentMode == LibraryMode.SONGS) ||
					(selectionPerMode.get(currentMode) != null))
			{
				if (listViewItems.getCount() != 0)
				{
					final MediaPlayerHelper helper = MediaPlayerHelper.getInstance();

					ITrackInformation trackPlaying =
							((helper.getPlayMode() == PlayMode.PLAYING)
									|| helper.getPlayMode() == PlayMode.PAUSED)
											? helper.getCurrentTrackDynamic() :
											null;

					if (trackPlaying != null)
					{
						final ArrayAdapter<LibraryListItem> adapter = (ArrayAdapter<LibraryListItem>) listViewItems.getAdapter();

						for (int i = 0; i < adapter.getCount(); i++)
						{
							final LibraryListItem item = adapter.getItem(i);

							ITrackInformation track = (ITrackInformation) item.getData();

							if (trackPlaying.isSameTrackAs(track))
							{
								scrollToPosition(listViewItems, i, false);

								break;
							}
						}
					}
				}
			}
		}

		catch (Exception ex)
		{
			AbstractMusicPlayerEliteActivity.handleException(ex);
		}
	}

	/**
	 * When the library reports new items and the open playlist's path is among the playlist paths
	 * found, the playlist is closed through removeSelection, which shows the playlist list again;
	 * in every other case the current list is reloaded.
	 */
	@Override
	public synchronized void itemsUpdated(final Collection<ITrackInformation> addedTracks, final List<String> playlistPathsFound)
	{
		if (playlistEditModeActive() && (playlistPathsFound.size() > 0) && (currentPlaylistPath != null) && (playlistPathsFound.contains(currentPlaylistPath)))
		{
			removeSelection();
		}

		else
		{
			rereadLibrary();
		}
	}

	/**
	 * Rebuilds the playlist tracks and the searchable items from currentLibraryItems. Tracks are
	 * built only when the list shows tracks, inside a drilled-in item or in SONGS mode. Items that
	 * already are PlayListEntry objects are kept and others are wrapped; one non-track item prints
	 * a stack trace and makes the whole result null.
	 */
	private synchronized void buildPlaylistTracks()
	{
		// The three fields are read once, so the rest works on one consistent set of values.
		final LibraryListItem selection = getSelection();
		final List<LibraryListItem> items = currentLibraryItems;
		final LibraryMode mode = currentMode;

		final List<PlayListEntry> playlistTracks;

		if (((selection != null) || (mode == LibraryMode.SONGS)) && (items != null) && !items.isEmpty())
		{
			List<PlayListEntry> trackInformations =
					new ArrayList<PlayListEntry>(items.size());

			for (LibraryListItem item : items)
			{
				if (!(item.getData() instanceof ITrackInformation))
				{
					new ClassCastException(item.getData() + " cannot be casted to ITrackInformation").printStackTrace();

					trackInformations = null;

					break;
				}

				else
				{
					final ITrackInformation track = (ITrackInformation) item.getData();

					if (track.isPlayListEntry())
					{
						trackInformations.add((PlayListEntry) track);
					}

					else
					{
						trackInformations.add(new PlayListEntry(track));
					}

				}
			}

			playlistTracks = trackInformations;
		}

		else
		{
			playlistTracks = null;
		}

		this.playlistTracks = playlistTracks;

		// Searchable items are a copy of the current list in every mode, or the shared empty list
		// when there is no list.
		searchableItems = items != null ? new ArrayList<ISearchableItem>(items) : Collections.EMPTY_LIST;
	}

	@Override
	public synchronized List<PlayListEntry> getTracks()
	{
		// Tracks of the shown list as last built by buildPlaylistTracks, or null; the save prompts
		// write these to the playlist file.
		return playlistTracks;
	}

	@Override
	public synchronized String getCurrentPlayListPath()
	{
		return currentPlaylistPath;
	}

	public synchronized boolean isPlaylistChangesMade()
	{
		return playlistChangesMade;
	}

	public synchronized void setPlaylistChangesMade(final boolean playlistChangesMade)
	{
		this.playlistChangesMade = playlistChangesMade;
	}

	/**
	 * Clears both the top-level and drilled-in filters of the current mode. The list reloads when
	 * forceReread is true or a filter was set, and the result tells whether any filter was
	 * cleared; with only a top-level filter "rock" set, both entries become null and true is
	 * returned.
	 */
	public synchronized boolean clearFilters(final boolean forceReread)
	{
		String filter = null;
		boolean reread = false;

		// The new value is always null, so comparing with != is enough; an absent entry counts as
		// no filter.
		if (filterPerModeForMainList.get(currentMode) != filter)
		{
			filterPerModeForMainList.put(currentMode, filter);

			reread = true;
		}

		if (filterPerModeForSubList.get(currentMode) != filter)
		{
			filterPerModeForSubList.put(currentMode, filter);

			reread = true;
		}

		if (forceReread || reread)
		{
			acknowledgeModeChange(true);
		}

		return reread;
	}

	/**
	 * Goes back from a drilled-in item to its mode's top-level list, passing the item left so the
	 * reloaded list scrolls back to its row.
	 */
	private synchronized void removeSelection()
	{
		final LibraryListItem previousSelection = selectionPerMode.get(currentMode);

		selectionPerMode.remove(currentMode);

		acknowledgeModeChange(true, previousSelection);
	}

	/**
	 * Handles the back key in this order: an edited open playlist prompts to save; otherwise a
	 * filter on the shown list is cleared; otherwise a drilled-in item is left. Returns false only
	 * when none of these applies, so the caller can handle the key itself.
	 */
	public synchronized boolean handleBackButton()
	{
		boolean handled = true;

		final AbstractMusicPlayerEliteActivity activity = AbstractMusicPlayerEliteActivity.getInstance();

		if (playlistEditModeActive() && playlistChangesMade && (currentPlaylistPath != null) && (currentPlaylistPath.length() > 0))
		{
			final List<PlayListEntry> tracks = getTracks();

			final File file = new File(currentPlaylistPath);

			final Runnable saveFileRunnable = new SavePlaylistOnExitInternalRunnable(this, tracks, file);

			final Runnable removeSelectionRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					removeSelection();
				}
			};

			// Yes runs the save runnable, built here without an exit action; the two remaining
			// callbacks both close the playlist through removeSelection without saving.
			activity.showDialog(R.string.do_you_want_to_save_changes_to_playlist,
					activity.getString(R.string.save_changes_to) +
							" : " +
							file.getName() +
							" (" +
							file.getAbsolutePath() +
							")",
					R.string.yes,
					R.string.no,
					saveFileRunnable,
					removeSelectionRunnable,
					removeSelectionRunnable);
		}

		else
		{
			final LibraryListItem selection = selectionPerMode.get(currentMode);

			final Map<LibraryMode, String> filterPerMode =
					selection == null ?
							filterPerModeForMainList :
							filterPerModeForSubList;

			String filter = filterPerMode.get(currentMode);

			// An empty filter string counts as none, so the next step is reached.
			if ((filter != null) && (filter.length() > 0))
			{
				filterPerMode.put(currentMode, null);

				acknowledgeModeChange(true);
			}

			else if (selection != null)
			{
				removeSelection();
			}

			else
			{
				handled = false;
			}
		}

		return handled;
	}

	/**
	 * Runs exitRunnable, offering to save first when an edited playlist is open. In the prompt,
	 * yes runs the save runnable that holds exitRunnable, and the other two callbacks run
	 * exitRunnable without saving. Without edits exitRunnable is posted to the UI thread.
	 */
	public synchronized void handleExit(final Runnable exitRunnable)
	{
		final AbstractMusicPlayerEliteActivity activity = AbstractMusicPlayerEliteActivity.getInstance();

		if (playlistEditModeActive() && playlistChangesMade && (currentPlaylistPath != null) && (currentPlaylistPath.length() > 0))
		{
			final List<PlayListEntry> tracks = getTracks();

			final File file = new File(currentPlaylistPath);

			final Runnable saveFileRunnable = new SavePlaylistOnExitInternalRunnable(this, tracks, file, exitRunnable);

			activity.showDialog(R.string.do_you_want_to_save_changes_to_playlist,
					activity.getString(R.string.save_changes_to) +
							" : " +
							file.getName() +
							" (" +
							file.getAbsolutePath() +
							")",
					R.string.yes,
					R.string.no,
					saveFileRunnable,
					exitRunnable,
					exitRunnable);
		}

		else
		{
			activity.runOnUiThread(exitRunnable);
		}
	}

	public synchronized void savePlaylistOnExitInternal(final List<PlayListEntry> tracks, final File file)
	{
		// The PLS, M3U and M3U8 flags come from the library helper's checks on the file.
		PlaylistHelper.getInstance().savePlayListTo(file,
				tracks,
				MediaLibraryHelper.isPLSPlaylist(file),
				MediaLibraryHelper.isM3UPlaylist(file),
				MediaLibraryHelper.isM3U8Playlist(file), true);
	}

	@Override
	public synchronized List<ISearchableItem> getSearchableItems()
	{
		return searchableItems;
	}

	/**
	 * Scrolls to the row of an item chosen from the searchable items. Rows are matched by
	 * identity, not equals; getSearchableItems holds references to the same item objects that
	 * currentLibraryItems held when it was built.
	 */
	@Override
	public synchronized void searchableItemSelected(final ISearchableItem item)
	{
		final List<LibraryListItem> items = currentLibraryItems;

		if ((items == null) || (items.size() <= 0))
		{
			return;
		}

		for (int index = 0; index < items.size(); index++)
		{
			final LibraryListItem currentItem = items.get(index);

			if (item == currentItem)
			{
				if (currentItem != null && currentLibraryItems.size() == items.size())
				{
					try
					{
						scrollToPosition(listViewItems, index, false);
					}

					catch (Exception ex)
					{
						AbstractMusicPlayerEliteActivity.handleException(ex);
					}
				}

				break;
			}
		}
	}

	/**
	 * Scrolls to the given index when it is below the row count; a null index is ignored.
	 */
	@Override
	public void gotoIndexSelected(final Integer index)
	{
		if (index != null)
		{
			if (listViewItems != null && listViewItems.getCount() > index)
			{
				try
				{
					scrollToPosition(listViewItems, index, false);
				}

				catch (Exception ex)
				{
					AbstractMusicPlayerEliteActivity.handleException(ex);
				}
			}
		}
	}

	/**
	 * Scrolls on the UI thread. Focus is cleared only when the seek bar did not cause the scroll,
	 * so a seek bar drag keeps its focus. setSelection is posted to the list, so it runs after
	 * work already queued for the list, such as laying out a newly set adapter; exceptions are
	 * ignored.
	 */
	protected static void scrollToPosition(final ListView listView, final int index, final boolean isCausedBySeekbar)
	{
		AbstractMusicPlayerEliteActivity.getInstance().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (!isCausedBySeekbar)
					{
						listView.clearFocus();
					}

					listView.post(new Runnable()
					{
						@Override
						public void run()
						{
							listView.setSelection(index);
						}
					});
				}

				catch (Exception e)
				{
					// do nothing...
				}
			}
		});
	}

	/**
	 * Disables the activity's controls and shows an indeterminate progress dialog while a playlist
	 * loads; retrieveLibraryItemsInternal dismisses a dialog it receives and calls
	 * enableEverything after a PLAYLISTS load.
	 */
	public synchronized void preprocessingPlayListLoad(final AbstractMusicPlayerEliteActivity activity,
			final ProgressDialog dialog)
	{
		activity.disableEverything();

		activity.showIndeterminateProgress(dialog,
				activity.getString(R.string.loading_playlist),
				activity.getString(R.string.loading_playlist) + "...");
	}

	/**
	 * Loads the list for the mode and selection captured by retrieveLibraryItems and updates every
	 * label and control that depends on it. The helper is asked for items with the current level's
	 * filter, the count label and description are set per mode, and a new adapter is installed.
	 * The dialog is dismissed in every case, then the two post-processing runnables run in order,
	 * and PLAYLISTS loads enable the controls again.
	 */
	public synchronized void retrieveLibraryItemsInternal(final ListView listView,
			final LibraryListItem previousSelection,
			final Runnable libraryUpdatePostProcessing1,
			final Runnable libraryUpdatePostProcessing2,
			final AbstractMusicPlayerEliteActivity activity,
			final ProgressDialog dialog, final LibraryMode mode, final LibraryListItem selection)
	{
		try
		{
			final Map<LibraryMode, String> filterPerMode =
					selection == null ?
							filterPerModeForMainList :
							filterPerModeForSubList;

			final String filter = filterPerMode.get(mode);

			// The filter is trimmed and lower-cased with Locale.US, so " Rock " becomes "rock"; no
			// filter gives the empty string.
			final String filterText =
					filter != null ?
							filter.trim().toLowerCase(Locale.US) : "";

			// The description bar only appears inside a drilled-in item.
			linearLayoutLibraryListDescription.setVisibility(selection == null ? View.GONE : View.VISIBLE);

			currentLibraryItems = MediaLibraryHelper.getInstance().getLibraryList(mode, filterText, selection);

			// Playlist tracks and searchable items are rebuilt right after the items change.
			buildPlaylistTracks();

			// A null result means the selected item could not be listed. The selection is dropped
			// and the top-level list is loaded instead, with the failed item passed on so the new
			// list scrolls to its row. The post-processing runnables move to that new load; the
			// return skips them here, while finally still dismisses the dialog.
			if (currentLibraryItems == null)
			{
				selectionPerMode.put(currentMode, null);

				retrieveLibraryItems(listViewItems, selection, libraryUpdatePostProcessing1, libraryUpdatePostProcessing2);

				return;
			}

			else
			{
				switch (mode)
				{
					case ARTISTS:
					{
						// Top-level lists count their groups and drilled-in lists count songs; the
						// singular string is used only for a count of exactly 1.
						if (selection == null)
						{
							textViewItemCount.setText(currentLibraryItems.size()
									+ " "
									+ activity.getString(currentLibraryItems.size() == 1 ?
											R.string.artist_lowercase :
											R.string.artists_lowercase));
						}

						else
						{
							textViewItemCount.setText(currentLibraryItems.size()
									+ " "
									+ activity.getString(currentLibraryItems.size() == 1 ?
											R.string.song_lowercase :
											R.string.songs_lowercase));
						}

						textViewLibraryListDescription.setText(selection == null ?
								"" :
								activity.getString(R.string.artist) + " : " + selection.getData().toString());

						// Checked positions from an earlier list do not fit the new one, so the
						// group modes clear them; SONGS and an open playlist keep them.
						selectedPlaylistItemsIndices.clear();

						break;
					}

					case ALBUMS:
					{
						if (selection == null)
						{
							textViewItemCount.setText(currentLibraryItems.size()
									+ " "
									+ activity.getString(currentLibraryItems.size() == 1 ?
											R.string.album_lowercase :
											R.string.albums_lowercase));
						}

						else
						{
							textViewItemCount.setText(currentLibraryItems.size()
									+ " "
									+ activity.getString(currentLibraryItems.size() == 1 ?
											R.string.song_lowercase :
											R.string.songs_lowercase));
						}

						textViewLibraryListDescription.setText(selection == null ?
								"" :
								activity.getString(R.string.album) + " : " + selection.getData().toString());

						selectedPlaylistItemsIndices.clear();
						break;
					}

					case SONGS:
					{
						textViewItemCount.setText(currentLibraryItems.size()
								+ " "
								+ activity.getString(currentLibraryItems.size() == 1 ?
										R.string.song_lowercase :
										R.string.songs_lowercase));

						break;
					}

					case GENRES:
					{
						if (selection == null)
						{
							textViewItemCount.setText(currentLibraryItems.size()
									+ " "
									+ activity.getString(currentLibraryItems.size() == 1 ?
											R.string.genre_lowercase :
											R.string.genres_lowercase));
						}

						else
						{
							textViewItemCount.setText(currentLibraryItems.size()
									+ " "
									+ activity.getString(currentLibraryItems.size() == 1 ?
											R.string.song_lowercase :
											R.string.songs_lowercase));
						}

						textViewLibraryListDescription.setText(selection == null ?
								"" :
								activity.getString(R.string.genre) + " : " + selection.getData().toString());

						selectedPlaylistItemsIndices.clear();

						break;
					}

					case FOLDERS:
					{
						if (selection == null)
						{
							textViewItemCount.setText(currentLibraryItems.size()
									+ " "
									+ activity.getString(currentLibraryItems.size() == 1 ?
											R.string.folder_lowercase :
											R.string.folders_lowercase));
						}

						else
						{
							textViewItemCount.setText(currentLibraryItems.size()
									+ " "
									+ activity.getString(currentLibraryItems.size() == 1 ?
											R.string.song_lowercase :
											R.string.songs_lowercase));

							// The favourites folder shows its display text with its data; any
							// other folder shows its name and absolute path.
							if (selection == LibraryListItem.FAVOURITES_FOLDER)
							{
								textViewLibraryListDescription.setText(selection.getDisplayText() + " (" + selection.getData() + ")");
							}

							else
							{
								File folder = new File(selection.getData().toString());

								textViewLibraryListDescription.setText(activity.getString(R.string.folder) + " : " + folder.getName() + " (" + folder.getAbsolutePath() + ")");
							}

						}

						selectedPlaylistItemsIndices.clear();

						break;
					}

					case PLAYLISTS:
					{
						if (selection == null)
						{
							textViewItemCount.setText(currentLibraryItems.size()
									+ " "
									+ activity.getString(currentLibraryItems.size() == 1 ?
											R.string.playlist_lowercase :
											R.string.playlists_lowercase));

							// At the playlist list nothing is open, so the path and change flag
							// are reset and the edit controls hidden.
							this.currentPlaylistPath = null;

							this.playlistChangesMade = false;

							linearlayoutPlaylistControls.setVisibility(View.GONE);
							seekbarMovePlaylistTracks.setVisibility(View.GONE);

							linearLayoutLibraryFilter.setVisibility(View.GONE);
							linearLayoutPlaylistEditButtons.setVisibility(View.INVISIBLE);

							selectedPlaylistItemsIndices.clear();
						}

						else
						{
							textViewItemCount.setText(currentLibraryItems.size()
									+ " "
									+ activity.getString(currentLibraryItems.size() == 1 ?
											R.string.song_lowercase :
											R.string.songs_lowercase));

							// Opening a playlist records its path for saving and shows the move
							// controls and edit buttons, while the filter bar stays hidden.
							this.currentPlaylistPath = (String) selection.getData();

							File file = new File(selection.getData().toString());

							textViewLibraryListDescription.setText(activity.getString(R.string.playlist) + " : " + file.getName() + " (" + file.getAbsolutePath() + ")");

							linearlayoutPlaylistControls.setVisibility(View.VISIBLE);
							seekbarMovePlaylistTracks.setVisibility(View.VISIBLE);

							linearLayoutLibraryFilter.setVisibility(View.GONE);
							linearLayoutPlaylistEditButtons.setVisibility(View.VISIBLE);

						}

						break;
					}

					default:
					{
						break;
					}
				}

				// An empty, unfiltered list outside PLAYLISTS and the favourites folder gets a
				// hint instead of a count. The hint text is added only when the library itself is
				// not empty; otherwise the label is left blank.
				if ((mode != LibraryMode.PLAYLISTS) && (filterText.length() == 0) && (currentLibraryItems.size() == 0) && (selection != LibraryListItem.FAVOURITES_FOLDER))
				{
					StringBuilder builder = new StringBuilder();

					if (!MediaLibraryHelper.getInstance().isEmpty())
					{
						builder.append(activity.getString(R.string.songs_may_be_hidden));
					}

					textViewItemCount.setText(builder.toString());
				}

				// Every load installs a fresh adapter over the new item list.
				final ArrayAdapter<LibraryListItem> itemsAdapter = createAdapter(currentLibraryItems);
				listView.setAdapter(itemsAdapter);

				final LibraryListItem currentSelection = selectionPerMode.get(currentMode);

				// After an item is left, the new list scrolls to the first row whose display text
				// equals that item's.
				if ((currentSelection == null) && (previousSelection != null))
				{
					for (int i = 0; i < itemsAdapter.getCount(); i++)
					{
						if (itemsAdapter.getItem(i).getDisplayText().equals(previousSelection.getDisplayText()))
						{
							scrollToPosition(listView, i, false);

							break;
						}
					}
				}
			}
		}

		catch (Exception ex)
		{
			AbstractMusicPlayerEliteActivity.handleException(ex);
		}

		finally
		{
			if (dialog != null)
			{
				MediaLibraryHelper.dismissProgress(activity, dialog);
			}
		}

		// Post-processing runs after the dialog is dismissed, also when the load threw.
		if (libraryUpdatePostProcessing1 != null)
		{
			libraryUpdatePostProcessing1.run();
		}

		if (libraryUpdatePostProcessing2 != null)
		{
			libraryUpdatePostProcessing2.run();
		}

		// For an open playlist the seek bar range and tracks are refreshed without marking edits;
		// enableEverything runs after any PLAYLISTS load, ending the disabled state set by
		// preprocessingPlayListLoad.
		if ((currentMode == LibraryMode.PLAYLISTS))
		{
			if (selection != null)
			{
				this.acknowlegdePlaylistChanges(false);
			}

			activity.enableEverything();
		}
	}

	/**
	 * Sorting is offered for the SONGS list and for items drilled into in any mode but PLAYLISTS;
	 * top-level group lists and open playlists report false.
	 */
	@Override
	public boolean isCurrentlySortable()
	{
		return (currentMode == LibraryMode.SONGS) ||
				(currentMode != LibraryMode.PLAYLISTS && getSelection() != null);
	}

	/**
	 * Resorts the shown items through the library helper with the default sort, then rebuilds the
	 * tracks and searchable items and redraws the rows from the same item list.
	 */
	@Override
	public void resortList()
	{
		// by default when resorting make default sort true
		MediaLibraryHelper.getInstance().sortLibraryList(true, currentMode, getSelection(), currentLibraryItems);

		buildPlaylistTracks();

		((ArrayAdapter<LibraryListItem>) listViewItems.getAdapter()).notifyDataSetChanged();

	}

}
