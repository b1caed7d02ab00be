/*
 * Parcelable record pairing an integer code with a title.
 */
package ua.brilelia.core.splash.domain.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class CancellationReason(val code: Int, val title: String) : Parcelable
