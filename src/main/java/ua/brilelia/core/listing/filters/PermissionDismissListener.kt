/*
 * Dialog dismiss handler that cancels the pending Dexter permission request whenever a token was
 * supplied.
 */
package ua.brilelia.core.listing.filters

import android.content.DialogInterface

import com.karumi.dexter.PermissionToken

class PermissionDismissListener(
    private val token: PermissionToken?
) : DialogInterface.OnDismissListener {
    override fun onDismiss(di: DialogInterface) {
        token?.cancelPermissionRequest()
    }
}
