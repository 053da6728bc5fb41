package za.torridor.musicplayer;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import za.torridor.musicplayer.generics.TabHelper;

/**
 * The README's start command: launches the app in the Robolectric host through the launcher
 * intent and saves a screenshot of each page as target/screenshot-N.png. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends AppTestBase
{
	@Test
	public void launch() throws Exception
	{
		startApp();
		for (int page = 0; page < TabHelper.getTabCount(); page++)
		{
			// No smooth scroll, so the page is already in place when drawn.
			activity.getViewPager().setCurrentItem(page, false);
			// One looper step so the new page lays out before the draw.
			waitFor(() -> true);
			final View root = activity.getWindow().getDecorView();
			// Sized to the decor view; the NATIVE graphics mode is what makes the draw render
			// pixels.
			final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			final File file = new File("target", "screenshot-" + page + ".png");
			try (FileOutputStream out = new FileOutputStream(file))
			{
				// PNG ignores the quality value; compress returns false when it cannot write.
				assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
			}
			System.out.println("Page " + page + " (" + activity.getViewPager().getAdapter().getPageTitle(page) + "): " + file.getAbsolutePath());
		}
	}
}
