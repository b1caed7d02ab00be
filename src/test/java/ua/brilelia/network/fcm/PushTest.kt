/*
 * Robolectric tests that drive the app's push handling end to end. Each test has StubBackend build
 * a data message and hands it to BrileliaFirebaseMessagingService. It then checks what follows:
 * unique "alarm" work in WorkManager, foreground notifications, which asset the media player
 * opened, the alarm stream volume, and the screens that notification content intents open.
 * WorkManager runs work on background threads, so the tests poll with waitFor. Service starts that
 * the app requests are not run by themselves; each test builds SystemForegroundService,
 * WorkerDownService or SoundService from the recorded intent.
 */
package ua.brilelia.network.fcm

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.foreground.SystemForegroundService
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.firebase.StubBackend
import ua.brilelia.Host
import ua.brilelia.Host.app
import ua.brilelia.Host.idle
import ua.brilelia.R
import ua.brilelia.core.ResultsActivity
import ua.brilelia.core.SoundService
import ua.brilelia.network.workers.AlarmWorker
import ua.brilelia.core.splash.domain.data.StorableConfig
import ua.brilelia.core.splash.domain.data.SupportedCity

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * Asset start offsets handed to the media player, in order. The list is synchronized because
     * the data source may be set on a thread other than the test thread that polls it.
     */
    private val played = Collections.synchronizedList(mutableListOf<Long>())
    /**
     * A getter, so each read fetches the application's current AudioManager.
     */
    private val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * The shadow exposes allNotifications, which latestNotification reads.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before
    fun hostUp() {
        // The device: the media player plays any source (noting asset offsets) after taking 500 ms
        // to prepare it, and this test's application gets its own WorkManager, configured by the
        // application as on a device.
        DataSource.setFileDescriptorTransform { _, offset -> played += offset; "fd@$offset" }
        // Each source reports a 1000 ms duration and takes 500 ms to prepare, so 1.5 s of
        // main-looper time plays a sound to its end.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 500) }
        // The application's own configuration is used, including whatever worker factory it sets,
        // so workers are built as they would be at runtime.
        val configuration = app.workManagerConfiguration
        // Installs this instance as the one WorkManager.getInstance(app) returns. Its executor
        // runs work off the test thread, which is why results must be awaited.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, configuration, WorkManagerTaskExecutor(configuration.taskExecutor)))
    }

    /**
     * Runs after every test so stub backend state from one test does not reach the next.
     */
    @After
    fun resetBackend() = StubBackend.reset()

    /** FCM's part: builds the data message and hands it to the app's messaging service. */
    private fun deliver(vararg data: Pair<String, String>) {
        // sendToDevice gives the message that messageIntent wraps into an intent for the app's
        // messaging service.
        val intent = FirebaseMessagingService.messageIntent(app, BrileliaFirebaseMessagingService::class.java, StubBackend.sendToDevice(mapOf(*data)))
        // startCommand runs onStartCommand synchronously on the test thread.
        Robolectric.buildService(BrileliaFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
        // Drains main-looper tasks the service posted, such as notification work.
        idle()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // The deadline uses the wall clock, because the work runs on real threads.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // A failed check throws IllegalStateException naming the awaited event, which fails
            // the test.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Lets main-looper posts from the background work run before the next check.
            idle()
            Thread.sleep(10)
        }
    }

    /**
     * The asset's offset within the packed assets, which matches what the file-descriptor
     * transform records when that asset is played.
     */
    private fun offset(asset: String) = app.assets.openFd(asset).startOffset
    /**
     * Blocks on the future. The list can hold more than one WorkInfo when several alarms were
     * enqueued under the same unique name.
     */
    private fun alarmWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("alarm").get()
    private fun latestNotification(): Notification = notifications.allNotifications.last()

    @Test
    fun anAlarmShowsItsNotificationAndPlaysTheChosenSoundUntilTapped() {
        app.prefs.alarmFile = "cossacks.mp3"
        app.prefs.alarmVolume = 50
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0)
        deliver("type" to "ALARM_START", "title" to "Тривога", "message" to "Повітряна тривога")
        // alarmVolume 50 sets the stream to half its maximum with integer division; a maximum of 7
        // gives 3.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) / 2, audio.getStreamVolume(AudioManager.STREAM_ALARM))

        // The worker's foreground request shows up as a start of SystemForegroundService, which
        // the test must run itself.
        waitFor("the foreground request") { shadowOf(app).peekNextStartedService()?.component?.className == SystemForegroundService::class.java.name }
        // get() returns the service instance, whose shadow holds the foreground notification.
        val foreground = Robolectric.buildService(SystemForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        waitFor("the alarm sound") { played.isNotEmpty() }
        // The configured alarmFile is the asset played.
        assertEquals(offset("cossacks.mp3"), played.last())
        idle()
        val notification = shadowOf(foreground).lastForegroundNotification
        assertEquals(AlarmWorker.CHANNEL_ID, notification.channelId)
        assertEquals("Тривога", notification.extras.getString(Notification.EXTRA_TITLE))

        // Starting the content intent's target acts as a tap. The test expects the work to be
        // cancelled and the level from before the alarm (3) to return.
        shadowOf(notification.contentIntent).savedIntent.let { Robolectric.buildService(WorkerDownService::class.java, it).create().startCommand(0, 1) }
        waitFor("the alarm to stop") { alarmWork().single().state == WorkInfo.State.CANCELLED }
        waitFor("the volume to come back") { audio.getStreamVolume(AudioManager.STREAM_ALARM) == 3 }
    }

    @Test
    fun afterTwoAlarmsInARowTheLevelFromBeforeTheFirstComesBack() {
        app.prefs.alarmVolume = 80
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 4, 0)
        repeat(2) { deliver("type" to "ALARM_START", "title" to "Тривога", "message" to "Повітряна тривога") }
        // Integer arithmetic: a maximum of 7 gives 7 * 80 / 100 = 5.
        val raised = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) * 80 / 100
        assertEquals(raised, audio.getStreamVolume(AudioManager.STREAM_ALARM))

        // Waits until one alarm is running and its foreground start has been requested.
        waitFor("the second alarm") { alarmWork().any { it.state == WorkInfo.State.RUNNING } && shadowOf(app).peekNextStartedService() != null }
        val foreground = Robolectric.buildService(SystemForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        waitFor("the alarm sound") { played.isNotEmpty() }
        idle()
        shadowOf(shadowOf(foreground).lastForegroundNotification.contentIntent).savedIntent
            .let { Robolectric.buildService(WorkerDownService::class.java, it).create().startCommand(0, 1) }
        // Waits until every alarm has finished and the volume has left the raised level.
        waitFor("the alarms to stop") { alarmWork().all { it.state.isFinished } && audio.getStreamVolume(AudioManager.STREAM_ALARM) != raised }
        // The level set before the first alarm must return, not the raised one the second alarm
        // found.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_ALARM))
    }

    @Test
    fun withTheAlarmSwitchedOffNothingIsEnqueued() {
        app.prefs.isAlarmEnabled = false
        deliver("type" to "ALARM_START", "title" to "Тривога", "message" to "Повітряна тривога")
        // With alarms switched off, no work exists under the unique name.
        assertTrue(alarmWork().isEmpty())
    }

    @Test
    fun theAllClearPlaysTheStopSoundToItsEndAndRestoresTheVolume() {
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0)
        deliver("type" to "ALARM_STOP", "title" to "Відбій", "message" to "Відбій тривоги")
        waitFor("the stop sound") { played.isNotEmpty() }
        // ALARM_STOP plays stop_alarm.mp3 whatever alarmFile is set.
        assertEquals(offset("stop_alarm.mp3"), played.last())
        // The worker sets its player's listeners just after prepareAsync; the clock moves on after that.
        Thread.sleep(200)
        waitFor("the end of the sound") {
            // Two seconds of looper time cover the 500 ms preparation plus the 1000 ms sound, so
            // completion can fire.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
            alarmWork().single().state == WorkInfo.State.SUCCEEDED
        }
        // The level from before the message returns once the sound ends.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM))
    }

    @Test
    fun aCustomSoundThatCantBeOpenedEndsTheAlarmAndRestoresTheVolume() {
        val path = "/storage/emulated/0/Music/deleted.mp3"
        app.prefs.customAlarmFile = path
        // Setting this path as a data source throws FileNotFoundException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), java.io.FileNotFoundException(path))
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0)
        deliver("type" to "ALARM_START", "title" to "Тривога", "message" to "Повітряна тривога")
        // An unopenable sound is expected to end the work as SUCCEEDED, not leave it running.
        waitFor("the alarm to end") { alarmWork().single().state == WorkInfo.State.SUCCEEDED }
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM))
    }

    @Test
    fun anInfoMessageOpensTheInfoScreenWithItsText() {
        deliver("type" to "INFO", "title" to "Увага", "message" to "Коротко", "info" to "Докладний текст")
        // Opens the screen the notification would open when tapped.
        val results = Host.start(shadowOf(latestNotification().contentIntent).savedIntent)
        assertEquals("Увага", results.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Докладний текст", results.findViewById<TextView>(R.id.info).text.toString())
    }

    @Test
    fun eachTappedInfoNotificationShowsItsOwnText() {
        deliver("type" to "INFO", "title" to "Перше", "message" to "Один")
        val shown = Robolectric.buildActivity(ResultsActivity::class.java, shadowOf(latestNotification().contentIntent).savedIntent).setup()
        deliver("type" to "INFO", "title" to "Друге", "message" to "Два")
        // The system's part: the intent clears to the shown screen, which gets it if single-top, else is made anew.
        val second = shadowOf(latestNotification().contentIntent).savedIntent
        // Mirrors how the system delivers the intent: to the existing screen if single-top,
        // otherwise to a new one.
        val results = if (app.packageManager.getActivityInfo(second.component!!, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP)
            shown.newIntent(second).get() else Host.start(second)
        idle()
        assertEquals("Друге", results.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Два", results.findViewById<TextView>(R.id.info).text.toString())
    }

    @Test
    fun anUnknownTypeIsShownAsInfo() {
        deliver("type" to "SOMETHING_NEW", "title" to "Новина", "message" to "Текст")
        val results = Host.start(shadowOf(latestNotification().contentIntent).savedIntent)
        assertEquals("Текст", results.findViewById<TextView>(R.id.info).text.toString())
    }

    @Test
    fun theChemicalScreensStoreTheChosenAreaAndSubscribeToItsSlugs() {
        app.prefs.selectedCity = "kyiv"
        app.prefs.config = StorableConfig(emptyList(), emptyList(), listOf(SupportedCity("kyiv", "Київ")), 1)
        deliver("type" to "CHEMICAL_START", "title" to "Хімічна загроза", "message" to "Оберіть район")
        val results = Host.start(shadowOf(latestNotification().contentIntent).savedIntent)
        assertEquals("Ви обрали місто Київ", results.findViewById<TextView>(R.id.city).text.toString())

        results.findViewById<TextView>(R.id.bottomSelect).performClick()
        idle()
        // The newest document in the city's chemical collection; second is its data map.
        val area = StubBackend.documents("kyiv_chemical").last().second
        // The first word of the location, lowercased, is the search query.
        val word = (area["location"] as String).split(" ").first().lowercase()
        results.findViewById<SearchView>(R.id.searchView).setQuery(word, false)
        idle()
        val recycler = results.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.areasRecycler)
        // Exactly one area matches the query.
        assertEquals(1, recycler.adapter!!.itemCount)
        val shownText = recycler.getChildAt(0).findViewById<TextView>(R.id.areaText).text as android.text.Spanned
        // The matched prefix of the shown text is bold.
        assertEquals(android.graphics.Typeface.BOLD, shownText.getSpans(0, word.length, android.text.style.StyleSpan::class.java).single().style)
        recycler.getChildAt(0).findViewById<android.view.View>(R.id.cardView).performClick()
        idle()
        // Tapping the card stores the area's location as the chosen streets.
        assertEquals(area["location"], app.prefs.chemical!!.streets)
        // The area's slugs must all be among the topics subscribed to.
        assertTrue(FirebaseMessaging.subscribedTopics().containsAll(area["slugs"] as List<*>))
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.app.Dialog.BUTTON_POSITIVE).performClick()
        idle()
        // Confirming the dialog finishes the screen.
        assertTrue(results.isFinishing)
    }

    @Test
    fun anUpdateMessageOpensTheStorePage() {
        deliver("type" to "APP_DETAILS", "title" to "Оновлення", "message" to "Оновіть додаток")
        val results = Host.start(shadowOf(latestNotification().contentIntent).savedIntent)
        results.findViewById<TextView>(R.id.bottomSelect).performClick()
        // The button opens the app's store page through a market URI.
        assertEquals("market://details?id=ua.brilelia", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun theSoundServicePlaysInTheForegroundUntilStopped() {
        val start = android.content.Intent(app, SoundService::class.java).setAction("music.action.start")
            .putExtra("title", "Відбій").putExtra("message", "Відбій тривоги").putExtra("color", R.color.air_icon).putExtra("type", "ALARM_STOP")
        val controller = Robolectric.buildService(SoundService::class.java, start).create().startCommand(0, 1)
        idle()
        // The stop type plays stop_alarm.mp3 at once after start.
        assertEquals(offset("stop_alarm.mp3"), played.last())
        val notification = shadowOf(controller.get()).lastForegroundNotification
        // The foreground notification has a single action.
        assertEquals("Відключити сигнал", notification.actions.single().title.toString())

        // Sends the action's intent to the same service as command 2, which is expected to stop
        // it.
        controller.withIntent(shadowOf(notification.actions.single().actionIntent).savedIntent).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun theSoundServiceStopsWhenTheSoundEnds() {
        val start = android.content.Intent(app, SoundService::class.java).setAction("music.action.start").putExtra("type", "ALARM_START")
        val controller = Robolectric.buildService(SoundService::class.java, start).create().startCommand(0, 1)
        // Runs past the 1500 ms of preparation and playback so the completion handling runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        // The service is expected to release its wake lock when it stops.
        assertFalse(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld)
    }
}
