/*
 * Shows three first-run pages in a ViewPager2, each an OnboardingItemFragment built from one entry
 * of pages. A dots indicator follows the pager. A page-change callback relabels the single button:
 * "continue" on the last page and "skip" on the others. Whatever its label, a tap runs
 * finishOnboarding. That method writes two prefs, opens SearchActivity and closes the host
 * activity.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator
import ua.brilelia.BrileliaApplication
import ua.brilelia.R
import ua.brilelia.core.main.SearchActivity
import ua.brilelia.core.onboarding.OnboardingItemFragment

/** The first-run pages; skipping or continuing from the last page ends onboarding. */
class OnboardingFragment : BaseFragment() {

    /**
     * Each Triple is (title string id, hint string id, drawable id) in page order; the list's size
     * sets the adapter's count and its lastIndex (2 for three entries) decides where the button
     * reads "continue".
     */
    private val pages = listOf(
        Triple(AppStringIds.onboarding_title_1, AppStringIds.onboarding_hint_1, R.drawable.onboarding_1),
        Triple(AppStringIds.onboarding_title_2, AppStringIds.onboarding_hint_2, R.drawable.onboarding_2),
        Triple(AppStringIds.onboarding_title_3, AppStringIds.onboarding_hint_3, R.drawable.onboarding_3)
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstance: Bundle?): View =
        inflater.inflate(R.layout.fragment_onboarding, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pager = view.findViewById<ViewPager2>(R.id.pager)
        val skip = view.findViewById<TextView>(R.id.skippOnboarding)
        // FragmentStateAdapter(this) uses this fragment's child fragment manager and lifecycle, so
        // the page fragments live and die with the onboarding screen.
        pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = pages.size
            // Strings are resolved here with getString, so each item fragment receives plain text
            // rather than resource ids.
            override fun createFragment(position: Int): Fragment = pages[position].let { (title, hint, image) ->
                OnboardingItemFragment.newInstance(getString(title), getString(hint), image)
            }
        }
        // The adapter is already set at this point, so the indicator can draw one dot per page.
        view.findViewById<DotsIndicator>(R.id.dotsPager).setViewPager2(pager)
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // With three pages, positions 0 and 1 show the skip label and position 2 the
                // continue label.
                skip.setText(if (position == pages.lastIndex) AppStringIds.action_continue else AppStringIds.action_skip)
            }
        })
        // The same action runs for both labels.
        skip.setOnClickListener { finishOnboarding() }
    }

    private fun finishOnboarding() {
        (requireActivity().application as BrileliaApplication).prefs.run {
            isNewUser = false
            setCityPickerRequired(true)
        }
        open(SearchActivity::class.java)
        // Finishing the host activity takes onboarding off the back stack, so pressing back from
        // the search screen does not return to it.
        requireActivity().finish()
    }
}
