/*
 * Runs a global search screen. Blank text lists the salons and services picked before, read from
 * prefs. Typed text matches the stored config's service subtypes locally and asks the listing call
 * for salons, then shows both groups under headers. The adapter takes one flat list in which
 * String rows are headers and every other row can be picked. A tap stores the pick in prefs and in
 * GlobalSearchState, then finishes the host activity.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import ua.brilelia.R
import ua.brilelia.core.listing.domain.ListingInteractorImpl
import ua.brilelia.core.listing.filters.PriceFilter
import ua.brilelia.core.listing.filters.SortType
import ua.brilelia.extension.setVisible

/** What the global search picked last: a [SearchedBusiness] or a service [Subtype]. */
object GlobalSearchState {
    /**
     * Holds either a SearchedBusiness or a Subtype, or null when nothing has been picked since the
     * last clear.
     */
    private var selection: Any? = null

    fun selected() = selection

    fun set(picked: Any) {
        selection = picked
    }

    fun clear() {
        selection = null
    }
}

/**
 * Finds salons by the typed text (the listing call) and services among the stored config's; with
 * no text, the ones picked before. A pick is recorded and ends the search.
 */
class GlobalSearchFragment : BaseFragment() {

    private val disposables = CompositeDisposable()
    /**
     * Lazy because requireContext() works only once the fragment is attached.
     */
    private val app by lazy { AppComponent.of(requireContext()) }
    private val listing by lazy { ListingInteractorImpl(app.restApi(), app.okHttpClient(), app.prefs()) }
    /**
     * Made once with the fragment, so each new RecyclerView from onViewCreated gets the same
     * adapter and its rows.
     */
    private val adapter = GlobalSearchAdapter { pick(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cleared on creation, so selected() returns null until this search records a pick;
        // leaving the screen without a tap keeps it null.
        GlobalSearchState.clear()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstance: Bundle?): View =
        inflater.inflate(R.layout.fragment_global_search, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@GlobalSearchFragment.adapter
        }
        view.findViewById<SearchView>(R.id.searchView).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String) = false

            override fun onQueryTextChange(text: String): Boolean {
                search(text)
                return true
            }
        })
        // Fills the list with the recent picks before anything is typed.
        search("")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops a running listing request so its reply cannot reach show(), where requireView()
        // would throw once the view is gone.
        disposables.clear()
    }

    private fun search(text: String) {
        // Each text change cancels the previous request, so a slower reply for older text never
        // replaces the results for newer text.
        disposables.clear()
        if (text.isBlank()) {
            // Without stored history, a new SearchResults is used instead of null.
            val recent = app.prefs().userSearchResults ?: SearchResults()
            return show(R.string.global_search_searched_salons, recent.businesses(), R.string.global_search_searched_services,
                recent.subtypes(), R.string.global_search_empty_desc)
        }
        // Services are matched locally and ignoring case: the text "cut" matches a subtype named
        // "Haircut". A missing config gives no services.
        val services = app.prefs().config?.config.orEmpty().flatMap { it.subtypes }
            .filter { it.subtype.contains(text, true) }
            .map { Subtype(it.subtypeTag, it.subtype) }
        // Only the text narrows the salon call: the other filters are null, the sort is BEST and
        // the price is ANY. On error, ErrorHandler takes over and the list keeps its previous
        // rows.
        disposables.add(listing.fetchBusinesses(text, null, null, null, null, SortType.BEST.apiName, null, null, PriceFilter.ANY)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ found ->
                show(R.string.global_search_salons, found.businesses.map { SearchedBusiness(it.id, it.name) },
                    R.string.global_search_services, services, R.string.global_search_no_results_desc)
            }, { ErrorHandler(it, this) }))
    }

    /** Each non-empty group under its header, or the empty state with [emptyText]. */
    private fun show(salonsTitle: Int, salons: List<SearchedBusiness>, servicesTitle: Int, services: List<Subtype>, emptyText: Int) {
        val rows = mutableListOf<Any>()
        // Each group is preceded by its header: two salons and no services give three rows, one
        // String followed by two SearchedBusiness.
        if (salons.isNotEmpty()) rows.addAll(listOf(getString(salonsTitle)) + salons)
        if (services.isNotEmpty()) rows.addAll(listOf(getString(servicesTitle)) + services)
        adapter.setRows(rows)
        // The empty state shows only when both groups are empty; its description is updated either
        // way.
        requireView().findViewById<View>(R.id.emptyState).setVisible(rows.isEmpty())
        requireView().findViewById<TextView>(R.id.emptyDescription).setText(emptyText)
    }

    private fun pick(picked: Any) {
        // Each kind goes to its own updateUserSearchResults overload; a row of any other type is
        // not stored but is still recorded below.
        when (picked) {
            is SearchedBusiness -> app.prefs().updateUserSearchResults(picked)
            is Subtype -> app.prefs().updateUserSearchResults(picked)
        }
        GlobalSearchState.set(picked)
        // Finishing the host activity ends the search, and the pick stays in GlobalSearchState for
        // whoever reads it next.
        requireActivity().finish()
    }
}

/** Header rows (texts) and the found salons and services. */
class GlobalSearchAdapter(private val onPick: (Any) -> Unit) : RecyclerView.Adapter<RowHolder>() {
    private val rows = mutableListOf<Any>()

    fun setRows(items: List<Any>) {
        rows.clear()
        rows.addAll(items)
        notifyDataSetChanged()
    }

    override fun getItemCount() = rows.size

    /**
     * Layout ids serve as view types, so onCreateViewHolder inflates the viewType directly.
     */
    override fun getItemViewType(position: Int) = if (rows[position] is String) R.layout.item_business_header else R.layout.item_search_result

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RowHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        when (val row = rows[position]) {
            is String -> holder.itemView.findViewById<TextView>(R.id.headerTitle).text = row
            else -> {
                // A row that is not a header is treated as a salon, and otherwise is cast to
                // Subtype.
                holder.itemView.findViewById<TextView>(R.id.resultTitle).text = (row as? SearchedBusiness)?.name ?: (row as Subtype).name
                // The listener captures the row object rather than its position.
                holder.itemView.setOnClickListener { onPick(row) }
            }
        }
    }
}
