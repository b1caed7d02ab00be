/*
 * Converts network response objects into domain models, and turns a few domain objects back into
 * wire shapes, through extension functions all named map. Kotlin picks each overload by receiver
 * type, so a mapper such as the business one calls the address, service, review, schedule and geo
 * mappers in turn. Nullable receivers return null instead of failing, and several fields get
 * defaults or new names along the way. The list overloads carry distinct @JvmName values so that
 * they can coexist.
 */
package ua.brilelia.network.mapper

import ua.brilelia.core.history.domain.data.HistoryItemState
import unnamed.Address
import unnamed.AddressResponse
import unnamed.Appointment
import unnamed.AppointmentCustomer
import unnamed.AppointmentCustomerResponse
import unnamed.AppointmentItemResponse
import unnamed.Business
import unnamed.BusinessItemResponse
import unnamed.BusinessList
import unnamed.BusinessListResponse
import ua.brilelia.core.splash.domain.data.CancellationReason
import unnamed.CancellationReasonItemResponse
import unnamed.CancellationRequest
import unnamed.CancellationRequestResponse
import unnamed.City
import unnamed.CityResponse
import ua.brilelia.core.splash.domain.data.Config
import unnamed.ConfigBundle
import unnamed.ConfigBundleResponse
import unnamed.ConfigItemResponse
import unnamed.DaySchedule
import unnamed.DayScheduleResponse
import unnamed.FaqItem
import unnamed.FaqItemResponse
import unnamed.Geo
import unnamed.GeoResponse
import unnamed.HistoryServiceItem
import unnamed.HistoryServiceItemResponse
import unnamed.Location
import unnamed.LocationResponse
import unnamed.ProviderSchedule
import unnamed.ProviderScheduleResponse
import unnamed.Review
import unnamed.ReviewItemResponse
import unnamed.ScheduleSettings
import unnamed.ScheduleSettingsResponse
import unnamed.ServiceCategory
import unnamed.ServiceCategoryResponse
import unnamed.ServiceItem
import unnamed.ServiceItemResponse
import unnamed.ServicePrice
import unnamed.ServicePriceResponse
import unnamed.Specialist
import unnamed.SpecialistResponse
import unnamed.Staff
import unnamed.StaffGroup
import unnamed.StaffGroupItem
import unnamed.StaffGroupItemResponse
import unnamed.StaffGroupResponse
import unnamed.StaffResponse
import ua.brilelia.core.splash.domain.data.Subtype
import unnamed.SubtypeItemResponse
import unnamed.TextPair
import unnamed.TextPairRequest
import unnamed.TimeSlot
import unnamed.TimeSlotResponse
import unnamed.WeekSchedule
import unnamed.WeekScheduleResponse

/**
 * A stateless object, so its mappers can be imported and called from anywhere without setup.
 */
object EntityMapper {

    private fun CityResponse.map() = City(
        id = id,
        name = name,
        latitude = latitude,
        longitude = longitude,
    )

    private fun ScheduleSettingsResponse.map() = ScheduleSettings(
        slotDuration = slotDuration,
        bufferTime = bufferTime,
        autoConfirm = autoConfirm,
        requiresApproval = requiresApproval,
    )

    /**
     * Field names change on the way (photos to images, featured to isFeatured, reviewCount to
     * reviewsCount). Reviews go through the nullable-list overload and then orEmpty, so a missing
     * list becomes empty. Services go through the private nullable overload, so a missing list
     * stays null.
     */
    fun BusinessItemResponse.map() = Business(
        id = id,
        name = name,
        subtitle = subtitle,
        phone = phone,
        schedule = schedule?.map(),
        images = photos,
        website = website,
        address = address.map(),
        services = services.map(),
        verified = verified,
        isFeatured = featured,
        rating = rating,
        reviewsCount = reviewCount,
        reviews = reviews.map().orEmpty(),
        bookingWindow = bookingWindow,
        description = description,
        distance = distance,
        geo = geo?.map(),
        timezone = timezone,
        scheduleSettings = scheduleSettings?.map(),
    )

    /**
     * Both lists are copied into mutable lists; missing categories remain null instead of becoming
     * empty.
     */
    fun BusinessListResponse.map() = BusinessList(
        businesses = businesses.map { it.map() }.toMutableList(),
        categories = categories?.map { it.map() }?.toMutableList(),
    )

