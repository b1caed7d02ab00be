/*
 * Shows a non-cancelable list of city titles and reports which one the user tapped. newInstance
 * packs the current slug and the city list into the arguments, and the lazy properties read them
 * back once. setupAdapter runs from onViewCreated, after the layout is inflated, and feeds the
 * titles to the adapter. A tap dismisses the dialog and passes the original slug plus the matching
 * SupportedCity to onCityChoose, which callers replace after creating the dialog because the
 * default does nothing.
 */
package ua.brilelia.core.search.cityDialog

import android.app.Dialog
import android.graphics.Color.TRANSPARENT
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.fragment_city_dialog.*
import ua.brilelia.R
import ua.brilelia.analytics.Analytics
import unnamed.BaseDialogFragment
import ua.brilelia.core.splash.domain.data.SupportedCity
import unnamed.CityAdapter

internal class CityDialog : BaseDialogFragment() {

    private lateinit var adapter: CityAdapter
    var onCityChoose: (String?, SupportedCity) -> Unit = { _, _ -> }

    /**
     * Throws if the dialog was built without KEY_CITIES, so create it through newInstance.
     */
    private val cities by lazy { arguments?.getParcelableArrayList<SupportedCity>(KEY_CITIES)!! }
    private val city by lazy { arguments?.getString(KEY_CURRENT_SLUG) }

    private fun setupAdapter() {
        citiesRecycler.layoutManager = LinearLayoutManager(requireContext())
        adapter = CityAdapter {
            dismiss()
            // The adapter index maps straight into cities because the titles were listed in the
            // same order, so tapping the third title yields cities[2].
            onCityChoose(city, cities[it])
        }
        adapter.setEntities(cities.map { it.title }.toMutableList())
        citiesRecycler.adapter = adapter
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back presses and outside taps cannot close it, so the only way out shown here is
        // choosing a city.
        isCancelable = false
        return Dialog(requireContext(), R.style.WideDialog).apply {
            window?.setLayout(MATCH_PARENT, WRAP_CONTENT)
            window?.setSoftInputMode(SOFT_INPUT_STATE_VISIBLE)
            window?.setBackgroundDrawable(ColorDrawable(TRANSPARENT))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstance: Bundle?): View {
        super.onCreateView(inflater, container, savedInstance)
        Analytics.logScreen("CityDialog")
        return inflater.inflate(R.layout.fragment_city_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupAdapter()
    }

    companion object {

        const val KEY_CURRENT_SLUG = "KEY_CURRENT_SLUG"
        const val KEY_CITIES = "KEY_CITIES"

        fun newInstance(currentCitySlug: String?, cities: List<SupportedCity>) = CityDialog().apply {
            Bundle().apply {
                putString(KEY_CURRENT_SLUG, currentCitySlug)
                putParcelableArrayList(KEY_CITIES, ArrayList(cities))
                arguments = this
            }
        }
    }
}
