/*
 * Drives the booking flow of BusinessActivity against BookingBackend. It opens a salon's card,
 * chooses services, picks a master, a day and a free slot, and confirms. It then checks both the
 * screens and what the backend stored: appointments, favourites and reviews. The helpers chain:
 * card opens a salon and waits for its title, choose taps a service row and waits for the
 * adapter's answer, masters and toConfirmation step from fragment to fragment by tapping
 * bottomSelect, and slots waits for free times. The choices made are read back from
 * FilterRegistry.flow(), which the screens fill in as the user goes. The backend is started before
 * each test and stopped after it.
 */
package ua.brilelia.core.business

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.booking.BookingBackend
import ua.brilelia.Host
import ua.brilelia.Host.app
import ua.brilelia.R
import ua.brilelia.core.ResultsActivity
import ua.brilelia.core.business.adapters.BusinessServicesAdapter
import ua.brilelia.core.confirmation.ConfirmationFragment
import ua.brilelia.core.datepicker.DatepickerFragment
import ua.brilelia.core.datepicker.DatetimeAdapter
import ua.brilelia.core.history.HistoryDetailsActivity
import ua.brilelia.core.user.ReviewsFragment
import unnamed.FilterRegistry

/** Booking at a salon of the booking backend stand-in: the card, the master, the day and slot, the confirmation. */
@RunWith(RobolectricTestRunner::class)
class BookingTest {
    @Before
    fun backend() {
        Host.bookingBackend()
    }

    @After
    fun reset() {
        Host.stopBackends()
    }

    /**
     * These are the fragments of the activity's support manager. The helpers take the last one as
     * the screen now shown.
     */
    private val Activity.fragments get() = (this as FragmentActivity).supportFragmentManager.fragments

    /**
     * requireView throws if the top fragment has no view yet, so callers use it only after idling
     * or waiting.
     */
    private fun Activity.top(): View = fragments.last().requireView()

    /**
     * Defaults to salon b1. The card counts as loaded once its title text is non-empty, because
     * the business details arrive only after a wait.
     */
    private fun card(id: String = "b1"): Activity =
        Host.start(Intent(app, BusinessActivity::class.java).putExtra("KEY_BUSINESS_ID", id)).also { card ->
            Host.waitFor("the business") { card.findViewById<TextView>(R.id.title).text.isNotEmpty() }
        }

    /**
     * Matches the start of the title, so a row whose title carries more text after the name is
     * still found. The first match wins, and first throws if no row matches.
     */
    private fun row(list: RecyclerView, name: String) = Host.rows(list).first { it.findViewById<TextView>(R.id.title)?.text?.startsWith(name) == true }

    /** Taps the service row whose title starts with [name] and waits for the backend's bookable answer. */
    private fun choose(card: Activity, name: String, list: RecyclerView = card.findViewById(R.id.servicesRecycler)) {
        row(list, name).performClick()
        // The wait treats a null lastClickedItemId as the sign that the click's answer has been
        // handled. It always reads the adapter of the main services list, even when the tapped row
        // came from the nested variants list passed as list.
        Host.waitFor("the bookable services") { (card.findViewById<RecyclerView>(R.id.servicesRecycler).adapter as BusinessServicesAdapter).lastClickedItemId == null }
    }

    /**
     * Taps the screen's bottom action, then idles so the flow has moved to its next fragment
     * before the caller looks again.
     */
    private fun next(screen: View) {
        screen.findViewById<View>(R.id.bottomSelect).performClick()
        Host.idle()
    }

    /**
     * The adapter can still be null before the first answer, hence the ?: 0. The wait ends on the
     * first non-empty list.
     */
    private fun slots(card: Activity): RecyclerView = card.top().findViewById<RecyclerView>(R.id.datetimeRecycler).also { list ->
        Host.waitFor("the free slots") { (list.adapter?.itemCount ?: 0) > 0 }
    }

    /**
     * Rows without a time view give null and are dropped, so the result holds only slot times, in
     * row order.
     */
    private fun times(list: RecyclerView) = Host.rows(list).mapNotNull { it.findViewById<TextView>(R.id.time)?.text?.toString() }

    /** From the card with its services chosen, the masters' rows. */
    private fun masters(card: Activity): List<View> {
        // The first next leaves the services screen for the masters list of the top fragment.
        next(card.top())
        val masters = card.top().findViewById<RecyclerView>(R.id.staffRecycler)
        Host.waitFor("the masters") { (masters.adapter?.itemCount ?: 0) > 0 }
        return Host.rows(masters)
    }

