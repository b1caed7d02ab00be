/*
 * Cancels and moves the stored user's appointment a2 at salon b1, starting from the history tab,
 * and checks both the screens and BookingBackend. Each change goes through an SMS code dialog.
 * enterCode finds the top fragment's last DialogFragment and submits a code, and waitForToast
 * waits for the string that marks each step. The Before method starts the backend and stores the
 * user, and After stops the backends again.
 */
package ua.brilelia.core.history

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import stubs.booking.BookingBackend
import ua.brilelia.Host
import ua.brilelia.Host.app
import ua.brilelia.R
import ua.brilelia.core.ResultsActivity
import ua.brilelia.core.datepicker.DatetimeAdapter
import ua.brilelia.core.history.cancellationFlow.CancellationReasonFragment
import ua.brilelia.core.history.domain.data.AppointmentsCache
import ua.brilelia.core.search.SearchActivity
import ua.brilelia.core.search.ServicesFragment
import ua.brilelia.core.user.UserFragment
import unnamed.Appointment

/** Cancelling and moving an appointment from its details, each confirmed by an SMS code. */
@RunWith(RobolectricTestRunner::class)
class ChangeTest {
    /**
     * This is the stored user's phone. BookingBackend.sentCode(phone) gives the code sent to it.
     */
    private val phone = "+380501112233"
    /**
     * The date format of the backend's date fields, used for parsing and comparing them.
     */
    private val dates = DateTimeFormatter.ofPattern("dd-MM-yyyy")

    @Before
    fun returningUser() {
        Host.bookingBackend()
        Host.returningUser()
    }

    @After
    fun reset() {
        Host.stopBackends()
    }

    /** Opens the details of the row at [position], a current appointment of the salon b1 ("a2" at +5 days 14:00). */
    private fun details(list: RecyclerView, position: Int = 1): Activity {
        Host.rows(list)[position].performClick()
        // Host.next returns the details activity that the tap started.
        return Host.next()
    }

    /**
     * The last fragment of the support manager, taken as the screen now shown.
     */
    private fun Activity.top() = (this as FragmentActivity).supportFragmentManager.fragments.last()

    /**
     * The dialog is looked up afresh on each call, so a second call reaches the dialog still open
     * after a wrong code.
     */
    private fun enterCode(screen: Activity, code: String?) = screen.top().childFragmentManager.fragments.filterIsInstance<DialogFragment>().last().requireView().run {
        findViewById<EditText>(R.id.codeEdit).setText(code)
        findViewById<View>(R.id.sendAction).performClick()
    }

    /**
     * The string itself is the wait's label. The wait ends once the latest toast shows it.
     */
    private fun waitForToast(text: Int) = Host.waitFor(app.getString(text)) { ShadowToast.getTextOfLatestToast() == app.getString(text) }

    @Test
    fun aCancelNeedsAReasonAndTheSmsCodeThenTheOlderShellOpensAndTheHistoryShowsItCanceled() {
        val (main, list) = Host.historyTab()
        details(list).findViewById<View>(R.id.cancelAction).performClick()
        val cancel = Host.next()
        cancel.findViewById<View>(R.id.cancelConfirmAction).performClick()
        // Without a chosen reason, the confirm is refused with a toast.
        assertEquals(app.getString(R.string.cancelation_reason_is_required), ShadowToast.getTextOfLatestToast())

        // Row 1 of the reasons list is the reason whose comment is checked on the backend below.
        Host.rows(cancel.findViewById(R.id.reasonsRecycler))[1].performClick()
        cancel.findViewById<View>(R.id.cancelConfirmAction).performClick()
        waitForToast(R.string.confirmation_sms_sent)
        enterCode(cancel, "0000")
        waitForToast(R.string.confirmation_sms_incorrect)
        // After the wrong code, a2 is still in the created status on the backend.
        assertEquals("created", BookingBackend.appointment("a2")!!["status"].asString)
        enterCode(cancel, BookingBackend.sentCode(phone))
        waitForToast(R.string.appointment_canceled_succesfully)
        assertTrue(cancel.isFinishing)
        // The chosen reason is stored as the comment of a2's cancellation request.
        assertEquals("Захворів(ла)", BookingBackend.appointment("a2")!!["cancellation_request"].asJsonObject["comment"].asString)

        // After the cancel, a SearchActivity opens on ServicesFragment, and its profile tab must
        // switch to UserFragment.
        val shell = Host.next() as SearchActivity
        assertTrue(shell.top() is ServicesFragment)
        shell.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_profile
        Host.idle()
        assertTrue(shell.top() is UserFragment)

        Host.resume(main)
        // The rows from the past header onward must include the canceled 14:00 appointment.
        val canceled = Host.rows(list).drop(Host.rows(list).indexOfFirst { it.findViewById<TextView>(R.id.headerTitle)?.text == "Минулі" })
        assertTrue(canceled.any { it.findViewById<TextView>(R.id.pastDate)?.text?.endsWith("14:00") == true })
        // Rows that are neither headers nor past items are the current ones, and two must remain.
        assertEquals(2, Host.rows(list).count { it.findViewById<TextView>(R.id.headerTitle) == null && it.findViewById<TextView>(R.id.pastItemTitle) == null })
    }

