/*
 * Sets up the application process: WorkManager gets Hilt's worker factory, and each start
 * subscribes to two fixed messaging topics, starts analytics and then subscribes once to a topic
 * for the selected city. The per-city step is guarded by the subscription state in PrefsManager.
 * Once any state is stored, later launches skip the step. State 55 is stored on a successful
 * subscription, and also straight away when no usable city is selected.
 */
package ua.brilelia

import android.app.Application
import android.util.Log
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import ua.brilelia.analytics.Analytics
import ua.brilelia.base.storage.PrefsManager

@HiltAndroidApp
class BrileliaApplication : Hilt_BrileliaApplication(), Configuration.Provider {

    companion object {

        private fun onAllTopicSubscribed(task: Task<Void>) {}

        private fun onAllAlarmTopicSubscribed(task: Task<Void>) {}

        private fun onSubscriptionComplete(app: BrileliaApplication, task: Task<Void>) {
            Log.d("patchSubscription", "Success: ${task.isSuccessful}")
            // Only a subscription that took is stored, so a failed one is tried again on the next
            // launch, because subscribeIfNeeded needs a null state.
            if (task.isSuccessful) app.prefs.setSubscriptionState(55)
        }

        private fun onSubscriptionCanceled() {
            Log.d("patchSubscription", "Canceled")
        }

        private fun onSubscriptionFailed(e: Exception) {
            Log.e("patchSubscription", "Failure", e)
        }
    }

    @Inject
    lateinit var hiltWorkerFactory: HiltWorkerFactory

    /**
     * WorkManager reads this configuration when it starts, so any worker it creates gets its
     * dependencies from Hilt through the injected factory.
     */
    override fun getWorkManagerConfiguration(): Configuration =
        Configuration.Builder()
            .setWorkerFactory(hiltWorkerFactory)
            .build()

    @Inject
    lateinit var prefs: PrefsManager

    // Only subscribes when no subscription state has been stored yet
    fun subscribeIfNeeded() {
        // Any stored value, not just 55, stops a new attempt here.
        if (prefs.getSubscriptionState() == null) {
            val state = prefs.getSubscriptionState()
            if (state == null || state != 54) {
                subscribeToAlarmTopic()
            }
        }
    }

    fun subscribeToAlarmTopic() {
        try {

            Log.d("patchSubscription", "Requested")

            val oblastPrefix = prefs.selectedCity

            // With no city, or the "zsu" selection, the state is marked as done without
            // subscribing, so later launches never try again unless the state is cleared.
            if (oblastPrefix == null || oblastPrefix == "zsu") {
                prefs.setSubscriptionState(55)
                return
            }

            // The topic name is the city prefix after "alarm_", for example "abc" gives
            // "alarm_abc".
            FirebaseMessaging.getInstance().subscribeToTopic("alarm_${oblastPrefix}")
                .addOnCompleteListener { task -> onSubscriptionComplete(this, task) }
                .addOnCanceledListener {
                    onSubscriptionCanceled()
                }
                .addOnFailureListener {e ->
                    onSubscriptionFailed(e)
                }


        } catch (e: Exception) {
            // This catch only sees errors thrown while the request is set up. A subscription that
            // fails later reaches the failure listener instead.
            Log.e("patchSubscription", "Error", e)
        }
    }

    override fun onCreate() {
        super.onCreate()

        // The results of both broad-topic subscriptions are not stored, so they are requested
        // again on every start.
        FirebaseMessaging.getInstance().subscribeToTopic("all")
            .addOnCompleteListener { task -> onAllTopicSubscribed(task) }
        FirebaseMessaging.getInstance().subscribeToTopic("all_alarm")
            .addOnCompleteListener { task -> onAllAlarmTopicSubscribed(task) }
        Analytics.init(this, this)
        // This runs after super.onCreate, where Hilt injects prefs, because subscribeIfNeeded
        // reads them.
        subscribeIfNeeded()

    }


}
