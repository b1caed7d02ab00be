/*
 * Shows one of several screens, picked by an enum extra in the launching intent, by adding the
 * matching fragment to this activity's layout. onCreate and onNewIntent both pass their intent to
 * setupFragment. It reads the screen key, pulls that screen's arguments from the same extras and
 * hands the built fragment to addFragment. Only the INFO_RESULT screen first clears pending alarm
 * work and the app's shown notifications.
 */
package ua.brilelia.core

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.work.WorkManager
import dagger.hilt.android.AndroidEntryPoint
import ua.brilelia.R
import ua.brilelia.core.chemical.ChemicalInfoFragment
import ua.brilelia.core.chemical.InfoResultFragment
import ua.brilelia.core.datepicker.DatepickerFragment
import ua.brilelia.core.history.cancellationFlow.CancellationConfirmationFragment
import ua.brilelia.core.history.cancellationFlow.CancellationReasonFragment
import ua.brilelia.core.user.ReviewsFragment
import unnamed.Appointment
import unnamed.Business
import unnamed.ForceUpdateFragment
import unnamed.Logger
import unnamed.OnboardingFragment

@AndroidEntryPoint
class ResultsActivity : Hilt_ResultsActivity() {

    companion object {
        /**
         * These values are sent under KEY_REVIEW_SCREEN; enums are Serializable, so setupFragment
         * reads them back with get and a cast.
         */
        enum class ReviewScreen {
            ONBOARDING, FORCE_UPDATE, CHEMICAL, INFO_RESULT, CHEMICAL_RESULT, REVIEWS, RESCHEDULE, CANCEL, CANCELLATION_CONFIRM
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_results)
        setupFragment(intent)
    }

    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        // Replacing the stored intent keeps later intent reads in step with the extras just shown;
        // without it they would still see the launch intent.
        setIntent(newIntent)
        setupFragment(newIntent)
    }

    fun clearNotifications() {
        // Cancels queued WorkManager jobs tagged alarm, then removes every notification this app
        // is showing.
        WorkManager.getInstance(this).cancelAllWorkByTag("alarm")

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
    }

    fun setupFragment(intent: Intent?) {
        // An intent with no extras shows nothing and logs nothing.
        val extras = intent?.extras ?: return
        when (extras.get("KEY_REVIEW_SCREEN") as ReviewScreen?) {
            ReviewScreen.ONBOARDING -> {
                addFragment(OnboardingFragment())
            }
            ReviewScreen.FORCE_UPDATE -> {
                addFragment(ForceUpdateFragment())
            }
            ReviewScreen.CHEMICAL -> {
                addFragment(ChemicalInfoFragment())
            }
            ReviewScreen.INFO_RESULT -> {
                clearNotifications()
                // Both strings must be present, because casting a missing value to non-null String
                // throws.
                val title = extras.get("KEY_TITLE") as String
                val info = extras.get("KEY_INFO") as String
                addFragment(InfoResultFragment.newInstance(title, info))
            }
            // Shows the same fragment as INFO_RESULT, but leaves pending alarm work and
            // notifications in place.
            ReviewScreen.CHEMICAL_RESULT -> {
                val title = extras.get("KEY_TITLE") as String
                val info = extras.get("KEY_INFO") as String
                addFragment(InfoResultFragment.newInstance(title, info))
            }
            ReviewScreen.REVIEWS -> {
                addFragment(ReviewsFragment.newInstance(
                    extras.getParcelable<Business>("KEY_BUSINESS"),
                    extras.get("KEY_REVIEWS_SCREEN") as ReviewsFragment.Companion.ReviewsSource
                ))
            }
            ReviewScreen.RESCHEDULE -> {
                // The appointment is required here under KEY_APPOINTMENT; the two cancel screens
                // below read KEY_APPOINTMENT_CONFIRM instead.
                addFragment(DatepickerFragment.newInstance(extras.getParcelable<Appointment>("KEY_APPOINTMENT")!!))
            }
            ReviewScreen.CANCEL -> {
                addFragment(CancellationReasonFragment.newInstance(extras.getParcelable<Appointment>("KEY_APPOINTMENT_CONFIRM")!!))
            }
            ReviewScreen.CANCELLATION_CONFIRM -> {
                addFragment(CancellationConfirmationFragment.newInstance(extras.getParcelable<Appointment>("KEY_APPOINTMENT_CONFIRM")!!))
            }
            else -> {
                // Reached when the screen key is absent, so the cast yields null.
                Logger.log("ResultsActivity", "setupFragment missing screen ${extras.get("KEY_REVIEW_SCREEN") as ReviewScreen?}")
            }
        }
    }
}
