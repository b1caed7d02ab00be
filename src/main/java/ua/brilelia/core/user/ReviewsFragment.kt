/*
 * Shows reviews either for one business, with its rating summary and per-star bars, or for the
 * user, depending on the source stored in the arguments. newInstance writes the business and the
 * source into the arguments, and lazy properties read them back. The presenter is injected in
 * setupComponent and attached in onCreateView. In onViewCreated it is asked to load reviews, after
 * setupView has created the adapter, and it replies through showReviews. The injected component is
 * cleared in onDestroy.
 */
package ua.brilelia.core.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.Serializable
import javax.inject.Inject
import ua.brilelia.R
import ua.brilelia.extension.displayMetrics
import ua.brilelia.extension.setVisible
import unnamed.BaseFragment
import unnamed.Business
import unnamed.Review
import unnamed.ReviewsAdapter
import unnamed.ReviewsPresenter
import unnamed.ReviewsView

class ReviewsFragment: BaseFragment(), ReviewsView {

    /**
     * This is null when the fragment was created with a null business. The BUSINESS path
     * dereferences it with !!, so that source needs a non-null business.
     */
    private val business by lazy { arguments?.getParcelable<Business>(KEY_BUSINESS) }

    /**
     * Throws if the arguments or the source key are missing, so the fragment must be built through
     * newInstance or with the same arguments.
     */
    private val reviewsSource: Serializable by lazy {
        arguments?.getSerializable(KEY_REVIEWS_SCREEN)!!
    }

    /**
     * Created in setupView; showReviews relies on it already being set.
     */
    lateinit var adapter: ReviewsAdapter

    @Inject
    lateinit var presenter: ReviewsPresenter

    companion object {
        fun newInstance(
                business: Business?,
                source: ReviewsSource
        ): ReviewsFragment {
            val fragment = ReviewsFragment()
            val args = Bundle()
            args.putParcelable(KEY_BUSINESS, business)
            args.putSerializable(KEY_REVIEWS_SCREEN, source)
            fragment.arguments = args
            return fragment
        }

        const val KEY_BUSINESS = "KEY_BUSINESS"
        const val KEY_REVIEWS_SCREEN = "KEY_REVIEWS_SCREEN"

        enum class ReviewsSource {
            BUSINESS, USER
        }
    }

    override fun setupComponent() {
        components.plusReviewsComponent().inject(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // Attaching happens before the layout is inflated, so the presenter holds this view by the
        // time onViewCreated starts loading.
        presenter.attachView(this)
        return inflater.inflate(R.layout.fragment_reviews, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        components.clearReviewsComponent()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupView()
        // setupView runs first so the adapter exists before any showReviews callback from the
        // load. The source also picks between loading one business's reviews and loading all of
        // them.
        if (reviewsSource == Companion.ReviewsSource.BUSINESS)
            presenter.loadReviews(business!!.id)
        else
            presenter.loadAllReviews()
    }

    private fun setupView() {
        if (reviewsSource == Companion.ReviewsSource.BUSINESS) {
            requireView().findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.view_business)
            setupRatingAndReview(business!!)

            requireView().findViewById<View>(R.id.fullReviewsView).setVisible(true)
        } else {
            requireView().findViewById<TextView>(R.id.toolbarTitle).text = getString(R.string.my_reviews)
        }

        requireView().findViewById<ImageButton>(R.id.toolbarBackButton).setOnClickListener {
            activity?.onBackPressed()
        }

        val rvReviews = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        rvReviews.layoutManager = LinearLayoutManager(activity)
        // activity!! throws if the fragment is not attached. The screen width in pixels is handed
        // to ReviewsAdapter.
        val displayMetrics = activity!!.displayMetrics
        adapter = ReviewsAdapter(IndexNoOpListener, displayMetrics.widthPixels, false)
        rvReviews.adapter = adapter
    }

    private fun setupRatingAndReview(business: Business) {
        // A rating of exactly 0.0 is shown as having no reviews; in that case the bars' max is
        // left unchanged.
        if (business.rating == 0.0) {
            requireView().findViewById<TextView>(R.id.ratingFull).text = "0.0"
            requireView().findViewById<TextView>(R.id.ratingBarReviewsCount).text = getString(R.string.no_reviews)
        } else {
            requireView().findViewById<TextView>(R.id.ratingFull).apply {
                text = "${business.rating} "
            }

            listOf(
                    requireView().findViewById<ProgressBar>(R.id.progressBarFive),
                    requireView().findViewById<ProgressBar>(R.id.progressBarFour),
                    requireView().findViewById<ProgressBar>(R.id.progressBarOne),
                    requireView().findViewById<ProgressBar>(R.id.progressBarThree),
                    requireView().findViewById<ProgressBar>(R.id.progressBarTwo)
            ).forEach {
                // Every bar shares the total review count as its max, so each bar's fill is that
                // star's share of all reviews. For example, 20 reviews with 12 five-star ones fill
                // the five-star bar to 60%.
                it.apply {
                    max = business.reviewsCount
                }
            }

            requireView().findViewById<TextView>(R.id.ratingBarReviewsCount).text = "${business.reviewsCount} ${getString(R.string.reviews)}"
        }
        // The breakdown is applied after either branch, whenever it is present.
        business.ratingBreakdown?.let {
            requireView().findViewById<ProgressBar>(R.id.progressBarOne).progress = it.one
            requireView().findViewById<ProgressBar>(R.id.progressBarTwo).progress = it.two
            requireView().findViewById<ProgressBar>(R.id.progressBarThree).progress = it.three
            requireView().findViewById<ProgressBar>(R.id.progressBarFour).progress = it.four
            requireView().findViewById<ProgressBar>(R.id.progressBarFive).progress = it.five
        }
    }

    override fun showReviews(reviews: List<Review>) {
        // An empty list only reveals the empty-state group and leaves the adapter as it was. A
        // later non-empty result does not hide the group again.
        if (reviews.isNotEmpty())
            adapter.setEntities(reviews.toMutableList())
        else
            requireView().findViewById<Group>(R.id.emptyState).setVisible(true)
    }
}
