/*
 * Shows a screen whose only action opens the app's store listing. The layout is inflated in
 * onCreateView, and the view binding is read only afterwards, in onViewCreated.
 */
package unnamed

import ua.brilelia.R
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zhuinden.fragmentviewbindingdelegatekt.viewBinding
import ua.brilelia.extension.openAppOnGooglePlay

class ForceUpdateFragment : BaseFragment() {

    private val binding by viewBinding(FragmentForceUpdateBinding::bind)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Called so that BaseFragment still runs setupComponent; the view it returns is discarded
        // in favour of the inflated layout.
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_force_update, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(binding) {
            updateButton.setOnClickListener { activity?.openAppOnGooglePlay() }
        }
    }
}
