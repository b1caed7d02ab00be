/*
 * Loads city lists from Firestore for the splash screen and reports each outcome to the attached
 * SplashView. configFetched reads the "locations" collection, keeps documents that have both
 * "slug" and "title", saves them into prefs.config, and then calls showConfig whether the read
 * succeeded or failed. checkPin sends the entered pin to the "checkPin" callable function, and on
 * success reads "custom_locations" the same way, handing that list to showCustomLocations.
 * attachView must run before any other method, because every path calls into view.
 */
package ua.brilelia.core.splash.presentation

import android.util.Log

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions

import java.util.Collections

import javax.inject.Inject

import ua.brilelia.core.splash.domain.data.CancellationReason
import ua.brilelia.core.splash.domain.data.Config
import ua.brilelia.core.splash.domain.data.StorableConfig
import ua.brilelia.core.splash.domain.data.SupportedCity

import ua.brilelia.base.storage.PrefsManager
import unnamed.ErrorHandler
import unnamed.Presenter
import unnamed.SplashView

/**
 * prefs is written only by configFetched, which replaces the whole stored config.
 */
class SplashPresenterImpl @Inject constructor(var prefs: PrefsManager) : Presenter {
    /**
     * This is lateinit, so a call or callback that reaches view before attachView throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var view: SplashView

    override fun attachView(view: SplashView) {
        this.view = view
    }

    override fun configFetched() {
        Log.d("FirebaseFirestore", "configFetched")
        FirebaseFirestore.getInstance().collection("locations").get().addOnCompleteListener { task ->

            if (task.isSuccessful) {
                val supportedCities = mutableListOf<SupportedCity>()

                for (document in task.result) {
                    Log.d("getConfig", "${document.id} => ${document.data}")
                    // Documents missing either key are skipped, so five documents with one lacking
                    // "title" give four cities. The casts below assume both values are Strings.
                    if (!document.data.contains("slug") || !document.data.contains("title")) continue

                    supportedCities.add(SupportedCity(document.data["slug"] as String, document.data["title"] as String))

                }
                // This replaces prefs.config with only the fetched cities, plus empty Config and
                // CancellationReason lists.
                prefs.config = StorableConfig(Collections.emptyList<Config>(), Collections.emptyList<CancellationReason>(), supportedCities, 1)
                view.showConfig()
            } else {
                Log.e("getConfig", "Error getting documents.", task.exception)
                task.exception?.let { ErrorHandler(it, view) }
                // showConfig is still called on failure, so the splash goes on with whatever
                // config prefs already held.
                view.showConfig()
            }
        }
    }

    override fun checkPin(confirmationNumber: String) {
        view.showProgress(true)
        val data = hashMapOf(
            "pin" to confirmationNumber
        )
        // The callable gets the map {"pin": confirmationNumber}. Its result is only logged, and
        // success alone decides that getCustomCities runs.
        FirebaseFunctions.getInstance()
                .getHttpsCallable("checkPin")
                .call(data)
                .addOnSuccessListener { result ->
                    getCustomCities()
                    Log.d("checkPin", result.data.toString())
                }
                .addOnFailureListener { e ->
                    view.showProgress(false)
                    // Failure hides progress and always shows the same fixed message, whatever
                    // exception caused it.
                    view.showMessage("Помилка", "Пароль не вірний")
                    Log.e("checkPin", "Error checking pin", e)
                }
    }

    /**
     * Only a successful checkPin calls this, and it keeps the progress indicator shown until its
     * list is built.
     */
    private fun getCustomCities() {
        view.showProgress(true)
        Log.d("FirebaseFirestore", "getCustomCities fetched")
        FirebaseFirestore.getInstance().collection("custom_locations").get().addOnCompleteListener { task ->

            if (task.isSuccessful) {
                val supportedCities = mutableListOf<SupportedCity>()

                for (document in task.result) {
                    Log.d("getCustomCities", "${document.id} => ${document.data}")
                    if (!document.data.contains("slug") || !document.data.contains("title")) continue

                    supportedCities.add(SupportedCity(document.data["slug"] as String, document.data["title"] as String))

                }
                // Progress is hidden only on this success branch, just before the list is
                // delivered.
                view.showProgress(false)
                view.showCustomLocations(supportedCities)
            } else {
                Log.e("getCustomCities", "Error getting documents.", task.exception)
                task.exception?.let { ErrorHandler(it, view) }

            }
        }
    }
}
