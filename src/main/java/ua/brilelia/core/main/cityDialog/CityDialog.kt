/*
 * Shows a non-cancelable list of supported cities and reports the one picked to the caller.
 * newInstance packs the current city slug and the city list into the arguments, and the dialog
 * reads them back lazily. It shows each city's title in a RecyclerView; a tap dismisses the dialog
 * and passes the original slug and the chosen city to onCityChoose. Callers set onCityChoose after
 * creation, since the default ignores the choice.
 */
package ua.brilelia.core.main.cityDialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.RequiresApi
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ua.brilelia.R
import ua.brilelia.analytics.Analytics
import ua.brilelia.core.splash.domain.data.SupportedCity
import unnamed.BaseDialogFragment
import unnamed.CityAdapter

@RequiresApi(Build.VERSION_CODES.TIRAMISU)
class CityDialog : BaseDialogFragment() {
    private lateinit var adapter: CityAdapter
    /**
     * Receives the slug given to newInstance (possibly null) and the tapped city; as a plain
     * property it is not kept in the arguments, so a dialog recreated by the system falls back to
     * the no-op default.
     */
    var onCityChoose: (String?, SupportedCity) -> Unit = { _, _ -> }

    /**
     * Throws if the arguments or the KEY_CITIES entry are missing, so the dialog has to be built
     * through newInstance.
     */
    private val cities: ArrayList<SupportedCity> by lazy {
        arguments?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelableArrayList(KEY_CITIES, SupportedCity::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getParcelableArrayList<SupportedCity>(KEY_CITIES)
            }
        }!!
    }
    private val city: String? by lazy { arguments?.getString(KEY_CURRENT_SLUG) }

    private fun setupAdapter(view: View) {
        view.findViewById<RecyclerView>(R.id.citiesRecycler).run {
            layoutManager = LinearLayoutManager(requireContext())
            // Positions index cities directly because the entities below are the titles mapped in
            // the same order; for example, a tap on row 2 hands cities[2] to onCityChoose.
            this@CityDialog.adapter = CityAdapter { position ->
                dismiss()
                onCityChoose.invoke(city, cities[position])
            }
            this@CityDialog.adapter.setEntities(cities.map { it.title }.toMutableList())
            adapter = this@CityDialog.adapter
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back presses and outside taps don't close the dialog, so the only way out is to choose a
        // city.
        isCancelable = false
        return Dialog(requireContext(), R.style.WideDialog).apply {
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstance: Bundle?,
    ): View {
        super.onCreateView(inflater, container, savedInstance)
        Analytics.logScreen("CityDialog")
        return inflater.inflate(R.layout.fragment_city_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupAdapter(view)
    }

    companion object {
        const val KEY_CURRENT_SLUG = "KEY_CURRENT_SLUG"
        const val KEY_CITIES = "KEY_CITIES"

        fun newInstance(
            currentCitySlug: String?,
            cities: List<SupportedCity>,
        ): CityDialog {
            return CityDialog().apply {
                arguments = Bundle().apply {
                    putString(KEY_CURRENT_SLUG, currentCitySlug)
                    // Copied into an ArrayList because the bundle stores parcelable lists only as
                    // ArrayList.
                    putParcelableArrayList(KEY_CITIES, ArrayList(cities))
                }
            }
        }
    }
}
