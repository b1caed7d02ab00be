package ua.brilelia.extension

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Patterns
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.NonNull
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

val Activity.displayMetrics: DisplayMetrics
    get() {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        return metrics
    }

/**
 * Uses the system-wide display metrics, not a window's, and truncates toward zero: 10 dp at
 * density 2.625 gives 26.25, so 26 px.
 */
val Int.dp2px: Int
    get() = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        toFloat(), Resources.getSystem().displayMetrics
    ).toInt()

/**
 * Reads a parcelable array list extra, using the typed [Intent.getParcelableArrayListExtra] on API 33 and newer.
 * */
inline fun <reified T : Parcelable> Intent.getParcelableArrayListCompat(key: String): ArrayList<T>? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getParcelableArrayListExtra(
        key,
        T::class.java
    ) else getParcelableArrayListExtra(key)

val Int.px2dp: Int
    get() = (toFloat() / Resources.getSystem().displayMetrics.density).toInt()

fun Context.isPermissionGranted(@NonNull permission: String) =
    ContextCompat.checkSelfPermission(
        this,
        permission
    ) == PackageManager.PERMISSION_GRANTED

/**
 * An empty string is rejected before the pattern runs.
 */
fun String.isValidEmail(): Boolean = !TextUtils.isEmpty(this) && Patterns.EMAIL_ADDRESS.matcher(this).matches()

val View.isVisible: Boolean
    get() = visibility == View.VISIBLE


/**
 * Handles the release of the system back button on this fragment's view.
 *
 * @param listener An action that will be executed on back button pressed.
 *
 * */
fun Fragment.onBackButtonKey(listener: () -> Unit = {}) {
    // Does nothing while the fragment has no view.
    view?.apply {
        // The view must hold focus to receive key events, and it can only take focus in touch mode
        // when it is focusable in touch mode.
        isFocusableInTouchMode = true
        requestFocus()

        setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                // Only the release is consumed, so the listener fires once per press and the down
                // event passes on unhandled.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    listener.invoke()
                    return true
                }
                return false
            }
        })
    }
}

fun Context.openAppOnGooglePlay() {
    val details = "details?id=${packageName}"
    try {
        // Tries the store app first and falls back to the web page when no activity handles the
        // market scheme.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://$details")))
    } catch (e: ActivityNotFoundException) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/$details")))
    }
}

/**
 * Sets the status bar icons to grey color.
 * */
fun Activity.setGreyStatusBarIcons() {
    // The OR keeps any system UI flags that are already set.
    window.decorView.systemUiVisibility =
        window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
}

/**
 * Sets the view height in device-independent pixels.
 *
 * @param height New value for view height.
 * */
fun View.setHeight(height: Int) {
    val layoutParams = this.layoutParams
    layoutParams.height = height.dp2px
    // Reassigning the params applies the new height; mutating them alone does not trigger layout.
    this.layoutParams = layoutParams
}

fun ImageView.setImageDrawableRes(@DrawableRes resId: Int) {
    setImageDrawable(ContextCompat.getDrawable(context, resId))
}


/**
 * Make a view visible or invisible.
 *
 * @param invisible True if the view must be [View.INVISIBLE], false if it must be [View.VISIBLE]
 * */
fun View.setInvisible(invisible: Boolean) {
    visibility = if (invisible) View.INVISIBLE else View.VISIBLE
}

/**
 * Set the view margins in device-independent pixels.
 *
 * @param marginStart The value for start margin in device-independent pixels.
 * @param marginEnd The value for end margin in device-independent pixels.
 * @param bottomMargin The value for bottom margin in device-independent pixels.
 * @param topMargin The value for top margin in device-independent pixels.
 * */
fun View.setMargins(
    marginStart: Int? = null,
    marginEnd: Int? = null,
    bottomMargin: Int? = null,
    topMargin: Int? = null
) {
    // Throws if the layout params are not margin params; a null argument leaves that margin
    // unchanged.
    with(layoutParams as ViewGroup.MarginLayoutParams) {
        marginStart?.let {
            this.marginStart = it.dp2px
        }
        marginEnd?.let {
            this.marginEnd = it.dp2px
        }
        bottomMargin?.let {
            this.bottomMargin = it.dp2px
        }
        topMargin?.let {
            this.topMargin = it.dp2px
        }
        // Reassigning the params makes the view apply them and lay out again.
        layoutParams = this
    }
}

/**
 * Set a new text color.
 *
 * @param resId The color resource identifier.
 * */
fun TextView.setTextColorRes(@ColorRes resId: Int) {
    setTextColor(ContextCompat.getColor(context!!, resId))
}

/**
 * Make a view visible or gone.
 *
 * @param visible True if the view must be [View.VISIBLE], false if it must be [View.GONE].
 * */
fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * Sets a view width in device-independent pixels.
 *
 * @param width New value for view width.
 * */
fun View.setWidth(width: Int) {
    with(layoutParams) {
        this.width = width.dp2px
        // Reassigning the params applies the new width.
        layoutParams = this
    }
}

/**
 * Returns a [String] object equal to the value of this [TextView] that has leading and
 * trailing whitespace removed.
 *
 * @return A [String] that has leading and trailing whitespace removed or an empty [String]
 * if this property does not have a value or is blank.
 *
 * */
val TextView.trimmedString: String
    get() = text.toString().trim()