    /** From the card with its services chosen: the master at [staff], then the first free slot; returns its time. */
    private fun toConfirmation(card: Activity, staff: Int = 1): String {
        // Row 0 of the masters list is the any-master row (see the masters tests below), so the
        // default staff = 1 picks the first named master.
        masters(card)[staff].performClick()
        next(card.top())
        val list = slots(card)
        // The first free time of the day shown by default. The row is then found again by exact
        // text, because times() drops rows without a time view, so its indices do not line up with
        // Host.rows.
        val time = times(list).first()
        Host.rows(list).first { it.findViewById<TextView>(R.id.time)?.text == time }.performClick()
        // This next leaves the date picker for ConfirmationFragment. The returned time lets
        // callers compare it with the confirmation and with the backend.
        next(card.top())
        return time
    }

    /**
     * The code entry is the last DialogFragment among the confirmation screen's child fragments.
     * requireView throws if that dialog has no view yet.
     */
    private fun codeDialog(screen: Fragment) = screen.childFragmentManager.fragments.filterIsInstance<DialogFragment>().last().requireView()

    @Test
    fun theProfileShowsTheSalonWithItsServicesUnderGroups() {
        // Tests that need a stored user (u1 on the backend) call Host.returningUser. The guest
        // tests leave it out.
        Host.returningUser()
        val card = card()
        assertEquals("вул. Хрещатик, Київ 15・₴₴", card.findViewById<TextView>(R.id.address).text.toString())
        assertEquals("5 відгуків", card.findViewById<TextView>(R.id.reviewsCount).text.toString())
        val headers = Host.rows(card.findViewById(R.id.servicesRecycler)).mapNotNull { it.findViewById<TextView>(R.id.headerTitle)?.text?.toString() }
        // Group headers appear among the service rows in backend order. Rows without a headerTitle
        // view are skipped by mapNotNull.
        assertEquals(listOf("Стрижки", "Фарбування", "Манікюр"), headers)
        choose(card, "Чоловіча стрижка")
        choose(card, "Укладка")
        // With two services chosen, the bottom button shows their summed price and the count badge
        // shows 2.
        assertEquals("Продовжити - 650₴", card.findViewById<TextView>(R.id.bottomSelect).text.toString())
        assertEquals("2", card.findViewById<TextView>(R.id.confirmCount).text.toString())
    }

    @Test
    fun servicesOfTwoTypesSkipTheMastersAndGoToTheDatePicker() {
        Host.returningUser()
        val card = card()
        choose(card, "Чоловіча стрижка")
        choose(card, "Манікюр класичний")
        // Services of two types cannot share one master, so a single tap on bottomSelect already
        // lands on DatepickerFragment.
        next(card.top())
        assertTrue(card.fragments.last() is DatepickerFragment)
    }

    @Test
    fun anExclusiveServiceReplacesTheOthersAndAnUnavailableOneIsRefused() {
        Host.returningUser()
        val card = card()
        choose(card, "Чоловіча стрижка")
        choose(card, "Тонування")
        // Choosing the exclusive service s5 drops the service chosen before it, leaving only s5.
        assertEquals(listOf("s5"), FilterRegistry.flow().selectedServiceIds)
        choose(card, "Кератинове")
        // The unavailable service is refused with the inactive toast, and the selection stays
        // exactly s5.
        assertEquals(app.getString(R.string.business_service_inactive), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("s5"), FilterRegistry.flow().selectedServiceIds)
    }

    @Test
    fun servicesThatCantBeCombinedWithTheChoiceAreGreyedAndRefused() {
        Host.returningUser()
        val card = card()
        choose(card, "Чоловіча стрижка")
        choose(card, "Фарбування в один тон")
        // The nails row must already be greyed, through its title colour, before the tap that will
        // be refused.
        val nails = row(card.findViewById(R.id.servicesRecycler), "Манікюр класичний").findViewById<TextView>(R.id.title)
        assertEquals(app.getColor(R.color.color_disabled), nails.currentTextColor)
        choose(card, "Манікюр класичний")
        assertEquals(app.getString(R.string.business_service_inactive), ShadowToast.getTextOfLatestToast())
        // Only the two compatible choices, s2 and s4, remain selected after the refusal.
        assertEquals(listOf("s2", "s4"), FilterRegistry.flow().selectedServiceIds)
    }

