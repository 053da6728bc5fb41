/*
 * Represents one track as a file path plus a shared metadata record that several track objects can
 * reference, counted through the record's use count. Attaching the record increments that count,
 * and freeData decrements it once and drops the reference, after which every metadata getter
 * returns null. Identity rests only on the file path: equals, hashCode and isSameTrackAs compare
 * paths, and compareTo falls back to the path when track numbers and display text tie. The text
 * methods build the list title, the dash-joined subtitle and the details lines from whichever
 * metadata fields are set.
 */
package za.torridor.musicplayer.generics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import za.torridor.musicplayer.R;

public class TrackInformation implements ITrackInformation
{
	private static final long serialVersionUID = 7336402931906266734L;

	/**
	 * Transient, so it is not serialized and reads back as false.
	 */
	transient boolean skipTrack = false;

	String filePath;

	/**
	 * Shared metadata record; it is null once freeData has run, which every getter below checks.
	 */
	private ILocationFreeTrackData locationFreeTrackData;

	public TrackInformation(final ILocationFreeTrackData locationFreeTrackData, final String filePath)
	{
		this.filePath = filePath;
		// Goes through the setter so that a non-null record gets its use count incremented for
		// this object.
		setLocationFreeTrackData(locationFreeTrackData);
	}// filePath constructor

	@Override
	public void freeData()
	{
		if (locationFreeTrackData != null)
		{
			// Decrements once and then drops the reference, so a second call finds null and does
			// not decrement again.
			locationFreeTrackData.decrementUseCount();
			locationFreeTrackData = null;
		}// if track information is not null
	}// freeData method

	@Override
	public void dispose()
	{
		// After this, getFilePath returns null, and equals, hashCode, isSameTrackAs and
		// getFileName all read that path, so the object should not be compared or hashed
		// afterwards.
		filePath = null;
		freeData();
	}// dispose method

	/* (non-Javadoc)
	 * @see za.torridor.musicplayer.generics.ITrackInformation#getLocationFreeTrackData() */
	@Override
	public ILocationFreeTrackData getLocationFreeTrackData()
	{
		return locationFreeTrackData;
	}

	/**
	 * @param locationFreeTrackData
	 *            the locationFreeTrackData to set
	 */
	public void setLocationFreeTrackData(final ILocationFreeTrackData locationFreeTrackData)
	{
		this.locationFreeTrackData = locationFreeTrackData;
		if (locationFreeTrackData != null)
		{
			// Only a non-null record is counted; passing null just leaves the field null.
			locationFreeTrackData.incrementUseCount();
		}// if locationFreeTrackData not null
	}// setLocationFreeTrackData method

	/* (non-Javadoc)
	 * @see za.torridor.musicplayer.generics.ITrackInformation#getAlbumInformation() */
	@Override
	public IAlbumInformation getAlbumInformation()
	{
		if (locationFreeTrackData != null)
			return locationFreeTrackData.getAlbumInformation();
		else
			return null;
	}

	/* (non-Javadoc)
	 * @see za.torridor.musicplayer.generics.ITrackInformation#getTrackName() */
	@Override
	public String getTrackName()
	{
		String title = null;
		if (locationFreeTrackData != null)
		{
			title = locationFreeTrackData.getTrackName();
		}
		return title;
	}

	/* (non-Javadoc)
	 * @see za.torridor.musicplayer.generics.ITrackInformation#getContributingArtists() */
	@Override
	public String getContributingArtists()
	{
		if (locationFreeTrackData != null)
			return locationFreeTrackData.getContributingArtists();
		else
			return null;
	}

	/* (non-Javadoc)
	 * @see za.torridor.musicplayer.generics.ITrackInformation#getGenre() */
	@Override
	public String getGenre()
	{
		if (locationFreeTrackData != null)
			return locationFreeTrackData.getGenre();
		else
			return null;
	}

	/* (non-Javadoc)
	 * @see za.torridor.musicplayer.generics.ITrackInformation#getYear() */
	@Override
	public String getYear()
	{
		if (locationFreeTrackData != null)
			return locationFreeTrackData.getYear();
		else
			return null;
	}

	/* (non-Javadoc)
	 * @see za.torridor.musicplayer.generics.ITrackInformation#getFilePath() */
	@Override
	public String getFilePath()
	{
		return filePath;
	}

	/* (non-Javadoc)
	 * @see za.torridor.musicplayer.generics.ITrackInformation#getTrackNumber() */
	@Override
	public Integer getTrackNumber()
	{
		if (locationFreeTrackData != null)
			return locationFreeTrackData.getTrackNumber();
		else
			return null;
	}

