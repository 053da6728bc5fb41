package za.torridor.musicplayer.generics;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The main pager holding the tab pages, declared in the main layout as R.id.mainPager.
 */
public class CustomViewPager extends ViewPager
{
	public CustomViewPager(final Context context)
	{
		super(context);
	}

	/**
	 * Layout inflation calls this form, so removing it breaks the pager declared in the main
	 * layout.
	 */
	public CustomViewPager(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}
}// CustomViewPager class
