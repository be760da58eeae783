package com.pelvevio.loitsio.domain.calendar

import com.pelvevio.loitsio.domain.model.ExternalCalendarEvent
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

/**
 * Pure domain functions for mapping calendar events to dates and filtering them.
 * No Android dependencies.
 */
object CalendarEventDateMapper {

    /**
     * Returns a map of LocalDate → list of events that occur on that date.
     * Multi-day events are expanded to every date from start to end (inclusive).
     * All-day events are anchored to UTC; timed events use the given zone (default: system default).
     */
    fun groupEventsByDate(
        events: List<ExternalCalendarEvent>,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): Map<LocalDate, List<ExternalCalendarEvent>> {
        return events
            .flatMap { event -> datesForEvent(event, zoneId).map { date -> date to event } }
            .groupBy({ it.first }, { it.second })
    }

    /**
     * Returns every LocalDate covered by this event (inclusive).
     */
    fun datesForEvent(
        event: ExternalCalendarEvent,
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): List<LocalDate> {
        // All-day events are read in UTC, so their dates do not shift with the device zone.
        val effectiveZone = if (event.allDay) ZoneOffset.UTC else zoneId
        val startDate = Instant.ofEpochMilli(event.startMillis).atZone(effectiveZone).toLocalDate()
        // The end is treated as exclusive, so 1 ms is subtracted. An all-day event from 00:00 to
        // the next 00:00 UTC yields one date, not two. Zero-length or reversed events fall back to
        // the start.
        val endMillis = if (event.endMillis > event.startMillis) event.endMillis - 1 else event.startMillis
        val endDate = Instant.ofEpochMilli(endMillis).atZone(effectiveZone).toLocalDate()
        // The coercion keeps the span non-negative, so every event maps to at least one date.
        val days = ChronoUnit.DAYS.between(startDate, endDate).coerceAtLeast(0)
        return (0..days).map { offset -> startDate.plusDays(offset) }
    }

    /**
     * Filters events by a case-insensitive query matched against title, description,
     * location, and calendar name. A blank query returns all events unchanged.
     */
    fun filterEvents(events: List<ExternalCalendarEvent>, query: String): List<ExternalCalendarEvent> {
        if (query.isBlank()) return events
        // The query is only trimmed; ignoreCase handles case when matching.
        val trimmedQuery = query.trim()
        return events.filter { event ->
            event.title.contains(trimmedQuery, ignoreCase = true) ||
                event.description.contains(trimmedQuery, ignoreCase = true) ||
                event.location.contains(trimmedQuery, ignoreCase = true) ||
                event.calendarName.contains(trimmedQuery, ignoreCase = true)
        }
    }
}
