/*
 * Converts between Date, epoch milliseconds, CalendarDay and formatted strings, and capitalizes
 * text. Each helper builds its own formatter on every call from the locale that
 * LocaleConfig.instance supplies, so no formatter state is shared between calls. The fixed
 * patterns "dd-MM-yyyy" and "HH:mm" pair the parsers with their matching formatters.
 */
package ua.brilelia.extension

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import com.prolificinteractive.materialcalendarview.CalendarDay
import unnamed.LocaleConfig
import org.ocpsoft.prettytime.PrettyTime
import kotlin.math.abs

// Start of the given day in milliseconds
fun CalendarDay.mills(): Long {
    val simpleDateFormat = SimpleDateFormat(
        "dd-MM-yyyy",
        LocaleConfig.instance.defaultLocale()
    )
    // Parsing yields midnight in the formatter's default time zone. For day 5, month 3, year 2021
    // the text is "5-3-2021", and numeric parsing accepts single digits for "dd" and "MM".
    return simpleDateFormat.parse("$day-$month-$year").time
}

/**
 * Throws ParseException when the text does not match the pattern.
 */
fun String.toDate(format: String): Date =
    SimpleDateFormat(format, LocaleConfig.instance.defaultLocale()).parse(this)

@Throws(ParseException::class)
fun String.toDefaultDate(): Date =
    SimpleDateFormat("dd-MM-yyyy", LocaleConfig.instance.defaultLocale()).parse(this)

fun Long.toDefaultDateString(): String =
    SimpleDateFormat("dd-MM-yyyy", LocaleConfig.instance.defaultLocale()).format(this)

fun String.toDefaultTime(): Date =
    SimpleDateFormat("HH:mm", LocaleConfig.instance.defaultLocale()).parse(this)

fun Long.toDefaultTimeString(): String =
    SimpleDateFormat("HH:mm", LocaleConfig.instance.defaultLocale()).format(this)

fun Long.toString(format: String): String =
    SimpleDateFormat(format, LocaleConfig.instance.defaultLocale()).format(this)

// Whole days between the two dates, regardless of their order
fun Date.getDifferenceDays(date: Date): Long {
    val diff = time - date.time
    // Conversion truncates, so a 47-hour gap counts as 1 day.
    return TimeUnit.DAYS.convert(abs(diff), TimeUnit.MILLISECONDS)
}

fun Date.toText(format: String): String = SimpleDateFormat(format, LocaleConfig.instance.defaultLocale()).format(this)

fun Date.toPrettyText(): String = PrettyTime(LocaleConfig.instance.defaultLocale()).format(this)

/**
 * Only the first character is uppercased, so "hELLO" becomes "HELLO", and an empty string stays
 * empty.
 */
fun String.beginWithUpperCase(): String = when (length) {
    0 -> ""
    1 -> toUpperCase()
    else -> Character.toUpperCase(this[0]) + substring(1)
}

// Capitalizes every space-separated word
fun String.toCamelCase(): String =
    split(' ').map { it.beginWithUpperCase() }.joinToString(" ")
