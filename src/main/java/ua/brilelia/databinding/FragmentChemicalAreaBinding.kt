/*
 * View binding that looks up each child of a LinearLayout root once, in bind, and keeps it in a
 * field. The inflated view itself becomes the binding's root.
 */
package ua.brilelia.databinding

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import ua.brilelia.R

/** View binding of layout/fragment_chemical_area. */
class FragmentChemicalAreaBinding private constructor(
    val root: LinearLayout,
    @JvmField val closeButton: Button,
    @JvmField val searchView: SearchView,
    @JvmField val recyclerView: RecyclerView,
    @JvmField val progressView: ProgressBar,
) {
    companion object {
        @JvmStatic
        fun bind(view: View): FragmentChemicalAreaBinding {
            // A required view must exist under the given view, or bind throws a
            // NullPointerException naming the id's resource name. Field names differ from ids,
            // e.g. recyclerView comes from areasRecycler.
            fun <T : View> required(id: Int): T = view.findViewById<T?>(id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
            // The given view must be the LinearLayout itself; any other type fails the cast.
            return FragmentChemicalAreaBinding(
                view as LinearLayout,
                required(R.id.closeAction),
                required(R.id.searchView),
                required(R.id.areasRecycler),
                required(R.id.progressView),
            )
        }
    }
}
