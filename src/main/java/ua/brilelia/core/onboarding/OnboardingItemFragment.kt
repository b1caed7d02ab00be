/*
 * Shows one onboarding page. newInstance stores a title, a hint and a drawable resource in the
 * fragment's arguments bundle under fixed string keys, and setupView reads them back into the
 * views once the layout exists, so the keys written and read must stay identical.
 */
package ua.brilelia.core.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import dagger.hilt.android.AndroidEntryPoint
import ua.brilelia.R
import ua.brilelia.databinding.ItemOnboardingBinding
import ua.brilelia.extension.setImageDrawableRes

@AndroidEntryPoint
class OnboardingItemFragment : Hilt_OnboardingItemFragment() {

    /**
     * The binding is built from the view inflated in onCreateView, so it is only usable after that
     * view exists, which is why setupView runs from onViewCreated.
     */
    private val binding by viewBinding(ItemOnboardingBinding::bind)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstance: Bundle?): View {
        super.onCreateView(inflater, container, savedInstance)
        return inflater.inflate(R.layout.item_onboarding, container, false)
    }

    override fun onViewCreated(view: View, savedInstance: Bundle?) {
        super.onViewCreated(view, savedInstance)
        setupView()
    }

    private fun setupView() {
        // With no arguments nothing is set. A missing title or hint becomes an empty string, and a
        // missing image falls back to the launcher icon.
        arguments?.let {
            binding.title.text = it.getString("KEY_TITLE", "")
            binding.hint.text = it.getString("KEY_HINT", "")
            binding.image.setImageDrawableRes(it.getInt("KEY_IMAGE_RES", R.mipmap.ic_launcher_round))
        }
    }

    companion object {
        /**
         * These keys must match the ones read in setupView, or the page shows the fallbacks.
         */
        fun newInstance(title: String, hint: String, @DrawableRes imageRes: Int): OnboardingItemFragment {
            val frag = OnboardingItemFragment()
            val bundle = Bundle()
            bundle.putString("KEY_TITLE", title)
            bundle.putString("KEY_HINT", hint)
            bundle.putInt("KEY_IMAGE_RES", imageRes)
            frag.arguments = bundle
            return frag
        }
    }
}
