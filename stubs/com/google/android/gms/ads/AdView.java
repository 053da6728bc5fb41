package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Stand-in for the ad service's banner view, which is not rebuilt here: it shows a placeholder
 * text and keeps the last request it was given.
 */
public class AdView extends TextView
{
	private AdRequest request;

	public AdView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Only keeps the request and shows fixed text; the real view fetches an ad.
	 */
	public void loadAd(final AdRequest request)
	{
		this.request = request;
		setText("Ad");
	}

	public AdRequest getRequest()
	{
		return request;
	}
}
