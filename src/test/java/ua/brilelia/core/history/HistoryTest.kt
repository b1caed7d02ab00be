package ua.brilelia.core.history

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.booking.BookingBackend
import stubs.firebase.StubBackend
import ua.brilelia.Host
import ua.brilelia.R

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @Before
    fun device() {
        Host.bookingBackend()
        Host.returningUser()
    }

    @After
    fun reset() {
        BookingBackend.stop()
        StubBackend.reset()
    }

    @Test
    fun theHistoryTabListsTheUsersAppointments() {
        Host.launch()
        val main = Host.next()
        main.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_history
        Host.idle()
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        Host.waitFor("the appointments") { (list.adapter?.itemCount ?: 0) > 0 }
        list.measure(0, 0); list.layout(0, 0, 1080, 10000)
        for (i in 0 until list.childCount) println("ROW $i: " + (list.getChildAt(i).findViewById<TextView>(R.id.headerTitle)?.text ?: list.getChildAt(i).findViewById<TextView>(R.id.title)?.text ?: list.getChildAt(i).findViewById<TextView>(R.id.pastItemTitle)?.text))
        assertEquals(7, list.adapter!!.itemCount)
    }
}
