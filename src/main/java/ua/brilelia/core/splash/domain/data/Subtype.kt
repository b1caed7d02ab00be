/*
 * Parcelable pair of a subtype name and its tag, held in Config.
 */
package ua.brilelia.core.splash.domain.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class Subtype(val subtype: String, val subtypeTag: String) : Parcelable
