/*
 * Shows one business's detail screen: photos, address, map, rating breakdown, reviews, weekly
 * schedule, Instagram link, a favorite toggle and a selectable list of services leading into
 * booking. onViewCreated first renders the Business passed in the arguments. It then asks the
 * presenter for the full record by id, which comes back through showBusiness, showServices and
 * showBookableServices. Selected service ids live in FilterRegistry's current flow state, which
 * both service adapters, the confirm button and the next booking screens read. Both presenters are
 * attached in onCreateView and torn down in onDestroyView, where the business component is also
 * released.
 */
package ua.brilelia.core.business

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import javax.inject.Inject
import kotlinx.android.synthetic.main.fragment_business_detail.*
import ua.brilelia.R
import ua.brilelia.analytics.Analytics
import ua.brilelia.core.ResultsActivity
import ua.brilelia.core.business.adapters.BusinessServicesAdapter
import ua.brilelia.core.datepicker.DatepickerFragment
import ua.brilelia.core.staff.StaffFragment
import ua.brilelia.core.user.ReviewsFragment
import ua.brilelia.extension.openInstagramProfile
import ua.brilelia.extension.setTextColorRes
import ua.brilelia.extension.setVisible
import ua.brilelia.extension.displayMetrics
import ua.brilelia.extension.setupTotalPriceServices
import ua.brilelia.extension.showBusiness
import ua.brilelia.extension.showOnMap
import ua.brilelia.god.AppointmentFlowState
import ua.brilelia.network.rx.RetrofitException
import org.threeten.bp.LocalTime
import unnamed.AnimationType
import unnamed.BaseFragment
import unnamed.Business
import unnamed.BusinessDetailPresenter
import unnamed.BusinessDetailView
import unnamed.DrawableProvider
import unnamed.FavoritesPresenter
import unnamed.FavoritesView
import unnamed.FilterRegistry
import unnamed.ImagePagerAdapter
import unnamed.ListItem
import unnamed.RetrofitErrorHandler
import unnamed.Review
import unnamed.ReviewsAdapter
import unnamed.ScheduleAdapter
import unnamed.SearchHeaderItem
import unnamed.ServiceItem
import unnamed.ServiceTypeItem
import unnamed.ServiceTypesAdapter
import unnamed.WeekSchedule
import java.util.Calendar

class BusinessDetailFragment : BaseFragment(), BusinessDetailView, FavoritesView, OnMapReadyCallback  {

