package unnamed

import ua.brilelia.R
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import ua.brilelia.base.BaseActivity

abstract class BaseDialogFragment : DialogFragment() {

    /**
     * The cast is rechecked on every access. It throws when the fragment is detached or the host
     * is not a BaseActivity.
     */
    val baseActivity: BaseActivity
        get() = activity as? BaseActivity
            ?: throw IllegalStateException("BaseFragment's parent should be BaseActivity")

    override fun onDestroyView() {
        super.onDestroyView()
        // This runs after teardown and still needs a BaseActivity host, otherwise it throws.
        hideKeyboard()
    }

    fun showToast(@StringRes resId: Int) {
        baseActivity.showToastByResId(resId)
    }

    fun showToast(message: String) {
        baseActivity.showToast(message)
    }

    fun hideKeyboard() {
        baseActivity.hideKeyboard()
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
    fun replaceFragment(fragment: Fragment, addToBackStack: Boolean, container: Int = R.id.fragmentContainer) {
        // Unlike BaseFragment, this passes no animation argument.
        baseActivity.replaceFragment(fragment, addToBackStack, container)
    }
}
