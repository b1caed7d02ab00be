/*
 * Loads the chemical areas for the city stored in prefs from a Firestore collection, shows them in
 * a searchable list, and on a tap saves the chosen area and subscribes to a messaging topic for
 * each of its slugs before confirming and finishing the activity. onViewCreated starts the fetch
 * before calling setupAdapter, and the fetch callback writes into adapter, so the adapter must be
 * assigned before that callback runs. While each async call is pending, showProgressLocal swaps
 * the search view for the progress view and swaps them back when it ends.
 */
package ua.brilelia.core.chemical

import android.graphics.Outline
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import ua.brilelia.R
import ua.brilelia.databinding.FragmentChemicalAreaBinding
import ua.brilelia.extension.setVisible
import ua.brilelia.base.storage.PrefsManager
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding

@AndroidEntryPoint
class ChemicalAreaFragment : Hilt_ChemicalAreaFragment() {

    @Inject
    lateinit var prefs: PrefsManager

    /**
     * Backed by the fragment's inflated view, so it can only be used while that view exists.
     */
    private val binding by viewBinding(FragmentChemicalAreaBinding::bind)

    /**
     * Assigned in setupAdapter; both the fetch callback and the item click handler read it.
     */
    private lateinit var adapter: ChemicalAreaAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstance: Bundle?): View {
        super.onCreateView(inflater, container, savedInstance)
        return inflater.inflate(R.layout.fragment_chemical_area, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        fetchArea()
        setupAdapter()

        binding.closeButton.setOnClickListener { close() }
        binding.searchView.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRect(0, 40, view.width, view.height)
            }
        }
    }

    private fun close() {
        // The lambda passed to showAlert finishes the hosting activity, which ends the flow after
        // the alert.
        showAlert("Збережено!", "Щоб змінити зону в якій ви перебуваєте - заново оберіть місто.") {
            activity?.finish()
        }
    }

    private fun fetchArea() {
        showProgressLocal(true)
        // The collection name is built from the stored city, so a city of "x" reads the collection
        // "x_chemical".
        val city = prefs.selectedCity
        Log.d("FirebaseFirestore", "fetchArea")

        FirebaseFirestore.getInstance()
            .collection("${city}_chemical")
            .get()
            .addOnCompleteListener { task ->
                showProgressLocal(false)

                // On failure nothing is added and the list keeps what it showed before; progress
                // has already been hidden above.
                if (task.isSuccessful) {
                    val areaList = mutableListOf<ChemicalArea>()
                    for (document in task.result) {

                        Log.d("fetchArea", "${document.id} => ${document.data}")
                        val containsSlugs = document.data.containsKey("slugs")
                        val containsLocation = document.data.containsKey("location")

                        // Documents missing either field are skipped; a document with both becomes
                        // one ChemicalArea, with location going into streets.
                        if (containsSlugs && containsLocation) {
                            val slugs = document.data["slugs"] as List<String>
                            val location = document.data["location"] as String
                            areaList.add(ChemicalArea(streets = location, slugs = slugs))
                        }
                    }
                    // The whole collected list is handed to the adapter in one call, after every
                    // document has been checked.
                    adapter.set(areaList)
                }
            }
    }

    private fun setupAdapter() = binding.run {
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // The callback gets a position in the shown, possibly filtered, list.
        adapter = ChemicalAreaAdapter { position -> subscribeToChemicalSlugs(adapter.entities[position]) }
        recyclerView.adapter = adapter
        searchView.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?) = false
            override fun onQueryTextChange(newText: String): Boolean {
                // Each text change re-runs the adapter's filter with the current query; clearing
                // the box passes an empty constraint.
                adapter.filter.filter(if (newText.isEmpty()) "" else newText)
                return true
            }
        })
    }

    private fun showProgressLocal(progress: Boolean) = with(binding) {
        // Firestore and messaging callbacks can arrive after the fragment is detached; the isAdded
        // check skips view updates then.
        if (isAdded) {
            if (progress) {
                searchView.setVisible(false)
                progressView.setVisible(true)
            } else {
                progressView.setVisible(false)
                searchView.setVisible(true)
            }
        }
    }

    private fun subscribeToChemicalSlugs(item: ChemicalArea) {
        showProgressLocal(true)
        // Saved before any subscription starts, so the choice is stored whatever the subscription
        // results are.
        prefs.chemical = item
        // Every slug is subscribed in parallel, and closing is keyed to the callback of the last
        // index only. Failures are just logged. An empty slug list has nothing to wait for.
        if (item.slugs.isEmpty()) {
            showProgressLocal(false)
            close()
        }
        item.slugs.forEachIndexed { index, slug ->
            FirebaseMessaging.getInstance().subscribeToTopic(slug).addOnCompleteListener { task ->
                val success = task.isSuccessful
                val exception = task.exception
                Log.d("Chemical", "subscribeToChemicalSlugs Success: $success, Error: ${exception?.message}")

                // Close once the subscription for the last slug has completed
                val lastItem = item.slugs.size - 1
                if (isAdded && index == lastItem) {
                    showProgressLocal(false)
                    close()
                }
            }
        }
    }
}
