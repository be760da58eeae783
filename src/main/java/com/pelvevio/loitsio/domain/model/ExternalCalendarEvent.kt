/*
 * Snapshot of one event from an outside calendar, timed in epoch milliseconds, with a nullable
 * colour and a flag for whether it can be modified.
 */
package com.pelvevio.loitsio.domain.model

data class ExternalCalendarEvent(
    val id: String,
    val calendarId: String,
    val title: String,
    val description: String = "",
    val location: String = "",
    val startMillis: Long,
    val endMillis: Long,
    val allDay: Boolean = false,
    val calendarName: String = "",
    val calendarColor: Int? = null,
    val canModify: Boolean = false
)
