/*
 * A started service that, on each start command, cancels all WorkManager work tagged "alarm" and
 * clears this app's notifications, then stops itself. It offers no binding.
 */
package ua.brilelia.network.fcm

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.work.WorkManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class WorkerDownService:Hilt_WorkerDownService() {

    /**
     * Removes every notification this app has posted.
     */
    fun cancelNotifications() {
        val notificationManager: NotificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(javaClass.simpleName, "onCreate()")
    }

    override fun onDestroy() {
        Log.d(javaClass.simpleName, "onDestroy()")
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Log.d(javaClass.simpleName, "onStartCommand()")
        // Failures are reported to Crashlytics rather than rethrown. The finally block makes
        // stopSelf run whether or not the cancellation succeeded.
        try {
            WorkManager.getInstance(this).cancelAllWorkByTag("alarm")
            cancelNotifications()
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }finally {
            stopSelf()
        }
        // The system will not recreate the service if it is killed after this.
        return START_NOT_STICKY
    }
}
