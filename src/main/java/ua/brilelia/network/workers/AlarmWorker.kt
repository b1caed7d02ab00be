/*
 * Plays an alarm sound inside a WorkManager job that runs as a foreground service and shows an
 * ongoing, full-screen alarm notification. The companion's run packs the colour, sound source,
 * texts and restore volume into input data and enqueues it as unique work, replacing any alarm
 * already queued or running. doWork takes a screen wake lock, promotes the worker to the
 * foreground, then suspends in playSound until the MediaPlayer completes, reports an error or the
 * work is cancelled. The nullable mediaPlayer and wakeLock fields are shared state, and
 * destroyPlayer tears both down and restores the alarm-stream volume.
 */
package ua.brilelia.network.workers

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.AssetFileDescriptor
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.PowerManager
import android.util.Log
import androidx.annotation.ColorRes
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.hilt.work.HiltWorker
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.google.firebase.crashlytics.FirebaseCrashlytics
import dagger.assisted.Assisted
import dagger.assisted.AssistedInject
import android.annotation.SuppressLint
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.TimeUnit
import ua.brilelia.core.ResultsActivity
import ua.brilelia.R
import ua.brilelia.network.fcm.BrileliaFirebaseMessagingService
import ua.brilelia.network.fcm.WorkerDownService

/**
 * WorkManager builds a new worker instance for each run, so both nullable fields below start out
 * null for every alarm.
 */
