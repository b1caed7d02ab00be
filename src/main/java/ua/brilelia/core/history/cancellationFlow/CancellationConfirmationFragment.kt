/*
 * Shows a confirmation screen for cancelling one appointment, passed in through the arguments
 * bundle that newInstance builds. Its cancel button moves on to CancellationReasonFragment with
 * the same appointment. Its reschedule button opens ResultsActivity in its reschedule review mode.
 * Its back button defers to the host activity's back handling.
 */
package ua.brilelia.core.history.cancellationFlow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import ua.brilelia.R
import ua.brilelia.analytics.Analytics
import ua.brilelia.core.ResultsActivity
import unnamed.AnimationType
import unnamed.Appointment
import unnamed.BaseFragment

class CancellationConfirmationFragment : BaseFragment() {

    companion object {
        private const val KEY_APPOINTMENT = "KEY_APPOINTMENT_CONFIRM"

        /**
         * Use this factory rather than the constructor, since the lazy appointment property reads
         * its value only from these arguments.
         */
        fun newInstance(appointment: Appointment): CancellationConfirmationFragment {
            val args = Bundle()
            args.putParcelable(KEY_APPOINTMENT, appointment)
            val fragment = CancellationConfirmationFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Evaluated on first access, which is in the button handlers; the !! throws if the fragment
     * was created without a parcelable under KEY_APPOINTMENT.
     */
    val appointment: Appointment by lazy { arguments?.getParcelable<Appointment>(KEY_APPOINTMENT)!! }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_cancellation_confirmation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.cancelAction).setOnClickListener {
            replaceFragment(
                CancellationReasonFragment.newInstance(appointment),
                true,
                animation = AnimationType.TO_RIGHT
            )
        }
        requireView().findViewById<Button>(R.id.rescheduleAction).setOnClickListener {
            val bundle = Bundle()
            // This plain "KEY_APPOINTMENT" key, not this fragment's own constant, is what the
            // bundle passed to ResultsActivity carries, so it has to match the key that activity
            // reads.
            bundle.putParcelable("KEY_APPOINTMENT", appointment)
            bundle.putSerializable("KEY_REVIEW_SCREEN", ResultsActivity.Companion.ReviewScreen.RESCHEDULE)
            open(ResultsActivity::class.java, bundle)
            Analytics.log("reschedule_click")
        }
        requireView().findViewById<ImageView>(R.id.backButton).setOnClickListener {
            activity?.onBackPressed()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
