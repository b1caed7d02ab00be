/*
 * Push receiver that sorts each data message by its type into one of two paths. Alarm kinds raise
 * the alarm-stream volume and hand a sound to AlarmWorker. The other kinds post a high-importance
 * notification whose tap opens ResultsActivity on a chosen screen. Missing title and message
 * become empty text, while info stays nullable so the notification can fall back to the message.
 * The stored preferences decide whether alarms play at all, which sound files and volume to use,
 * and which volume to restore.
 */
package ua.brilelia.network.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.WorkManager
import com.google.firebase.messaging.RemoteMessage
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import ua.brilelia.R
import ua.brilelia.base.storage.PrefsManager
import ua.brilelia.core.ResultsActivity
import ua.brilelia.core.ResultsActivity.Companion.ReviewScreen
import ua.brilelia.network.workers.AlarmWorker
import ua.brilelia.network.workers.AlarmWorker.Companion.setSoundLevel

/**
 * Receives the alert pushes: data messages with "type" (a PushDestinations name), "title",
 * "message" and "info". Alarm kinds play the user's sound through AlarmWorker; the others post a
 * notification that opens their ResultsActivity screen.
 */
@AndroidEntryPoint
class BrileliaFirebaseMessagingService : Hilt_BrileliaFirebaseMessagingService() {

    /**
     * Set by the Hilt base class and read on every message, and written when an alarm saves the
     * volume it found.
     */
    @Inject
    lateinit var prefs: PrefsManager

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val title = data["title"].orEmpty()
        val text = data["message"].orEmpty()
        val info = data["info"]
        Log.d(TAG, "onMessageReceived: $data")
        // A missing type is looked up as empty text. Whatever fromString returns that is not
        // listed below, null included, falls to the info screen.
        when (PushDestinations.fromString(data["type"].orEmpty())) {
            // Start kinds pass the user's chosen alarm asset together with the custom start file.
            PushDestinations.ALARM_START, PushDestinations.TRO_ALERT, PushDestinations.CUSTOM_ALERT ->
                startAlarm(prefs.alarmFile, prefs.customAlarmFile, title, text, info)
            // Stop kinds always pass the bundled stop sound asset, paired with the user's custom
            // stop file.
            PushDestinations.ALARM_STOP, PushDestinations.CUSTOM_STOP ->
                startAlarm(STOP_SOUND, prefs.customAlarmStopFile, title, text, info)
            PushDestinations.CHEMICAL_START -> notify(title, text, info, ReviewScreen.CHEMICAL)
            PushDestinations.CHEMICAL_STOP -> notify(title, text, info, ReviewScreen.CHEMICAL_RESULT)
            PushDestinations.APP_DETAILS -> notify(title, text, info, ReviewScreen.FORCE_UPDATE)
            else -> notify(title, text, info, ReviewScreen.INFO_RESULT)
        }
    }

    /**
     * Raises the device volume to the user's level; the worker restores the level from before the
     * first of the alarms that are still unfinished.
     */
    private fun startAlarm(asset: String, customPath: String?, title: String, text: String, info: String?) {
        // With alarms turned off nothing plays and the volume stays as it is; no notification is
        // posted in its place.
        if (!prefs.isAlarmEnabled) return
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // get() blocks until WorkManager answers. Any unfinished run of the unique alarm work
        // counts as an alarm still going.
        val alarmUnfinished = WorkManager.getInstance(this).getWorkInfosForUniqueWork(AlarmWorker.WORK_ALARM_TAG).get()
            .any { !it.state.isFinished }
        // While an earlier alarm is unfinished the saved level is kept, so the raised volume is
        // never saved as the level to go back to. Otherwise the current level is read and saved
        // first. E.g. at level 4, a second alarm during the first still keeps 4.
        val previousLevel = if (alarmUnfinished) prefs.levelBeforeAlarm
        else audioManager.getStreamVolume(AudioManager.STREAM_ALARM).also { prefs.levelBeforeAlarm = it }
        // alarmVolume is taken as a percentage of the stream maximum, e.g. a maximum of 15 and
        // alarmVolume 60 give 15*60/100 = 9.
        setSoundLevel(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM) * prefs.alarmVolume / 100)
        // previousLevel goes to the worker with the colour, asset, texts, info and custom path.
        AlarmWorker.run(this, R.color.air_icon, asset, title, text, info, customPath, previousLevel)
    }

    private fun notify(title: String, text: String, info: String?, screen: ReviewScreen) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O on. Creating a channel whose id already exists leaves
        // it in place, so this can run on every notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(INFO_CHANNEL_ID, "Інформація", NotificationManager.IMPORTANCE_HIGH)
            )
        }
        // The current millis, truncated to Int, serve as both the notification id and the
        // PendingIntent request code. Each notification therefore gets its own intent instead of
        // replacing an earlier one's extras.
        val id = System.currentTimeMillis().toInt()
        // When there is no info, the message text is what ResultsActivity receives as its info.
        val notification = NotificationCompat.Builder(this, INFO_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setAutoCancel(true)
            .setContentIntent(createResultsPendingIntent(this, title, info ?: text, id, screen))
            .build()
        manager.notify(id, notification)
    }

    companion object {
        private const val TAG = "BrileliaFCM"
        private const val INFO_CHANNEL_ID = "info_chanel"
        private const val STOP_SOUND = "stop_alarm.mp3"

        /** Opens [screen] of ResultsActivity with the title and info text it shows. */
        fun createResultsPendingIntent(
            context: Context,
            title: String,
            info: String,
            id: Int,
            screen: ReviewScreen
        ): PendingIntent {
            val intent = Intent(context, ResultsActivity::class.java).apply {
                // NEW_TASK lets the activity start from a service context. CLEAR_TOP reuses an
                // existing ResultsActivity in the task and drops the activities above it.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                // These plain string keys must match the names ResultsActivity reads, and the
                // screen goes in as a ReviewScreen value.
                putExtra("KEY_REVIEW_SCREEN", screen)
                putExtra("KEY_TITLE", title)
                putExtra("KEY_INFO", info)
            }
            // FLAG_UPDATE_CURRENT replaces the extras of a matching intent with the same request
            // code. FLAG_IMMUTABLE stops the sender's receiver from filling in the intent.
            return PendingIntent.getActivity(
                context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }
}
