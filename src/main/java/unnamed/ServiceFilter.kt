package unnamed

import android.os.Parcelable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.parcelize.Parcelize
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ua.brilelia.R
import ua.brilelia.core.listing.service_filter.ServiceFilterActivity

/** A service type picked in the service filter, as it is returned to the caller. */
@Parcelize
class SearchTypeSelection(
    val searchTypeId: String,
    val searchTypeName: String,
    val searchSubtypeId: String,
    val searchSubtypeName: String,
) : Parcelable

data class ServiceFilterItem(val id: String?, val title: String)

/** The services of a type, to tap one. */
class ServiceFilterAdapter(private val onClick: (Int) -> Unit) : RecyclerView.Adapter<RowHolder>() {
    val entities: MutableList<ServiceFilterItem> = mutableListOf()

    fun setEntities(items: List<ServiceFilterItem>) {
        entities.clear()
        addEntities(items)
    }

    fun addEntities(items: List<ServiceFilterItem>) {
        entities.addAll(items)
        notifyDataSetChanged()
    }

    override fun getItemCount() = entities.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RowHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_service_filter, parent, false))

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.serviceFilterTitle).text = entities[position].title
        holder.itemView.setOnClickListener { onClick(holder.adapterPosition) }
    }
}

/** Asks for the next page, counted from 1, when the list nears its end; once per page it grew by. */
abstract class EndlessScrollListener(private val layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {
    private var page = 0
    private var requestedAt = -1

    abstract fun onLoadMore(page: Int)

    fun resetPage() {
        page = 0
        requestedAt = -1
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val count = layoutManager.itemCount
        if (count > requestedAt && layoutManager.findLastVisibleItemPosition() >= count - VISIBLE_THRESHOLD) {
            requestedAt = count
            onLoadMore(++page)
        }
    }

    private companion object {
        const val VISIBLE_THRESHOLD = 5
    }
}

interface ServiceFilterView : BaseView {
    fun showServices(services: List<ServiceFilterItem>, append: Boolean)
}

interface ServiceFilterPresenter {
    fun attachView(view: ServiceFilterView)
    fun loadServices(typeId: String, page: Int)
    fun onDestroy()
}

/** Loads the services of a type page by page; page 0 replaces the list, later ones add to it. */
class ServiceFilterPresenterImpl(private val interactor: ListingInteractor) : ServiceFilterPresenter {
    private lateinit var view: ServiceFilterView
    private val subscriptions = CompositeDisposable()

    override fun attachView(view: ServiceFilterView) {
        this.view = view
    }

    override fun onDestroy() {
        subscriptions.dispose()
    }

    override fun loadServices(typeId: String, page: Int) {
        subscriptions.add(interactor.fetchFilterServices(typeId, page)
            .map { services -> services.map { ServiceFilterItem(it.id, it.name.orEmpty()) } }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ view.showServices(it, page > 0) }, { ErrorHandler(it, view) }))
    }
}

/** The service filter activity's older injector; it holds no injected fields. */
object ServiceFilterInjector {
    fun create() = this

    fun inject(activity: ServiceFilterActivity) {}
}
