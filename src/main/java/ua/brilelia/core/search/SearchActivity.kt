/*
 * Main screen with bottom navigation over three tabs; each tab swaps in a fresh fragment and logs
 * an analytics event. On creation it shows the services tab, asks Play Core whether a flexible
 * in-app update is available, requests the notification permission on Android 13 and later, and
 * shows a message when there is no network. When an update is available, a listener is registered
 * that completes the install once the download finishes and then unregisters itself. If an update
 * was already downloaded, it is completed directly. The search component injected here is released
 * in onDestroy.
 */
package ua.brilelia.core.search

import android.Manifest
import android.content.IntentSender
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import javax.inject.Inject
import ua.brilelia.R
import ua.brilelia.analytics.Analytics
import ua.brilelia.base.BaseDaggerActivity
import ua.brilelia.core.user.UserFragment
import ua.brilelia.extension.isPermissionGranted
import unnamed.AppComponent
import unnamed.HistoryFragment

class SearchActivity : BaseDaggerActivity() {

    @Inject lateinit var appComponent: AppComponent

    /**
     * Created lazily on first use in checkForAppUpdate, after the activity exists as a context.
     */
    private val appUpdateManager: AppUpdateManager by lazy { AppUpdateManagerFactory.create(this) }
    /**
     * Returning true marks the tapped tab as selected; false leaves the selection unchanged for
     * unknown item ids.
     */
    private val navigationListener = BottomNavigationView.OnNavigationItemSelectedListener {
        when (it.itemId) {
            R.id.navigation_history -> {
                replaceFragment(HistoryFragment(), false)
                Analytics.log("history_tab")
                true
            }
            R.id.navigation_home -> {
                replaceFragment(ServicesFragment(), false)
                Analytics.log("home_tab")
                true
            }
            R.id.navigation_profile -> {
                replaceFragment(UserFragment(), false)
                Analytics.log("user_tab")
                true
            }
            else -> false
        }
    }
    /**
     * Registered as a field initializer, which runs before the activity is started, as the
     * activity result API requires.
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
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (Tiramisu), so older
        // versions skip the request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return

        // Asks only when no rationale is due and the permission is not yet granted; when a
        // rationale would be shown, no prompt is launched.
        if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) &&
            !isPermissionGranted(Manifest.permission.POST_NOTIFICATIONS)) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    fun checkForAppUpdate() {
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener(object : OnSuccessListener<AppUpdateInfo> {
            override fun onSuccess(appUpdateInfo: AppUpdateInfo) {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {

                    // Inside onStateUpdate, this is the listener object, not the activity, so
                    // unregisterListener(this) receives the listener itself.
                    val installStateListener = object : InstallStateUpdatedListener {
                        override fun onStateUpdate(installState: InstallState) {
                            // Other states, such as downloading or installing, are ignored; only
                            // the downloaded state triggers completion.
                            if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                                Analytics.log("in_app_update_success")
                                appUpdateManager.completeUpdate()
                                appUpdateManager.unregisterListener(this)
                            }

                        }
                    }

                    // Registered before the flow starts so no state change from the download is
                    // missed.
                    appUpdateManager.registerListener(installStateListener)

                    try {
                        appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.FLEXIBLE,
                            this@SearchActivity,
                            UPDATE_REQUEST_CODE
                        )
                    } catch (e: IntentSender.SendIntentException) {
                        e.printStackTrace()
                    }
                } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    try {
                        appUpdateManager.completeUpdate()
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
        navigation.itemIconTintList = null

        // Shows the home tab on start, the same fragment that navigation_home selects.
        replaceFragment(ServicesFragment(), false)
        checkForAppUpdate()
        requestNotificationPermission()

        // Checked only once at creation; losing the connection later does not show this message.
        if (!isNetworkAvailable()) {
            showMessage(
                "Сталась помилка",
                "Перевірте з'єднання з інтернетом та спробуйте перезапустити додаток."
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        app.components.releaseSearchComponent()
    }

}
