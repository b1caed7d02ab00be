package unnamed

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/** A row of the services lists: a header or a service. */
interface ListItem {
    fun isHeader(): Boolean
}

open class HeaderItem(val title: String) : ListItem {
    override fun isHeader() = true
}

class ServiceSection(groupName: String) : HeaderItem(groupName)

class SearchHeaderItem(title: String) : HeaderItem(title)

/** A tab of the business card's service types. */
class ServiceTypeItem(val title: String?, val id: String? = null)

/** A bookable service; prices in hryvnias (priceLimit 0: no upper price), duration in minutes. */
@Parcelize
data class ServiceItem(
    val id: String,
    val nameUk: String? = null,
    val nameRu: String? = null,
    val description: String? = null,
    val price: Int = 0,
    val priceLimit: Int = 0,
    val duration: Int? = null,
    val subServices: List<ServicePrice>? = null,
    val name: String? = null,
    val isPopular: Boolean = false,
    val isPublic: Boolean = true,
    val isFavorite: Boolean = false,
    val isExclusive: Boolean = false,
    val isDefault: Boolean = false,
    val notes: String? = null,
    val type: String? = null,
    val groupId: String? = null,
    val groupName: String? = null,
    @SerializedName("is_available") private val available: Boolean = true,
    val isConfigurable: Boolean = true,
    var isActive: Boolean = true,
    val code: String? = null,
) : Parcelable, ListItem {
    /** Bookable while the catalogue has it and the last combinable answer lists it (isActive). */
    val isAvailable get() = available && isActive

    override fun isHeader() = false
}

/** A variant of a service, booked by its own serviceId. */
@Parcelize
data class ServicePrice(
    val serviceId: String? = null,
    val name: String? = null,
    val description: String? = null,
    val price: Int = 0,
    val priceLimit: Int = 0,
    val duration: Int = 0,
    val isDefault: Boolean = true,
    @SerializedName("is_available") private val available: Boolean = true,
    val isConfigurable: Boolean = true,
    var isActive: Boolean = true,
    val code: String? = null,
) : Parcelable {
    /** Bookable while the catalogue has it and the last combinable answer lists it (isActive). */
    val isAvailable get() = available && isActive
}
