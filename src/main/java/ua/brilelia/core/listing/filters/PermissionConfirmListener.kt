/*
 * Dialog click handler that closes the dialog, then resumes the pending Dexter permission request
 * if a token exists.
 */
package ua.brilelia.core.listing.filters

import android.content.DialogInterface

import com.karumi.dexter.PermissionToken

class PermissionConfirmListener(
    private val token: PermissionToken?
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, pos: Int) {
        di.dismiss()
        token?.continuePermissionRequest()
    }
}
