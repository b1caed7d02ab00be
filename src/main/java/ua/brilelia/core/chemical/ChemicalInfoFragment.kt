/*
 * Shows which supported city is stored in prefs and opens the chemical area list when the change
 * button is tapped.
 */
package ua.brilelia.core.chemical

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import ua.brilelia.R
import ua.brilelia.databinding.FragmentChemicalAreaInfoBinding
import ua.brilelia.base.storage.PrefsManager
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding

@AndroidEntryPoint
class ChemicalInfoFragment : Hilt_ChemicalInfoFragment() {

    @Inject
    lateinit var prefs: PrefsManager

    private val binding by viewBinding(FragmentChemicalAreaInfoBinding::bind)

    /**
     * Read again on each access; a missing config or city list gives an empty list.
     */
    private val cities get() = prefs.config?.supportedCities.orEmpty()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstance: Bundle?): View {
        super.onCreateView(inflater, container, savedInstance)
        return inflater.inflate(R.layout.fragment_chemical_area_info, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Slugs match case-insensitively, so a stored "Kyiv" finds the slug "kyiv"; with no match
        // the title is blank.
        val selectedCity = cities.firstOrNull { it.slug.equals(prefs.selectedCity, ignoreCase = true) }?.title ?: ""
        binding.selectedCityText.text = "Ви обрали місто $selectedCity"

        // Opens ChemicalAreaFragment, which loads its areas for the same city stored in prefs.
        binding.changeCityButton.setOnClickListener { replaceFragment(ChemicalAreaFragment(), true) }
    }
}
