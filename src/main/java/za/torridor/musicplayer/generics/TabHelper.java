/*
 * Keeps a static registry of the four main tab pages by index. Each page fragment is created
 * lazily by reflection and cached in a map, so later requests return the same instance. Titles
 * come from a string array resource at the same index. The current-tab helpers read the activity
 * singleton's view pager and look its position up in that cache, so they only find pages already
 * created through createTab or createAllTabs.
 */
package za.torridor.musicplayer.generics;

import android.content.res.TypedArray;
import android.support.v4.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import za.torridor.musicplayer.R;
import za.torridor.musicplayer.activities.PageEqualizer;
import za.torridor.musicplayer.activities.PageLibrary;
import za.torridor.musicplayer.activities.PageNowPlayingOneTrackViewFragment;
import za.torridor.musicplayer.activities.PageSongList;

public class TabHelper
{

	/**
	 * These positions match the order of tabClasses below.
	 */
	public static final int NOW_PLAYING_INDEX = 0;
	public static final int SONG_LIST_INDEX = 1;
	public static final int LIBRARY_INDEX = 2;
	public static final int EQUALIZER_INDEX = 3;

	/**
	 * Cache keyed by tab index; every method that touches it is synchronized on the class.
	 */
	private static Map<Integer, AbstractMusicPlayerEliteFragment> fragmentPerId = new HashMap<>();

	private TabHelper()
	{
		super();
	}

	private static final Class<? extends Fragment>[] tabClasses;

	static
	{
		tabClasses = new Class[] { PageNowPlayingOneTrackViewFragment.class, PageSongList.class, PageLibrary.class,
				PageEqualizer.class };
	}// static block

	public static int getTabCount()
	{
		return tabClasses.length;
	}// getTabCount method

	public static synchronized void createAllTabs(final AbstractMusicPlayerEliteActivity context)
	{
		for (int i = 0; i < tabClasses.length; i++)
		{
			createTab(context, i);
		}
	}// createAllTabs method

	public static synchronized AbstractMusicPlayerEliteFragment createTab(final AbstractMusicPlayerEliteActivity context,
			final int index)
	{
		// Negative indices pass this check but fail on the array access inside the try, so the
		// catch reports them and they reach the fallback too.
		if (index < tabClasses.length)
		{
			if (fragmentPerId.containsKey(index))
				return fragmentPerId.get(index);
			try
			{
				final AbstractMusicPlayerEliteFragment fragment = (AbstractMusicPlayerEliteFragment) tabClasses[index]
						.newInstance();
				fragmentPerId.put(index, fragment);
				return fragment;
			}
			catch (final Exception e)
			{
				if (context != null)
				{
					context.handleNonFatalException(e);
				}
			}
		}// if index valid
		// Fallback for an out-of-range index or a failed instantiation; it is not cached, so each
		// such call returns a new fragment.
		return new PageNowPlayingOneTrackViewFragment();
	}// createTab method

	public static String getTabTitle(final AbstractMusicPlayerEliteActivity context, final int index)
	{
		try
		{
			// A null context throws here and lands in the catch, which then skips reporting and
			// returns an empty title.
			final TypedArray names = context.getResources().obtainTypedArray(R.array.strings_tab_titles);
			try
			{
				return names.getText(index).toString();
			}
			finally
			{
				// Recycled in finally so the typed array is released even when the index lookup
				// throws.
				names.recycle();
			}
		}
		catch (final Exception ex)
		{
			if (context != null)
			{
				context.handleNonFatalException(ex);
			}
			return "";
		}
	}// getTabTitle method

	public static synchronized Integer getCurrentTabIndex()
	{
		CustomViewPager viewPager;
		// Returns null rather than an index while the activity has no view pager.
		viewPager = AbstractMusicPlayerEliteActivity.getInstance().getViewPager();
		if (viewPager != null)
		{
			return viewPager.getCurrentItem();
		}
		else
			return null;
	}// getCurrentTabIndex method getter

	public static synchronized AbstractMusicPlayerEliteFragment getCurrentTab()
	{
		CustomViewPager viewPager;
		viewPager = AbstractMusicPlayerEliteActivity.getInstance().getViewPager();
		if (viewPager != null)
		{
			// Null when the pager's current position was never created through createTab.
			return fragmentPerId.get(viewPager.getCurrentItem());
		}
		else
			return null;
	}// getCurrentTab method getter

}// TabHelper class
