/*
 * Launches the app under Robolectric against StubBackend and checks what happens at start-up:
 * which topics it subscribes to and what it records in the prefs, the cached city config, whether
 * it routes to onboarding or to the main screen, and whether the chosen tab survives recreation.
 * The tests share the application and the backend's state through Host. Some tests change flags
 * such as StubBackend.online, so resetBackend runs after each one.
 */
package ua.brilelia

import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.firebase.StubBackend
import ua.brilelia.Host.app
import ua.brilelia.Host.idle
import ua.brilelia.base.storage.PrefsManager
import ua.brilelia.core.ResultsActivity
import ua.brilelia.core.main.SearchActivity
import ua.brilelia.core.search.ServicesFragment
import unnamed.HistoryFragment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Runs after every test, so a flag a test changes, such as StubBackend.online, does not carry
     * over into the next one.
     */
    @After
    fun resetBackend() = StubBackend.reset()

    @Test
    fun applicationIsInjectedAndSubscribesItsTopics() {
        // Idles first so the start-up subscription work has run before the worker factory, the
        // topics and the stored state are read.
        idle()
        assertNotNull(app.workManagerConfiguration.workerFactory)
        assertEquals(setOf("all", "all_alarm"), FirebaseMessaging.subscribedTopics())
        assertEquals("no region yet: marked done without a regional topic", 55, app.prefs.getSubscriptionState())
    }

    @Test
    fun aStoredRegionWithoutSubscriptionStateIsSubscribedOnce() {
        // Removing only the subscription state, then storing a city, gives an app that has a
        // region but no recorded subscription. That is the case subscribeIfNeeded acts on.
        app.prefs.prefs.edit().remove(PrefsManager.PREFS_SUBSCRIPTION_STATE).commit()
        app.prefs.selectedCity = "lviv"
        // The first attempt runs offline and must leave the state null. The second runs online and
        // must add the regional topic for lviv and store the expected state.
        StubBackend.online = false
        app.subscribeIfNeeded()
        idle()
        assertNull("a failed subscription is tried again at the next start", app.prefs.getSubscriptionState())
        StubBackend.online = true
        app.subscribeIfNeeded()
        idle()
        assertTrue("alarm_lviv" in FirebaseMessaging.subscribedTopics())
        assertEquals(55, app.prefs.getSubscriptionState())
    }

    @Test
    fun newUserGetsTheCitiesStoredAndTheOnboarding() {
        Host.launch()
        // The slugs of the locations documents, in backend order, must equal the cached config's
        // supported cities in the same order.
        val slugs = StubBackend.documents("locations").map { it.second["slug"] }
        assertEquals(slugs, app.prefs.getCachedConfig()!!.supportedCities.map { it.slug })

        val results = Host.next()
        assertTrue(results is ResultsActivity)
        // Moving the onboarding pager to index 2, the third page, is what should change the skip
        // button's label to the continue text checked next.
        results.findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.pager).currentItem = 2
        idle()
        assertEquals("Продовжити", results.findViewById<TextView>(R.id.skippOnboarding).text.toString())
        results.findViewById<TextView>(R.id.skippOnboarding).performClick()
        assertEquals(false, app.prefs.isNewUser)
        val main = Host.next() as SearchActivity
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is ServicesFragment)
        // The latest dialog counts as the city picker, shown without any tap by the user.
        assertNotNull("the city picker opens by itself after onboarding", ShadowDialog.getLatestDialog())
    }

    @Test
    fun returningUserGoesStraightToTheMainScreen() {
        app.prefs.isNewUser = false
        Host.launch()
        val main = Host.next()
        assertTrue(main is SearchActivity)
        // The main screen must be drawn with the light status bar flag set, which asks for dark
        // status bar icons.
        assertTrue(main.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0)
    }

    @Test
    fun aTurnedScreenKeepsTheChosenTab() {
        app.prefs.isNewUser = false
        val main = Robolectric.buildActivity(SearchActivity::class.java).setup()
        main.get().findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_history
        idle()
        // recreate() replays a configuration change. The selected navigation item and its
        // HistoryFragment must both come back after it.
        main.recreate()
        idle()
        assertEquals(R.id.navigation_history, main.get().findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
        assertTrue(main.get().supportFragmentManager.findFragmentById(R.id.fragmentContainer) is HistoryFragment)
    }

    @Test
    fun failedFetchStillOpensTheNextScreen() {
        StubBackend.online = false
        Host.launch()
        // With the backend offline, no config is cached and a toast is shown, yet the flow still
        // moves on to ResultsActivity.
        assertNull(app.prefs.getCachedConfig())
        assertNotNull(ShadowToast.getTextOfLatestToast())
        assertTrue(Host.next() is ResultsActivity)
    }
}