    companion object {

        const val KEY_BUSINESS = "KEY_BUSINESS"
        const val KEY_BUSINESS_ID = "KEY_BUSINESS_ID"
        const val KEY_BUSINESS_SEARCH_RESULTS = "KEY_BUSINESS_SEARCH_RESULTS"

        /**
         * Pass at least one of business or businessId: onViewCreated falls back to business!!.id
         * when no id was given.
         */
        fun newInstance(business:Business? = null,
                        businessId:String? = null, hasSearchResults: Boolean = false)
                : BusinessDetailFragment {
            val fragment = BusinessDetailFragment()
            val bundle = Bundle()
            bundle.putParcelable(KEY_BUSINESS, business)
            bundle.putString(KEY_BUSINESS_ID, businessId)
            bundle.putBoolean(KEY_BUSINESS_SEARCH_RESULTS, hasSearchResults)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Read once from the arguments; null when only a parcelled Business was passed.
     */
    private val businessId by lazy {
        arguments?.getString(KEY_BUSINESS_ID)
    }

    @Inject
    lateinit var presenter: BusinessDetailPresenter

    @Inject
    lateinit var favoritesPresenter: FavoritesPresenter

    /**
     * Defaults to false when there are no arguments or the key is absent.
     */
    private val hasSearchResults by lazy {
        arguments?.getBoolean(KEY_BUSINESS_SEARCH_RESULTS, false) ?: false
    }

    /**
     * Starts as the parcelled copy from the arguments and is replaced by the detailed record in
     * showBusiness; the favorite callbacks flip its favorite flag.
     */
    private var business: Business? = null
    private lateinit var mMap: GoogleMap
    private lateinit var servicesAdapter: BusinessServicesAdapter
    /**
     * Shared by the services and search-result adapters so both highlight the same last clicked
     * row; cleared when the user continues.
     */
    private var lastClickedItemId:String? =null

    /**
     * Created only when search results exist, so code that touches it first checks isInitialized.
     */
    private lateinit var searchResultAdapter: BusinessServicesAdapter
    private lateinit var serviceTypesAdapter: ServiceTypesAdapter
    private lateinit var scheduleAdapter: ScheduleAdapter
    private lateinit var reviewsAdapter: ReviewsAdapter

    /**
     * Looked up on every access, so it reflects whatever flow state FilterRegistry currently holds
     * rather than a copy taken when the fragment was built.
     */
    private val selectedItems: MutableList<String> get() {
        return FilterRegistry.currentFlowState().selectedServiceIds
    }

    /**
     * Counts distinct service types in the flow state: types [A, A] give 1 and return true, [A, B]
     * give 2 and return false, and an empty list gives 0 and returns false.
     */
    private fun isOneTypeAppointment() : Boolean{
        return FilterRegistry.currentFlowState().services
                .map{it.type}.distinct().size == 1
    }

    /**
     * Does nothing until showBusiness has stored a business in the flow state. It requests the
     * still-bookable services for the current selection, answered via showBookableServices, and
     * shows the button with price and count only while the selection maps to at least one service.
     */
    private fun configureConfirmButton() {
        val flowBusiness = FilterRegistry.currentFlowState().business
        if (flowBusiness != null){
            presenter.getBookableServices(flowBusiness.id, selectedItems)
            val services = AppointmentFlowState.idsToServices(selectedItems, flowBusiness)
            if (services.isNotEmpty()){
                val price = setupTotalPriceServices(services, requireContext())
                val count = services.size
                bottomSelect.text = getString(R.string.action_continue) + " - ${price}"
                confirmCount.text = count.toString()
            }
            setVisible(bottomSelect,services.isNotEmpty())
            setVisible(confirmCount, services.isNotEmpty())
        }
    }

    private fun configureScheduleTitle(schedule: WeekSchedule) {
        val days = schedule.days
        val calendar = Calendar.getInstance()
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes days
        // with Sunday at 0.
        val dayOfWeek = calendar[Calendar.DAY_OF_WEEK] - 1
        val currentDay = days[dayOfWeek]
        val currentTime = LocalTime.now()

        var secondRow = ""
        val firstRow: String
        if (currentDay != null && currentDay.isOpenAt(currentTime)) {
            // Only the hour fields are compared, minutes are ignored: closing at 19:10, the time
            // 17:50 gives 2 and reads as open, while 18:05 gives 1 and reads as closing soon.
            val hoursUntilClose = currentDay.closingTime.hour - currentTime.hour
            if (hoursUntilClose > 1) {
                firstRow = getString(R.string.business_open)
            } else {
                firstRow = getString(R.string.business_closes_soon)
                secondRow = " ${getString(R.string.brilelia_close)} ${currentDay.closingText}"
                scheduleView.findViewById<TextView>(R.id.subtitle).setTextColorRes(R.color.colorTextOpen)
            }
        } else {
            firstRow = getString(R.string.business_closed)
            scheduleView.findViewById<TextView>(R.id.subtitle).setTextColorRes(R.color.colorTextRed)
            // While closed, name the next day when the business opens again
            if (dayOfWeek != 6 && days.size >= dayOfWeek + 1 && days[dayOfWeek + 1] != null) {
                // Only the following day in the same week is looked at; if it is missing, the
                // second row stays empty.
                secondRow = ", ${getString(R.string.opens_soon)} " + days[dayOfWeek + 1]!!.dayName
            }
        }
        // The open/closed status goes in the subtitle and the closing time or next opening day in
        // the title.
        scheduleView.setTitle(secondRow)
        scheduleView.setSubtitle(firstRow)
    }

    /**
     * Each click copies the clicked id into the search-results adapter and redraws it, so both
     * lists agree, then recomputes the confirm button.
     */
    private fun configureServices() {
        servicesRecycler.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(activity)
        servicesAdapter = BusinessServicesAdapter(selectedItems = selectedItems, lastClickedItemId = lastClickedItemId){
            lastClickedItemId = servicesAdapter.lastClickedItemId
            if (::searchResultAdapter.isInitialized){
                searchResultAdapter.lastClickedItemId = lastClickedItemId
                searchResultAdapter.notifyDataSetChanged()
            }
            configureConfirmButton()
        }
        servicesRecycler.adapter = servicesAdapter
    }

    /**
     * Runs twice: with the parcelled business from setupView, then with the detailed one from
     * showBusiness. Every text, adapter and listener it sets is replaced on the second run, not
     * added to.
     */
    private fun setupCachedViews(business:Business){
        collapsingToolbarLayout.title = business.name
        title.text = business.name
        description.text = business.description

        // For street S, city C and building 5 with a known distance, this gives "S, C 5 - "
        // followed by the formatted distance; without a distance the suffix is dropped.
        val fullAddress = "${business.address.street}, ${business.address.city} ${business.address.building}" + if (business.distance != null) " - ${business.formatDistance(requireContext())}" else ""
        // The price level is drawn as repeated hryvnia signs, so level 3 gives "₴₴₴".
        address.text = fullAddress + "・" + "₴".repeat(business.priceLevel)
        addressDescription.text = fullAddress

        setupFavoritesActionButton(business.favorite == true)

        setupRatingAndReview(business)
        imagePager.adapter = ImagePagerAdapter(business.images, context!!)
        dotsImagePager.setViewPager(imagePager)

        listOf(addressDescription, mapView).forEach {it.setOnClickListener {
            activity?.showOnMap(fullAddress)
        } }
        // Rebinds the favorite click listener to this Business object, so later clicks read its
        // favorite flag.
        setupFavorites(business)
        setupMap()
    }

    /**
     * Add or remove is chosen from b.favorite at click time. favoriteAdded and favoriteDeleted
     * flip the flag on the fragment's current business, so the next click goes the other way when
     * b is that same object.
     */
    private fun setupFavorites(b: Business) {
        favoriteAction.setOnClickListener {
            if (b.favorite == true)  {
                Analytics.logEvent("favorite_click", mapOf("id" to b.id, "name"
                to b.name, "action" to "REMOVE"))
                favoritesPresenter.delete(b.id)
            } else  {
                Analytics.logEvent("favorite_click", mapOf("id" to b.id, "name"
                        to b.name, "action" to "ADD"))
                favoritesPresenter.add(b.id)
            }
        }
    }

    /**
     * A favorite gets the filled primary button with white text and a filled bookmark; otherwise
     * the accent button with primary-coloured text and an outlined bookmark.
     */
    private fun setupFavoritesActionButton(isFavorite: Boolean) {
        if (isFavorite) {
            favoriteAction.text = getString(R.string.in_favorites)
            favoriteAction.background = ContextCompat.getDrawable(context!!, R.drawable.button_round_primary_11dp)
            favoriteAction.setTextColor(Color.WHITE)
            favoriteAction.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    DrawableProvider.tintedDrawable(context!!, R.drawable.bookmark_added, R.color.colorWhite), null, null, null)
        } else {
            favoriteAction.text = getString(R.string.to_favorites)
            favoriteAction.background = ContextCompat.getDrawable(context!!, R.drawable.button_round_accent_11dp)
            favoriteAction.setTextColor(ContextCompat.getColor(context!!, R.color.colorPrimary))
            favoriteAction.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    DrawableProvider.tintedDrawable(context!!, R.drawable.bookmark_border, R.color.colorPrimary), null, null, null)
        }
    }

