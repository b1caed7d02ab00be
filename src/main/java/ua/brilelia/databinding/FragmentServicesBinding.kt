/*
 * View binding over a FrameLayout root. bind resolves four required views, which throw a
 * NullPointerException naming the id when missing. The progress bar is optional.
 */
package ua.brilelia.databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import ua.brilelia.R

/** View binding of layout/fragment_services. */
class FragmentServicesBinding private constructor(
    val root: FrameLayout,
    @JvmField val cityText: TextView,
    @JvmField val customCity: TextView,
    @JvmField val alarmSwitch: SwitchCompat,
    @JvmField val alarmStatusText: TextView,
    @JvmField val progress: ProgressBar?,
) {
    companion object {
        @JvmStatic
        fun bind(view: View): FragmentServicesBinding {
            fun <T : View> required(id: Int): T = view.findViewById<T?>(id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
            // progress skips the required check, so it is null when no view with that id exists
            // and callers must null-check it. switchCompat fills alarmSwitch and switchStatus
            // fills alarmStatusText.
            return FragmentServicesBinding(
                view as FrameLayout,
                required(R.id.city),
                required(R.id.customCity),
                required(R.id.switchCompat),
                required(R.id.switchStatus),
                view.findViewById(R.id.progress),
            )
        }
    }
}
