/*
 * Gives activities a shared BaseView setup: toasts, a non-cancelable alert, progress visibility,
 * keyboard hiding, activity launches and fragment transactions. Both fragment helpers tag each
 * fragment with its class name and skip the whole transaction when a fragment with that tag
 * already exists. Through them, each fragment class is added at most once. The error callbacks
 * turn network failures into toasts. networkError picks its text from the current connectivity,
 * and the HTTP and unexpected handlers prefer the exception message over a fixed string.
 */
package ua.brilelia.base

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import ua.brilelia.R
import ua.brilelia.extension.setGreyStatusBarIcons
import ua.brilelia.extension.setVisible
import ua.brilelia.network.rx.RetrofitException
import unnamed.AnimationType
import unnamed.AppStringIds
import unnamed.BaseView
import unnamed.ViewIds

abstract class BaseActivity : AppCompatActivity(), BaseView {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The one-argument overload, which the platform calls for every activity.
        setGreyStatusBarIcons()
        super.onCreate(savedInstanceState)
    }

    override fun showProgress(visible: Boolean) {
        // If the current layout has no progress view, the call does nothing.
        findViewById<View?>(ViewIds.progress)?.setVisible(visible)
    }

    fun isNetworkAvailable(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when there is no default network. A connection that is still
        // being made also counts as available.
        val networkInfo: NetworkInfo? = cm.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnectedOrConnecting
    }


    override fun showToast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    open fun showToastByResId(resId: Int) = Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()

    open fun showAlertByResId(titleResId: Int, messageResId: Int, action: () -> Unit) =
        showAlert(getString(titleResId), getString(messageResId), action)


    fun hideKeyboard() {
        // With no focused view there is no window token to use, so nothing happens.
        currentFocus?.let {
            val inputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    fun openActivity(activityName: Class<*>) = startActivity(Intent(this, activityName))

    fun openActivityWithBundle(activityName: Class<*>, bundle: Bundle) {
        val intent = Intent(this, activityName)
        intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * The defaults put the fragment in the shared container with the standard open transition.
     */
    fun addFragment(fragment: Fragment, addToBackStack: Boolean = false, container: Int = ViewIds.fragmentContainer, animation: AnimationType = AnimationType.OPEN) {
        val name = fragment::class.java.name
        // The check is by class only, so a second instance of the same class is silently ignored,
        // even when it carries different arguments.
        if (supportFragmentManager.findFragmentByTag(name) == null) {
            val tr = supportFragmentManager.beginTransaction()
            when (animation) {
                AnimationType.OPEN -> tr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                // The last two animations run when this entry is popped from the back stack.
                AnimationType.TO_RIGHT -> tr.setCustomAnimations(
                    R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right
                )
                else -> {}
            }
            tr.add(container, fragment, name)
            // The back-stack entry uses the same class-name tag, so it can be popped by that name.
            if (addToBackStack) tr.addToBackStack(name)
            // commit is asynchronous, and calling it after the activity has saved its state throws
            // IllegalStateException.
            tr.commit()
        }
    }

    fun replaceFragment(
        fragment: Fragment,
        addToBackStack: Boolean = false,
        container: Int = ViewIds.fragmentContainer,
        animation: AnimationType = AnimationType.OPEN
    ) {
        val name = fragment::class.java.name
        // If a fragment of this class is already present, the container keeps its current content.
        if (supportFragmentManager.findFragmentByTag(name) == null) {
            val tr = supportFragmentManager.beginTransaction()
            when (animation) {
                AnimationType.OPEN -> tr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                AnimationType.TO_RIGHT -> tr.setCustomAnimations(
                    R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right
                )
                else -> {}
            }
            tr.replace(container, fragment, name)
            if (addToBackStack) tr.addToBackStack(name)
            tr.commit()
        }
    }

    override fun showAlert(title: String, message: String, action: () -> Unit) {
        // Because the dialog cannot be cancelled, it only closes through the positive button.
        // Closing it that way always runs the action first.
        AlertDialog.Builder(this, R.style.AlertDialogTheme)
            .setCancelable(false)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(AppStringIds.ok_dialog_action) { dialog, _ ->
                action.invoke()
                dialog.dismiss()
            }
            .create()
            .show()
    }

    /**
     * With a connection the failure is reported as the server being unavailable; without one, as
     * missing internet.
     */
    override fun networkError() = showToastByResId(
        if (isNetworkAvailable()) AppStringIds.error_server_unavailable
        else AppStringIds.error_internet_connection )

    override fun httpError(e: RetrofitException) {
        val errorDescription = e.message
        // A null or empty message falls back to the generic HTTP error text.
        showToast(if (errorDescription != null && errorDescription.isNotEmpty())
            errorDescription else getString(AppStringIds.action_http_error))
    }

    override fun unexpectedError(e: RetrofitException) {
        val errorDescription = e.message
        // The fallback rule is the same as in httpError, with a different default string.
        showToast(
            if (errorDescription != null && errorDescription.isNotEmpty())
            errorDescription else getString(AppStringIds.action_unexpected)
        )
    }

}
