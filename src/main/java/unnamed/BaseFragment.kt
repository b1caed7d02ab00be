package unnamed

import ua.brilelia.R
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import ua.brilelia.base.BaseActivity
import ua.brilelia.extension.setVisible
import ua.brilelia.network.rx.RetrofitException

abstract class BaseFragment : Fragment(), BaseView {

    /**
     * The lazy cast caches the first activity seen. Reading it before attach, or with a host that
     * is not a BaseActivity, throws, and the cached value is kept after a later reattach.
     */
    val baseActivity: BaseActivity by lazy { activity as BaseActivity }

    /** The older entry point onto the app component, for the screens' presenters. */
    val components: Components get() = Components(AppComponent.of(requireContext()))

    /** Gives the screen a new presenter each time its view is made, since a presenter ends with the view. */
    open fun setupComponent() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setupComponent()
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun showProgress(visible: Boolean) = baseActivity.showProgress(visible)

    override fun networkError() = baseActivity.networkError()

    override fun httpError(e: RetrofitException) = baseActivity.httpError(e)

    /** Shows or hides the view. */
    fun setVisible(view: View, visible: Boolean) = view.setVisible(visible)

    override fun unexpectedError(e: RetrofitException) = baseActivity.unexpectedError(e)

    override fun onDestroyView() {
        super.onDestroyView()
        // The keyboard is hidden on every view teardown, including when the fragment is replaced
        // onto the back stack.
        hideKeyboard()
    }

    fun showToast(@StringRes resId: Int) {
        baseActivity.showToastByResId(resId)
    }

    override fun showToast(message: String) {
        baseActivity.showToast(message)
    }

    fun hideKeyboard() {
        baseActivity.hideKeyboard()
    }

    /**
     * Shows alert with title and message
     *
     * @param title   Title id to set on alert
     * @param message Message id to set on alert
     */
    fun showAlert(title: Int, message: Int, action: () -> Unit) {
        // title and message are resource ids.
        baseActivity.showAlertByResId(title, message, action)
    }

    /**
     * Shows alert with title and message
     *
     * @param title   Title to set on alert
     * @param message Message to set on alert
     */
    override fun showAlert(title: String, message: String, action: () -> Unit) {
        baseActivity.showAlert(title, message, action)
    }

    /**
     * Opens activity
     *
     * @param activityName Activity to open
     */
    fun open(activityName: Class<*>) {
        baseActivity.openActivity(activityName)
    }

    /**
     * Opens activity with bundle
     *
     * @param activityName Activity to open
     * @param bundle       Bundle with arguments
     */
    fun open(activityName: Class<*>, bundle: Bundle) {
        baseActivity.openActivityWithBundle(activityName, bundle)
    }

    /**
     * Replace fragment in container
     *
     * @param fragment Fragment to replace
     */
    fun replaceFragment(fragment: Fragment, addToBackStack: Boolean, container: Int = R.id.fragmentContainer, animation: AnimationType = AnimationType.OPEN) {
        // The container defaults to fragmentContainer and the animation to OPEN.
        baseActivity.replaceFragment(fragment, addToBackStack, container, animation)
    }

    /**
     * Add fragment in container
     *
     * @param fragment Fragment to add
     */
    fun addFragment(fragment: Fragment, addToBackStack: Boolean, container: Int = R.id.fragmentContainer, animation: AnimationType = AnimationType.OPEN) {
        // This uses the same defaults as replaceFragment.
        baseActivity.addFragment(fragment, addToBackStack, container, animation)
    }
}
