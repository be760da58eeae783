package com.pelvevio.loitsio.util

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Calendar-day helpers in the system default zone.
 */
object DateFormatter {
    private val mediumFormat = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
    private val monthYearFormat = DateTimeFormatter.ofPattern("MMMM yyyy")

    private fun zone(): ZoneId = ZoneId.systemDefault()

    fun today(): LocalDate = LocalDate.now(zone())

    fun startOfMonth(date: LocalDate): LocalDate = date.withDayOfMonth(1)

    fun endOfMonth(date: LocalDate): LocalDate = date.withDayOfMonth(date.lengthOfMonth())

    fun startOfPrevMonth(date: LocalDate): LocalDate = startOfMonth(date).minusMonths(1)

    fun startOfNextMonth(date: LocalDate): LocalDate = startOfMonth(date).plusMonths(1)

    fun daysInMonth(date: LocalDate): Int = date.lengthOfMonth()

    /** ISO numbering: 1 (Monday) to 7 (Sunday). */
    fun dayOfWeek(date: LocalDate): Int = date.dayOfWeek.value

    /** Start of the day in the default zone. */
    fun toEpochMillis(date: LocalDate): Long = date.atStartOfDay(zone()).toInstant().toEpochMilli()

    fun fromEpochMillis(millis: Long?): LocalDate? =
        millis?.let { Instant.ofEpochMilli(it).atZone(zone()).toLocalDate() }

    /** The local day of [millis] as the UTC midnight that the Material date picker shows and returns. */
    fun toDatePickerMillis(millis: Long): Long = fromEpochMillis(millis)!!.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

    fun isSameDay(first: Long, second: Long): Boolean = fromEpochMillis(first) == fromEpochMillis(second)

    fun formatMedium(date: LocalDate): String = date.format(mediumFormat)

    fun formatMonthYear(date: LocalDate): String = date.format(monthYearFormat)
}
