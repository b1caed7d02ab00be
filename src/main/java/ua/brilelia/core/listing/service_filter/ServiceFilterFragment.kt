/*
 * Shows a paged list of service filter items for one type id and returns the picked item to the
 * calling activity. The type id arrives through fragment arguments set by newInstance. Once the
 * view exists, the presenter loads page 0, and the endless scroll listener asks it for later pages
 * as the user scrolls. The presenter answers through showServices, which either appends a page or
 * replaces the list and resets the scroll page count. Tapping an item logs an analytics event,
 * packs the item as a SearchTypeSelection with empty subtype fields, and finishes the activity
 * with RESULT_OK.
 */
package ua.brilelia.core.listing.service_filter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import javax.inject.Inject
import ua.brilelia.R
import ua.brilelia.analytics.Analytics
import ua.brilelia.network.rx.RetrofitException
import unnamed.BaseDaggerFragment
import unnamed.EndlessScrollListener
import unnamed.RetrofitErrorHandler
import unnamed.SearchTypeSelection
import unnamed.ServiceFilterAdapter
import unnamed.ServiceFilterItem
import unnamed.ServiceFilterPresenter
import unnamed.ServiceFilterView

class ServiceFilterFragment : BaseDaggerFragment(), ServiceFilterView {

    @Inject lateinit var presenter: ServiceFilterPresenter
    /**
     * Read lazily on first use, after newInstance has set the arguments; a missing key throws
     * IllegalArgumentException.
     */
    private val typeId: String by lazy {
        arguments!!.getString("KEY_TYPE_ID")
            ?: throw IllegalArgumentException("typeId is not added")
    }
    private lateinit var adapter: ServiceFilterAdapter
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var scrollListener: EndlessScrollListener

    companion object {

        fun newInstance(typeId: String): ServiceFilterFragment {
            val fragment = ServiceFilterFragment()
            val args = Bundle()
            args.putString("KEY_TYPE_ID", typeId)
            fragment.arguments = args

            return fragment
        }

    }

    override fun setupComponent() {
        components.serviceFilterComponent().inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // Attached here, before the first loadServices call in onViewCreated, so results can reach
        // showServices.
        presenter.attachView(this)
        return inflater.inflate(R.layout.fragment_service_filter, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Presenter cleanup and component release pair with the attach in onCreateView and the
        // inject in setupComponent.
        presenter.onDestroy()
        components.releaseServiceFilterComponent()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupView()
        presenter.loadServices(typeId, 0)
    }

    fun setupView() {
        requireView().findViewById<TextView>(R.id.toolbarTitle)
            .text = getString(R.string.service_filter)

        layoutManager = LinearLayoutManager(activity)
        scrollListener = object : EndlessScrollListener(layoutManager) {
            override fun onLoadMore(page: Int) {
                presenter.loadServices(typeId, page)
            }
        }
        requireView().findViewById<RecyclerView>(R.id.servicesRecycler).apply {
            // Labelled `this` so it refers to the fragment's layout manager field, not the
            // RecyclerView's own property of the same name.
            layoutManager = this@ServiceFilterFragment.layoutManager
            addOnScrollListener(scrollListener)
        }
        adapter = ServiceFilterAdapter {
            // `it` is the clicked position, used to read id and title from the adapter's current
            // entities.
            val (id, title) = adapter.entities[it]
            Analytics.logEvent(
                "services_filter_click",
                mapOf("id" to id, "name" to title)
            )

            val returningIntent = Intent()
            returningIntent.putExtra("KEY_RETURNED_ITEM", SearchTypeSelection(
                searchTypeId = id!!,
                searchTypeName = title,
                searchSubtypeId = "",
                searchSubtypeName = ""
            ))
            activity!!.setResult(Activity.RESULT_OK, returningIntent)
            activity!!.finish()
        }

        requireView().findViewById<RecyclerView>(R.id.servicesRecycler).adapter = adapter
        requireView().findViewById<ImageButton>(R.id.toolbarBackButton)
            .setOnClickListener {
                activity?.onBackPressed()
            }
    }

    override fun showServices(services: List<ServiceFilterItem>, append: Boolean) {
        if (append) {
            adapter.addEntities(services.toMutableList())
        } else {
            adapter.setEntities(services.toMutableList())
            // A replaced list clears the listener's page state, so load-more numbering starts
            // over.
            scrollListener.resetPage()
        }
    }

    override fun httpError(e: RetrofitException) {
        RetrofitErrorHandler(e, this)
    }

}