    @Test
    fun aChosenVariantIsBookedWithItsOwnPrice() {
        Host.returningUser()
        val card = card()
        val services = card.findViewById<RecyclerView>(R.id.servicesRecycler)
        // The first row with an innerTitle is the service that has variants. Tapping its header
        // expands it, and idle lets the nested list lay out.
        Host.rows(services).first { it.findViewById<TextView>(R.id.innerTitle) != null }.findViewById<View>(R.id.header).performClick()
        Host.idle()
        // The row is looked up again after expanding it, to reach its inner RecyclerView of
        // variants.
        val variants = Host.rows(services).first { it.findViewById<TextView>(R.id.innerTitle) != null }.findViewById<RecyclerView>(R.id.innerRecycler)
        // choose is given the variants list, so the selected id and the price are those of the
        // medium variant rather than of the parent service.
        choose(card, "Середнє волосся", variants)
        assertEquals(listOf("s1-medium"), FilterRegistry.flow().selectedServiceIds)
        assertEquals("Продовжити - 600₴", card.findViewById<TextView>(R.id.bottomSelect).text.toString())
        choose(card, "Чоловіча стрижка")
        // With the variant and a second service chosen, the masters list holds the any-master row
        // followed by the masters expected for both services.
        assertEquals(listOf("Будь-який майстер", "Ірина Мельник", "Оксана Бондар"), masters(card).map { it.findViewById<TextView>(R.id.staffName).text.toString() })
    }

    @Test
    fun theStoredUserBooksWithoutACodeAndTheSlotIsNoLongerFree() {
        Host.returningUser()
        val card = card()
        choose(card, "Чоловіча стрижка")
        choose(card, "Укладка")
        val time = toConfirmation(card)
        val confirmation = card.fragments.last() as ConfirmationFragment
        assertEquals(time, confirmation.requireView().findViewById<TextView>(R.id.time).text.toString())
        // A stored user sees no name and phone inputs, so one tap books the appointment without an
        // SMS code.
        assertEquals(View.GONE, confirmation.requireView().findViewById<View>(R.id.userRegisterInputs).visibility)
        next(confirmation.requireView())
        // The calendar action becomes visible once the booking has been answered. The test uses
        // that as its done signal.
        Host.waitFor("the booking") { confirmation.requireView().findViewById<View>(R.id.calendarAction).visibility == View.VISIBLE }
        val booked = BookingBackend.appointments().last()
        assertEquals("u1", booked["user"].asJsonObject["id"].asString)
        assertEquals(time, booked["time"].asString)
        // The booked time must no longer be among b1's free slots on that date for services s2 and
        // s3 with master st1.
        assertFalse(time in BookingBackend.freeSlots("b1", booked["date"].asString, listOf("s2", "s3"), "st1"))

        // From the finished confirmation, this action closes the card. The history tab is read
        // afterwards.
        confirmation.requireView().findViewById<View>(R.id.editDateTimeAction).performClick()
        assertTrue(card.isFinishing)
        val (_, history) = Host.historyTab()
        assertEquals("the three current, the new one and two past under two headers", 8, history.adapter!!.itemCount)
    }

    @Test
    fun aMasterWithoutAPhotoIsConfirmedByName() {
        Host.returningUser()
        // Salon b2's master has no photo, and the confirmation must still name the master.
        val card = card("b2")
        choose(card, "Чоловіча стрижка")
        toConfirmation(card)
        assertEquals("Тарас Гнатюк", card.top().findViewById<TextView>(R.id.staffName).text.toString())
    }

