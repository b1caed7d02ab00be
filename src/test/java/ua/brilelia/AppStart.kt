package ua.brilelia

import android.app.Activity
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.booking.BookingBackend
import ua.brilelia.Host.idle
import ua.brilelia.Host.shot

/**
 * The README's start command: opens the app from its launcher as a new user would, goes through
 * the onboarding pages to the main screen; then as a returning user of the booking part, to the
 * history tab and an appointment's details. Each screen is saved under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val splash = Host.launch()
        shot(splash.window.decorView, "01-splash")
        val onboarding = Host.next()
        val pager = onboarding.findViewById<ViewPager2>(R.id.pager)
        for (page in 0 until pager.adapter!!.itemCount) {
            pager.setCurrentItem(page, false)
            idle()
            shot(onboarding.window.decorView, "02-onboarding-${page + 1}")
        }
        onboarding.findViewById<TextView>(R.id.skippOnboarding).performClick()
        val main: Activity = Host.next()
        shot(main.window.decorView, "03-main-home")
        ShadowDialog.getLatestDialog()?.let { shot(it.window!!.decorView, "04-city-picker") }
        println("Screens saved in target/screens/")
    }

    @After
    fun stopBackend() = BookingBackend.stop()

    @Test
    fun returningUser() {
        Host.bookingBackend()
        Host.returningUser()
        val (main, list) = Host.historyTab()
        shot(main.window.decorView, "05-history")
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val details = Host.next()
        shot(details.window.decorView, "06-appointment-details")
    }
}
