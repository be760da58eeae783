package com.pelvevio.loitsio.widget

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import com.pelvevio.loitsio.data.local.LoitsioDatabase
import com.pelvevio.loitsio.data.local.entities.TaskWithSubtasks
import com.pelvevio.loitsio.data.repository.AndroidCalendarEventRepository
import com.pelvevio.loitsio.domain.model.ExternalCalendarEvent
import com.pelvevio.loitsio.util.DateFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What the widget day card lists for the day that holds [dateMillis]. */
object WidgetDataLoader {
    /** Open tasks due on that day, the ones the calendar widgets mark on it. */
    suspend fun loadTasks(context: Context, dateMillis: Long): List<TaskWithSubtasks> {
        val day = DateFormatter.fromEpochMillis(dateMillis)!!
        return loadCalendarTasks(context, day, day)
    }

    /** Device calendar events of that day; none without READ_CALENDAR. */
    suspend fun loadEvents(context: Context, dateMillis: Long): List<ExternalCalendarEvent> {
        if (context.checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) return emptyList()
        val day = DateFormatter.fromEpochMillis(dateMillis)!!
        val start = DateFormatter.toEpochMillis(day)
        val end = DateFormatter.toEpochMillis(day.plusDays(1))
        return withContext(Dispatchers.IO) { AndroidCalendarEventRepository(context.contentResolver).getEvents(start, end) }
    }
}
