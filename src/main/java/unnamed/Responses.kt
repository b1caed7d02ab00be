/*
 * Pairs wire models with app-side twins. Each *Response class has the server's shape. Its
 * unsuffixed twin keeps the same fields, with nested responses swapped for their mapped types
 * (ScheduleSettingsResponse to ScheduleSettings, AddressResponse to Address), and in BusinessList
 * and StaffGroup read-only lists become MutableList. The @Parcelize twins can travel in a Bundle
 * or Intent.
 */
package unnamed

import android.os.Parcelable
import java.util.Date
import kotlinx.parcelize.Parcelize
import ua.brilelia.core.auth.domain.data.User

// The backend's JSON, as EntityMapper reads it, and the types it maps that only it builds.

class CityResponse(val id: String, val name: String, val latitude: Double, val longitude: Double)

/**
 * Same four fields as CityResponse; both keep coordinates as non-null doubles.
 */
class City(val id: String, val name: String, val latitude: Double, val longitude: Double)

/**
 * ServiceCategoryResponse and SpecialistResponse require this block, while BusinessItemResponse
 * and AppointmentCustomerResponse may omit it (nullable there).
 */
class ScheduleSettingsResponse(val slotDuration: Int, val bufferTime: Int, val autoConfirm: Boolean, val requiresApproval: Boolean)

@Parcelize
class ScheduleSettings(val slotDuration: Int, val bufferTime: Int, val autoConfirm: Boolean, val requiresApproval: Boolean) :
    Parcelable

/**
 * Only id, name, photos, address, verified, featured, rating and reviewCount are non-null. photos
 * can be iterated directly, but services and reviews may be null and need a default before use.
 */
class BusinessItemResponse(
    val id: String,
    val name: String,
    val subtitle: String?,
    val phone: String?,
    val schedule: WeekScheduleResponse?,
    val photos: List<String>,
    val website: String?,
    val address: AddressResponse,
    val services: List<ServiceItemResponse>?,
    val verified: Boolean,
    val featured: Boolean,
    val rating: Double,
    val reviewCount: Int,
    val reviews: List<ReviewItemResponse>?,
    val bookingWindow: Int?,
    val description: String?,
    val distance: Double?,
    val geo: GeoResponse?,
    val timezone: String?,
    val scheduleSettings: ScheduleSettingsResponse?,
)

/**
 * categories may be absent entirely; BusinessList keeps that nullability while switching both
 * lists to mutable ones.
 */
class BusinessListResponse(val businesses: List<BusinessItemResponse>, val categories: List<ServiceCategoryResponse>?)

class BusinessList(val businesses: MutableList<Business>, val categories: MutableList<ServiceCategory>?)

class ServiceCategoryResponse(val id: String, val name: String, val scheduleSettings: ScheduleSettingsResponse)

class ServiceCategory(val id: String, val name: String, val scheduleSettings: ScheduleSettings)

/**
 * Holds two separate lists: specialists with their own schedule settings, and group entries whose
 * fields other than id are optional.
 */
class StaffGroupResponse(val specialists: List<SpecialistResponse>, val groups: List<StaffGroupItemResponse>)

class StaffGroup(val specialists: MutableList<Specialist>, val groups: MutableList<StaffGroupItem>)

class StaffGroupItemResponse(val id: String, val role: String?, val name: String?, val avatar: String?)

class StaffGroupItem(val id: String, val role: String?, val name: String?, val avatar: String?)

class StaffResponse(val id: String, val name: String?, val photo: String?, val role: String?)

/**
 * Holds first before second.
 */
class TextPair(val first: String, val second: String)

/**
 * Declares second before first, the reverse of TextPair, so copying between the two by position
 * swaps the values; named arguments keep them aligned.
 */
class TextPairRequest(val second: String, val first: String)

/**
 * scheduleSettings is required here but photo is optional; Specialist keeps the same nullability.
 */
class SpecialistResponse(val id: String, val name: String, val scheduleSettings: ScheduleSettingsResponse, val photo: String?)

class Specialist(val id: String, val name: String, val scheduleSettings: ScheduleSettings, val photo: String?)

/**
 * price and maxMinutes are required while minutes is optional. The name comes in three nullable
 * fields, nameUk, nameRu and name, so a reader has to pick whichever is present.
 */
class ServiceItemResponse(
    val id: String,
    val nameUk: String?,
    val nameRu: String?,
    val description: String?,
    val price: Int,
    val maxMinutes: Int,
    val minutes: Int?,
    val prices: List<ServicePriceResponse>?,
    val name: String?,
    val isPopular: Boolean?,
    val isPublic: Boolean?,
    val notes: String?,
)

/**
 * Unlike ServiceItemResponse, minutes is required for a price variant; serviceId is nullable.
 */
class ServicePriceResponse(
    val serviceId: String?,
    val name: String?,
    val price: Int,
    val maxMinutes: Int,
    val minutes: Int,
    val isDefault: Boolean?,
    val description: String?,
)

/**
 * Each of the four day kinds is optional and independent, so a provider may send any subset of
 * them.
 */
class ProviderScheduleResponse(
    val id: String,
    val workDay: DayScheduleResponse?,
    val breakDay: DayScheduleResponse?,
    val overtime: DayScheduleResponse?,
    val holiday: DayScheduleResponse?,
)

