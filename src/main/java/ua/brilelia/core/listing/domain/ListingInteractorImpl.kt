/*
 * Loads business listings for a search, either as one mapped page from the REST business API or as
 * a server-sent-event stream that emits businesses one at a time, and also loads a business's
 * service items. Both listing paths take the same search parameters. The paged call passes them as
 * API arguments with a fixed page size, while the stream writes them as query parameters on a URL
 * built from the network base URL. Every response goes through EntityMapper before it is emitted.
 * The stream uses the injected OkHttpClient, and the subscriber's lifetime controls its event
 * source.
 */
package ua.brilelia.core.listing.domain

import android.net.Uri
import android.util.Log
import com.google.gson.Gson
import com.launchdarkly.eventsource.EventSource
import com.launchdarkly.eventsource.MessageEvent
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Single
import java.net.URI
import javax.inject.Inject
import okhttp3.OkHttpClient
import ua.brilelia.base.storage.PrefsManager
import ua.brilelia.core.listing.filters.PriceFilter
import ua.brilelia.di.modules.NetModule
import ua.brilelia.network.mapper.EntityMapper
import unnamed.Business
import unnamed.BusinessApi
import unnamed.BusinessItemResponse
import unnamed.BusinessList
import unnamed.ListingInteractor
import unnamed.RestApi
import unnamed.ServiceItem

class ListingInteractorImpl @Inject constructor(
    val restApi: RestApi,
    private val client: OkHttpClient,
    val prefs: PrefsManager
): ListingInteractor {

    /**
     * Taken once at construction and reused by every call.
     */
    private val businessApi: BusinessApi = restApi.businessApi()

    private val gson = Gson()

    override fun fetchBusinesses(
        searchTag: String,
        dateFilter: String?,
        timeFilter: String?,
        date: String?,
        lastId: String?,
        sort: String,
        lat: Double?,
        lng: Double?,
        priceFilter: PriceFilter
    ): Observable<BusinessList> {
        // userId comes from the stored user and is null when none is saved. isToday is always
        // true, and each page holds at most PAGE_SIZE items.
        return businessApi.fetchBusinesses(
            searchTag = searchTag,
            userId = prefs.user?.id,
            dateFilter = dateFilter,
            timeFilter = timeFilter,
            date = date,
            isToday = true,
            lastId = lastId,
            limit = PAGE_SIZE,
            sortType = sort,
            lat = lat,
            lng = lng,
            priceRate = priceFilter.apiName
        ).map { with(EntityMapper) { it.map() } }
    }

    /**
     * The URL is built when this method is called, but no connection opens until the returned
     * Observable is subscribed.
     */
    override fun fetchBusinessesSSE(
        searchTag: String,
        dateFilter: String?,
        timeFilter: String?,
        date: String?,
        lastId: String?,
        sort: String,
        lat: Double?,
        lng: Double?,
        priceFilter: PriceFilter
    ): Observable<Business> {
        // lateinit because the handler's onError and the cancellable refer to it before it is
        // assigned inside the subscribe block.
        lateinit var eventSource: EventSource
        val httpBuider = Uri.Builder()
        httpBuider.scheme(Uri.parse(NetModule.baseUrl).scheme)
        httpBuider.authority(Uri.parse(NetModule.baseUrl).authority)
        httpBuider.appendEncodedPath("sse/business/all")
        httpBuider.appendQueryParameter("tag", searchTag)
        prefs.user?.id?.let { httpBuider.appendQueryParameter("userId", it) }
        dateFilter?.let { httpBuider.appendQueryParameter("dateFilter", it) }
        timeFilter?.let { httpBuider.appendQueryParameter("timeFilter", it) }
        date?.let { httpBuider.appendQueryParameter("date", it) }
        httpBuider.appendQueryParameter("sort", sort)
        // Coordinates, like the filters above, are appended only when present.
        if (lat != null) {
            httpBuider.appendQueryParameter("lat", lat.toString())
        }
        if (lng != null) {
            httpBuider.appendQueryParameter("lng", lng.toString())
        }
        // priceRate is sent only when the filter has a non-null apiName.
        priceFilter.apiName?.let { httpBuider.appendQueryParameter("priceRate", it.toString()) }

        // Each subscription builds and starts its own event source from the same URL.
        return Observable.create(ObservableOnSubscribe<Business> { emitter ->
            try {
                val eventHandler = object : EventHandler {
                    override fun onOpen() = super.onOpen()
                    override fun onClosed() {
                        super.onClosed()
                        emitter.onComplete()
                    }

                    override fun onMessage(event: String, messageEvent: MessageEvent) {
                        super.onMessage(event, messageEvent)
                        // Only events named "business" are parsed and emitted. Other event names
                        // are just logged by the default handler.
                        if (event == "business") {
                            val businessResponse =
                                gson.fromJson(messageEvent.data, BusinessItemResponse::class.java)
                            emitter.onNext(with(EntityMapper) { businessResponse.map() })
                        }
                    }

                    override fun onComment(comment: String) =
                        super.onComment(comment)

                    // The source is closed before the error reaches the subscriber, which ends the
                    // stream.
                    override fun onError(t: Throwable) {
                        super.onError(t)
                        eventSource.close()
                        emitter.onError(t)
                    }
                }
                // eventSource is assigned before start() is called, so onError can close it.
                eventSource = EventSource.Builder(eventHandler, URI(httpBuider.build().toString()))
                    .client(client)
                    .build()
                // A disposed stream closes its connection.
                emitter.setCancellable { eventSource.close() }
                eventSource.start()
            } catch (e: Exception) {
                // An exception thrown while the source is built or started is only logged, so the
                // Observable neither errors nor completes.
                Log.e("error", e.toString())
            }
        })
    }

    override fun fetchFilterServices(id: String, page: Int): Single<List<ServiceItem>> {
        // Requests up to 100 services per page. Entries with a null or empty name are dropped
        // before mapping, so three results with one blank name give two items.
        return businessApi.fetchServices(id, 100, page)
            .map { it.filterNot { serviceDto -> serviceDto.name.isNullOrEmpty() } }
            .map { list -> list.map { dto ->
                with(EntityMapper) {
                    dto.map()
                }
            } }
    }

    companion object {
        /**
         * Page size used by the paged fetchBusinesses call.
         */
        private const val PAGE_SIZE = 5

        // Logs every event source callback.
        interface EventHandler : com.launchdarkly.eventsource.EventHandler {

            override fun onOpen() {
                Log.i("EventHandler", "open")
            }

            override fun onMessage(event: String, messageEvent: MessageEvent) {
                Log.i("EventHandler", "$event - ${messageEvent.data}")
            }

            override fun onComment(comment: String) {
                Log.i("EventHandler", comment)
            }

            override fun onError(t: Throwable) {
                Log.e("EventHandler", t.toString())
            }

            override fun onClosed() {
                Log.i("EventHandler", "close")
            }
        }
    }
}
