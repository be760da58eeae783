/*
 * Mutates a shared MainState flow for calendar features: permission flags, refresh signalling,
 * loading external events through CalendarEventRepository, and editing one selected event. Every
 * method writes through state.update. Loading and editing run in coroutines on the supplied scope,
 * so their results land after the call returns. Revoking read permission clears the loaded events
 * and load status, and a load that finishes after revocation stores an empty list. Editing needs
 * showEditCalendarEvent to set selectedCalendarEvent first; without it, updateCalendarEvent does
 * nothing.
 */
package com.pelvevio.loitsio.viewmodel

import com.pelvevio.loitsio.domain.model.ExternalCalendarEvent
import com.pelvevio.loitsio.domain.repository.CalendarEventRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Calendar permission, refresh, and event lifecycle actions.
 */
class CalendarActions(
    private val scope: CoroutineScope,
    private val state: MutableStateFlow<MainState>,
    private val calendarEventRepository: CalendarEventRepository,
    private val triggerWidgetUpdate: () -> Unit,
) {
    fun setCalendarPermissionGranted(granted: Boolean) {
        // Read before the update so that widgets are notified only when permission goes from false
        // to true, not on a repeated grant.
        val wasGranted = state.value.isCalendarPermissionGranted
        state.update {
            it.copy(
                isCalendarPermissionGranted = granted,
                externalCalendarEvents = if (granted) it.externalCalendarEvents else emptyList(),
                calendarEventsLoadError = if (granted) it.calendarEventsLoadError else null,
                isCalendarEventsLoading = if (granted) it.isCalendarEventsLoading else false,
            )
        }
        if (granted && !wasGranted) {
            // Notify widgets when permission is first granted.
            triggerWidgetUpdate()
        }
    }

    fun setCalendarWritePermissionGranted(granted: Boolean) {
        // Unlike read permission, widgets are notified on every call, whether or not the flag
        // changed.
        state.update { it.copy(isCalendarWritePermissionGranted = granted) }
        triggerWidgetUpdate()
    }

    fun refreshCalendar() {
        // Stores the current time as the trigger value, which normally differs from the previous
        // one, so observers of calendarRefreshTrigger see a change.
        state.update { it.copy(calendarRefreshTrigger = System.currentTimeMillis()) }
    }

    fun loadExternalCalendarEvents(
        startMillis: Long,
        endMillis: Long,
    ) {
        // Without read permission the call does nothing and leaves the loading flags untouched.
        if (!state.value.isCalendarPermissionGranted) return
        state.update {
            it.copy(
                isCalendarEventsLoading = true,
                calendarEventsLoadError = null,
            )
        }

        scope.launch {
            // Any exception from getEvents is captured here instead of escaping the coroutine.
            runCatching {
                calendarEventRepository.getEvents(startMillis, endMillis)
            }
                .onSuccess { events ->
                    state.update {
                        // Permission is checked again because it may have been revoked while the
                        // fetch was running; in that case the fetched events are discarded.
                        if (it.isCalendarPermissionGranted) {
                            it.copy(
                                externalCalendarEvents = events,
                                isCalendarEventsLoading = false,
                                calendarEventsLoadError = null,
                            )
                        } else {
                            it.copy(
                                externalCalendarEvents = emptyList(),
                                isCalendarEventsLoading = false,
                                calendarEventsLoadError = null,
                            )
                        }
                    }
                }
                .onFailure { error ->
                    state.update {
                        // On failure the previous event list is kept and only the loading flag and
                        // error change; a null message falls back to the fixed text.
                        it.copy(
                            isCalendarEventsLoading = false,
                            calendarEventsLoadError = error.message ?: "Could not load calendar events.",
                        )
                    }
                }
            // Widgets are notified after either outcome.
            triggerWidgetUpdate()
        }
    }

    fun updateCalendarEvent(
        title: String,
        description: String,
        location: String,
    ) {
        // Nothing happens unless an event was selected through showEditCalendarEvent.
        val event = state.value.selectedCalendarEvent ?: return
        val updatedEvent =
            event.copy(
                title = title,
                description = description,
                location = location,
            )

        scope.launch {
            // 1. Update Android's provider and wait for it to finish
            val success = calendarEventRepository.updateEvent(updatedEvent)

            // Local state changes only when the repository reports success, so the list does not
            // show an edit the provider refused.
            if (success) {
                // 2. Update the list locally and close the editor
                state.update { s ->
                    s.copy(
                        externalCalendarEvents =
                            s.externalCalendarEvents.map { ev ->
                                if (ev.id ==
                                    updatedEvent.id
                                ) {
                                    // Entries are matched by id, so every entry with the edited id
                                    // is replaced and all others stay as they were.
                                    updatedEvent
                                } else {
                                    ev
                                }
                            },
                        importExportMessage = "Calendar event updated!",
                        isEditCalendarEventVisible = false,
                        selectedCalendarEvent = null,
                    )
                }

                // 3. Notify widgets for immediate visual feedback
                refreshCalendar()
                triggerWidgetUpdate()
            } else {
                // Feedback if the provider update failed
                state.update {
                    // Only the message changes, so the editor stays open with the same selected
                    // event.
                    it.copy(
                        importExportMessage = "System rejected the update. This often happens for holiday " +
                            "calendars or if the specific account doesn't allow remote edits from this app.",
                    )
                }
            }
        }
    }

    fun showEditCalendarEvent(event: ExternalCalendarEvent) {
        state.update {
            it.copy(
                selectedCalendarEvent = event,
                isEditCalendarEventVisible = true,
            )
        }
    }

    fun hideEditCalendarEvent() {
        // Clearing the selection as well means a later updateCalendarEvent call returns without
        // saving anything.
        state.update { it.copy(isEditCalendarEventVisible = false, selectedCalendarEvent = null) }
    }
}
