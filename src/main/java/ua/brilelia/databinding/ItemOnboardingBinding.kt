/*
 * View binding for an onboarding page. bind resolves the image, title and hint under a
 * LinearLayout root once, and a missing view raises a NullPointerException naming its id.
 */
package ua.brilelia.databinding

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import ua.brilelia.R

/** View binding of layout/item_onboarding. */
class ItemOnboardingBinding private constructor(
    val root: LinearLayout,
    @JvmField val image: ImageView,
    @JvmField val title: TextView,
    @JvmField val hint: TextView,
) {
    companion object {
        @JvmStatic
        fun bind(view: View): ItemOnboardingBinding {
            fun <T : View> required(id: Int): T = view.findViewById<T?>(id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
            // The given view must itself be the LinearLayout, or the cast fails.
            return ItemOnboardingBinding(
                view as LinearLayout,
                required(R.id.image),
                required(R.id.title),
                required(R.id.hint),
            )
        }
    }
}
