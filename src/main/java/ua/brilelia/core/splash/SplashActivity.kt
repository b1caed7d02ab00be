/*
 * Launch screen. On creation it cancels any WorkManager work tagged "alarm". If no config is
 * cached, it hands off to the injected presenter. Otherwise it calls showConfig directly, which
 * opens onboarding or search and clears the task.
 */
package ua.brilelia.core.splash

import android.os.Bundle
import androidx.work.WorkManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import ua.brilelia.analytics.Analytics
import ua.brilelia.base.storage.PrefsManager
import ua.brilelia.R
import ua.brilelia.core.ResultsActivity
import ua.brilelia.core.main.SearchActivity
import ua.brilelia.core.splash.domain.data.SupportedCity
import unnamed.Presenter
import unnamed.SplashView

@AndroidEntryPoint
class SplashActivity : Hilt_SplashActivity(), SplashView {

    @Inject
    lateinit var presenter: Presenter

    @Inject
    lateinit var prefs: PrefsManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view is attached before configFetched can run below.
        presenter.attachView(this)
        setContentView(R.layout.activity_splash)
        WorkManager.getInstance(this).cancelAllWorkByTag("alarm")
        // Both sides require a null cached config, so the test reduces to getCachedConfig() ==
        // null. A cached config skips the presenter whatever the backends value is.
        if (prefs.getCachedBackends() == null && prefs.getCachedConfig() == null || prefs.getCachedBackends() != null && prefs.getCachedConfig() == null) {
            presenter.configFetched()
        } else {
            showConfig()
        }
        Analytics.logScreen("SplashScreen")
    }

    override fun showConfig() {
        when {
            // New users go to ResultsActivity with the ONBOARDING review screen, and others go to
            // SearchActivity. Both branches then call finishAffinity, so back does not return
            // here.
            prefs.isNewUser -> {
                openActivityWithBundle(
                        ResultsActivity::class.java, Bundle().apply {
                    putSerializable("KEY_REVIEW_SCREEN", ResultsActivity.Companion.ReviewScreen.ONBOARDING)
                }
                )
                finishAffinity()
            }
            else -> {
                openActivity(SearchActivity::class.java)
                finishAffinity()
            }
        }
    }

    override fun showCustomLocations(listLocations: List<SupportedCity>) {
    }
}