    private fun setupInstagramView(instagramUrl: String?) {
        // The row is only made visible for a non-empty handle; for null or empty it keeps whatever
        // visibility the layout gave it.
        if (instagramUrl?.isNotEmpty() == true) {
            setVisible(instagramNameView, true)
            instagramName.text = "@$instagramUrl"
            instagramName.setOnClickListener {
                activity?.openInstagramProfile(instagramUrl)
            }
        }
    }

    private fun setupMap() {
        // The child fragment at mapView is cast to SupportMapFragment, and the map arrives later
        // through onMapReady on this fragment.
        val supportMapFragment = childFragmentManager.findFragmentById(R.id.mapView) as SupportMapFragment
        supportMapFragment.getMapAsync(this)
    }

    private fun setupRatingAndReview(b:Business) {
        // A rating of exactly 0.0 counts as having no reviews: the numeric rating and the
        // all-reviews action are hidden.
        if (b.rating == 0.0) {
            ratingBar.rating = b.rating.toFloat()
            listOf(reviewsCount, ratingBarReviewsCount).forEach { it.text = getString(R.string.no_reviews) }
            setVisible(rating, false)
            ratingFull.text = "0.0"
            setVisible(actionAllReviews, false)
        } else {
            ratingBar.rating = b.rating.toFloat()
            listOf(reviewsCount, ratingBarReviewsCount).forEach { it.text = "${b.reviewsCount} ${getString(R.string.reviews)}" }
            rating.text = "${b.rating} "
            ratingFull.text = "${b.rating} "
            setVisible(rating, true)
            setVisible(actionAllReviews, true)
            // All five bars share the review count as max, so each bar shows that star level's
            // share: with 10 reviews and 4 five-star ones, the five-star bar fills 40%.
            listOf(progressBarFive, progressBarFour, progressBarOne, progressBarThree, progressBarTwo)
                    .forEach { it.max = b.reviewsCount }

            val breakdowns  = b.ratingBreakdown

            if (breakdowns != null) {
                progressBarOne.progress = breakdowns.one
                progressBarTwo.progress = breakdowns.two
                progressBarThree.progress = breakdowns.three
                progressBarFour.progress = breakdowns.four
                progressBarFive.progress = breakdowns.five
            }
        }

        // Bound in both branches. It opens ResultsActivity with this business and the markers that
        // select the business review list.
        actionAllReviews.setOnClickListener {
            val bundle = Bundle()
            bundle.putSerializable("KEY_REVIEW_SCREEN", ResultsActivity.Companion.ReviewScreen.REVIEWS)
            bundle.putParcelable("KEY_BUSINESS", b)
            bundle.putSerializable("KEY_REVIEWS_SCREEN", ReviewsFragment.Companion.ReviewsSource.BUSINESS)
            open(ResultsActivity::class.java, bundle)
        }
    }

