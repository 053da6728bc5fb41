/*
 * Keeps music playback alive as a foreground service with an ongoing notification whose buttons
 * send intents back to this same service. onStartCommand dispatches on the intent action. MAIN
 * adopts the shared MediaPlayerHelper singleton, holds a partial wake lock and goes foreground.
 * PREV, PLAY and NEXT forward to that helper, UPDATE redraws the notification, CHECK restores the
 * singleton from the service's copy, and anything else stops the service. The static
 * PROCESSING_HANDLED flag is set on going foreground and cleared in onDestroy, which makes MAIN a
 * one-time step per service life. Bound clients in the same process reach the instance through
 * LocalBinder.
 */
package za.torridor.musicplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.Serializable;

import za.torridor.musicplayer.activities.MainMusicPlayerEliteActivity;
import za.torridor.musicplayer.generics.AbstractMusicPlayerEliteActivity;
import za.torridor.musicplayer.generics.ITrackInformation;
import za.torridor.musicplayer.generics.MediaLibraryHelper;
import za.torridor.musicplayer.generics.MediaPlayerHelper;
import za.torridor.musicplayer.generics.MusicPlayerEliteApplication;
import za.torridor.musicplayer.generics.PlayMode;

public class MediaPlayerProtectorService extends Service implements  Serializable{
   
	private static final long serialVersionUID = 397544394309417766L;
	
	/**
	 * Set once the foreground notification has been started and cleared when the service stops;
	 * while true, further MAIN_ACTION intents are ignored so the service is not re-initialized.
	 */
	public static volatile boolean PROCESSING_HANDLED = false;

    /**
     * Helper adopted from the MediaPlayerHelper singleton on MAIN_ACTION and null until then, so
     * PREV, PLAY or NEXT arriving earlier throw inside their try blocks and are dropped.
     */
    private MediaPlayerHelper mediaPlayerHelper;


    /**
     * One binder per service instance; its getService hands same-process clients a direct
     * reference to this service.
     */
    private final IBinder mBinder = new LocalBinder();

    public MediaPlayerProtectorService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        public MediaPlayerProtectorService getService() {
            return MediaPlayerProtectorService.this;
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the static flag lets a MAIN_ACTION on a later service instance adopt the helper
        // and go foreground again; otherwise the value would outlive this instance and block that.
        PROCESSING_HANDLED = false;
        super.onDestroy();
    }

    public MediaPlayerHelper getMediaPlayerHelper() {
        return mediaPlayerHelper;
    }

    public void setMediaPlayerHelper(MediaPlayerHelper mediaPlayerHelper) {
        this.mediaPlayerHelper = mediaPlayerHelper;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, an intent without an action, or EXIT_ACTION all go to the shutdown branch
        // at the end.
        if (intent != null && intent.getAction() != null && !Constants.ACTION.EXIT_ACTION.equals(intent.getAction())) {
            if (Constants.ACTION.PREV_ACTION.equals(intent.getAction())) {
                try {
                    mediaPlayerHelper.playPreviousTrack(true, false);
                } catch(Exception e) {
                    // Even if this goes wrong, never allow it to crash
                }
            } else if (Constants.ACTION.PLAY_ACTION.equals(intent.getAction())) {
                try {
                    mediaPlayerHelper.togglePlayStatus(true, null);
                } catch(Exception e) {
                    // Even if this goes wrong, never allow it to crash
                }
            } else if (Constants.ACTION.NEXT_ACTION.equals(intent.getAction())) {
                try {
                    mediaPlayerHelper.playNextTrack(true);
                } catch(Exception e) {
                    // Even if this goes wrong, never allow it to crash
                }
            } else if (Constants.ACTION.CHECK_ACTION.equals(intent.getAction())) {
                // Acts only when the singleton has been lost while this service still holds its
                // helper: the service copy becomes the singleton again and moveToLibraryOnStartup
                // is turned off.
                if (mediaPlayerHelper != null && MediaPlayerHelper.getInstance() == null) {
                    AbstractMusicPlayerEliteActivity.moveToLibraryOnStartup = false;
                    MediaPlayerHelper.setInstance(mediaPlayerHelper);
                }
            } else if (Constants.ACTION.UPDATE_ACTION.equals(intent.getAction())) {
                // Reposts through NotificationManager under the same ID, replacing the ongoing
                // notification without calling startForeground again.
                showNotification(false, getMusicDetails());
            } else if (Constants.ACTION.MAIN_ACTION.equals(intent.getAction()) && !PROCESSING_HANDLED) {
                try {
                    // If the singleton is null, nothing is wired and no notification is shown, and
                    // PROCESSING_HANDLED stays false so a later MAIN_ACTION can try again.
                    this.mediaPlayerHelper = MediaPlayerHelper.getInstance();
                    Context musicPlayerEliteApplication = MusicPlayerEliteApplication.getInstance();
                    if (mediaPlayerHelper != null) {
                        mediaPlayerHelper.setService(this);
                        mediaPlayerHelper.setStoredLibraryHelper(MediaLibraryHelper.getInstance());
                        MediaPlayer mediaPlayer = mediaPlayerHelper.getMediaPlayer();
                        // Ensure the phone doesn't go into suspend mode while playing music
                        if (mediaPlayer != null && musicPlayerEliteApplication != null)
                            mediaPlayer.setWakeMode(musicPlayerEliteApplication, PowerManager.PARTIAL_WAKE_LOCK);
                        showNotification(true, getMusicDetails());
                    }
                } catch (Exception e) {
                    // Even if this goes wrong, never allow it to crash
                }
            }
        } else {
            try {
                // Removes the notification (true) before stopping. Each call has its own try block
                // so a failure in one does not skip the other.
                stopForeground(true);
            } catch (Exception e) {
                // Even if this goes wrong, never allow it to crash
            }

            try {
                this.stopSelf();
            } catch (Exception e) {
                // Even if this goes wrong, never allow it to crash
            }
        }
        // Not sticky: if the system kills the process, the service is not recreated until
        // something starts it again explicitly.
        return START_NOT_STICKY;
    }

