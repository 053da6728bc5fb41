/*
 * Enumerates three playback states: not playing, paused, and playing.
 */
package za.torridor.musicplayer.generics;

public enum PlayMode {
	NOT_PLAYING,
	PAUSED,
	PLAYING
}