    private fun setupReviews(list: List<Review>?) {
        // A null or empty list hides the recycler and builds no adapter.
        if (list == null || list.isEmpty()) {
            setVisible(reviewsRecycler,  false)
            return
        }
        reviewsRecycler.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(activity, androidx.recyclerview.widget.RecyclerView.HORIZONTAL, false)
        // Items are sized from the screen width, and the PagerSnapHelper below makes the
        // horizontal list stop on one review at a time.
        reviewsAdapter = ReviewsAdapter(ReviewItemCallback, activity!!.displayMetrics.widthPixels)
        reviewsAdapter.setEntities(list.toMutableList())
        reviewsRecycler.adapter = reviewsAdapter

        androidx.recyclerview.widget.PagerSnapHelper().attachToRecyclerView(reviewsRecycler)
    }

    private fun setupSchedule(schedule: WeekSchedule?) {
        // With a null schedule the recycler keeps no adapter.
        if (schedule != null) {
            scheduleRecycler.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(activity)
            scheduleAdapter = ScheduleAdapter(ScheduleDayCallback)
            scheduleAdapter.setSchedule(schedule)
            scheduleRecycler.adapter = scheduleAdapter
        }
    }

    private fun setupSearchResultAdapter(list: List<ServiceItem>){
        searchRecycler.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(activity)
        // Mirror of configureServices: a click here pushes the clicked id into the main services
        // adapter and recomputes the confirm button.
        searchResultAdapter = BusinessServicesAdapter(selectedItems = selectedItems, lastClickedItemId = lastClickedItemId) {
            lastClickedItemId = searchResultAdapter.lastClickedItemId
            if (::servicesAdapter.isInitialized){
                servicesAdapter.lastClickedItemId = lastClickedItemId
                servicesAdapter.notifyDataSetChanged()
            }
            configureConfirmButton()
        }
        val items = mutableListOf<ListItem>()
        // A header row comes first, followed by the search-result services.
        items.add(SearchHeaderItem(title = getString(R.string.business_from_search)))
        items.addAll(list)
        searchResultAdapter.setEntities(items.toMutableList())
        searchRecycler.adapter = searchResultAdapter
    }

