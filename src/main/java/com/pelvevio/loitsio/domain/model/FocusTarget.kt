/*
 * Models what a run aims at: nothing, a free note, a task, or a calendar event with its start and
 * end times.
 */
package com.pelvevio.loitsio.domain.model

sealed class FocusTarget {
    data object None : FocusTarget()

    data class QuickNote(
        val note: String
    ) : FocusTarget()

    data class Task(
        val taskId: String,
        val title: String
    ) : FocusTarget()

    data class CalendarEvent(
        val eventId: String,
        val title: String,
        val startMillis: Long,
        val endMillis: Long
    ) : FocusTarget()

    /**
     * Returns null only for None; a quick note uses its note text as the title.
     */
    fun displayTitle(): String? =
        when (this) {
            is None -> null
            is QuickNote -> note
            is Task -> title
            is CalendarEvent -> title
        }
}