    /**
     * Returns {isPlaying Boolean, title, subtitle}, and any slot stays null when the helper, track
     * or play mode is missing. Example: a loaded track whose mode is anything other than PLAYING
     * gives {false, main text, sub text}.
     */
    private Object[] getMusicDetails() {
        Object[] result = new Object[3];
        if (mediaPlayerHelper != null) {
            // Index 0 is read as the current track and index 1 as its PlayMode; the casts fail if
            // the helper puts other types there.
            Object[] trackPlayModeDynamic = mediaPlayerHelper.getCurrentTrackAndPlayingModeDynamic();
            ITrackInformation trackInformation = (ITrackInformation) trackPlayModeDynamic[0];
            if (trackInformation != null) {
                result[1] = trackInformation.getMainText();
                result[2] = trackInformation.getSubText();
            }

            PlayMode playMode = (PlayMode) trackPlayModeDynamic[1];
            if (playMode != null) {
                result[0] = playMode == PlayMode.PLAYING;
            }
        }
        return result;
    }

    /**
     * startForegroundService true promotes the service to foreground with this notification, while
     * false only reposts it under the same ID.
     */
    private void showNotification(boolean startForegroundService, Object[] musicDetails) {
        Intent notificationIntentTemp = new Intent(this, MainMusicPlayerEliteActivity.class);
        notificationIntentTemp.setAction(Constants.ACTION.MAIN_ACTION);
        // All PendingIntents share request code 0 but carry different actions, so the system keeps
        // them as separate intents instead of merging them.
        final PendingIntent notificationIntent = PendingIntent.getActivity(this, 0, notificationIntentTemp, 0);

        Intent prevIntent = new Intent(this, MediaPlayerProtectorService.class);
        prevIntent.setAction(Constants.ACTION.PREV_ACTION);
        final PendingIntent ppreviousIntent = PendingIntent.getService(this, 0, prevIntent, 0);

        Intent playIntent = new Intent(this, MediaPlayerProtectorService.class);
        playIntent.setAction(Constants.ACTION.PLAY_ACTION);
        final PendingIntent pplayIntent = PendingIntent.getService(this, 0, playIntent, 0);

        Intent nextIntent = new Intent(this, MediaPlayerProtectorService.class);
        nextIntent.setAction(Constants.ACTION.NEXT_ACTION);
        final PendingIntent pnextIntent = PendingIntent.getService(this, 0, nextIntent, 0);

        Intent exitIntent = new Intent(this, MediaPlayerProtectorService.class);
        exitIntent.setAction(Constants.ACTION.EXIT_ACTION);
        final PendingIntent pexitIntent = PendingIntent.getService(this, 0, exitIntent, 0);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

        String appName = MusicPlayerEliteApplication.getInstance().getString(R.string.app_name);

        // Any of these may be null when getMusicDetails found no helper, track or mode.
        Boolean musicPlaying = (Boolean) musicDetails[0];
        String title = (String) musicDetails[1];
        String subTitle = (String) musicDetails[2];

        // Uses the app name as title and an empty subtitle when no track is known; setOngoing
        // keeps the user from swiping the notification away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this). setContentTitle(title != null ? title : appName).setTicker(appName).setContentText(subTitle != null ? subTitle : "")
                .setSmallIcon(R.drawable.ic_launcher_web)
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setContentIntent(notificationIntent)
                .setOngoing(true);
        // Buttons run previous, play/pause, next, close. The play icon appears only when
        // musicPlaying is known and false, so null or true shows pause; for example, all-null
        // details give a pause icon.
        builder.addAction(android.R.drawable.ic_media_previous, "", ppreviousIntent)
            .addAction(musicPlaying != null && !musicPlaying ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause, "",  pplayIntent)
            .addAction(android.R.drawable.ic_media_next, "", pnextIntent).addAction(android.R.drawable.ic_menu_close_clear_cancel, "", pexitIntent);
        Notification notification = builder.build();

        if (startForegroundService) {
            // Set a flag to indicate processing is handled
        	PROCESSING_HANDLED = true;
        	
            // Shares ID 101 with the notify path, so later UPDATE_ACTION calls replace this
            // foreground notification.
            startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE,
                    notification);
        } else {
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE, notification);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Action names that showNotification puts on its intents and onStartCommand compares against,
     * plus the single notification ID used by both startForeground and notify.
     */
    public static class Constants {
        public interface ACTION {
            public static String MAIN_ACTION = "za.torridor.musicplayer.action.main";
            public static String INIT_ACTION = "za.torridor.musicplayer.action.init";
            public static String CHECK_ACTION = "za.torridor.musicplayer.action.check";
            public static String PREV_ACTION = "za.torridor.musicplayer.action.prev";
            public static String PLAY_ACTION = "za.torridor.musicplayer.action.play";
            public static String NEXT_ACTION = "za.torridor.musicplayer.action.next";
            public static String EXIT_ACTION = "za.torridor.musicplayer.action.exit";
            public static String UPDATE_ACTION = "za.torridor.musicplayer.action.update";
        }


        public interface NOTIFICATION_ID {
            public static int FOREGROUND_SERVICE = 101;
        }
    }
}
