/*
 * Lists the selectable reverb presets, each pairing a short preset level with the string resource
 * for its label; levels run from 0 to 6 in declaration order, so each level equals its constant's
 * ordinal.
 */
package za.torridor.musicplayer.generics;

import za.torridor.musicplayer.R;

public enum ReverbPreset
{

	NONE((short) 0, R.string.none),
	SMALL_ROOM((short) 1, R.string.small_room),
	MEDIUM_ROOM((short) 2, R.string.medium_room),
	LARGE_ROOM((short) 3, R.string.large_room),
	MEDIUM_HALL((short) 4, R.string.medium_hall),
	LARGE_HALL((short) 5, R.string.large_hall),	
	PLATE((short) 6, R.string.plate);

	private final short presetLevel;
	private final int textId;

	private ReverbPreset(final short presetLevel, final int textId)
	{
		this.presetLevel = presetLevel;
		this.textId = textId;
	}

	public short getPresetLevel()
	{
		return presetLevel;
	}

	public int getTextId()
	{
		return textId;
	}

}// ReverbPreset enum