    @Test
    fun aGuestConfirmsByTheSmsCodeAndIsStored() {
        // No returningUser here, so the confirmation asks for a name and a phone before it books.
        val card = card()
        choose(card, "Манікюр класичний")
        toConfirmation(card)
        val confirmation = card.fragments.last() as ConfirmationFragment
        val view = confirmation.requireView()
        // The first tap, with the inputs still empty, must give the check-info toast.
        next(view)
        assertEquals(app.getString(R.string.auth_confirmation_info_check), ShadowToast.getTextOfLatestToast())
        view.findViewById<EditText>(R.id.fullName).setText("Ірина Гість")
        // The number is entered without a country prefix. The stored user's phone and the sentCode
        // key below carry +380 in front of it.
        view.findViewById<EditText>(R.id.phone).setText("671234567")
        next(view)
        Host.waitFor("the code") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.confirmation_sms_sent) }
        codeDialog(confirmation).apply {
            // 0000 is entered first and must be rejected with the incorrect toast. The dialog is
            // then looked up again for the second try.
            findViewById<EditText>(R.id.codeEdit).setText("0000")
            findViewById<View>(R.id.sendAction).performClick()
        }
        Host.waitFor("the wrong code") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.confirmation_sms_incorrect) }
        codeDialog(confirmation).apply {
            // BookingBackend.sentCode gives the code sent to that phone, so this try must succeed.
            findViewById<EditText>(R.id.codeEdit).setText(BookingBackend.sentCode("+380671234567"))
            findViewById<View>(R.id.sendAction).performClick()
        }
        Host.waitFor("the booking") { view.findViewById<View>(R.id.calendarAction).visibility == View.VISIBLE }
        // The guest becomes the stored user with the full phone, and the new appointment is saved
        // under that user's id.
        assertEquals("+380671234567", app.prefs.user!!.phone)
        assertEquals(app.prefs.user!!.id, BookingBackend.appointments().last()["user"].asJsonObject["id"].asString)
    }

    @Test
    fun aSlotTakenMeanwhileIsRefused() {
        Host.returningUser()
        val card = card()
        choose(card, "Манікюр класичний")
        // staff = 2 picks the third masters row, a named master. That way flow.staff is set, and
        // the competing booking can target the same master.
        val time = toConfirmation(card, staff = 2)
        val flow = FilterRegistry.flow()
        // The flow's startTime is epoch milliseconds. Here it is formatted in the default time
        // zone into the backend's dd-MM-yyyy date.
        val date = SimpleDateFormat("dd-MM-yyyy", Locale.US).format(Date(flow.startTime!!))
        // Another client of the salon books that slot first.
        val body = """{"business_id":"b1","user_id":"u3","subtypes_ids":["s7"],"date":"$date","time":"$time","duration":60,"staff":{"id":"${flow.staff!!.id}"},"from_app":true}"""
        // Posting this before the tap means the app's own booking of the same slot must be
        // refused.
        Host.post("appointment", body)
        val before = BookingBackend.appointments().size
        next(card.top())
        Host.waitFor("the refusal") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // No appointment was added, and the calendar action stays hidden because the booking never
        // completed.
        assertEquals(before, BookingBackend.appointments().size)
        assertEquals(View.GONE, card.top().findViewById<View>(R.id.calendarAction).visibility)
    }

    @Test
    fun theMastersOfTheTypeAreListedWithAnyFirstAndBackKeepsTheServices() {
        Host.returningUser()
        val card = card()
        choose(card, "Манікюр класичний")
        val listed = masters(card)
        // The any-master row comes first and starts checked.
        assertEquals(listOf("Будь-який майстер", "Марія Шевченко", "Оксана Бондар"), listed.map { it.findViewById<TextView>(R.id.staffName).text.toString() })
        assertEquals(View.VISIBLE, listed[0].findViewById<View>(R.id.staffCheck).visibility)
        listed[2].performClick()
        next(card.top())
        // listed[2] is the second named master, and after next its id st3 is in the flow.
        assertEquals("st3", FilterRegistry.flow().staff!!.id)
        // The first back tap returns from the date picker to the masters, and the second returns
        // from the masters to the card.
        card.top().findViewById<View>(R.id.toolbarBackButton).performClick()
        Host.idle()
        card.top().findViewById<View>(R.id.toolbarBackButton).performClick()
        Host.idle()
        // Going back clears the master but keeps the service and the business in the flow.
        assertNull(FilterRegistry.flow().staff)
        assertEquals(listOf("s7"), FilterRegistry.flow().selectedServiceIds)
        assertEquals("b1", FilterRegistry.flow().business!!.id)
    }

    @Test
    fun theDatePickerMarksBookableDaysAMonthAheadAndListsADaysFreeSlots() {
        Host.returningUser()
        val card = card()
        choose(card, "Манікюр класичний")
        // Row 2 is st3, as the masters test shows.
        masters(card)[2].performClick()
        next(card.top())
        // The first day's slot list is kept by reference, so the wait below can detect that a new
        // list has replaced it.
        val firstDay = (slots(card).adapter as DatetimeAdapter).slots
        val calendar = card.top().findViewById<MaterialCalendarView>(R.id.calendarView)
        // A week ahead, as a swipe of the strip shows it; the day is within the bookable month.
        val day = LocalDate.now().plusDays(7)
        // The calendar is moved to that day's month first, so a view tagged with the day exists to
        // be clicked.
        calendar.currentDate = CalendarDay.from(day)
        calendar.findViewWithTag<View>(CalendarDay.from(day)).performClick()
        assertEquals(CalendarDay.from(day), calendar.selectedDate)
        // The wait ends when the adapter holds a different list object from the first day's,
        // meaning the chosen day's slots have arrived.
        Host.waitFor("the day's slots") { (card.top().findViewById<RecyclerView>(R.id.datetimeRecycler).adapter as DatetimeAdapter).slots !== firstDay }
        val date = day.format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))
        // The listed times must equal, in the same order, the backend's free slots for b1 with s7
        // and st3 on that day.
        assertEquals(BookingBackend.freeSlots("b1", date, listOf("s7"), "st3"), times(card.top().findViewById(R.id.datetimeRecycler)))
    }

    @Test
    fun theFavouriteIsAddedAndRemovedOnTheBackend() {
        Host.returningUser()
        val card = card()
        card.findViewById<View>(R.id.favoriteAction).performClick()
        // The label switching to the in-favourites string marks the add as done. Removal is
        // checked on the backend alone.
        Host.waitFor("added") { card.findViewById<TextView>(R.id.favoriteAction).text == app.getString(R.string.in_favorites) }
        assertTrue("b1" in BookingBackend.favorites("u1"))
        card.findViewById<View>(R.id.favoriteAction).performClick()
        Host.waitFor("removed") { "b1" !in BookingBackend.favorites("u1") }
    }

    @Test
    fun withoutAStoredUserTheFavouriteIsUnavailable() {
        card().findViewById<View>(R.id.favoriteAction).performClick()
        // Without a stored user, the tap gives the favourites-unavailable toast.
        assertEquals(app.getString(R.string.favorites_user_unavailable), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun allReviewsListTheSalonsReviews() {
        card().findViewById<View>(R.id.actionAllReviews).performClick()
        val reviews = Host.next()
        assertTrue(reviews is ResultsActivity)
        val list = reviews.findViewById<RecyclerView>(R.id.recyclerView)
        Host.waitFor("the reviews") { (list.adapter?.itemCount ?: 0) > 0 }
        // b1 has 5 reviews, which matches the count shown on its card.
        assertEquals(5, list.adapter!!.itemCount)
    }

    @Test
    fun theUsersOwnReviewsAndAnEmptySalonAreShown() {
        Host.returningUser()
        // The USER source lists the stored user's own reviews. single() requires exactly one.
        val mine = Host.start(Intent(app, ResultsActivity::class.java).putExtra("KEY_REVIEW_SCREEN", ResultsActivity.Companion.ReviewScreen.REVIEWS)
            .putExtra("KEY_REVIEWS_SCREEN", ReviewsFragment.Companion.ReviewsSource.USER))
        val list = mine.findViewById<RecyclerView>(R.id.recyclerView)
        Host.waitFor("the reviews") { (list.adapter?.itemCount ?: 0) > 0 }
        assertEquals("Найкращий манікюр у місті.", Host.rows(list).single().findViewById<TextView>(R.id.reviewText).text.toString())

        // card("b2") loads b2 into FilterRegistry.flow(), which is then passed as KEY_BUSINESS. b2
        // has no reviews, so the empty state must show.
        card("b2")
        val none = Host.start(Intent(app, ResultsActivity::class.java).putExtra("KEY_REVIEW_SCREEN", ResultsActivity.Companion.ReviewScreen.REVIEWS)
            .putExtra("KEY_BUSINESS", FilterRegistry.flow().business).putExtra("KEY_REVIEWS_SCREEN", ReviewsFragment.Companion.ReviewsSource.BUSINESS))
        Host.waitFor("the empty state") { none.findViewById<View>(R.id.emptyState).visibility == View.VISIBLE }
    }

    @Test
    fun bookAgainOpensTheDatePickerWithThePastChoices() {
        Host.returningUser()
        // a4 is a past appointment of the stored user, and its bottom button books it again.
        val past = Host.start(Intent(app, HistoryDetailsActivity::class.java).putExtra("KEY_APPOINTMENT_ID", "a4"))
        Host.waitFor("the appointment") { past.findViewById<TextView>(R.id.title).text.isNotEmpty() }
        past.findViewById<View>(R.id.bottomSelect).performClick()
        val card = Host.next()
        // slots waits for the free times. By then the card must already be on the date picker with
        // a4's service variant and master.
        slots(card)
        assertTrue(card.fragments.last() is DatepickerFragment)
        assertEquals(listOf("s1-long"), FilterRegistry.flow().selectedServiceIds)
        assertEquals("st3", FilterRegistry.flow().staff!!.id)
        // Back from the date picker lands on the masters list, with the a4 master's row checked.
        card.onBackPressed()
        Host.idle()
        val masters = card.top().findViewById<RecyclerView>(R.id.staffRecycler)
        Host.waitFor("the masters") { (masters.adapter?.itemCount ?: 0) > 0 }
        assertEquals(listOf("Будь-який майстер", "Ірина Мельник", "Оксана Бондар"), Host.rows(masters).map { it.findViewById<TextView>(R.id.staffName).text.toString() })
        assertEquals(View.VISIBLE, Host.rows(masters).first { it.findViewById<TextView>(R.id.staffName).text == "Оксана Бондар" }.findViewById<View>(R.id.staffCheck).visibility)
    }
}