    @Test
    fun theConfirmationPageLeadsToTheReasonsOrToAMove() {
        Host.historyTab()
        // a2 is taken from AppointmentsCache, which opening the history tab fills.
        val appointment = AppointmentsCache.appointments.first { it.id == "a2" }
        val page = Host.start(Intent(app, ResultsActivity::class.java).putExtra("KEY_REVIEW_SCREEN", ResultsActivity.Companion.ReviewScreen.CANCELLATION_CONFIRM)
            .putExtra("KEY_APPOINTMENT_CONFIRM", appointment))
        page.findViewById<View>(R.id.rescheduleAction).performClick()
        // Reschedule starts another ResultsActivity on the RESCHEDULE screen carrying a2. The
        // intent is read from the shadow rather than run.
        shadowOf(app).nextStartedActivity.let {
            assertEquals(ResultsActivity.Companion.ReviewScreen.RESCHEDULE, it.getSerializableExtra("KEY_REVIEW_SCREEN"))
            assertEquals("a2", it.getParcelableExtra<Appointment>("KEY_APPOINTMENT")!!.id)
        }
        // Cancel stays in this activity and shows CancellationReasonFragment on top.
        page.findViewById<View>(R.id.cancelAction).performClick()
        Host.idle()
        assertTrue(page.top() is CancellationReasonFragment)
    }

    @Test
    fun aMoveToALaterSlotIsConfirmedByCodeAndShowsInTheDetailsAndTheList() {
        val (main, list) = Host.historyTab()
        val old = BookingBackend.appointment("a2")!!
        details(list).findViewById<View>(R.id.editDateTimeAction).performClick()
        val move = Host.next()
        // One day after a2's current date, so the move goes to a different day.
        val day = LocalDate.parse(old["date"].asString, dates).plusDays(1)
        val slots = move.findViewById<RecyclerView>(R.id.datetimeRecycler)
        Host.waitFor("the first day's slots") { (slots.adapter?.itemCount ?: 0) > 0 }
        // Kept by reference, so the wait below sees when the chosen day's list replaces it.
        val firstDay = (slots.adapter as DatetimeAdapter).slots
        move.findViewById<MaterialCalendarView>(R.id.calendarView).apply {
            currentDate = CalendarDay.from(day)
            findViewWithTag<View>(CalendarDay.from(day)).performClick()
        }
        Host.waitFor("the day's slots") { (slots.adapter as DatetimeAdapter).slots !== firstDay }
        // That day must offer a 16:00 row to choose.
        Host.rows(slots).first { it.findViewById<TextView>(R.id.time)?.text == "16:00" }.performClick()
        move.findViewById<View>(R.id.bottomSelect).performClick()
        waitForToast(R.string.confirmation_sms_sent)
        enterCode(move, BookingBackend.sentCode(phone))
        waitForToast(R.string.datepicker_appointment_succesfully_changed)

        val moved = Host.next()
        assertEquals("16:00", moved.findViewById<TextView>(R.id.time).text.toString())
        assertEquals(day.format(dates), BookingBackend.appointment("a2")!!["date"].asString)
        // a2's old 14:00 slot must be free again for s7 with st3.
        assertTrue("14:00" in BookingBackend.freeSlots("b1", old["date"].asString, listOf("s7"), "st3"))
        Host.resume(main)
        // After the history activity resumes, the list must show the moved time.
        assertTrue(Host.rows(list).any { it.findViewById<TextView>(R.id.time)?.text == "16:00" })
    }

    @Test
    fun aMoveToASlotTakenMeanwhileIsRefused() {
        val (_, list) = Host.historyTab()
        details(list).findViewById<View>(R.id.editDateTimeAction).performClick()
        val move = Host.next()
        val slots = move.findViewById<RecyclerView>(R.id.datetimeRecycler)
        Host.waitFor("the slots") { (slots.adapter?.itemCount ?: 0) > 0 }
        val slot = Host.rows(slots).first { it.findViewById<TextView>(R.id.time) != null }
        val time = slot.findViewById<TextView>(R.id.time).text
        slot.performClick()
        // The calendar's selected day at the moment the first slot was tapped, in the backend's
        // date format.
        val date = move.findViewById<MaterialCalendarView>(R.id.calendarView).selectedDate!!.date.format(dates)
        // Another user books the same slot with the same master before the tap.
        Host.post("appointment", """{"business_id":"b1","user_id":"u3","subtypes_ids":["s7"],"date":"$date","time":"$time","duration":60,"staff":{"id":"st3"},"from_app":true}""")
        move.findViewById<View>(R.id.bottomSelect).performClick()
        Host.waitFor("the refusal") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The refusal is the reschedule error dialog. The move screen stays open, and a2 keeps its
        // 14:00 time.
        assertEquals(app.getString(R.string.reschedule_error), (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(move.isFinishing)
        assertEquals("14:00", BookingBackend.appointment("a2")!!["time"].asString)
    }
}
