package za.torridor.musicplayer.generics;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Serves the tab pages of TabHelper to the main pager, titled from the tab-title array.
 */
public class MusicPlayerPagerAdapter extends FragmentPagerAdapter
{
	public MusicPlayerPagerAdapter(final FragmentManager fragmentManager)
	{
		super(fragmentManager);
	}

	/**
	 * Called only for positions that have no fragment yet; it reads the static activity instance,
	 * so that must be set first.
	 */
	@Override
	public Fragment getItem(final int position)
	{
		return TabHelper.createTab(AbstractMusicPlayerEliteActivity.getInstance(), position);
	}

	@Override
	public int getCount()
	{
		return TabHelper.getTabCount();
	}

	@Override
	public CharSequence getPageTitle(final int position)
	{
		return TabHelper.getTabTitle(AbstractMusicPlayerEliteActivity.getInstance(), position);
	}
}// MusicPlayerPagerAdapter class
