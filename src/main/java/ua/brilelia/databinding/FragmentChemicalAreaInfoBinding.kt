/*
 * View binding that finds the city text and change button under a LinearLayout root once, in bind.
 * It fails fast with a NullPointerException naming the id when either view is missing.
 */
package ua.brilelia.databinding

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import ua.brilelia.R

/** View binding of layout/fragment_chemical_area_info. */
class FragmentChemicalAreaInfoBinding private constructor(
    val root: LinearLayout,
    @JvmField val selectedCityText: TextView,
    @JvmField val changeCityButton: Button,
) {
    companion object {
        @JvmStatic
        fun bind(view: View): FragmentChemicalAreaInfoBinding {
            fun <T : View> required(id: Int): T = view.findViewById<T?>(id)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))
            // Ids differ from field names: city fills selectedCityText and bottomSelect fills
            // changeCityButton.
            return FragmentChemicalAreaInfoBinding(
                view as LinearLayout,
                required(R.id.city),
                required(R.id.bottomSelect),
            )
        }
    }
}
