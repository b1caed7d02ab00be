/*
 * View binding that resolves the title, info and close views under a LinearLayout root once, in
 * bind. Each lookup throws a NullPointerException with the id's resource name when the view is
 * missing.
 */
package ua.brilelia.databinding

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import ua.brilelia.R

/** View binding of layout/fragment_info_area_result. */
class FragmentInfoAreaResultBinding private constructor(
    val root: LinearLayout,
    @JvmField val titleText: TextView,
    @JvmField val infoText: TextView,
    @JvmField val closeButton: Button,
) {
    companion object {
        @JvmStatic
        fun bind(view: View): FragmentInfoAreaResultBinding {
            fun <T : View> required(id: Int): T = view.findViewById<T?>(id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
            // The given view must itself be the LinearLayout; closeButton comes from the
            // closeAction id.
            return FragmentInfoAreaResultBinding(
                view as LinearLayout,
                required(R.id.title),
                required(R.id.info),
                required(R.id.closeAction),
            )
        }
    }
}
