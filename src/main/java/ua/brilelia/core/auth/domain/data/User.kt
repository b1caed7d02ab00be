/*
 * Parcelable user record; every field defaults to an empty string.
 */
package ua.brilelia.core.auth.domain.data

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
class User(
    val id: String = "",
    val phone: String = "",
    val fullName: String = "",
    val email: String? = ""
) : Parcelable