	/* (non-Javadoc)
	 * @see za.torridor.musicplayer.generics.ITrackInformation#getBitRate() */
	@Override
	public String getBitRate()
	{
		if (locationFreeTrackData != null)
			return locationFreeTrackData.getBitRate();
		else
			return null;
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object) */
	@Override
	public int compareTo(final ITrackInformation another)
	{
		// Order: identical path first, then null last, then numeric track number when both are
		// set, then display text, then path, so that two different files never compare equal.
		if (isSameTrackAs(another))
		{
			return 0;
		}
		else if (another == null)
		{
			return 1;
		}
		else
		{
			// Numeric ordering needs both numbers present; e.g. 3 against 10 returns -7, so track
			// 3 sorts first.
			if (isDataSet(getTrackNumber()) && isDataSet(another.getTrackNumber()))
			{
				// Unboxing is reached only after both isDataSet checks have confirmed non-null
				// values.
				final int trackNumber = getTrackNumber();
				final int anotherTrackNumber = another.getTrackNumber();
				if (trackNumber != anotherTrackNumber)
				{
					return trackNumber - anotherTrackNumber;
				}// if track numbers differ
			}// if both track numbers are set
			// Reached when a number is missing or both numbers are equal. The main text includes
			// any number prefix, so "3. Intro" is compared as text against "Outro".
			final int textOrder = MediaLibraryHelper.comparePossibleUnknownStrings(getMainText(), another.getMainText());
			// The path tiebreak keeps distinct files from comparing equal when their text matches.
			return textOrder != 0 ? textOrder : getFilePath().compareTo(another.getFilePath());
		}// if another object is different from this object
	}// compareTo method

	/* (non-Javadoc)
	 * @see java.lang.Object#toString() */
	@Override
	public String toString()
	{
		final StringBuilder nameBuilder = new StringBuilder();
		// E.g. number 3 and name "Intro" give "3. Intro"; with no number and no usable name, the
		// file name such as "intro.mp3" is used.
		if (isDataSet(getTrackNumber()))
		{
			nameBuilder.append(getTrackNumber());
			nameBuilder.append(". ");
		}
		if (isDataSet(getTrackName()))
		{
			nameBuilder.append(getTrackName());
		}
		else
		{
			nameBuilder.append(getFileName());
		}
		return nameBuilder.toString();
	}// toString method

	public static boolean isDataSet(final String metadata)
	{
		// Treats null, empty and the library's UNKNOWN marker as absent.
		return metadata != null && metadata.length() > 0 && !MediaLibraryHelper.UNKNOWN.equals(metadata);
	}// isDataSet method

	public static boolean isDataSet(final Integer metadata)
	{
		// Only null counts as absent, so a track number of 0 is still shown as "0. ".
		return metadata != null;
	}// isDataSet method

	/* (non-Javadoc)
	 * @see za.torridor.musicplayer.generics.ITrackInformation#isSameTrackAs(za.torridor.musicplayer.generics.ITrackInformation)
	 */
	@Override
	public boolean isSameTrackAs(final ITrackInformation otherInformation)
	{
		// True for the same instance or equal paths; null is never the same track.
		return this == otherInformation
				|| otherInformation != null && getFilePath().equals(otherInformation.getFilePath());
	}// isSameTrackAs method

	/* (non-Javadoc)
	 * @see za.torridor.musicplayer.generics.ITrackInformation#incrementUseCount() */
	@Override
	public void incrementUseCount()
	{
	}

	/* (non-Javadoc)
	 * @see za.torridor.musicplayer.generics.ITrackInformation#decrementUseCount() */
	@Override
	public void decrementUseCount()
	{
	}

	/* (non-Javadoc)
	 * @see za.torridor.musicplayer.generics.ITrackInformation#isSameDataAs(za.torridor.musicplayer.generics.
	 * ILocationFreeTrackData) */
	@Override
	public boolean isSameDataAs(final ILocationFreeTrackData otherData)
	{
		// Always false for this class, whatever record is passed.
		return false;

	}// isSameDataAs method

	/* (non-Javadoc)
	 * @see za.torridor.musicplayer.generics.ITrackInformation#getFileName() */
	@Override
	public String getFileName()
	{
		// Last segment of the path, e.g. "/music/a/intro.mp3" gives "intro.mp3".
		return new File(filePath).getName();
	}

	@Override
	public String getMainText()
	{
		return toString();
	}

