package za.torridor.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import za.torridor.musicplayer.generics.TabHelper;

public class StartTest extends AppTestBase
{
	@Test
	public void startsWithTheFourPages() throws Exception
	{
		startApp();
		assertEquals(4, activity.getViewPager().getAdapter().getCount());
		assertEquals("Library", activity.getViewPager().getAdapter().getPageTitle(TabHelper.LIBRARY_INDEX).toString());
		assertTrue(activity.isLibraryActive());
	}
}
