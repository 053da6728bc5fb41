/*
 * Lists song sort orders by name, date and location, each tied to the string resource for its menu
 * label. getMode maps a label resource id back to its mode and returns NAME_ASCENDING for any id
 * that no constant uses.
 */
package za.torridor.musicplayer.generics;

import za.torridor.musicplayer.R;

public enum SongSortMode
{

	NAME_ASCENDING(R.string.sort_by_name_asc),
	NAME_DESCENDING(R.string.sort_by_name_desc),
	DATE_ASCENDING(R.string.sort_by_date_asc),
	DATE_DESCENDING(R.string.sort_by_date_desc),
	LOCATION_ASCENDING(R.string.sort_by_location_asc),
	LOCATION_DESCENDING(R.string.sort_by_location_desc);

	private final int textId;

	private SongSortMode(final int textId)
	{
		this.textId = textId;
	}

	public int getTextId()
	{
		return textId;
	}

	public static SongSortMode getMode(final int textId)
	{
		for (final SongSortMode mode : values())
		{
			if (mode.getTextId() == textId)
				return mode;
		}// for loop
		return NAME_ASCENDING;
	}// getMode method
}// SongSortMode enum
