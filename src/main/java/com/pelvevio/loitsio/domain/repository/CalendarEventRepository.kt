/*
 * Declares suspending access to external calendar events: fetching those in a millisecond time
 * window, and updating one with a Boolean result.
 */
package com.pelvevio.loitsio.domain.repository

import com.pelvevio.loitsio.domain.model.ExternalCalendarEvent

interface CalendarEventRepository {
    suspend fun getEvents(
        startMillis: Long,
        endMillis: Long,
    ): List<ExternalCalendarEvent>

    suspend fun updateEvent(event: ExternalCalendarEvent): Boolean
}
