/*
 * Hosts the app's three bottom-navigation tabs. At start-up it also runs a Play in-app update
 * check, a notification permission request and a network check. Choosing a tab swaps in a new
 * fragment and logs an analytics event, and a fresh launch shows the home tab directly. The update
 * path goes from checkForAppUpdate to handleUpdateInfo, which either starts a flexible download
 * with a listener that installs it once downloaded, or completes an update that is already
 * downloaded. The listener is kept in installListener so onDestroy can detach it from the lazily
 * created update manager.
 */
package ua.brilelia.core.main

import android.Manifest
import android.content.IntentSender
import android.os.Bundle
import android.util.Log
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import ua.brilelia.R
import ua.brilelia.analytics.Analytics
import ua.brilelia.base.BaseActivity
import ua.brilelia.core.search.ServicesFragment
import ua.brilelia.core.user.UserFragment
import ua.brilelia.extension.isPermissionGranted
import ua.brilelia.base.storage.PrefsManager
import unnamed.HistoryFragment

@AndroidEntryPoint
class SearchActivity : Hilt_SearchActivity() {
    @Inject
    lateinit var prefs: PrefsManager

    /**
     * Created on first use, which is checkForAppUpdate during onCreate; registering and
     * unregistering the install listener both go through this same instance.
     */
    private val appUpdateManager: AppUpdateManager by lazy { AppUpdateManagerFactory.create(this) }
    /**
     * Holds the install listener from the most recent flexible update so onDestroy can remove it;
     * it stays null when no update flow has started.
     */
    private var installListener: InstallStateUpdatedListener? = null
    /**
     * Every selection builds a new fragment instance, so reselecting a tab recreates its content;
     * returning true marks the item as selected, while false leaves the selection unchanged for
     * unknown ids.
     */
    private val navigationListener = BottomNavigationView.OnNavigationItemSelectedListener {
        when (it.itemId) {
            R.id.navigation_home -> {
                replaceFragment(ServicesFragment(), false)
                Analytics.log("home_tab")
                true
            }

            R.id.navigation_history -> {
                replaceFragment(HistoryFragment(), false)
                Analytics.log("history_tab")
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
     * Asks only on Android 13 and newer, where POST_NOTIFICATIONS is a runtime permission, and
     * only when it is not granted and no rationale is due; otherwise nothing happens.
     */
    private fun requestNotificationPermission() = run {
        if (
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
            !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) &&
            !isPermissionGranted(Manifest.permission.POST_NOTIFICATIONS)
        ) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun handleUpdateInfo(appUpdateInfo: AppUpdateInfo) {

        when {
            // If an update is available and the flexible type is allowed, start it.
            appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(
                AppUpdateType.FLEXIBLE,
            ) -> {
                // Declared before it is assigned so the lambda can refer to itself and unregister
                // once the download finishes.
                var listener: InstallStateUpdatedListener? = null
                listener = InstallStateUpdatedListener {
                    if (it.installStatus() == InstallStatus.DOWNLOADED) {
                        Analytics.log("in_app_update_success")
                        appUpdateManager.completeUpdate()
                        appUpdateManager.unregisterListener(listener!!)
                    }
                }
                appUpdateManager.registerListener(listener)
                installListener = listener
                // Start an update.
                try {
                    // Shows the Play update prompt over this activity; download progress reaches
                    // the listener registered above.
                    appUpdateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.FLEXIBLE,
                        this,
                        UPDATE_REQUEST_CODE,
                    )
                } catch (e: IntentSender.SendIntentException) {
                    // A failed launch is only logged; the listener goes at onDestroy.
                    e.printStackTrace()
                }
            }

            // If an update is already downloaded, complete it.
            appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED -> {
                try {
                    // Installs an update that was downloaded in an earlier session; any failure is
                    // swallowed so start-up continues.
                    appUpdateManager.completeUpdate()
                } catch (th: Throwable) {
                    // Ignored.
                }
            }
        }
    }

    /**
     * The lookup runs asynchronously; only a successful result reaches handleUpdateInfo, and a
     * failure is silently dropped.
     */
    private fun checkForAppUpdate() {
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener {
            handleUpdateInfo(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        findViewById<BottomNavigationView>(R.id.navigation).apply {
            setOnNavigationItemSelectedListener(navigationListener)
            itemIconTintList = null // Show icons in their original colors
        }
        // Shows the home content directly, because setting the listener does not fire it for the
        // default item; a recreated screen keeps the tab's fragment that it restored.
        if (savedInstanceState == null) replaceFragment(ServicesFragment(), false)

        checkForAppUpdate()
        requestNotificationPermission()

        // Warns once at creation and does not stop the rest of the set-up.
        if (!isNetworkAvailable()) {
            showMessage("Сталась помилка", "Перевірте з'єднання з інтернетом та спробуйте перезапустити додаток.")
        }
    }

    /**
     * Detaches the last registered install listener so the update manager stops calling into a
     * destroyed activity.
     */
    override fun onDestroy() {
        installListener?.let { appUpdateManager.unregisterListener(it) }
        super.onDestroy()
    }

    companion object {
        private fun onPermissionResult(isGranted: Boolean) {
            Log.d("Permission", "isGranted: ${isGranted}")
        }

        /**
         * Request code passed to startUpdateFlowForResult to tag the update prompt's result.
         */
        private const val UPDATE_REQUEST_CODE = 9999
    }

    /**
     * Registered in a property initializer so it exists before the activity starts, as the
     * Activity Result API requires; the result only goes to the debug log.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        ::onPermissionResult,
    )
}
