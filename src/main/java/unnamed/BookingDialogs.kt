/*
 * Provides two dialog fragments that hand the user's input to a listener set from outside before
 * the dialog is shown. SmsConfirmationDialog returns the typed code. ReviewDialog opens with a
 * preset star count and returns text, stars and the anonymity flag. Both dismiss themselves right
 * after calling back.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import ua.brilelia.R

interface SmsConfirmationListener {
    fun onConfirm(confirmationNumber: String)
}

/** Asks for the code the backend sent by SMS and hands it to [confirmationListener]. */
class SmsConfirmationDialog : DialogFragment() {

    /**
     * While this is null, tapping send still dismisses the dialog but reports nothing.
     */
    var confirmationListener: SmsConfirmationListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstance: Bundle?): View =
        inflater.inflate(R.layout.fragment_sms_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.title).setText(R.string.auth_enter_code)
        val code = view.findViewById<EditText>(R.id.codeEdit)
        view.findViewById<View>(R.id.sendAction).setOnClickListener {
            // The code is passed exactly as typed, and may be empty.
            confirmationListener?.onConfirm(code.text.toString())
            dismiss()
        }
    }
}

interface ReviewDialogListener {
    fun onSubmit(text: String, rating: Int, isAnonymous: Boolean)
}

/** Asks for a review of a past appointment; cancelling submits no stars. */
class ReviewDialog : DialogFragment() {

    private var listener: ReviewDialogListener? = null
    /**
     * The stars shown when the view is created. setRating must come before the view exists,
     * because later calls never reach the RatingBar.
     */
    private var rating = 0

    fun setListener(listener: ReviewDialogListener) {
        this.listener = listener
    }

    fun setRating(rating: Int) {
        this.rating = rating
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstance: Bundle?): View =
        inflater.inflate(R.layout.fragment_review_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val stars = view.findViewById<RatingBar>(R.id.reviewRatingBar)
        val text = view.findViewById<EditText>(R.id.textReview)
        val anonymous = view.findViewById<CheckBox>(R.id.isAnonymous)
        // RatingBar takes a float, so 4 whole stars become 4.0.
        stars.rating = rating.toFloat()
        view.findViewById<View>(R.id.sendAction).setOnClickListener {
            // toInt drops any fraction, so 3.5 stars report as 3.
            listener?.onSubmit(text.text.toString(), stars.rating.toInt(), anonymous.isChecked)
            dismiss()
        }
        view.findViewById<View>(R.id.cancelAction).setOnClickListener {
            // Cancel still calls onSubmit with the typed text and flag but a rating of 0, so a
            // listener can only tell cancel from send by that 0.
            listener?.onSubmit(text.text.toString(), 0, anonymous.isChecked)
            dismiss()
        }
    }
}
