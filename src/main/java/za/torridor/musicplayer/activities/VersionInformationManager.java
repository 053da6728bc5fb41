/*
 * Final class without members; its private constructor allows no instances.
 */
package za.torridor.musicplayer.activities;

public final class VersionInformationManager {	
	
	private VersionInformationManager(){}

}
