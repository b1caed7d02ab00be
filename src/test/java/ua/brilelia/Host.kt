package ua.brilelia

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.WeakHashMap
import javax.xml.parsers.DocumentBuilderFactory
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.w3c.dom.Element
import stubs.booking.BookingBackend
import stubs.firebase.StubBackend

/** The host's part in the runs: starting what the app asks for and showing its screens. */
object Host {
    val app: BrileliaApplication get() = ApplicationProvider.getApplicationContext()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens the manifest's launcher activity, as a person tapping the app's icon. */
    fun launch(): Activity = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /** Starts the activity that the app last asked the system for. */
    fun next(): Activity = start(shadowOf(app).nextStartedActivity!!)

    /** Runs the main looper until [condition] holds, while the app's requests come back from the backend. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            idle()
            Thread.sleep(10)
        }
    }

    /** Starts the booking backend stand-in and points the app's backend setting at it. */
    fun bookingBackend(): String = BookingBackend.start().also { System.setProperty("brilelia.api", it) }

    /** Stops the booking backend and forgets the Firebase stand-in's state, between tests. */
    fun stopBackends() {
        BookingBackend.stop()
        StubBackend.reset()
    }

    /** Opens the app on the main screen's history tab; returns the screen and its list once the appointments are in. */
    fun historyTab(): Pair<Activity, RecyclerView> {
        launch()
        val main = next()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_history
        idle()
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor("the appointments") { (list.adapter?.itemCount ?: 0) > 0 }
        return main to list
    }

    /** Lays [list] out tall enough for all its rows and returns them. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * A device of the earlier version's user: the prefs as that version left them (the stored user
     * and the config with its cancellation reasons), read from the data file.
     */
    fun returningUser() {
        val editor = app.prefs.prefs.edit()
        val entries = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(File("stubs/data/returning_user_prefs.xml")).documentElement.childNodes
        for (i in 0 until entries.length) {
            val entry = entries.item(i) as? Element ?: continue
            val name = entry.getAttribute("name")
            when (entry.tagName) {
                "string" -> editor.putString(name, entry.textContent)
                "boolean" -> editor.putBoolean(name, entry.getAttribute("value").toBoolean())
                "int" -> editor.putInt(name, entry.getAttribute("value").toInt())
            }
        }
        editor.commit()
    }

    private val controllers = WeakHashMap<Activity, ActivityController<*>>()

    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(type, intent).setup()
        return controller.get().also { controllers[it] = controller; idle() }
    }

    /** Brings [activity] back to the front, as when the screens above it close. */
    fun resume(activity: Activity) {
        controllers.getValue(activity).pause().resume()
        idle()
    }

    /** Another client's request to the booking backend, straight over HTTP. */
    fun post(path: String, json: String) = OkHttpClient().newCall(
        Request.Builder().url(System.getProperty("brilelia.api") + path).post(RequestBody.create(MediaType.get("application/json"), json)).build()
    ).execute().close()

    /** Saves what [view] shows as target/screens/[name].png. */
    fun shot(view: View, name: String) {
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