@HiltWorker
class AlarmWorker @AssistedInject constructor(
    @Assisted val appContext: Context,
    @Assisted val workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    /**
     * Null before initPlayer and after destroyPlayer; the player callbacks and the cancellation
     * handler read it at any time, so every use goes through a safe call.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set by acquireWakeLock and cleared in releaseWakeLock's finally block, so a release that
     * throws is not attempted a second time.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Lazy, so the system service is looked up only once getForegroundInfo needs it to create the
     * channel.
     */
    private val notificationManager by lazy {
        appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    private fun acquireWakeLock() {
        try {
            val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            // SCREEN_BRIGHT_WAKE_LOCK combined with ACQUIRE_CAUSES_WAKEUP turns the screen on at
            // the moment of acquiring, so the alarm is visible on a sleeping device.
            wakeLock = powerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
                        PowerManager.ACQUIRE_CAUSES_WAKEUP,
                "BrileliaAlarm::WakeLock"
            ).apply {
                // The timeout is 10 × 60 × 1000 = 600,000 ms. After that the lock releases itself
                // even if teardown never runs.
                acquire(10 * 60 * 1000L) // 10 хвилин
            }
            Log.d(TAG, "Wake lock acquired")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to acquire wake lock", e)
            FirebaseCrashlytics.getInstance().recordException(e)
        }
    }

    /**
     * cancelAll removes every notification this app has posted, not only the alarm's. It is called
     * only from the cancellation handler in playSound.
     */
    private fun cancelAllNotifications() {
        val notificationManager =
            appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(
        notificationManager: NotificationManager,
        @ColorRes color: Int
    ) {
        // Recreating a channel that already exists only updates its name and description. The
        // light colour and the other settings here apply only when the channel is first created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel(
                CHANNEL_ID,
                "Сповіщення тривоги",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                lightColor = ContextCompat.getColor(appContext, color)
                enableLights(true)
                enableVibration(true)
                setBypassDnd(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setShowBadge(true)
                importance = NotificationManager.IMPORTANCE_HIGH
                description = "Критичні сповіщення про тривогу"
                // The channel itself is silent, so any audio comes from the MediaPlayer on the
                // alarm stream.
                setSound(null, null)
            }.also { channel ->
                notificationManager.createNotificationChannel(channel)
            }
        }
    }

    // Закриваємо плеєр і очищуємо ресурси.
    internal fun destroyPlayer() {
        // Volume and wake lock are handled before the player, so they are restored even when
        // stopping or releasing the player throws.
        resetSoundLevel()
        releaseWakeLock()
        if (mediaPlayer != null) {
            try {
                // перевіряємо умову, щоб виключити IllegalStateException
                if (mediaPlayer?.isPlaying == true) {
                    mediaPlayer?.stop()
                }
                // reset is called before release so the player leaves any started or prepared
                // state first.
                mediaPlayer?.reset()
                mediaPlayer?.release()
                Log.d(TAG, "Player destroyed")
            } catch (e: Exception) {
                Log.e(TAG, "Error while destroyPlayer()", e)
                FirebaseCrashlytics.getInstance().recordException(e)
            } finally {
                // Clearing the field in finally lets a later play() build a new player and makes
                // repeated calls skip the player block.
                mediaPlayer = null
            }
        }
    }

    // Ініціалізація плеєра
    private fun initPlayer() {
        // USAGE_ALARM sends playback to the alarm stream, the same stream that setSoundLevel
        // changes.
        mediaPlayer = MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            // The partial wake lock keeps the CPU running only while the player is playing.
            setWakeMode(appContext, PowerManager.PARTIAL_WAKE_LOCK)
        }
    }

    // Програвачок звука
    private fun play() = try {
            // runHeavyTask has just created a player, so on that path this check finds it and
            // keeps using it.
            if (mediaPlayer == null) {
                initPlayer()
            }

            // скидуємо, щоб перейти до стану Idle
            mediaPlayer?.reset()

            // встановлюємо рівень гучності
            mediaPlayer?.setVolume(1.0f, 1.0f)

            // also returns the non-null path, so the run branch is taken only when no custom path
            // was stored. Passing customPath = null to run stores null, which getString reads back
            // as null.
            inputData.getString("customPath")?.also { customPath ->
                // 0 - Встановити користувацький джерело даних, переданий через шлях до тривоги
                mediaPlayer?.setDataSource(customPath)
            } ?: run {
                // 1 - Встановити джерело даних в AssetFileDescriptor, наприклад, зі стандартного тривоги
                val asset = inputData.getString("asset").orEmpty()
                // An empty or missing asset name makes openFd throw. The catch below then destroys
                // the player, and playSound resumes at once.
                val afd: AssetFileDescriptor = applicationContext.assets.openFd(asset)
                mediaPlayer?.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                // MediaPlayer keeps its own handle to the data after setDataSource returns, so the
                // descriptor can be closed here.
                afd.close()
            }
            // переключає MediaPlayer на стан підготовлений
            mediaPlayer?.prepareAsync()
        } catch (e: Exception) {
            // закриваємо плеєер, так як ніколи не запустимо коректно
            destroyPlayer()
            Log.e(TAG, "Error while play()", e)
            FirebaseCrashlytics.getInstance().recordException(e)
        }

    /**
     * Suspends doWork until the sound ends or fails. Cancelling the work, for example when run
     * enqueues a new alarm with REPLACE, tears down the player and clears the notifications
     * instead.
     */
    @ExperimentalCoroutinesApi
    private suspend fun playSound() = suspendCancellableCoroutine<Unit> { continuation ->
        continuation.invokeOnCancellation {
            destroyPlayer()
            cancelAllNotifications()
            Log.d(TAG, "invokeOnCancellation")
        }
        // Prepares asynchronously. The prepared, completion and error callbacks arrive later
        // through the player's event handler, so the listeners registered below still receive
        // them.
        runHeavyTask()
        // play() lets go of a player that it could not start, so there is no sound to wait for.
        if (mediaPlayer == null) continuation.resume(Unit) {}
        // start is only valid once the player reaches the prepared state, which this callback
        // signals.
        mediaPlayer?.setOnPreparedListener {
            // вкл/програчка
            mediaPlayer?.start()
        }
        mediaPlayer?.setOnCompletionListener {
            // після помилки плеєр також викликає завершення, а продовження вже відновлене
            if (continuation.isActive) {
                continuation.resume(Unit) {
                    Log.d(TAG, "onCancellation")
                    destroyPlayer()
                }
            }
        }
        // Resumes the coroutine so doWork moves on to teardown. The onCancellation lambda runs
        // destroyPlayer only if the coroutine is cancelled while resuming.
        mediaPlayer?.setOnErrorListener { _, _, _ ->
            continuation.resume(Unit) {
                Log.d(TAG, "onCancellation")
                destroyPlayer()
            }
            false
        }
    }

    /**
     * The isHeld check matters because the timed lock may already have expired after 10 minutes.
     * Releasing a lock that is not held throws.
     */
    private fun releaseWakeLock() {
        try {
            wakeLock?.let {
                if (it.isHeld) {
                    it.release()
                    Log.d(TAG, "Wake lock released")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to release wake lock", e)
            FirebaseCrashlytics.getInstance().recordException(e)
        } finally {
            wakeLock = null
        }
    }

    // Встановлюємо стандартний рівень звуку для пристрою
    private fun resetSoundLevel() {
        // If the key is missing the default is 0, which sets the alarm stream to its lowest step.
        // With defaultSoundLevel = 5 from run, the stream goes back to 5.
        val defaultSoundLevel = inputData.getInt("defaultSoundLevel", 0)
        appContext.setSoundLevel(defaultSoundLevel)
    }

    @SuppressLint("CheckResult")
    private fun runHeavyTask() {
        // Creates the player that play() then fills with a data source and prepares.
        initPlayer()
        play()
    }

    @ExperimentalCoroutinesApi
    override suspend fun doWork(): Result {
        Log.d(TAG, "doWork")
        // The wake lock comes first so the screen is on before the notification and sound appear.
        // Foreground promotion comes before playback so the process counts as a foreground service
        // while it plays.
        acquireWakeLock()
        setForeground(getForegroundInfo())
        playSound()
        // A sound that played to its end restores the volume and lets go of the player as well.
        destroyPlayer()
        // Returns success whether the sound finished, failed to load or reported an error.
        return Result.success()
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        // run never stores INPUT_NOTIFICATION_ID, so alarms enqueued through run use
        // NOTIFICATION_ID, which is 10.
        val id: Int = inputData.getInt(INPUT_NOTIFICATION_ID, NOTIFICATION_ID)
        // getString returns null for a missing or null value, and toString() turns that into the
        // text "null", which is why the check below compares against "null".
        val actionTitle = inputData.getString("actionTitle").toString()
        val infoText = inputData.getString("infoText").toString()
        val actionMessage = inputData.getString("actionMessage").toString()

        return getForegroundInfo(
            notificationId = id,
            actionTitle = actionTitle,
            infoText = infoText,
            actionMessage = actionMessage
        )
    }

    /**
     * Ensures the channel exists, chooses the tap target and builds the ongoing alarm notification
     * together with its foreground service type.
     */
    private fun getForegroundInfo(
        notificationId: Int,
        actionTitle: String,
        infoText: String,
        actionMessage: String
    ): ForegroundInfo {
        Log.d(TAG, "getForegroundInfo")
        // The stored value is a colour resource ID, not an ARGB value, and getColor resolves it
        // below.
        val color = inputData.getInt("color", R.color.transparent)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(notificationManager, color)
        }

        // A real info text opens the results screen. Otherwise the PendingIntent starts
        // WorkerDownService. The same intent is used for tap, swipe and full-screen launch.
        val intent = if (infoText.isNotEmpty() && infoText != "null") {
            BrileliaFirebaseMessagingService.run {
                createResultsPendingIntent(
                    appContext,
                    actionTitle,
                    infoText,
                    NOTIFICATION_ID,
                    ResultsActivity.Companion.ReviewScreen.INFO_RESULT
                )
            }
        } else {
            Intent(appContext, WorkerDownService::class.java).let { intent ->
                PendingIntent.getService(
                    appContext,
                    0,
                    intent,
                    PendingIntent.FLAG_MUTABLE
                )
            }
        }

        val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setContentTitle(actionTitle) // заголовок
            .setContentText(actionMessage) // текст
            .setTicker(actionMessage) // короткий текст при створені
            .setStyle(NotificationCompat.BigTextStyle().bigText(actionMessage)) // текст
            .setSmallIcon(R.drawable.ic_notification_icon) // маленька іконка
            .setCategory(Notification.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setColor(ContextCompat.getColor(appContext, color))
            .setColorized(true)
            .setAutoCancel(false) // не забирається автоматично при натисканні
            .setSound(null)
            .setOngoing(true) // не можна змахнути, залишається у шторці
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setWhen(System.currentTimeMillis())
            .setLights(0xFFD700, 300, 1000) // золотий колір, 300 мс світиться, 1000 мс пауза
            .setContentIntent(intent) // пендинг інтент (по кліку)
            .setDeleteIntent(intent) // ПІ при свайпі повідомлення
            .setSound(null)
            .setFullScreenIntent(intent, true)
            .setDefaults(
            NotificationCompat.DEFAULT_ALL
            )
            .setShowWhen(true)
            .setUsesChronometer(false)
            .build()

        // Before Q, ForegroundInfo accepts 0 as "no specific type". From Q on, media playback
        // matches what this worker does, and the type must be one the manifest declares for the
        // service.
        val foregroundType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        } else {
            0
        }

        Log.d(TAG, "Created notification with ID: $notificationId, Title: $actionTitle, Message: $actionMessage")

        // The notification ID used here is what WorkManager shows while the worker runs in the
        // foreground.
        return ForegroundInfo(notificationId, notification, foregroundType)
    }

    companion object {
        const val TAG = "AlarmWorker"
        private const val NOTIFICATION_ID = 10
        const val INPUT_NOTIFICATION_ID = "NotificationId"
        const val WORK_ALARM_TAG = "alarm"
        /**
         * The same ID ties this notification to the channel created in createNotificationChannel.
         */
        const val CHANNEL_ID = "alarm_chanel"

        /**
         * Because the work is unique, a second call while an alarm is running cancels the first
         * one. That triggers its cancellation handler, which stops the sound and clears the
         * notifications before the new alarm starts.
         */
        @SuppressLint("UnsafeExperimentalUsageError")
        fun run(
            context: Context,
            @ColorRes color: Int,
            soundAssetName: String,
            actionTitle: String,
            actionMessage: String,
            infoText: String?,
            customPath: String?,
            defaultSoundLevel: Int
        ) {
            // NOT_REQUIRED lets the alarm run with no network connection.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                .build()

            val alarmRequestBuilder = OneTimeWorkRequestBuilder<AlarmWorker>()
                .keepResultsForAtLeast(5, TimeUnit.MINUTES)
                .setConstraints(constraints)

            // Null infoText or customPath values are stored as nulls, so the worker's getString
            // calls return null for them.
            val inputData = workDataOf(
                "color" to color,
                "asset" to soundAssetName,
                "actionTitle" to actionTitle,
                "actionMessage" to actionMessage,
                "infoText" to infoText,
                "customPath" to customPath,
                "defaultSoundLevel" to defaultSoundLevel
            )
            // If the app has no expedited quota left, the request runs as ordinary work rather
            // than failing.
            val alarmRequest = alarmRequestBuilder.setInputData(inputData)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .addTag(WORK_ALARM_TAG)
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_ALARM_TAG,
                ExistingWorkPolicy.REPLACE,
                alarmRequest
            )
        }

        /**
         * Sets the alarm stream, which the alarm's player plays on, without showing the volume UI
         * (flags 0). Failures such as a volume change refused by the system are logged and
         * reported, not thrown.
         */
        fun Context.setSoundLevel(localVolume: Int) {
            try {
                val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // localVolume is a step index for the alarm stream, not a percentage.
                audioManager.setStreamVolume(
                    AudioManager.STREAM_ALARM,
                    localVolume,
                    0
                )
            } catch (e: Exception) {
                Log.e(TAG, "Cant volume up!", e)
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
    }
}
