/*
 * Holds a track's descriptive values (album, number, name, artists, genre, bit rate, year,
 * duration) in final fields, with no file location. Equality compares these values pairwise
 * through MediaLibraryHelper.trackDataValueMatches.
 */
package za.torridor.musicplayer.generics;

public class LocationFreeTrackData implements ILocationFreeTrackData {

	private static final long serialVersionUID = 7336402931906266734L;
	final IAlbumInformation albumInformation;
	final Integer trackNumber; // handles null
	final String trackName;
	final String contributingArtists;
	final String genre;
	final String bitRate;
	final String year;
	final String duration;

	public LocationFreeTrackData(final IAlbumInformation albumInformation, Integer trackNumber, String trackName, String contributingArtists, String genre, String bitRate, String year, String duration) {
		this.albumInformation = albumInformation;
		this.trackNumber = trackNumber;
		this.trackName = trackName;
		this.contributingArtists = contributingArtists;
		this.genre = genre;
		this.bitRate = bitRate;
		this.year = year;
		this.duration = duration;
	}

	/**
	 * Use counting does nothing in this class, and getUseCount always returns 0.
	 */
	@Override
	public void incrementUseCount() {
		// no usage here
	}

	@Override
	public void decrementUseCount() {
		// no usage here
	}

	public int getUseCount() {
		return 0;
	}

	@Override
	public IAlbumInformation getAlbumInformation() {
		return albumInformation;
	}

	@Override
	public String getTrackName() {
		return trackName;
	}

	@Override
	public String getContributingArtists() {
		return contributingArtists;
	}

	@Override
	public String getGenre() {
		return genre;
	}

	@Override
	public String getYear() {
		return year;
	}

	@Override
	public Integer getTrackNumber() {
		return trackNumber;
	}

	@Override
	public String getBitRate() {
		return bitRate;
	}

	@Override
	public String getTrackDuration() {
		return duration;
	}

	@Override
	public boolean equals(Object o) {
		// Accepts any ILocationFreeTrackData implementation, not only this class, and defers to
		// this object's isSameDataAs; null or an unrelated type is unequal.
		return o == this ? true : o instanceof ILocationFreeTrackData ? isSameDataAs((ILocationFreeTrackData) o) : false;
	}

	/**
	 * Joins a label and a value with " : " through AbstractMusicPlayerEliteActivity.merge to build
	 * one details line.
	 */
	public static String getDetailsLine(final String leader, final String value) {
		return AbstractMusicPlayerEliteActivity.merge(leader, " : ", value);
	}

	@Override
	public boolean isSameDataAs(ILocationFreeTrackData otherData) {
		// Null data never matches. Otherwise all eight values must match pairwise, checked in the
		// order shown and stopping at the first mismatch.
		return otherData != null
			// note these are the display values, not the data that backs the
			// display, but is different
			&& MediaLibraryHelper.trackDataValueMatches(this.getTrackDuration(), otherData.getTrackDuration())
			&& MediaLibraryHelper.trackDataValueMatches(this.getTrackName(), otherData.getTrackName())
			&& MediaLibraryHelper.trackDataValueMatches(this.getContributingArtists(), otherData.getContributingArtists())
			&& MediaLibraryHelper.trackDataValueMatches(this.getAlbumInformation(), otherData.getAlbumInformation())
			&& MediaLibraryHelper.trackDataValueMatches(this.getTrackNumber(), otherData.getTrackNumber())
			&& MediaLibraryHelper.trackDataValueMatches(this.getGenre(), otherData.getGenre())
			&& MediaLibraryHelper.trackDataValueMatches(this.getBitRate(), otherData.getBitRate())
			&& MediaLibraryHelper.trackDataValueMatches(this.getYear(), otherData.getYear());
	}
}
