/*
 * Offers a one-field PIN dialog with a callback interface. The send button passes the EditText's
 * text, as typed, to the listener and then dismisses the dialog.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import ua.brilelia.R

interface PinConfirmationListener {
    fun onConfirm(confirmationNumber: String)
}

/** Asks for the PIN of the custom cities and hands it to [listener]. */
class PinDialogFragment : DialogFragment() {

    /**
     * The caller sets this after creating the dialog; while it is null, the send button only
     * dismisses.
     */
    var listener: PinConfirmationListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstance: Bundle?): View =
        inflater.inflate(R.layout.fragment_pin_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pin = view.findViewById<EditText>(R.id.codeEdit)
        view.findViewById<View>(R.id.sendAction).setOnClickListener {
            // The text is passed on unchecked, so empty input arrives as an empty string.
            listener?.onConfirm(pin.text.toString())
            dismiss()
        }
    }
}
