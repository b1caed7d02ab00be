/*
 * Binds layout/fragment_force_update by casting the root to LinearLayout and exposing the view
 * with id R.id.bottomSelect as updateButton.
 */
package unnamed

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import ua.brilelia.R

/** View binding of layout/fragment_force_update. */
class FragmentForceUpdateBinding private constructor(
    val root: LinearLayout,
    @JvmField val updateButton: Button,
) {
    companion object {
        @JvmStatic
        fun bind(view: View): FragmentForceUpdateBinding {
            // Looks up a view by id and throws a NullPointerException naming the resource when it
            // is missing, so a wrong layout fails at bind time.
            fun <T : View> required(id: Int): T = view.findViewById<T?>(id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
            return FragmentForceUpdateBinding(
                view as LinearLayout,
                required(R.id.bottomSelect),
            )
        }
    }
}
