/*
 * Starts single screens and sheets directly with the extras they read, against the booking
 * backend: the service filter, the sort and date sheets, login, global search and the city dialog.
 * The sheets and the dialog are shown on an empty ResultsActivity. Their choices are read back
 * through FilterRegistry, which is cleared after each test along with the backends, and a shared
 * listener counts dismissals. Suppressing INVISIBLE_MEMBER and INVISIBLE_REFERENCE for the file
 * lets it use declarations that Kotlin would otherwise hide from this module.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ua.brilelia.core.listing

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.threeten.bp.LocalDate
import org.threeten.bp.ZoneId
import stubs.booking.BookingBackend
import ua.brilelia.Host
import ua.brilelia.Host.app
import ua.brilelia.R
import ua.brilelia.core.ResultsActivity
import ua.brilelia.core.auth.LoginActivity
import ua.brilelia.core.global_search.GlobalSearchActivity
import ua.brilelia.core.listing.filters.DateFilter
import ua.brilelia.core.listing.filters.DateTimeFiltersFragment
import ua.brilelia.core.listing.filters.PriceFilter
import ua.brilelia.core.listing.filters.SortFiltersFragment
import ua.brilelia.core.listing.filters.SortType
import ua.brilelia.core.listing.filters.TimeFilter
import ua.brilelia.core.listing.service_filter.ServiceFilterActivity
import ua.brilelia.core.search.cityDialog.CityDialog
import ua.brilelia.core.splash.domain.data.SupportedCity
import unnamed.DismissFilterListener
import unnamed.FilterRegistry
import unnamed.GlobalSearchState
import unnamed.SearchTypeSelection

/** The earlier version's screens that nothing in this version opens, started with their extras as the host would. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Counts the onDismiss calls from the listener that the sheets receive. JUnit creates a new
     * instance for each test, so it starts at 0. Tests expect 1 after a completed choice and 0
     * while a permission answer is pending.
     */
    private var dismissed = 0
    private val listener = object : DismissFilterListener {
        override fun onDismiss() {
            dismissed++
        }
    }

    @Before
    fun backend() {
        Host.bookingBackend()
    }

    /**
     * FilterRegistry is a shared object that outlives the activities, so it is cleared to keep one
     * test's filters from reaching the next.
     */
    @After
    fun reset() {
        Host.stopBackends()
        FilterRegistry.clear()
    }

    /** An empty host screen for the sheets and the dialog. */
    private fun host(): FragmentActivity = Host.start(Intent(app, ResultsActivity::class.java)) as FragmentActivity

    /**
     * Shows the fragment on a fresh host and idles so the commit runs. requireView throws if the
     * fragment still has no view after that.
     */
    private fun sheet(fragment: DialogFragment): View {
        fragment.show(host().supportFragmentManager, "sheet")
        Host.idle()
        return fragment.requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * KEY_TYPE_ID selects the "hair" type. The first page shows 99 rows: a page of 100 less the
     * one without a name. Scrolling to row 98 and then 10 px further loads the next page, which
     * brings the count to 103. Tapping a service finishes with RESULT_OK and puts a
     * SearchTypeSelection under KEY_RETURNED_ITEM.
     */
    @Test
    fun theServiceFilterPagesThroughATypesServicesAndReturnsTheTappedOne() {
        val filter = Host.start(Intent(app, ServiceFilterActivity::class.java).putExtra("KEY_TYPE_ID", "hair"))
        val list = filter.findViewById<RecyclerView>(R.id.servicesRecycler)
        Host.waitFor("the first page") { (list.adapter?.itemCount ?: 0) > 0 }
        assertEquals("a page of 100 less the one without a name", 99, list.adapter!!.itemCount)
        list.scrollToPosition(98)
        Host.rows(list)
        list.scrollBy(0, 10)
        Host.waitFor("the second page") { list.adapter!!.itemCount == 103 }
        list.scrollToPosition(0)
        Host.rows(list).first { it.findViewById<TextView>(R.id.serviceFilterTitle).text == "Жіноча стрижка" }.performClick()
        assertTrue(filter.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(filter).resultCode)
        val picked = shadowOf(filter).resultIntent.getParcelableExtra<SearchTypeSelection>("KEY_RETURNED_ITEM")!!
        assertEquals("c-hair-1" to "Жіноча стрижка", picked.searchTypeId to picked.searchTypeName)
    }

    @Test
    fun theServiceFilterShowsTheBackendsError() {
        // Collects errors sent to RxJava's global handler, so an error that reaches nobody shows
        // up in the assertion and does not crash the run.
        val crashes = mutableListOf<Throwable>()
        RxJavaPlugins.setErrorHandler { crashes += it }
        Host.start(Intent(app, ServiceFilterActivity::class.java).putExtra("KEY_TYPE_ID", "unknown"))
        Host.waitFor("the error") { ShadowToast.getTextOfLatestToast() == "Тип послуг не знайдено" }
        // Resets before the assertion, so the collecting handler is removed even if the assertion
        // fails.
        RxJavaPlugins.reset()
        assertEquals("the error is shown once and nothing else fails", emptyList<Throwable>(), crashes)
    }

    /**
     * bottomCancel stays hidden until a price level is picked, and cancelling puts the hint back
     * to "any". After level three is chosen and confirmed, the registry holds PriceFilter.THREE
     * with SortType.BEST, and the listener has fired once.
     */
    @Test
    fun theSortSheetStoresAPriceLevelAndResetsToTheDefaults() {
        val sheet = sheet(SortFiltersFragment().apply { onDismiss(listener) })
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.bottomCancel).visibility)
        sheet.findViewById<View>(R.id.priceFilterTwo).performClick()
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.bottomCancel).visibility)
        assertEquals(app.getString(R.string.price_filter_two), sheet.text(R.id.priceHint))
        sheet.findViewById<View>(R.id.bottomCancel).performClick()
        assertEquals(app.getString(R.string.price_filter_any), sheet.text(R.id.priceHint))
        sheet.findViewById<View>(R.id.priceFilterThree).performClick()
        sheet.findViewById<View>(R.id.bottomSelect).performClick()
        assertEquals(PriceFilter.THREE to SortType.BEST, FilterRegistry.state.priceFilter to FilterRegistry.state.sortType)
        assertEquals(1, dismissed)
    }

    /**
     * Confirming location sort does not dismiss; it starts Dexter's permission activity. After
     * fine location is granted and that captured intent is started, the answer arrives, the sheet
     * dismisses and SortType.LOCATION is stored.
     */
    @Test
    fun sortingByLocationAsksForThePermissionFirst() {
        val sheet = sheet(SortFiltersFragment().apply { onDismiss(listener) })
        val chips = Host.rows(sheet.findViewById(R.id.sortRecycler))
        chips.first { it.findViewById<TextView>(R.id.sortTitle).text == app.getString(R.string.sort_filter_location) }.performClick()
        sheet.findViewById<View>(R.id.bottomSelect).performClick()
        assertEquals(0, dismissed)
        val asked = shadowOf(app).nextStartedActivity
        assertEquals("com.karumi.dexter.DexterActivity", asked.component!!.className)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Host.start(asked)
        Host.waitFor("the permission's answer") { dismissed == 1 }
        assertEquals(SortType.LOCATION, FilterRegistry.state.sortType)
    }

    /**
     * Choosing a date shows the calendar, and the evening chip sets the time hint. Confirming
     * stores DateFilter.CHOOSED, TimeFilter.EVENING and, as the chosen day, today's start of day.
     * A second sheet restores the same calendar selection, time hint and day hint.
     */
    @Test
    fun theDateSheetStoresAChosenDayAndATimeAndShowsThemAgain() {
        val sheet = sheet(DateTimeFiltersFragment().apply { onDismiss(listener) })
        sheet.findViewById<View>(R.id.chooseDateFilter).performClick()
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.calendarView).visibility)
        sheet.findViewById<View>(R.id.timeEveningFilter).performClick()
        assertEquals(app.getString(R.string.time_filter_hint_evening), sheet.text(R.id.timeHint))
        val day = sheet.text(R.id.dayHint)
        sheet.findViewById<View>(R.id.bottomSelect).performClick()
        val today = LocalDate.now()
        assertEquals(DateFilter.CHOOSED to TimeFilter.EVENING, FilterRegistry.settings().dateFilter to FilterRegistry.settings().timeFilter)
        // Start of day in the default zone as epoch milliseconds, so the expected value does not
        // depend on when during the day the test runs.
        assertEquals(today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), FilterRegistry.settings().chosenDateMillis)
        assertEquals(1, dismissed)

        val again = sheet(DateTimeFiltersFragment().apply { onDismiss(listener) })
        assertEquals(CalendarDay.from(today), again.findViewById<MaterialCalendarView>(R.id.calendarView).selectedDate)
        assertEquals(app.getString(R.string.time_filter_hint_evening), again.text(R.id.timeHint))
        assertTrue(day.isNotBlank())
        assertEquals(day, again.text(R.id.dayHint))
    }

    /**
     * Confirming with empty fields shows the check-fields toast. With a name and a number the code
     * page opens; "0000" is rejected with the wrong-code toast, and the code the backend sent is
     * accepted and stores user u1. Finishing closes the screen.
     */
    @Test
    fun loginNeedsTheFieldsThenTheSmsCodeAndStoresTheUser() {
        val login = Host.start(Intent(app, LoginActivity::class.java))
        login.findViewById<View>(R.id.bottomSelect).performClick()
        assertEquals(app.getString(R.string.auth_confirmation_info_check), ShadowToast.getTextOfLatestToast())
        login.findViewById<EditText>(R.id.fullName).setText("Олена Коваль")
        login.findViewById<EditText>(R.id.phone).setText("501112233")
        login.findViewById<View>(R.id.bottomSelect).performClick()
        Host.waitFor("the code page") { login.findViewById<View>(R.id.confirmLayout).visibility == View.VISIBLE }
        login.findViewById<EditText>(R.id.codeEdit).setText("0000")
        login.findViewById<View>(R.id.confirmAction).performClick()
        Host.waitFor("the wrong code") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.auth_error_code) }
        // The code is looked up under +380501112233, the typed nine digits with +380 in front.
        login.findViewById<EditText>(R.id.codeEdit).setText(BookingBackend.sentCode("+380501112233"))
        login.findViewById<View>(R.id.confirmAction).performClick()
        Host.waitFor("the finish page") { login.findViewById<View>(R.id.finishLayout).visibility == View.VISIBLE }
        assertEquals("u1", app.prefs.user!!.id)
        login.findViewById<View>(R.id.finishAction).performClick()
        assertTrue(login.isFinishing)

        app.prefs.isNewUser = false
        Host.historyTab()
    }

    /**
     * An empty query shows the empty description. "манік" lists a services header and one service,
     * and "калина" lists the salon. Tapping the salon finishes the screen, sets
     * GlobalSearchState's selection and saves b1 in the user's search results, which a new search
     * screen lists without finishing.
     */
    @Test
    fun theGlobalSearchFindsASalonAndAServiceRecordsThePickAndFinishes() {
        Host.returningUser()
        val search = Host.start(Intent(app, GlobalSearchActivity::class.java))
        assertEquals(app.getString(R.string.global_search_empty_desc), search.findViewById<TextView>(R.id.emptyDescription).text.toString())
        val list = search.findViewById<RecyclerView>(R.id.recyclerView)
        search.findViewById<SearchView>(R.id.searchView).setQuery("манік", false)
        Host.waitFor("the services") { (list.adapter?.itemCount ?: 0) > 0 }
        // A row is either the header TextView itself or a layout with resultTitle or headerTitle,
        // and the elvis chain reads whichever one is present.
        assertEquals(listOf(app.getString(R.string.global_search_services), "Манікюр"), Host.rows(list).map { (it as? TextView ?: it.findViewById(R.id.resultTitle) ?: it.findViewById<TextView>(R.id.headerTitle)).text.toString() })
        search.findViewById<SearchView>(R.id.searchView).setQuery("калина", false)
        Host.waitFor("the salon") { Host.rows(list).any { it.findViewById<TextView>(R.id.resultTitle)?.text == "Салон краси «Калина»" } }
        Host.rows(list).first { it.findViewById<TextView>(R.id.resultTitle)?.text == "Салон краси «Калина»" }.performClick()
        assertTrue(search.isFinishing)
        assertNotNull(GlobalSearchState.selected())
        assertEquals(listOf("b1"), app.prefs.userSearchResults!!.businesses().map { it.id() })

        val again = Host.start(Intent(app, GlobalSearchActivity::class.java))
        assertTrue(!again.isFinishing)
        val recent = again.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(Host.rows(recent).any { it.findViewById<TextView>(R.id.resultTitle)?.text == "Салон краси «Калина»" })
    }

    /**
     * A query that matches nothing replaces the description with the no-results text and keeps the
     * empty state visible.
     */
    @Test
    fun aSearchWithNoResultsShowsItsEmptyState() {
        Host.returningUser()
        val search = Host.start(Intent(app, GlobalSearchActivity::class.java))
        search.findViewById<SearchView>(R.id.searchView).setQuery("щзщзщ", false)
        Host.waitFor("the answer") { search.findViewById<TextView>(R.id.emptyDescription).text == app.getString(R.string.global_search_no_results_desc) }
        assertEquals(View.VISIBLE, search.findViewById<View>(R.id.emptyState).visibility)
    }

    /**
     * The dialog is created with slug "kyiv" and two cities. Tapping row 1 calls onCityChoose with
     * that slug and the tapped Lviv city.
     */
    @Test
    fun theOlderCityDialogReportsTheTappedCity() {
        var chosen: Pair<String?, SupportedCity>? = null
        val cities = listOf(SupportedCity("kyiv", "Київ"), SupportedCity("lviv", "Львів"))
        val dialog = CityDialog.newInstance("kyiv", cities).apply { onCityChoose = { slug, city -> chosen = slug to city } }
        val view = sheet(dialog)
        val list = view.findViewById<RecyclerView>(R.id.citiesRecycler)
        Host.rows(list)[1].performClick()
        assertEquals("kyiv", chosen!!.first)
        assertEquals("lviv", chosen!!.second.slug)
    }
}
