/*
 * Lets the user pick an alarm city and an optional custom location, and turn the alarm sound on or
 * off. Tapping either city label shows progress and asks the presenter for config. The SplashView
 * callbacks showConfig and showCustomLocations then open a CityDialog. The chosen city is saved in
 * prefs and its label is updated. handleSubscribtion then moves the push topic from the previous
 * slug to the new one and hides progress when the subscribe call completes. The presenter is
 * attached in onViewCreated before any click listener is set.
 */
package ua.brilelia.core.search

import android.graphics.Paint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.google.firebase.messaging.FirebaseMessaging
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import ua.brilelia.R
import ua.brilelia.analytics.Analytics
import ua.brilelia.core.main.cityDialog.CityDialog
import ua.brilelia.core.splash.domain.data.SupportedCity
import ua.brilelia.databinding.FragmentServicesBinding
import ua.brilelia.extension.setVisible
import ua.brilelia.network.rx.RetrofitException
import ua.brilelia.base.storage.PrefsManager
import unnamed.PinConfirmationListener
import unnamed.PinDialogFragment
import unnamed.RetrofitErrorHandler
import unnamed.Presenter
import unnamed.SplashView

@AndroidEntryPoint
class ServicesFragment : Hilt_ServicesFragment(), SplashView {

    private val binding by viewBinding(FragmentServicesBinding::bind)

