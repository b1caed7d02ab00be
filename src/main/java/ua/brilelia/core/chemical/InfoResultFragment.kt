/*
 * Shows a title and an info text passed in through fragment arguments, and finishes the hosting
 * activity when close is tapped. Instances should be made with newInstance, which puts both
 * strings under the keys that onViewCreated reads back.
 */
package ua.brilelia.core.chemical

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import ua.brilelia.R
import ua.brilelia.databinding.FragmentInfoAreaResultBinding
import unnamed.BaseFragment
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding

class InfoResultFragment : BaseFragment() {

    private val binding by viewBinding(FragmentInfoAreaResultBinding::bind)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstance: Bundle?): View {
        super.onCreateView(inflater, container, savedInstance)
        return inflater.inflate(R.layout.fragment_info_area_result, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        with(binding) {
            Log.d("InfoResultFragment", "info and title: ${arguments?.getString(KEY_INFO)} ${arguments?.getString(KEY_TITLE)}")
            // Without arguments or without the key, getString yields null and the text view shows
            // nothing.
            infoText.text = arguments?.getString(KEY_INFO)
            titleText.text = arguments?.getString(KEY_TITLE)
            closeButton.setOnClickListener { activity?.finish() }
        }
    }

    companion object {

        /**
         * Bundle keys shared by newInstance and onViewCreated; changing one side alone leaves the
         * text blank.
         */
        const val KEY_INFO = "KEY_INFO"
        const val KEY_TITLE = "KEY_TITLE"

        /**
         * The title comes first and is stored under KEY_TITLE, and textInfo goes under KEY_INFO,
         * so swapping the arguments swaps what the two views show.
         */
        fun newInstance(title: String, textInfo: String): InfoResultFragment {
            val fragment = InfoResultFragment()
            val args = Bundle()
            args.putString(KEY_INFO, textInfo)
            args.putString(KEY_TITLE, title)
            fragment.arguments = args
            return fragment
        }
    }
}
