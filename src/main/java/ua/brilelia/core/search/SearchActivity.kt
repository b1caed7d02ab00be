package ua.brilelia.core.search

import android.Manifest
import android.content.IntentSender
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.play.core.install.InstallState
import javax.inject.Inject
import ua.brilelia.R
import ua.brilelia.analytics.Analytics
import ua.brilelia.base.BaseDaggerActivity
import ua.brilelia.core.user.UserFragment
import ua.brilelia.extension.isPermissionGranted
import unnamed.AppComponent
import unnamed.HistoryFragment
import unnamed.j3
import unnamed.k3
import unnamed.l3
import unnamed.mv0
import unnamed.ze0

class SearchActivity : BaseDaggerActivity() {

    @Inject lateinit var appComponent: AppComponent

    private val appUpdateManager: k3 by lazy { l3.a(this) }
    /**
     * Returning true marks the tapped item as selected. An unknown id returns false and leaves the
     * selection unchanged.
     */
    private val navigationListener = BottomNavigationView.OnNavigationItemSelectedListener {
        when (it.itemId) {
            R.id.nav_home -> {
                replaceFragment(HistoryFragment(), false)
                Analytics.logEvent("history_tab")
                true
            }
            R.id.nav_services -> {
                replaceFragment(ServicesFragment(), false)
                Analytics.logEvent("home_tab")
                true
            }
            R.id.nav_user -> {
                replaceFragment(UserFragment(), false)
                Analytics.logEvent("user_tab")
                true
            }
            else -> false
        }
    }
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        Log.d("Permission", "isGranted: $isGranted")
    }

    companion object {
        private const val UPDATE_REQUEST_CODE = 9999

        enum class TabType {
            DEFAULT, HOME, HISTORY
        }

    }

    override fun inject() {
        app.components.searchComponent().inject(this)
    }

    fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so nothing is requested
        // below that.
        if (Build.VERSION.SDK_INT < 33) return

        // Asks only when the permission is not granted and no rationale is due. Once a rationale
        // is due, no request is made from here.
        if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) &&
            !isPermissionGranted(this, Manifest.permission.POST_NOTIFICATIONS)) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    fun checkForAppUpdate() {
        val appUpdateInfoTask = appUpdateManager.b()
        appUpdateInfoTask.c(object : mv0<j3> {
            override fun onSuccess(appUpdateInfo: j3) {
                if (appUpdateInfo.r() == 2 &&
                    appUpdateInfo.n(0)) {

                    // Inside onStateUpdate, this is the listener object, not the activity, so
                    // e(this) receives the listener itself.
                    val installStateListener = object : ze0 {
                        override fun onStateUpdate(installState: InstallState) {
                            if (installState.d() == 11) {
                                Analytics.logEvent("in_app_update_success")
                                appUpdateManager.a()
                                appUpdateManager.e(this)
                            }

                        }
                    }

                    appUpdateManager.d(installStateListener)

                    // A SendIntentException is only printed, and the activity carries on normally.
                    try {
                        appUpdateManager.c(
                            appUpdateInfo,
                            0,
                            this@SearchActivity,
                            UPDATE_REQUEST_CODE
                        )
                    } catch (e: IntentSender.SendIntentException) {
                        e.printStackTrace()
                    }
                } else if (appUpdateInfo.m() == 11) {
                    try {
                        appUpdateManager.a()
                    } catch (e: Throwable) {
                    }
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        val navigation = findViewById<BottomNavigationView>(R.id.navigation)
        navigation.setOnNavigationItemSelectedListener(navigationListener)
        // A null tint list keeps the icons' own colours instead of the default tint.
        navigation.itemIconTintList = null

        // The first content is shown directly; setting the listener does not invoke it for the
        // initial item.
        replaceFragment(ServicesFragment(), false)
        checkForAppUpdate()
        requestNotificationPermission()

        // This only warns the user. The fragment, the update check and the permission request
        // above still run when offline.
        if (!isOnline()) {
            showMessageDialog(
                "Сталась помилка",
                "Перевірте з'єднання з інтернетом та спробуйте перезапустити додаток."
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Paired with the component used in inject().
        app.components.releaseSearchComponent()
    }

}
