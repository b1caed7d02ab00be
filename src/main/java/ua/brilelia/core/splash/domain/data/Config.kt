/*
 * Parcelable config entry holding a type, its tag, nested subtypes and an optional drawable
 * resource id. The image field is a var, so it may change after construction.
 */
package ua.brilelia.core.splash.domain.data

import android.os.Parcelable
import androidx.annotation.DrawableRes
import kotlinx.parcelize.Parcelize

@Parcelize
class Config(
    val type: String,
    val typeTag: String,
    val subtypes: List<Subtype>,
    @DrawableRes var image: Int? = null
) : Parcelable {
    companion object {
        /**
         * empty uses 0 for image, not null.
         */
        val empty = Config(
                type = "",
                typeTag = "",
                subtypes = listOf(),
                image = 0
        )
    }
}
