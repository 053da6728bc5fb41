package za.torridor.musicplayer;

/**
 * Automatic build configuration settings
 */
public final class BuildConfig {
  public final static boolean DEBUG = true;
}
