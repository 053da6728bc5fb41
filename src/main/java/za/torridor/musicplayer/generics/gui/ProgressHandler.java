/*
 * Drives a ProgressBar in fixed steps. Callers call reset to show the bar at zero, tick once per
 * unit of work, and complete to fill and hide it. Each tick adds the increment up to the maximum,
 * unless all ticks are being ignored or a count of leading ticks is still being skipped.
 */
package za.torridor.musicplayer.generics.gui;

import android.view.View;
import android.widget.ProgressBar;

public class ProgressHandler
{
	ProgressBar progressBar;
	int progressMax;
	int progressIncrement;
	int numberOfTicksToIgnore;
	boolean ignoreAllTicks;
	
	public ProgressHandler(ProgressBar progressBar, int progressIncrement)
	{
		this(progressBar, progressIncrement, 100);
	}
	
	private ProgressHandler(ProgressBar progressBar, int progressIncrement, int progressMax)
	{
		this.progressBar = progressBar;
		// A non-positive increment becomes 1, so each counted tick moves the bar.
		this.progressIncrement = (progressIncrement<=0) ? 1 : progressIncrement;
		setProgressMax(progressMax);		
		numberOfTicksToIgnore = 0;
		ignoreAllTicks = false;
	}
	
	public void setNumberOfTicksToIgnore(int numberOfTicksToIgnore)
	{
		if (numberOfTicksToIgnore>=0)
		{
			this.numberOfTicksToIgnore = numberOfTicksToIgnore;
		}
		else
		{
			this.numberOfTicksToIgnore = 0;
		}
	}
	
	public void setIgnoreAllTicks(boolean ignoreAllTicks)
	{
		this.ignoreAllTicks = ignoreAllTicks;
	}
	
	public void show()
	{
		progressBar.setVisibility(View.VISIBLE);
		progressBar.invalidate();
	}

	public void hide()
	{
		progressBar.setVisibility(View.INVISIBLE);
		progressBar.invalidate();
	}
	
	public void tick()
	{
		// Example: with increment 10 and two ticks to ignore, the first two ticks only count down
		// to 0, and the third moves the bar from 0 to 10.
		if (!ignoreAllTicks)
		{
			if (numberOfTicksToIgnore>0)
			{
				numberOfTicksToIgnore--;
			}
			else
			{
				if (progressBar!=null)
				{
					// Once the maximum is reached, further ticks do nothing, and setProgress
					// clamps the last step, so 95 plus 10 shows 100.
					if (progressBar.getProgress()<progressMax)
					{
						int resultingProgress = progressBar.getProgress() + progressIncrement;
						setProgress(resultingProgress);
					}
				}	
			}
		}
	}

	public void complete()
	{
		if (progressBar!=null)
		{
			progressBar.setProgress(100);
		}
		// Clearing the ignore flag here and in reset lets the next run count ticks again.
		setIgnoreAllTicks(false);
		hide();		
	}
	
	public void reset()
	{
		if (progressBar!=null)
		{
			progressBar.setProgress(0);
		}
		setIgnoreAllTicks(false);
		show();		
	}
	
	public void setProgress(int progress)
	{
		final int progressActual;
		if (progress>progressMax)
		{
			progressActual = progressMax;
		}
		else
		{
			progressActual = progress;
		}
		progressBar.setProgress(progressActual);
	}
	
	public void reset(int progressIncrement)
	{
		reset(progressIncrement, 100);
	}
	
	public void reset(int progressIncrement, int progressMax)
	{
		reset();
		setProgressIncrement(progressIncrement);
	}
	
	public void setProgressIncrement(int progressIncrement)
	{
		this.progressIncrement = (progressIncrement<=0) ? 1 : progressIncrement;
	}
	
	public void setProgressMax(int progressMax)
	{
		// A non-positive maximum falls back to 100 through one recursive call.
		if (progressMax>0)
		{
			this.progressMax = progressMax;
			progressBar.setMax(progressMax);
		}
		else
		{
			setProgressMax(100);
		}
	}
	
	public int getProgressMax()
	{
		return progressMax;
	}
	
}
