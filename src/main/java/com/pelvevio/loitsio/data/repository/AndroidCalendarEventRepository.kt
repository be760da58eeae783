/*
 * Reads calendar event instances for a time window from the Android calendar provider and writes
 * title, description and location changes back to the stored event. getEvents queries the
 * Instances table on the IO dispatcher and turns each row into an ExternalCalendarEvent through
 * readEvents. If that query throws, it retries with four columns and fills the other fields with
 * defaults. Each instance gets an id of the form "eventId:beginMillis", and updateEvent parses the
 * part before the colon to find the Events row, so both methods depend on that format.
 */
package com.pelvevio.loitsio.data.repository

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.provider.CalendarContract
import android.util.Log

import com.pelvevio.loitsio.domain.model.ExternalCalendarEvent
import com.pelvevio.loitsio.domain.repository.CalendarEventRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidCalendarEventRepository(
    private val contentResolver: ContentResolver
) : CalendarEventRepository {
    /**
     * Returns instances that overlap the window, ordered by start time. It returns an empty list
     * when the provider gives no cursor.
     */
    override suspend fun getEvents(startMillis: Long, endMillis: Long): List<ExternalCalendarEvent> {
        return withContext(Dispatchers.IO) {
            // The Instances URI takes the window as two path segments, begin first and then end.
            // For example, 1000 and 5000 give the base instances URI followed by /1000/5000.
            val uriBuilder: Uri.Builder = CalendarContract.Instances.CONTENT_URI.buildUpon()
            ContentUris.appendId(uriBuilder, startMillis)
            ContentUris.appendId(uriBuilder, endMillis)

            val fullProjection = arrayOf(
                CalendarContract.Instances.EVENT_ID,
                CalendarContract.Instances.CALENDAR_ID,
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.DESCRIPTION,
                CalendarContract.Instances.EVENT_LOCATION,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.CALENDAR_DISPLAY_NAME,
                CalendarContract.Instances.CALENDAR_COLOR,
                CalendarContract.Instances.CALENDAR_ACCESS_LEVEL
            )

            val events = mutableListOf<ExternalCalendarEvent>()
            try {
                // query can return null. The use block is then skipped and the empty list below is
                // returned.
                contentResolver.query(
                    uriBuilder.build(),
                    fullProjection,
                    null,
                    null,
                    "${CalendarContract.Instances.BEGIN} ASC"
                )?.use { cursor ->
                    readEvents(cursor, events)
                    // Returning from inside use still closes the cursor before the list leaves the
                    // coroutine.
                    return@withContext events
                }
                events
            } catch (e: Exception) {
                // The full query failed; retry with a minimal projection.
                events.clear()
                // The retry asks only for id, begin, end and title, so every event built from it
                // has an empty calendarId and default description, location and color.
                val minimalProjection = arrayOf(
                    CalendarContract.Instances.EVENT_ID,
                    CalendarContract.Instances.BEGIN,
                    CalendarContract.Instances.END,
                    CalendarContract.Instances.TITLE
                )
                // This second query has no try of its own, so an exception here propagates out of
                // getEvents.
                contentResolver.query(
                    uriBuilder.build(),
                    minimalProjection,
                    null,
                    null,
                    "${CalendarContract.Instances.BEGIN} ASC"
                )?.use { cursor ->
                    val idCol = cursor.getColumnIndex(CalendarContract.Instances.EVENT_ID)
                    val beginCol = cursor.getColumnIndex(CalendarContract.Instances.BEGIN)
                    val endCol = cursor.getColumnIndex(CalendarContract.Instances.END)
                    val titleCol = cursor.getColumnIndex(CalendarContract.Instances.TITLE)

                    while (cursor.moveToNext()) {
                        val eventId = if (idCol >= 0) {
                            cursor.getLong(idCol).toString()
                        } else {
                            ""
                        }
                        val begin = if (beginCol >= 0) {
                            cursor.getLong(beginCol)
                        } else {
                            0L
                        }
                        val end = if (endCol >= 0) {
                            // An end of zero or less falls back to begin. For example, begin 1000
                            // with end 0 gives a zero-length event from 1000 to 1000.
                            cursor.getLong(endCol).takeIf { it > 0L } ?: begin
                        } else {
                            begin
                        }
                        val title = if (titleCol >= 0) {
                            cursor.getStringOrEmpty(titleCol).ifBlank { "Untitled event" }
                        } else {
                            "Untitled event"
                        }

                        // canModify is set to true here because access level is not queried on
                        // this path. The id keeps the same "eventId:begin" form as readEvents so
                        // that updateEvent can still parse it.
                        events += ExternalCalendarEvent(
                            id = "$eventId:$begin",
                            calendarId = "",
                            title = title,
                            startMillis = begin,
                            endMillis = end,
                            canModify = true
                        )
                    }
                }
                events
            }
        }
    }

    /**
     * Updates the event row behind an instance, so for a recurring event the new text applies to
     * every instance. Returns true only when at least one row changed. It returns false for an
     * unparsable id, for zero updated rows, or for any exception.
     */
    override suspend fun updateEvent(event: ExternalCalendarEvent): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // event.id is "originalEventId:instanceBeginMillis"
                val originalId = event.id.split(":").firstOrNull()?.toLongOrNull() ?: return@withContext false
                
                val values = ContentValues().apply {
                    put(CalendarContract.Events.TITLE, event.title)
                    put(CalendarContract.Events.DESCRIPTION, event.description)
                    put(CalendarContract.Events.EVENT_LOCATION, event.location)
                }

                // With id "42:1700000000000", originalId is 42, and this becomes the Events
                // content URI with /42 appended. An id without a colon, such as "42", parses the
                // same way.
                val updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, originalId)
                
                var rows = contentResolver.update(updateUri, values, null, null)
                
                // If the id-addressed URI updates nothing, the same values are sent to the table
                // URI with an _ID selection.
                if (rows <= 0) {
                    val whereClause = "${CalendarContract.Events._ID} = ?"
                    val whereArgs = arrayOf(originalId.toString())
                    rows = contentResolver.update(CalendarContract.Events.CONTENT_URI, values, whereClause, whereArgs)
                }
                
                rows > 0
            } catch (e: Exception) {
                // Failures are logged and reported as false instead of thrown.
                Log.e("CalendarRepo", "Update failed", e)
                false
            }
        }
    }

    /**
     * Reads rows from the cursor's current position to its end and appends one event per row.
     * Column indexes are looked up once before the loop, and getColumnIndex returns -1 for an
     * absent column. Every field has a default for that case: empty strings, 0L for start, start
     * for end, null color, and modifiable.
     */
    private fun readEvents(cursor: Cursor, result: MutableList<ExternalCalendarEvent>) {
        val idIndex = cursor.getColumnIndex(CalendarContract.Instances.EVENT_ID)
        val calendarIdIndex = cursor.getColumnIndex(CalendarContract.Instances.CALENDAR_ID)
        val titleIndex = cursor.getColumnIndex(CalendarContract.Instances.TITLE)
        val descriptionIndex = cursor.getColumnIndex(CalendarContract.Instances.DESCRIPTION)
        val locationIndex = cursor.getColumnIndex(CalendarContract.Instances.EVENT_LOCATION)
        val beginIndex = cursor.getColumnIndex(CalendarContract.Instances.BEGIN)
        val endIndex = cursor.getColumnIndex(CalendarContract.Instances.END)
        val allDayIndex = cursor.getColumnIndex(CalendarContract.Instances.ALL_DAY)
        val calendarNameIndex = cursor.getColumnIndex(CalendarContract.Instances.CALENDAR_DISPLAY_NAME)
        val calendarColorIndex = cursor.getColumnIndex(CalendarContract.Instances.CALENDAR_COLOR)
        val accessLevelIndex = cursor.getColumnIndex(CalendarContract.Instances.CALENDAR_ACCESS_LEVEL)

        while (cursor.moveToNext()) {
            val eventId = if (idIndex >= 0) {
                cursor.getLong(idIndex).toString()
            } else {
                ""
            }
            val start = if (beginIndex >= 0) {
                cursor.getLong(beginIndex)
            } else {
                0L
            }
            val end = if (endIndex >= 0) {
                // A missing or non-positive end collapses to start, as in the fallback path of
                // getEvents.
                cursor.getLong(endIndex).takeIf { it > 0L } ?: start
            } else {
                start
            }
            // Use composite ID: originalEventId:instanceBeginMillis
            // This makes every instance from the Instances table unique.
            val uniqueInstanceId = "$eventId:$start"

            val calendarId = if (calendarIdIndex >= 0) cursor.getLong(calendarIdIndex).toString() else ""
            // A null or blank title becomes "Untitled event".
            val title = if (titleIndex >= 0) cursor.getStringOrEmpty(titleIndex).ifBlank { "Untitled event" } else "Untitled event"
            val description = if (descriptionIndex >= 0) cursor.getStringOrEmpty(descriptionIndex) else ""
            val location = if (locationIndex >= 0) cursor.getStringOrEmpty(locationIndex) else ""
            // allDay is true only when the column exists and holds a non-zero value.
            val allDay = allDayIndex >= 0 && cursor.getInt(allDayIndex) != 0
            val calendarName = if (calendarNameIndex >= 0) cursor.getStringOrEmpty(calendarNameIndex) else ""
            // A null color stays null instead of being read as an int, so "no color" stays
            // distinct from the color value 0.
            val calendarColor = if (calendarColorIndex >= 0 && !cursor.isNull(calendarColorIndex)) cursor.getInt(calendarColorIndex) else null
            // Read-only only when the column exists and grants less than contributor access. A
            // missing column means modifiable.
            val canModify = !(accessLevelIndex >= 0 &&
                cursor.getInt(accessLevelIndex) < CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR)

            // Results go into the caller's list. If reading throws partway through, rows already
            // added stay in that list, which is why getEvents clears it before retrying.
            result += ExternalCalendarEvent(
                id = uniqueInstanceId,
                calendarId = calendarId,
                title = title,
                description = description,
                location = location,
                startMillis = start,
                endMillis = end,
                allDay = allDay,
                calendarName = calendarName,
                calendarColor = calendarColor,
                canModify = canModify
            )
        }
    }

    private fun Cursor.getStringOrEmpty(columnIndex: Int): String {
        // An SQL NULL becomes an empty string, and orEmpty covers a null that getString itself may
        // return.
        return if (isNull(columnIndex)) "" else getString(columnIndex).orEmpty()
    }
}
