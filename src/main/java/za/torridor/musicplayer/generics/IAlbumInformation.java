/*
 * Names an album and its artist, each getter with an optional display-conversion flag; instances
 * are serializable and comparable.
 */
package za.torridor.musicplayer.generics;

import java.io.Serializable;

/**
 * Information describing an album
 * 
 */
public interface IAlbumInformation extends Serializable, Comparable<IAlbumInformation> {
	public String getAlbumName();
	public String getAlbumName(boolean useDisplayConversion);
	public String getArtistName();
	public String getArtistName(boolean useDisplayConversion);
}
