/*
 * Drives the history tab and the appointment details screen through Robolectric against the
 * booking backend, which is started before each test and stopped after it. Most tests go from
 * launch, through an optional onboarding skip, to the history tab and its list, and a tapped row
 * opens the details that Host.next returns. byId starts the details activity directly with an
 * appointment id and a review flag. Assertions read view text, intents recorded by the shadow
 * application, toasts and the backend's business record, so they encode what BookingBackend
 * serves, such as business b1 and appointments a2, a4 and a5.
 */
package ua.brilelia.core.history

import android.app.Activity
import android.content.Intent
import android.provider.CalendarContract
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.booking.BookingBackend
import ua.brilelia.Host
import ua.brilelia.Host.app
import ua.brilelia.R
import ua.brilelia.core.auth.domain.data.User
import ua.brilelia.core.business.BusinessActivity
import ua.brilelia.core.search.ServicesFragment

/** The history tab and an appointment's details, from the launcher, on the booking backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    /**
     * Runs before each test, so every screen loads from a freshly started booking backend.
     */
    @Before
    fun backend() {
        Host.bookingBackend()
    }

    @After
    fun reset() {
        Host.stopBackends()
    }

    /**
     * Launches the app and skips onboarding only when prefs mark the user as new; the main screen
     * then comes from a second Host.next. It then selects the history item and idles the main
     * looper, so the tab's fragment is attached before the activity is returned.
     */
    private fun historyTab(): Activity {
        Host.launch()
        var main = Host.next()
        if (app.prefs.isNewUser) {
            main.findViewById<View>(R.id.skippOnboarding).performClick()
            main = Host.next()
        }
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_history
        Host.idle()
        return main
    }

    /**
     * Waits until the adapter reports at least one row. It then measures the list and lays it out
     * at 1080×20000 px, so view holders exist for every row; before a layout,
     * findViewHolderForAdapterPosition returns null.
     */
    private fun appointments(main: Activity): RecyclerView = main.findViewById<RecyclerView>(R.id.recyclerView).also { list ->
        Host.waitFor("the appointments") { (list.adapter?.itemCount ?: 0) > 0 }
        list.measure(0, 0)
        list.layout(0, 0, 1080, 20000)
    }

    /** Taps the list's row at [position] and returns the details screen it opens. */
    private fun open(list: RecyclerView, position: Int): Activity {
        // The !! fails the test at once on a row that was not laid out. Host.next is expected to
        // return the activity that the click started.
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        return Host.next()
    }

    /**
     * Converts the CharSequence to a String, so assertEquals compares the content.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Starts the details activity with the id and review-request extras. It then blocks until the
     * title is non-empty, which the tests take as the sign that the appointment has loaded.
     */
    private fun byId(id: String, review: Boolean = false): Activity = Host.start(
        Intent(app, HistoryDetailsActivity::class.java).putExtra("KEY_APPOINTMENT_ID", id).putExtra("KEY_APPOINTMENT_REVIEW_REQUEST", review)
    ).also { details -> Host.waitFor("the appointment") { details.findViewById<TextView>(R.id.title).text.isNotEmpty() } }

    /**
     * Takes the activity's first fragment and then the last fragment in that fragment's child
     * manager as the review dialog. This relies on the details screen hosting one fragment that
     * shows the dialog. requireView throws if the dialog has no view yet.
     */
    private fun reviewDialog(details: Activity): View =
        ((details as FragmentActivity).supportFragmentManager.fragments.first().childFragmentManager.fragments.last() as DialogFragment).requireView()

    /**
     * With no stored user, the tab shows the not-logged-in text. Its bottom button switches the
     * navigation to home and puts ServicesFragment in the container.
     */
    @Test
    fun aNewUserIsSentToTheHomeTab() {
        val main = historyTab()
        assertEquals(app.getString(R.string.history_not_logged_user_desc), main.text(R.id.emptyTitle))
        main.findViewById<View>(R.id.bottomSelect).performClick()
        Host.idle()
        assertEquals(R.id.navigation_home, main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
        assertTrue((main as FragmentActivity).supportFragmentManager.findFragmentById(R.id.fragmentContainer) is ServicesFragment)
    }

    /**
     * A returning user stored as u2. The test waits for the empty-state view to become visible
     * before it checks the title.
     */
    @Test
    fun aUserWithoutAppointmentsSeesTheEmptyState() {
        Host.returningUser()
        app.prefs.user = User("u2", "+380507778899", "Максим Ткаченко")
        val main = historyTab()
        Host.waitFor("the empty state") { main.findViewById<View>(R.id.emptyState).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.empty_history), main.text(R.id.emptyTitle))
    }

    @Test
    fun theReturningUserSeesCurrentThenPastAppointmentsAndOpensOne() {
        Host.returningUser()
        val list = appointments(historyTab())
        // Headers, past items and current items use different title views, so each row is read
        // from whichever of headerTitle, pastItemTitle or title its layout has.
        val titles = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
            .map { it.findViewById<TextView>(R.id.headerTitle)?.text ?: it.findViewById<TextView>(R.id.pastItemTitle)?.text ?: it.findViewById<TextView>(R.id.title).text }
            .map { it.toString() }
        // Expected rows: a "Найближчі" header, three current appointments, a "Минулі" header and
        // two past ones. Positions 0 and 4 are headers, 1–3 and 5–6 are appointments, and the
        // other tests open rows by these positions.
        assertEquals(listOf("Найближчі", "Салон краси «Калина»", "Салон краси «Калина»", "Барбершоп «Дуб»", "Минулі", "Салон краси «Калина»", "Салон краси «Калина»"), titles)
        val details = open(list, 1)
        // Position 1 is appointment a2, and its details show the backend's time string unchanged.
        assertEquals(BookingBackend.appointments().first { it["id"].asString == "a2" }["time"].asString, details.text(R.id.time))
        // The barbershop has no pictures and its master no photo.
        assertEquals("Тарас Гнатюк", open(list, 3).text(R.id.staffName))
    }

    /**
     * Position 2 is a current appointment of business b1. The details show its address and its 1 h
     * 30 min duration, and they offer dial, map, calendar and business-profile actions.
     */
    @Test
    fun theDetailsCallShowTheAddressAndAddToTheCalendar() {
        Host.returningUser()
        val details = open(appointments(historyTab()), 2)
        assertEquals("вул. Хрещатик, Київ 15", details.text(R.id.addressDescription))
        assertEquals("1 год 30 хв", details.text(R.id.duration))
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.cancelAction).visibility)

        details.findViewById<View>(R.id.actionDial).performClick()
        // nextStartedActivity removes the intent it returns, so each check consumes the intent of
        // the click just before it.
        assertEquals("tel:+380441234567", shadowOf(app).nextStartedActivity.dataString)
        details.findViewById<View>(R.id.addressDescription).performClick()
        // The geo URI's query is percent-encoded, so it is decoded before being compared with the
        // address text.
        assertEquals("geo:0,0?q=вул. Хрещатик, Київ 15", shadowOf(app).nextStartedActivity.data.toString().let { android.net.Uri.decode(it) })
        details.findViewById<View>(R.id.calendarAction).performClick()
        shadowOf(app).nextStartedActivity.let {
            assertEquals(Intent.ACTION_EDIT, it.action)
            // The event spans 90 × 60 000 = 5 400 000 ms, the same 1 h 30 min shown as the
            // duration.
            assertEquals(90 * 60_000L, it.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) - it.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
            assertEquals("Запис: Салон краси «Калина»", it.getStringExtra(CalendarContract.Events.TITLE))
        }
        details.findViewById<View>(R.id.actionProfile).performClick()
        shadowOf(app).nextStartedActivity.let {
            assertEquals(BusinessActivity::class.java.name, it.component!!.className)
            assertEquals("b1", it.getStringExtra("KEY_BUSINESS_ID"))
        }
    }

    /**
     * Position 5 is canceled: the price label shows the canceled state, the reason is shown and
     * cancel is hidden. Position 6 is past: the same canceledReason view shows a relative "7 днів
     * тому" and the bottom button is visible.
     */
    @Test
    fun canceledAndPastAppointmentsShowTheirState() {
        Host.returningUser()
        val list = appointments(historyTab())
        val canceled = open(list, 5)
        assertEquals(app.getString(R.string.appointment_canceled_state), canceled.text(R.id.priceTitle))
        assertEquals("Змінилися плани", canceled.text(R.id.canceledReason))
        assertEquals(View.GONE, canceled.findViewById<View>(R.id.cancelAction).visibility)
        val past = open(list, 6)
        assertEquals(app.getString(R.string.appointment_past), past.text(R.id.priceTitle))
        assertEquals("7 днів тому", past.text(R.id.canceledReason))
        assertEquals(View.VISIBLE, past.findViewById<View>(R.id.bottomSelect).visibility)
    }

    /**
     * Rating the past appointment opens the review dialog with that rating already set. Sending it
     * shows the thanks toast and the review text.
     */
    @Test
    fun aReviewOfThePastVisitShowsAndRaisesTheBusinessCount() {
        Host.returningUser()
        val past = open(appointments(historyTab()), 6)
        past.findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        // Idles so the dialog opened by the rating change is attached before reviewDialog looks it
        // up.
        Host.idle()
        reviewDialog(past).apply {
            assertEquals(4f, findViewById<RatingBar>(R.id.reviewRatingBar).rating)
            findViewById<EditText>(R.id.textReview).setText("Дуже сподобалось")
            findViewById<View>(R.id.sendAction).performClick()
        }
        Host.waitFor("the review") { past.findViewById<View>(R.id.reviewView).visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.thanks_review), ShadowToast.getTextOfLatestToast())
        assertEquals("Дуже сподобалось", past.text(R.id.reviewText))
        // This reads 6, while the refused-review test keeps 5, so a stored review adds one to b1's
        // count.
        assertEquals(6, BookingBackend.business("b1")!!["reviews_count"].asInt)
    }

    /**
     * Opened by id a4 with the review flag, the details screen shows the review dialog by itself,
     * at a zero rating.
     */
    @Test
    fun detailsOpenedByIdLoadTheAppointmentAndAskForAReview() {
        Host.returningUser()
        val details = byId("a4", review = true)
        assertEquals("Салон краси «Калина»", details.text(R.id.title))
        assertEquals(0f, reviewDialog(details).findViewById<RatingBar>(R.id.reviewRatingBar).rating)
    }

    /**
     * Appointment a5 is opened with the review flag. Sending a 5-star review gets a refusal whose
     * toast starts with "406"; the review view stays hidden and b1's count stays at 5.
     */
    @Test
    fun aReviewTheBackendRefusesIsShownAndNotStored() {
        Host.returningUser()
        val canceled = byId("a5", review = true)
        reviewDialog(canceled).apply {
            findViewById<RatingBar>(R.id.reviewRatingBar).rating = 5f
            findViewById<View>(R.id.sendAction).performClick()
        }
        // The latest toast is null until the refusal arrives, so waiting for any toast waits for
        // the answer.
        Host.waitFor("the refusal") { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("406"))
        assertEquals(View.GONE, canceled.findViewById<View>(R.id.reviewView).visibility)
        assertEquals(5, BookingBackend.business("b1")!!["reviews_count"].asInt)
    }
}
