/*
 * Parcelable city with a slug and title. Its empty value uses blank strings for both.
 */
package ua.brilelia.core.splash.domain.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class SupportedCity(val slug: String, val title: String) : Parcelable {
    companion object {
        val empty = SupportedCity(slug = "", title = "")
    }
}