    @Inject lateinit var prefs: PrefsManager
    @Inject lateinit var presenter: Presenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstance: Bundle?): View {
        super.onCreateView(inflater, container, savedInstance)
        return inflater.inflate(R.layout.fragment_services, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstance: Bundle?) {
        super.onViewCreated(view, savedInstance)
        presenter.attachView(this)
        setupView()
    }

    private fun getCities(): List<SupportedCity> {
        // Returns an empty list while no config is stored, so the standard picker can open with no
        // entries.
        return prefs.config?.supportedCities ?: emptyList()
    }

    /**
     * Topics are named from the slug, so a slug "kyiv" maps to "alarm_kyiv". The old topic is
     * dropped only when a previous slug is given.
     */
    private fun handleSubscribtion(prevSlug: String?, cityItem: SupportedCity) {
        if (prevSlug != null) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("alarm_$prevSlug")
        }

        FirebaseMessaging.getInstance().subscribeToTopic("alarm_${cityItem.slug}")
            .addOnCompleteListener { task ->
                Log.d("Firebase Alarm", "Success: ${task.isSuccessful}")
                // The completion listener can fire after the fragment is detached. The isAdded
                // check keeps it from touching the view or showing a toast then. Progress is
                // hidden whether or not the subscribe succeeded.
                if (isAdded) {
                    showProgress(false)
                    showToast("Збережено!")
                }
            }
    }

    private fun openCityPicker() {
        // The stored slug is passed so the dialog knows the current choice. The slug it returns is
        // used by processCity as the topic to unsubscribe.
        CityDialog.newInstance(prefs.selectedCity, getCities()).apply {
            onCityChoose = { slug, city ->
                processCity(slug, city)
            }
        }.show(activity?.supportFragmentManager!!, CityDialog::class.java.simpleName)
    }

    private fun openCustomCityPicker(cities: List<SupportedCity>) {
        CityDialog.newInstance(prefs.selectedCustomCity, cities).apply {
            onCityChoose = { slug, city ->
                processCustomCity(slug, city)
            }
        }.show(activity?.supportFragmentManager!!, CityDialog::class.java.simpleName)
    }

    private fun processCity(currentSlug: String?, city: SupportedCity) {
        if (isAdded) {
            Analytics.logEvent("alarm_city_selected", mapOf("slug" to city.slug))
            // This slug does not change the city. It opens the PIN dialog instead, leaving prefs
            // and subscriptions untouched.
            if (city.slug == "zsu") {
                showPinDialog()
            } else {
                showProgress(true)

                // Prefs and the label are updated before the subscribe request, so the selection
                // is kept even if that request fails.
                prefs.selectedCity = city.slug
                prefs.selectedCityName = city.title
                updateCityName(binding, city.title)
                handleSubscribtion(currentSlug, city)
            }
        }
    }

    /**
     * Uses separate prefs keys from the main city, but the same topic naming scheme.
     */
    private fun processCustomCity(currentSlug: String?, city: SupportedCity) {
        if (isAdded) {
            showProgress(true)
            prefs.selectedCustomCity = city.slug
            prefs.selectedCustomCityName = city.title
            updateCustomCityName(binding, city.title)
            handleSubscribtion(currentSlug, city)
        }
    }

    private fun setupCityDialog(binding: FragmentServicesBinding) {
        // The picker opens automatically only when prefs ask for it. Otherwise, with no city
        // stored, the label shows an underlined prompt.
        if (prefs.isCityPickerRequired()) {
            openCityPicker()
        } else if (prefs.selectedCity == null) {
            binding.cityText.text = "Обери місто"
            binding.cityText.paintFlags = binding.cityText.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }
        // Cleared on every setup, so the automatic picker appears at most once per request.
        prefs.setCityPickerRequired(false)
    }

    private fun setupView() {
        prefs.selectedCity?.let { slug ->
            if (prefs.selectedCityName == null) {
                // Backfills the name by a case-insensitive slug match. If no match is found it
                // stores an empty string, so the lookup is not repeated on later setups.
                prefs.selectedCityName = getCities().firstOrNull { city -> city.slug.equals(slug, true) }?.title ?: ""
            }
        }
        prefs.selectedCityName?.let { title ->
            updateCityName(binding, title)
        }
        prefs.selectedCustomCityName?.let { title ->
            updateCustomCityName(binding, title)
        }

        val isAlarmEnabled = prefs.isAlarmEnabled
        updateSwitchStatus(binding, isAlarmEnabled)

        setupCityDialog(binding)

        // Both labels start the same config fetch. Which picker opens depends on which presenter
        // callback follows.
        listOf(binding.customCity, binding.cityText).forEach { item ->
            item.setOnClickListener {
                showProgress(true)
                presenter.configFetched()
            }
        }

        // The checked state is set before the listener is attached, so restoring it does not
        // trigger a save or the confirm dialog.
        binding.alarmSwitch.isChecked = prefs.isAlarmEnabled
        binding.alarmSwitch.setOnCheckedChangeListener { compoundButton, isChecked ->
            if (isChecked) {
                prefs.isAlarmEnabled = isChecked
                updateSwitchStatus(binding, isChecked)
            } else {
                AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
                    .setCancelable(false)
                    .setTitle("Виключити звук сповіщення?")
                    .setNegativeButton("Ні") { dialog, _ ->
                        compoundButton.isChecked = true
                        dialog.dismiss()
                    }
                    .setPositiveButton("Так") { _, _ ->
                        Analytics.logEvent("alarm_button_enabled", mapOf("enabled" to isChecked.toString()))
                        prefs.isAlarmEnabled = isChecked
                        updateSwitchStatus(binding, isChecked)
                    }
                    .show()
            }
        }
    }

    private fun showPinDialog() {
        val fragment = PinDialogFragment()
        fragment.listener = object : PinConfirmationListener {
            override fun onConfirm(confirmationNumber: String) {
                // The entered PIN goes to the presenter for checking, and any outcome arrives
                // through the SplashView callbacks.
                presenter.checkPin(confirmationNumber)
            }
        }
        // Shown on the child fragment manager, while the city pickers use the activity's manager.
        fragment.show(childFragmentManager, PinDialogFragment::class.java.simpleName)
    }

    private fun updateCityName(binding: FragmentServicesBinding, cityName: String) {
        binding.cityText.text = cityName
        binding.cityText.paintFlags = binding.cityText.paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }

    private fun updateCustomCityName(binding: FragmentServicesBinding, cityName: String) {
        binding.customCity.setVisible(true)
        binding.customCity.text = cityName
        binding.customCity.paintFlags = binding.cityText.paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }

    private fun updateSwitchStatus(binding: FragmentServicesBinding, isAlarmEnabled: Boolean) {
        binding.alarmStatusText.text = when (isAlarmEnabled) {
            true -> "Звукове сповіщення включено"
            false -> "Звукове сповіщення виключено"
        }
    }

    override fun showProgress(visible: Boolean) {
        binding.progress?.isVisible = visible
    }

    override fun networkError() {
        // Errors are forwarded to the activity only while this fragment is attached.
        if (isAdded) baseActivity.networkError()
    }

    override fun unexpectedError(e: RetrofitException) {
        if (isAdded) baseActivity.unexpectedError(e)
    }

    override fun httpError(e: RetrofitException) {
        RetrofitErrorHandler(e, this)
    }

    override fun showConfig() {
        // Hides the progress started by the label tap, then opens the standard picker.
        showProgress(false)
        openCityPicker()
    }

    fun showForceUpdate() { }

    override fun showCustomLocations(listLocations: List<SupportedCity>) {
        // Uses the list supplied by the presenter rather than the cities from stored config.
        openCustomCityPicker(listLocations)
    }
}