	@Override
	public String getSubText()
	{
		// Fields are gathered in a fixed order: artist, album, contributing artists, duration, bit
		// rate, year, genre; any field that is not set is skipped.
		final List<String> data = new ArrayList<>();
		if (getAlbumInformation() != null && isDataSet(getAlbumInformation().getArtistName()))
		{
			data.add(getAlbumInformation().getArtistName());
		}// if album information not null
		if (getAlbumInformation() != null && isDataSet(getAlbumInformation().getAlbumName()))
		{
			data.add(getAlbumInformation().getAlbumName());
		}// if album information not null
		if (isDataSet(getContributingArtists()))
		{
			data.add(getContributingArtists());
		}// if contributing artist present
		if (isDataSet(getTrackDuration()))
		{
			data.add(getTrackDuration());
		}// if track duration present
		if (isDataSet(getBitRate()))
		{
			data.add(getBitRate());
		}// if track bit rate present

		if (isDataSet(getYear()))
		{
			data.add(getYear());
		}// if track year present

		if (isDataSet(getGenre()))
		{
			data.add(getGenre());
		}// if track genre present

		final StringBuilder subtextBuilder = new StringBuilder();
		// Items are joined with " - ", e.g. only artist "X" and year "1999" give "X - 1999"; with
		// nothing set the result is an empty string.
		for (int i = 0; i < data.size(); i++)
		{
			if (i != 0)
			{
				subtextBuilder.append(" - ");
			}// if not first item
			subtextBuilder.append(data.get(i));
		}// for loop
		return subtextBuilder.toString();
	}// getSubText method

	@Override
	public String getTrackDuration()
	{
		if (locationFreeTrackData != null)
		{
			return locationFreeTrackData.getTrackDuration();
		}
		else
			return null;
	}

	@Override
	public boolean skipTrack()
	{
		return skipTrack;
	}

	@Override
	public void setSkipTrack(final boolean skipTrack)
	{
		this.skipTrack = skipTrack;
	}

	@Override
	public boolean equals(final Object o)
	{
		// Accepts any ITrackInformation implementation with an equal path, so a subclass instance
		// and a base instance for the same file are equal; hashCode hashes the same path to stay
		// consistent.
		return o == this
				|| o instanceof ITrackInformation && getFilePath().equals(((ITrackInformation) o).getFilePath());
	}

	@Override
	public int hashCode()
	{
		return getFilePath().hashCode();
	}

	@Override
	public boolean isPlayListEntry()
	{
		// Plain tracks report false here.
		return false;
	}

	@Override
	public boolean matches(final String searchText)
	{
		// Matching is delegated entirely to the library helper, with this track as the subject.
		return MediaLibraryHelper.matchesFilter(this, searchText, true);
	}

	@Override
	public String getSearchDisplayText()
	{
		return toString();
	}

	public static String getDetailsLine(final String descriptor, final String value)
	{
		return AbstractMusicPlayerEliteActivity.merge(descriptor, " : ", value);
	}// getDetailsLine method

	@Override
	public List<String> getDetails()
	{
		// Labels come from the activity singleton, so this needs an activity instance to exist.
		final AbstractMusicPlayerEliteActivity activity = AbstractMusicPlayerEliteActivity.getInstance();
		final List<String> detailsList = new ArrayList<>();

		detailsList.add(toString());
		// Blank lines separate the title, the artist group, the genre group and the location; they
		// are added even when a group has no lines.
		detailsList.add("");

		if (getAlbumInformation() != null && isDataSet(getAlbumInformation().getArtistName()))
		{
			detailsList.add(getDetailsLine(activity.getString(R.string.artist), getAlbumInformation().getArtistName()));
		}
		if (getAlbumInformation() != null && isDataSet(getAlbumInformation().getAlbumName()))
		{
			detailsList.add(getDetailsLine(activity.getString(R.string.album), getAlbumInformation().getAlbumName()));
		}
		if (isDataSet(getContributingArtists()))
		{
			detailsList.add(getDetailsLine(activity.getString(R.string.contributing_artists), getContributingArtists()));
		}
		detailsList.add("");

		if (isDataSet(getGenre()))
		{
			detailsList.add(getDetailsLine(activity.getString(R.string.genre), getGenre()));
		}
		if (isDataSet(getYear()))
		{
			detailsList.add(getDetailsLine(activity.getString(R.string.year), getYear()));
		}
		if (isDataSet(getBitRate()))
		{
			detailsList.add(getDetailsLine(activity.getString(R.string.bitrate), getBitRate()));
		}
		detailsList.add("");

		// Location is the only line after the title that is added unconditionally.
		detailsList.add(getDetailsLine(activity.getString(R.string.location), getFilePath()));
		return detailsList;
	}// getDetails method

}// TrackInformation class
