/*
 * Tests the home tab's city picker and alarm switch against the Firebase stub, which is reset
 * after each test. Each test starts from a launch as a returning user. pick looks for the topmost
 * dialog fragment that is added, in the activity and in its fragments' child managers, and taps a
 * row by its title. Topic checks read FirebaseMessaging's subscribed topics and keep only the
 * regional ones, so they show which city subscription is left.
 */
package ua.brilelia.core.search

import android.app.Dialog
import android.graphics.Paint
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.firebase.StubBackend
import ua.brilelia.Host
import ua.brilelia.Host.app
import ua.brilelia.Host.idle
import ua.brilelia.R

@RunWith(RobolectricTestRunner::class)
class ServicesFragmentTest {
    private lateinit var main: FragmentActivity

    /**
     * isNewUser is cleared before launch, so the first activity from Host.next is the main screen.
     */
    @Before
    fun openHomeTab() {
        app.prefs.isNewUser = false
        Host.launch()
        main = Host.next() as FragmentActivity
    }

    @After
    fun resetBackend() = StubBackend.reset()

    private val cityText get() = main.findViewById<TextView>(R.id.city)

    /** Taps the row showing [title] in the open city dialog. */
    private fun pick(title: String) {
        // A dialog may sit in the activity's manager or in a fragment's child manager, so both are
        // searched and the last one still added is taken as the open dialog.
        val dialog = (main.supportFragmentManager.fragments + main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments })
            .filterIsInstance<DialogFragment>().last { it.isAdded }.requireDialog()
        val recycler = dialog.findViewById<RecyclerView>(R.id.citiesRecycler)
        // Only attached child views are scanned, so the wanted row must be among the rows laid
        // out.
        val row = (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.title).text == title }
        row.performClick()
        idle()
    }

    /**
     * Keeps topics named alarm_<slug> and drops all_alarm, so only city topics are compared.
     */
    private fun regionalTopics() = FirebaseMessaging.subscribedTopics().filter { it.startsWith("alarm_") && it != "all_alarm" }

    /**
     * The first pick stores lviv, underlines the city and toasts "Збережено!". After the second
     * pick, alarm_odesa must be the only regional topic, so lviv's topic was dropped.
     */
    @Test
    fun choosingTwoCitiesLeavesOnlyTheLastOneSubscribed() {
        assertEquals("Обери місто", cityText.text.toString())
        cityText.performClick()
        idle()
        pick("Львів")
        assertEquals("lviv", app.prefs.selectedCity)
        assertEquals("Львів", cityText.text.toString())
        assertTrue(cityText.paintFlags and Paint.UNDERLINE_TEXT_FLAG != 0)
        assertEquals("Збережено!", ShadowToast.getTextOfLatestToast())

        cityText.performClick()
        idle()
        pick("Одеса")
        assertEquals(listOf("alarm_odesa"), regionalTopics())
        assertEquals("Одеса", app.prefs.selectedCityName)
    }

    /**
     * Unchecking opens a confirm dialog. The negative button turns the switch and the pref back
     * on; the positive button turns the pref off and updates the status text.
     */
    @Test
    fun switchingTheAlarmOffAsksFirst() {
        val switch = main.findViewById<SwitchCompat>(R.id.switchCompat)
        switch.isChecked = false
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(Dialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(switch.isChecked)
        assertTrue(app.prefs.isAlarmEnabled)

        switch.isChecked = false
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(app.prefs.isAlarmEnabled)
        assertEquals("Звукове сповіщення виключено", main.findViewById<TextView>(R.id.switchStatus).text.toString())
    }

    /**
     * Picking "Інші" stores no city and opens a PIN dialog, where the pin is typed and sent.
     */
    private fun enterPin(pin: String) {
        cityText.performClick()
        idle()
        pick("Інші")
        assertNull("zsu itself is not stored", app.prefs.selectedCity)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.codeEdit).setText(pin)
        dialog.findViewById<TextView>(R.id.sendAction).performClick()
        idle()
    }

    /**
     * With the accepted pin, the custom_locations documents are listed. Picking the first one
     * stores its slug, shows its title and leaves alarm_<slug> as the only regional topic.
     */
    @Test
    fun theRightPinOpensTheCustomCities() {
        enterPin("1234")
        val custom = StubBackend.documents("custom_locations").first().second
        pick(custom["title"] as String)
        assertEquals(custom["slug"], app.prefs.selectedCustomCity)
        assertEquals(custom["title"], main.findViewById<TextView>(R.id.customCity).text.toString())
        assertEquals(listOf("alarm_${custom["slug"]}"), regionalTopics())
    }

    /**
     * A rejected pin shows an alert with "Пароль не вірний" and hides the progress view again.
     */
    @Test
    fun aWrongPinSaysSoAndHidesProgress() {
        enterPin("0000")
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Пароль не вірний", alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(main.findViewById<android.view.View>(R.id.progress).isShown)
    }

    /**
     * With the stub offline, opening the picker toasts an error that contains "offline" and hides
     * the progress view.
     */
    @Test
    fun aFailedFetchIsReportedAndHidesProgress() {
        StubBackend.online = false
        cityText.performClick()
        idle()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("offline"))
        assertFalse(main.findViewById<android.view.View>(R.id.progress).isShown)
    }
}
