/*
 * Plays a short alarm sound from the app's assets as a foreground service, driven by start and
 * stop intents. onStartCommand stores the title, message, color and type extras in fields and
 * posts the foreground notification. It then builds a fresh MediaPlayer and hands it to
 * startPlayback, which picks the asset by type and prepares it asynchronously. onPrepared starts
 * the sound and a loop that re-posts the same notification every 10 s; completion, a stop intent,
 * or a player error followed by 20 s ends the service. The player and a partial wake lock go
 * together: createPlayer takes the lock, releasePlayer and shutdown drop it, and onDestroy clears
 * the player and the refresh loop.
 */
package ua.brilelia.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.ColorRes;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ua.brilelia.R;
import ua.brilelia.network.fcm.PushDestinations;

public class SoundService extends Service implements
    MediaPlayer.OnErrorListener,
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnBufferingUpdateListener {
    public static final String TAG = SoundService.class.getSimpleName();
    private static final int SIGNAL_NOTIFICATION_ID = 8466503;//id фонового сервиса уведомлений
    /**
     * Serialises asset selection and player setup in startPlayback, the only method that takes it.
     */
    private final Object lock = new Object();
    /**
     * Carries only the delayed stopRunnable posted by onError; startPlayback clears it.
     */
    private final Handler handler = new Handler();
    private MediaPlayer mediaPlayer;
    private NotificationManager notificationManager;
    private PushDestinations pushDestination;
    /**
     * Partial CPU wake lock set by acquireWakeLock and cleared by releaseWakeLock once released.
     */
    PowerManager.WakeLock wakeLock;

    /**
     * Last title, message and color resource taken from an intent; every notify call reuses them,
     * and a stop intent with extras overwrites them too.
     */
    private String title = "";
    private String message = "";
    private @ColorRes Integer color = R.color.air_icon;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Only logs the event; returning false tells MediaPlayer the info was not handled.
     */
    private static boolean onPlayerInfo(MediaPlayer mp, int what, int extra) {
        Log.d(TAG, "Player onInfo(), what:" + what + ", extra:" + extra);
        return false;
    }

    /**
     * Runs when a sound ends, and from stopRunnable, posted 20 s after a player error (onError
     * has released the player by then). onDestroy releases a player still held.
     */
    private void shutdown() {
        releaseWakeLock();
        stopForeground(true);
        stopSelf();
    }

    Handler updateHandler = new Handler();
    /**
     * Reschedules itself every 10 s once onPrepared posts it, so the refresh keeps running until
     * onDestroy removes updateHandler's callbacks.
     */
    Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            notificationManager.notify(SIGNAL_NOTIFICATION_ID, createNotification(title, message, color, pushDestination));
            updateHandler.postDelayed(this, 10_000);
        }
    };

    /**
     * Accepts a null player, so it can run before any player exists or twice in a row; mediaPlayer
     * is nulled in finally so a failing reset or release leaves no stale reference, and
     * startPlayback then builds a new one.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.reset();
                mediaPlayer.release();
                Log.d(TAG, "Player destroyed");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            } finally {
                mediaPlayer = null;
            }
        }
        // The wake lock is dropped even when no player was held.
        releaseWakeLock();
    }

    /**
     * Wires every player callback back to this service and takes the wake lock; releasePlayer
     * drops that lock, and onStartCommand calls it before each createPlayer.
     */
    private void createPlayer() {
        mediaPlayer = new MediaPlayer();
        //streamMusic
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        // A sound played to its end stops the service, which lets go of the player and wake lock.
        mediaPlayer.setOnCompletionListener(mp -> shutdown());
        mediaPlayer.setOnInfoListener((mp, what, extra) -> onPlayerInfo(mp, what, extra));
        acquireWakeLock();
    }

    /**
     * Without a PowerManager no lock is taken and wakeLock keeps its previous value.
     */
    private void acquireWakeLock() {
        PowerManager powerManager = ((PowerManager) getSystemService(Context.POWER_SERVICE));
        if (powerManager == null) {
            return;
        }
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
        wakeLock.acquire();
        Log.d(TAG, "Player lockCPU()");
    }

    /**
     * Chooses the asset by pushDestination: ALARM_STOP plays stop_alarm.mp3, while ALARM_START, a
     * null type or any other value plays air.mp3. The player is reset before the new data source
     * because setDataSource needs an idle player; prepareAsync returns at once and onPrepared
     * starts the sound.
     */
    private void startPlayback() {
        try {
            // Drops a stopRunnable still pending from an earlier onError, so it cannot end this
            // new playback.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        synchronized (lock) {
            AssetFileDescriptor assets;
            try {
                String sound = "air.mp3";
                if (pushDestination == PushDestinations.ALARM_START) {
                    sound = "air.mp3";
                } else if (pushDestination == PushDestinations.ALARM_STOP) {
                    sound = "stop_alarm.mp3";
                }

                assets = getApplicationContext().getAssets().openFd(sound);

                // Recreated here when an earlier releasePlayer, for example from onError, has
                // nulled it.
                if (mediaPlayer == null) {
                    createPlayer();
                }
                mediaPlayer.reset();
                mediaPlayer.setVolume(1, 1);
                mediaPlayer.setDataSource(assets.getFileDescriptor(), assets.getStartOffset(), assets.getLength());
                assets.close();
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                releasePlayer();
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            // Raise the music stream to its maximum volume
            try {
                AudioManager audiomanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int maxVolume = audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Flags 0 sets the volume without showing the system volume UI or playing a sound.
                audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
            } catch (Exception e) {
                Log.e(TAG, "Cant volume up!");
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }


    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.d(TAG, "Player onBufferingUpdate():" + percent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(SoundService.class.getSimpleName(), "onCreate()");
        // Every notify call and createNotification depend on this manager; onCreate always runs
        // before onStartCommand.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // Frees a player still held, for example while sound is playing, then stops the
        // notification loop, which would otherwise keep re-posting after the service ends.
        releasePlayer();
        try {
            updateHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        super.onDestroy();
    }


    /**
     * int what - one of:
     * int MEDIA_ERROR_UNKNOWN
     * int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK
     * int MEDIA_ERROR_SERVER_DIED
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The player is freed at once, the notification is refreshed, and stopRunnable ends the
        // service 20 s later; returning false marks the error as unhandled to MediaPlayer.
        Log.d(TAG, "Player onError() what:" + what);
        releasePlayer();
        handler.postDelayed(stopRunnable, 20_000);
        notificationManager.notify(SIGNAL_NOTIFICATION_ID, createNotification(title, message, color, pushDestination));
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "Player onPrepared()");

        notificationManager.notify(SIGNAL_NOTIFICATION_ID, createNotification(title, message, color, pushDestination));
        // Lets the player hold its own partial wake lock while playing; a failure here is only
        // logged and playback still starts.
        try {
            mediaPlayer.setWakeMode(SoundService.this, PowerManager.PARTIAL_WAKE_LOCK);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mediaPlayer.start();
        // A zero delay starts the 10-second refresh loop right away.
        updateHandler.postDelayed(updateRunnable, 0);
    }

    /**
     * Posted by onError on handler; runs shutdown when the delay expires.
     */
    Runnable stopRunnable = () -> {
        shutdown();
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action carries no command, so the service stops without playing.
        if (intent == null || intent.getAction() == null) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        try {
            // A missing extra keeps its default; an unknown type name makes valueOf throw, which
            // is caught and logged, keeping the title, message and color already read and leaving
            // pushDestination unchanged. For example, type "ALARM_STOP" selects the stop sound.
            if (intent.getExtras() != null && !intent.getExtras().isEmpty()) {
                title = intent.getExtras().getString("title", "");
                message = intent.getExtras().getString("message", "");
                color = intent.getExtras().getInt("color", R.color.air_icon);
                pushDestination = PushDestinations.valueOf(intent.getExtras().getString("type", PushDestinations.ALARM_START.name()));
            }
        } catch (Exception e) {
            Log.e(TAG, "intent.getExtras()", e);
        }

        switch (intent.getAction()) {
            case "music.action.start":
                Log.i(TAG, "Received start Intent ");
                // The service goes foreground before any player work, and the old player is
                // released before a new one is made, so one player and one wake lock exist at a
                // time.
                startForeground(SIGNAL_NOTIFICATION_ID, createNotification(title, message, color, pushDestination));
                releasePlayer();
                createPlayer();
                startPlayback();
                break;
            case "music.action.stop":
                Log.i(TAG, "Received Stop Intent");
                // The player is freed before leaving the foreground, so the sound stops at once.
                releasePlayer();
                stopForeground(true);
                stopSelf();
                break;
            default:
                // Any other action stops the service; a player from an earlier start is freed in
                // onDestroy.
                stopForeground(true);
                stopSelf();
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * On Android O and later, first creates a high-importance channel with no sound or vibration
     * of its own, so the channel adds nothing on top of the player's audio. Tapping, dismissing
     * and the action button all send the stop intent back to this service.
     */
    private Notification createNotification(String title, String message, @ColorRes Integer color, PushDestinations pushDestination) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created once; later calls find it by id.
            if (notificationManager.getNotificationChannel("foreground_channel_id") == null) {
                String channelName = "Alarm";
                NotificationChannel notificationChannel = new NotificationChannel("foreground_channel_id", channelName, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setSound(null, null);
                notificationChannel.enableVibration(false);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        Intent stopIntent = new Intent(this, SoundService.class);
        stopIntent.setAction("music.action.stop");
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one stop
        // PendingIntent.
        PendingIntent pendingStopIntent = PendingIntent.getService(this, 0,
            stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, "foreground_channel_id");
        } else {
            builder = new NotificationCompat.Builder(this);
        }

        builder.setContentTitle(title)
            .setContentText(message)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
            .setSmallIcon(R.drawable.ic_stat_notify_push)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setColor(ContextCompat.getColor(this, color))
            .setOngoing(true)
            .setAutoCancel(true)
            .setColorized(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
            .setContentIntent(pendingStopIntent)
            .setDeleteIntent(pendingStopIntent)
            .addAction(R.drawable.ic_notification_24px, "Відключити сигнал", pendingStopIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        return builder.build();
    }

    /**
     * Only a held lock is released and nulled; calling it again does nothing.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
            Log.d(TAG, "Player unlockCPU()");
        }
    }
}