class ProviderSchedule(val id: String, val workDay: DaySchedule?, val breakDay: DaySchedule?, val overtime: DaySchedule?, val holiday: DaySchedule?)

/**
 * Start and end stay strings as sent; nothing here parses or checks them.
 */
class DayScheduleResponse(val start: String, val end: String)

/**
 * Only street and city are required; coordinates are optional here, unlike in CityResponse and
 * GeoResponse.
 */
class AddressResponse(
    val street: String,
    val city: String,
    val district: String?,
    val building: String?,
    val latitude: Double?,
    val longitude: Double?,
)

/**
 * Each weekday is its own optional field, so a day the server leaves out stays null rather than
 * becoming an empty range.
 */
class WeekScheduleResponse(
    val monday: DayScheduleResponse?,
    val tuesday: DayScheduleResponse?,
    val wednesday: DayScheduleResponse?,
    val thursday: DayScheduleResponse?,
    val friday: DayScheduleResponse?,
    val saturday: DayScheduleResponse?,
    val sunday: DayScheduleResponse?,
)

/**
 * createdAt is a String here but a Date in AppointmentItemResponse, so the two timestamps arrive
 * in different shapes.
 */
class ReviewItemResponse(val id: String, val author: String?, val rating: Int, val createdAt: String, val comment: String?, val reply: String?)

class TimeSlotResponse(val start: String, val end: String)

class LocationResponse(val id: String, val name: String, val address: String?, val city: String?)

@Parcelize
class Location(val id: String, val name: String, val address: String?, val city: String?) : Parcelable

/** An appointment as the backend sends it: the screens' fields and the ones only the mapper reads. */
class AppointmentItemResponse(
    val id: String,
    val code: String?,
    val customer: AppointmentCustomerResponse,
    val history: List<HistoryServiceItemResponse>,
    val review: ReviewItemResponse?,
    val duration: Int,
    val note: String?,
    val status: String?,
    val price: Int?,
    val discount: Int?,
    val createdAt: Date?,
    val staff: StaffResponse?,
    val location: LocationResponse?,
    val cancellationRequest: CancellationRequestResponse?,
    val business: Business,
    val services: List<HistoryService>,
    val date: String,
    val time: String,
    val user: User?,
    val isLocked: Boolean,
    val canCancelNow: Boolean,
    val canCallBusiness: Boolean,
)

/**
 * address is required while every other field except id and isVerified may be null.
 */
class AppointmentCustomerResponse(
    val id: String,
    val name: String?,
    val address: AddressResponse,
    val tags: List<String>?,
    val isVerified: Boolean,
    val email: String?,
    val rating: Double?,
    val photo: String?,
    val scheduleSettings: ScheduleSettingsResponse?,
)

@Parcelize
class AppointmentCustomer(
    val id: String,
    val name: String?,
    val address: Address,
    val tags: List<String>?,
    val isVerified: Boolean,
    val email: String?,
    val rating: Double?,
    val photo: String?,
    val scheduleSettings: ScheduleSettings?,
) : Parcelable

class HistoryServiceItemResponse(
    val id: String,
    val date: String?,
    val kind: String?,
    val comment: String?,
    val amount: Int?,
    val currency: String?,
    val author: String?,
    val photo: String?,
)

/**
 * Mirrors HistoryServiceItemResponse one to one; only id is required.
 */
@Parcelize
class HistoryServiceItem(
    val id: String,
    val date: String?,
    val kind: String?,
    val comment: String?,
    val amount: Int?,
    val currency: String?,
    val author: String?,
    val photo: String?,
) : Parcelable

/**
 * A key/value entry that also carries its list of subtypes, each an id and a name.
 */
class ConfigItemResponse(val key: String, val value: String, val subtypes: List<SubtypeItemResponse>)

class SubtypeItemResponse(val id: String, val name: String)

/**
 * The Int id here is the same kind of value as CancellationRequestResponse.reason and
 * CancelAppointmentRequest.reason.
 */
class CancellationReasonItemResponse(val id: Int, val text: String)

class FaqItemResponse(val question: String, val answer: String)

class FaqItem(val question: String, val answer: String)

/** Why an appointment was canceled: the reason's code and its text. */
class CancellationRequestResponse(val reason: Int?, val comment: String?)

@Parcelize
class CancellationRequest(val reason: Int?, val comment: String?) : Parcelable

/**
 * Latitude and longitude are required; accuracy, provider and altitude may be missing.
 */
class GeoResponse(val accuracy: Double?, val provider: String?, val latitude: Double, val longitude: Double, val altitude: Double?)

@Parcelize
class Geo(val accuracy: Double?, val provider: String?, val latitude: Double, val longitude: Double, val altitude: Double?) :
    Parcelable

/**
 * version is optional, while the three lists are required even when empty.
 */
class ConfigBundleResponse(
    val cancellationReasons: List<CancellationReasonItemResponse>,
    val cities: List<CityResponse>,
    val configs: List<ConfigItemResponse>,
    val version: Int?,
)

/**
 * cities map to City, while cancellation reasons and configs map to the splash domain's
 * CancellationReason and Config types.
 */
class ConfigBundle(
    val cancellationReasons: List<ua.brilelia.core.splash.domain.data.CancellationReason>,
    val cities: List<City>,
    val configs: List<ua.brilelia.core.splash.domain.data.Config>,
    val version: Int?,
)