    private fun setupTypesAdapter(list: List<ServiceItem>) {
        // The first item is a header chip; one chip per distinct type follows, skipping null,
        // empty and "0" types.
        val items = mutableListOf(ServiceTypeItem(title = getString(R.string.services_title_list)))
        list.filter { !it.type.isNullOrEmpty() && it.type != "0" }.groupBy { it.type }
                .forEach {
                    // Nulls were filtered out above, so first always finds a match; the chip's
                    // title and id are both the type string.
                    val type = it.value.first { it.type  != null }.type
                    items.add(ServiceTypeItem(title = it.key, id = type))
                }
        // Header plus at least two types are required: types [1, 1, 2] give 3 items and show the
        // chips, while [1, 1] gives 2 and hides the row and its title.
        if (items.size > 2) {
            serviceTypesAdapter = ServiceTypesAdapter{
                // The clicked position's id is passed to the presenter, which answers with
                // showServices.
                presenter.setupServicesItems(serviceTypesAdapter.entities[it].id)
            }
            serviceTypesAdapter.setEntities(items.toMutableList())
            servicesTypesRecycler.adapter = serviceTypesAdapter
            servicesTypesRecycler.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(activity, androidx.recyclerview.widget.RecyclerView.HORIZONTAL, false)
        } else {
            setVisible(servicesTypesRecycler, false)
            setVisible(typesTitle, false)
        }
    }

    private fun setupView() {
        // Renders only if a Business came in the arguments; with just an id the screen waits for
        // showBusiness.
        business?.apply {
            setupCachedViews(this)
            setupFavorites(this)
            if (hasSearchResults){
                if (!searchResults.isNullOrEmpty()){
                    setupSearchResultAdapter(searchResults!!)
                    setVisible(searchRecycler, true)
                }
            }
        }
        configureServices()
        // Writes the selection back to the flow state and clears the highlight. It opens the staff
        // picker when the business has a service type and the flow's services share one type;
        // otherwise it opens the date picker. It relies on showBusiness having stored the business
        // first.
        bottomSelect.setOnClickListener {
            val state = FilterRegistry.currentFlowState()
            state.selectedServiceIds = selectedItems
            lastClickedItemId = null
            if (state.business!!.serviceType != null && isOneTypeAppointment()) {
                addFragment(StaffFragment(), true, animation = AnimationType.TO_RIGHT)
            } else {
                addFragment(DatepickerFragment(), true, animation = AnimationType.TO_RIGHT)
            }
        }
        backButton.setOnClickListener {
            activity?.onBackPressed()
        }
        address.setOnClickListener {
            // Posting defers the scroll until after layout, so fullScroll sees the final content
            // height.
            scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
        }
        reviewsViewTop.setOnClickListener {
            scroll.scrollTo(0, reviewsTitle.top)
        }
    }

    /**
     * Updating the local flag makes the next click on the button remove the favorite.
     */
    override fun favoriteAdded() {
        val message = getString(R.string.favorites_added)
        showToast(message)
        setupFavoritesActionButton(true)
        business?.favorite = true
    }