    private fun ServiceCategoryResponse.map() = ServiceCategory(
        id = id,
        name = name,
        scheduleSettings = scheduleSettings.map(),
    )

    fun StaffGroupResponse.map() = StaffGroup(
        specialists = specialists.map { it.map() }.toMutableList(),
        groups = groups.map { it.map() }.toMutableList(),
    )

    private fun StaffGroupItemResponse.map() = StaffGroupItem(
        id = id,
        role = role,
        name = name,
        avatar = avatar,
    )

    private fun StaffResponse.map() = Staff(
        id = id,
        name = name,
        photo = photo,
        role = role,
    )

    /**
     * Goes the reverse way from the StaffResponse mapper above, copying the same four fields back
     * into the response type.
     */
    fun Staff.map() = StaffResponse(
        id = id,
        name = name,
        photo = photo,
        role = role,
    )

    /**
     * Turns a domain pair into its request form, field for field.
     */
    fun TextPair.map() = TextPairRequest(
        second = second,
        first = first,
    )

    fun SpecialistResponse.map() = Specialist(
        id = id,
        name = name,
        scheduleSettings = scheduleSettings.map(),
        photo = photo,
    )

    /**
     * The response's maxMinutes lands in priceLimit and minutes in duration. A missing isPopular
     * becomes false and a missing isPublic becomes true. A missing prices list leaves subServices
     * null.
     */
    fun ServiceItemResponse.map() = ServiceItem(
        id = id,
        nameUk = nameUk,
        nameRu = nameRu,
        description = description,
        price = price,
        priceLimit = maxMinutes,
        duration = minutes,
        subServices = prices?.map { it.map() },
        name = name,
        isPopular = isPopular ?: false,
        isPublic = isPublic ?: true,
        notes = notes,
    )

    /**
     * Uses the same maxMinutes/minutes mapping as services, and a missing isDefault counts as
     * true.
     */
    private fun ServicePriceResponse.map() = ServicePrice(
        serviceId = serviceId,
        name = name,
        price = price,
        priceLimit = maxMinutes,
        duration = minutes,
        isDefault = isDefault ?: true,
        description = description,
    )

    /**
     * Each of the four entries goes through the nullable DaySchedule mapper, so an absent entry
     * maps to null.
     */
    fun ProviderScheduleResponse.map() = ProviderSchedule(
        id = id,
        workDay = workDay.map(),
        breakDay = breakDay.map(),
        overtime = overtime.map(),
        holiday = holiday.map(),
    )

    /**
     * Declared on a nullable receiver so callers can pass absent days directly and get null back.
     */
    private fun DayScheduleResponse?.map() = if (this == null) null
    else DaySchedule(
        start = start,
        end = end,
    )

    /**
     * A missing district or building becomes an empty string, while the other fields are copied as
     * they are.
     */
    private fun AddressResponse.map() = Address(
        street = street,
        city = city,
        district = district ?: "",
        building = building ?: "",
        latitude = latitude,
        longitude = longitude,
    )

    /**
     * Any weekday missing from the response stays null in the week.
     */
    private fun WeekScheduleResponse.map() = WeekSchedule(
        monday = monday.map(),
        tuesday = tuesday.map(),
        wednesday = wednesday.map(),
        thursday = thursday.map(),
        friday = friday.map(),
        saturday = saturday.map(),
        sunday = sunday.map(),
    )

    /**
     * The response's createdAt becomes date and comment becomes text.
     */
    fun ReviewItemResponse.map() = Review(
        id = id,
        author = author,
        rating = rating,
        date = createdAt,
        text = comment,
        reply = reply,
    )

    fun TimeSlotResponse.map() = TimeSlot(
        start = start,
        end = end,
    )

    fun LocationResponse.map() = Location(
        id = id,
        name = name,
        address = address,
        city = city,
    )

    /**
     * The status string is turned into a HistoryItemState by fromString. Review, staff and
     * location are mapped only when present, and cancellationRequest goes through its nullable
     * mapper. Business, services, date, time and user are passed through unchanged.
     */
    fun AppointmentItemResponse.map() = Appointment(
        id = id,
        code = code,
        customer = customer.map(),
        history = history.map(),
        review = review?.map(),
        duration = duration,
        note = note,
        status = HistoryItemState.fromString(status),
        price = price,
        discount = discount,
        createdAt = createdAt,
        staff = staff?.map(),
        location = location?.map(),
        cancellationRequest = cancellationRequest.map(),
        business = business,
        services = services,
        date = date,
        time = time,
        user = user,
        isLocked = isLocked,
        canCancelNow = canCancelNow,
        canCallBusiness = canCallBusiness,
    )

