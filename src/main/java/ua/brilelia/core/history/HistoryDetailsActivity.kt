/*
 * Opens the history details screen from an intent that carries either a full appointment or only
 * its ID, together with an optional review-request flag. Both paths hand off to
 * HistoryDetailsFragment. onNewIntent runs the same handling, so an already open screen switches
 * to the new appointment.
 */
package ua.brilelia.core.history

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import ua.brilelia.R
import ua.brilelia.base.BaseDaggerActivity
import unnamed.AppInjector
import unnamed.Appointment

class HistoryDetailsActivity : BaseDaggerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_results)

        handleIntent(intent)
    }

    fun handleIntent(intent: Intent) {
        // The intent must have extras; without them `!!` throws. A parcelled appointment wins over
        // an ID when both are present.
        if (intent.extras!!.containsKey("KEY_APPOINTMENT")) {
            val appointment = intent.extras!!.getParcelable<Parcelable>("KEY_APPOINTMENT")!! as Appointment
            replaceFragment(
                HistoryDetailsFragment.newInstance(
                    appointment,
                    intent.extras!!.getBoolean("KEY_APPOINTMENT_REVIEW_REQUEST", false)
                )
            )
        } else {
            // Without an appointment, "KEY_APPOINTMENT_ID" must be present, or `!!` throws.
            replaceFragment(
                HistoryDetailsFragment.newInstanceWithId(
                    intent.extras!!.getString(
                        "KEY_APPOINTMENT_ID"
                    )!!, intent.extras!!.getBoolean("KEY_APPOINTMENT_REVIEW_REQUEST", false)
                )
            )
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A null intent is ignored and the current fragment stays.
        if (intent != null) handleIntent(intent)
    }

    override fun inject() {
        AppInjector.component().inject(this)
    }
}