    /**
     * Mirrors favoriteAdded, so the next click adds the business again.
     */
    override fun favoriteDeleted() {
        showToast(getString(R.string.favorites_removed))
        setupFavoritesActionButton(false)
        business?.favorite = false
    }

    override fun httpError(e: RetrofitException) {
        RetrofitErrorHandler(e, this)
    }

    /**
     * Attaching here pairs with the detach in onDestroyView, once per view lifecycle.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        Analytics.logScreen("Business")
        presenter.attachView(this)
        favoritesPresenter.attachView(this)
        return inflater.inflate(R.layout.fragment_business_detail, container, false)
    }

    /**
     * The business component is released after both presenters are destroyed; setupComponent
     * requests it again for a new instance.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        presenter.onDestroy()
        favoritesPresenter.onDestroy()
        components.releaseBusinessComponent()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // The map is shown only when the address has coordinates. Tapping it opens the external
        // map with the same address text as setupCachedViews, without the distance.
        if (business?.address?.hasCoordinates() == true) {
            mMap.showBusiness(business!!.name, business!!.address)
            mMap.setOnMapClickListener(object : GoogleMap.OnMapClickListener {
                override fun onMapClick(latLng: LatLng) {
                    activity?.showOnMap("${business?.address?.street}, ${business?.address?.city} ${business?.address?.building}")
                }
            })
            setVisible(mapView, true)
        } else {
            setVisible(mapView, false)
        }
    }

    override fun onResume() {
        super.onResume()
        // Skips the refresh when there are no search results and nothing is selected. Otherwise it
        // refreshes the confirm button, for example after coming back from a later booking step.
        if (!hasSearchResults && selectedItems.isEmpty()){
            return
        }
        configureConfirmButton()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The parcelled business is rendered before the full record is requested, and businessId
        // takes priority over its id.
        business  = arguments?.getParcelable(KEY_BUSINESS)
        setupView()
        presenter.getBusiness(businessId ?: business!!.id)
        setupMap()
        collapsingToolbarLayout.setExpandedTitleColor(ContextCompat.getColor(context!!, R.color.colorBlack))
        collapsingToolbarLayout.setCollapsedTitleTextColor(ContextCompat.getColor(context!!, R.color.colorPrimary))
    }

    override fun setupComponent() {
        components.businessComponent().inject(this)
    }

    override fun showBookableServices(bookable: List<String>?) {
        // Animators are detached while both adapters mark bookable services, then a fresh
        // DefaultItemAnimator is attached to each.
        servicesRecycler.itemAnimator = null
        searchRecycler.itemAnimator = null
        if (::servicesAdapter.isInitialized) { servicesAdapter.updateActiveServices(bookable) }
        if (::searchResultAdapter.isInitialized){searchResultAdapter.updateActiveServices(bookable) }
        servicesRecycler.itemAnimator = DefaultItemAnimator()
        searchRecycler.itemAnimator = DefaultItemAnimator()
    }

    override fun showBusiness(businessDetailed: Business) {
        // Storing the business in the flow state is what lets configureConfirmButton and the
        // continue button work.
        FilterRegistry.currentFlowState().business = businessDetailed
        business = businessDetailed

        setupCachedViews(businessDetailed)
        FilterRegistry.currentFlowState().business = businessDetailed
        description.text = businessDetailed.description
        if (!businessDetailed.searchResults.isNullOrEmpty()) {
            setupTypesAdapter(businessDetailed.searchResults!!)
        }
        setupSchedule(businessDetailed.schedule)
        setupReviews(businessDetailed.reviews)
        setupInstagramView(businessDetailed.instagram)
        businessDetailed.schedule?.apply { configureScheduleTitle(this) }
    }

    override fun showServices(services: List<ListItem>) {
        // servicesAdapter already exists here, since setupView calls configureServices before the
        // presenter is asked for data.
        servicesAdapter.setEntities(services.toMutableList())
    }

    override fun showUnavailable() {
        showToast(getString(R.string.favorites_user_unavailable))
    }
}
