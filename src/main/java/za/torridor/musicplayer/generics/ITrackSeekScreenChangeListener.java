/*
 * Callbacks around a seek screen showing or hiding, plus a wake-up call.
 */
package za.torridor.musicplayer.generics;

public interface ITrackSeekScreenChangeListener {

	void beforeScreenChange(boolean visible, boolean animate);

	void afterScreenChange(boolean visible, boolean animate);

	void wakeUp(); 
}
