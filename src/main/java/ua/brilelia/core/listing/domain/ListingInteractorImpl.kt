package ua.brilelia.core.listing.domain

import android.net.Uri
import android.util.Log
import java.net.URI
import javax.inject.Inject
import okhttp3.OkHttpClient
import ua.brilelia.core.listing.filters.PriceFilter
import ua.brilelia.network.mapper.EntityMapper
import unnamed.Business
import unnamed.BusinessApi
import unnamed.BusinessEntity
import unnamed.BusinessResponse
import unnamed.EventSourceHandler
import unnamed.ListingInteractor
import unnamed.Prefs
import unnamed.RestApi
import unnamed.Service
import unnamed.`as`
import unnamed.db0
import unnamed.de1
import unnamed.jq0
import unnamed.ot0
import unnamed.yt0

class ListingInteractorImpl @Inject constructor(
    val restApi: RestApi,
    private val client: OkHttpClient,
    val prefs: Prefs
): ListingInteractor {

    private val businessApi: BusinessApi = restApi.businessApi()

    private val gson = db0()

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
    ): ot0<BusinessEntity> {
        // isToday is always sent as true, and each page holds at most PAGE_SIZE items.
        return businessApi.fetchBusinesses(
            searchTag = searchTag,
            userId = prefs.user?.id(),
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
        ).i { EntityMapper.map(it) }
    }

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
    ): ot0<Business> {
        lateinit var eventSource: `as`
        val httpBuider = Uri.Builder()
        httpBuider.scheme("https")
        httpBuider.authority("api.brilelia.com.ua")
        httpBuider.appendEncodedPath("sse/business/all")
        httpBuider.appendQueryParameter("tag", searchTag)
        httpBuider.appendQueryParameter("userId", prefs.user?.id() ?: null)
        httpBuider.appendQueryParameter("dateFilter", dateFilter)
        httpBuider.appendQueryParameter("timeFilter", timeFilter)
        httpBuider.appendQueryParameter("date", date)
        httpBuider.appendQueryParameter("sort", sort)
        // Coordinates are appended only when present; the string filters above are passed through
        // even when null.
        if (lat != null) {
            httpBuider.appendQueryParameter("lat", lat.toString())
        }
        if (lng != null) {
            httpBuider.appendQueryParameter("lng", lng.toString())
        }
        // priceRate is left out entirely when the filter has no apiName.
        priceFilter.apiName?.let { httpBuider.appendQueryParameter("priceRate", it.toString()) }

        return ot0.d(yt0<Business> { emitter ->
            try {
                // Each override calls super first, so the logging in EventHandler still runs for
                // every callback.
                val eventHandler = object : EventHandler {
                    override fun onOpen() = super.onOpen()
                    // A close from the source completes the stream.
                    override fun c() {
                        super.c()
                        emitter.onComplete()
                    }

                    override fun b(event: String, messageEvent: jq0) {
                        super.b(event, messageEvent)
                        // Only events named "business" are parsed and emitted; any other event
                        // name reaches only the base logging.
                        if (event == "business") {
                            val businessResponse =
                                gson.i(messageEvent.a(), BusinessResponse::class.java)
                            emitter.onNext(EntityMapper.map(businessResponse))
                        }
                    }

                    override fun a(comment: String) =
                        super.a(comment)

                    // Closes the source before forwarding the error, so no further events arrive
                    // after the stream has failed.
                    override fun onError(t: Throwable) {
                        super.onError(t)
                        eventSource.close()
                        emitter.onError(t)
                    }
                }
                // eventSource is assigned before D() is called, so onError can close it.
                eventSource = `as`.b(eventHandler, URI(httpBuider.build().toString()))
                    .o(client)
                    .n()
                eventSource.D()
            } catch (e: Exception) {
                Log.e("error", e.toString())
            }
        })
    }

    override fun fetchFilterServices(id: String, page: Int): de1<List<Service>> {
        // Requests 100 services per page and drops entries whose name is null or empty before
        // mapping.
        return businessApi.fetchServices(id, 100, page)
            .e { it.filterNot { serviceDto -> serviceDto.name().isNullOrEmpty() } }
            .e { list -> list.map { dto ->
                EntityMapper.map(
                    dto
                )
            } }
    }

    companion object {
        /**
         * Used only by the REST fetch; the SSE request sends no limit.
         */
        private const val PAGE_SIZE = 5

        // Logs every event source callback.
        interface EventHandler : EventSourceHandler {

            override fun onOpen() {
                Log.i("EventHandler", "open")
            }

            override fun b(event: String, messageEvent: jq0) {
                Log.i("EventHandler", "$event - ${messageEvent.a()}")
            }

            override fun a(comment: String) {
                Log.i("EventHandler", comment)
            }

            override fun onError(t: Throwable) {
                Log.e("EventHandler", t.toString())
            }

            override fun c() {
                Log.i("EventHandler", "close")
            }
        }
    }
}