    /**
     * The address is required here, while scheduleSettings may be absent.
     */
    private fun AppointmentCustomerResponse.map() = AppointmentCustomer(
        id = id,
        name = name,
        address = address.map(),
        tags = tags,
        isVerified = isVerified,
        email = email,
        rating = rating,
        photo = photo,
        scheduleSettings = scheduleSettings?.map(),
    )

    private fun HistoryServiceItemResponse.map() = HistoryServiceItem(
        id = id,
        date = date,
        kind = kind,
        comment = comment,
        amount = amount,
        currency = currency,
        author = author,
        photo = photo,
    )

    /**
     * The response's key becomes typeTag and value becomes type, with the nested subtypes
     * converted by the private list overload.
     */
    private fun ConfigItemResponse.map() = Config(
       typeTag = key,
       type = value,
       subtypes = subtypes.map(),
    )

    /**
     * The subtype's id becomes subtypeTag and name becomes subtype.
     */
    private fun SubtypeItemResponse.map() = Subtype(
        subtypeTag = id,
        subtype = name,
    )

    /**
     * The reason's id becomes code and text becomes title.
     */
    private fun CancellationReasonItemResponse.map() = CancellationReason(
        code = id,
        title = text,
    )

    private fun FaqItemResponse.map() = FaqItem(
        question = question,
        answer = answer,
    )

    /**
     * Returns null when the appointment carries no cancellation request.
     */
    private fun CancellationRequestResponse?.map() = if (this == null) null else CancellationRequest(
        reason = reason,
        comment = comment,
    )

    private fun GeoResponse.map() = Geo(
        accuracy = accuracy,
        provider = provider,
        latitude = latitude,
        longitude = longitude,
        altitude = altitude,
    )

    /**
     * Each list is converted by the overload chosen for its element type; version is copied
     * unchanged.
     */
    fun ConfigBundleResponse.map() = ConfigBundle(
        cancellationReasons = cancellationReasons.map(),
        cities = cities.map(),
        configs = configs.map(),
        version = version,
    )

    /**
     * Inside these bodies, map with a lambda is the standard library's Iterable.map, not this
     * argument-less overload, and it.map() picks the element mapper.
     */
    fun List<TimeSlotResponse>.map() = map {
        it.map()
    }

    /**
     * Every List<...>.map() overload erases to the same JVM signature, so every list overload
     * apart from the first one needs its own JvmName to compile.
     */
    @JvmName("ConfigResponse")
    fun List<ConfigItemResponse>.map() = map {
        it.map()
    }

    /**
     * A null list yields null; the business mapper turns that into an empty list.
     */
    @JvmName("ReviewResponse")
    fun List<ReviewItemResponse>?.map() = this?.map {
        it.map()
    }

    @JvmName("AppointmentResponse")
    fun List<AppointmentItemResponse>.map() = map {
        it.map()
    }

    @JvmName("BusinessResponse")
    fun List<BusinessItemResponse>.map() = map { it.map() }

    @JvmName("FAQItem")
    fun List<FaqItemResponse>.map() = map { it.map() }

    /**
     * Converts wire staff entries into domain Staff through the private element mapper.
     */
    @JvmName("StaffResponseRequest")
    fun List<StaffResponse>.map() = map { it.map() }

    @JvmName("SupportedCity")
    fun List<CityResponse>.map() = map { it.map() }

    @JvmName("CancellationReasonResponse")
    fun List<CancellationReasonItemResponse>.map() = map{ it.map() }

    /**
     * Used for the appointment's history entries.
     */
    @JvmName("HistoryServiceResponse")
    private fun List<HistoryServiceItemResponse>.map() = map { it.map() }

    /**
     * A missing service list yields null, and the business mapper keeps that null.
     */
    @JvmName("ServiceResponse")
    private fun List<ServiceItemResponse>?.map() = this?.map { it.map() }

    /**
     * Converts the subtypes nested inside each config item.
     */
    @JvmName("SubtypeResponse")
    private fun List<SubtypeItemResponse>.map() = map { it.map() }
}
