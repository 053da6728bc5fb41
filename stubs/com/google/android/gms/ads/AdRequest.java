/*
 * Only stores the values set on its Builder and hands them back through the getters.
 */
package com.google.android.gms.ads;

import android.location.Location;

import java.util.Date;

/**
 * Stand-in for an ad request of the ad service, which is not rebuilt here: it only carries the
 * targeting it was built with.
 */
public class AdRequest
{
	private final int gender;
	private final Date birthday;
	private final Location location;
	private final boolean filterAds;

	private AdRequest(final Builder builder)
	{
		gender = builder.gender;
		birthday = builder.birthday;
		location = builder.location;
		filterAds = builder.filterAds;
	}

	public int getGender()
	{
		return gender;
	}

	public Date getBirthday()
	{
		return birthday;
	}

	public Location getLocation()
	{
		return location;
	}

	public boolean isFilterAds()
	{
		return filterAds;
	}

	public static class Builder
	{
		private int gender;
		private Date birthday;
		private Location location;
		private boolean filterAds;

		public Builder setGender(final int gender)
		{
			this.gender = gender;
			return this;
		}

		public Builder setBirthday(final Date birthday)
		{
			this.birthday = birthday;
			return this;
		}

		public Builder setLocation(final Location location)
		{
			this.location = location;
			return this;
		}

		public Builder setFilterAds(final boolean filterAds)
		{
			this.filterAds = filterAds;
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest(this);
		}
	}
}
