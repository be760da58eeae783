/*
 * Builds a Glance home-screen widget that lists incomplete tasks due from today onward, plus
 * device calendar events from today through seven days ahead when calendar read permission is
 * granted. provideGlance loads this list on the IO dispatcher before composing. It then passes the
 * list to the content composable through refreshed, together with a lambda that runs loadData
 * again.
 */
package com.pelvevio.loitsio.widget

import androidx.glance.GlanceId
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import com.pelvevio.loitsio.data.local.LoitsioDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UnifiedCalendarWidget : GlanceAppWidget() {
    override suspend fun provideGlance(
        context: android.content.Context,
        id: GlanceId,
    ) {
        val data = loadData(context)
        provideContent {
            GlanceTheme {
                UnifiedCalendarWidgetContent(refreshed(data) { loadData(context) })
            }
        }
    }

    private suspend fun loadData(context: android.content.Context): List<UnifiedWidgetItem> = withContext(Dispatchers.IO) {
        val database = LoitsioDatabase.getInstance(context)
        val taskDao = database.taskDao()
        val allTasks = taskDao.getAllTasksWithSubtasks().asSequence()

        val today = java.time.LocalDate.now()
        val startOfToday = today.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
        // The window ends at 23:59:59 local time on the day seven days after today, so if today is
        // Monday the window runs to the end of next Monday.
        val endOfNextWeek = today.plusDays(7).atTime(23, 59, 59).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()

        // Tasks have only a lower bound, so an incomplete task due beyond the event window is
        // still listed, and tasks without a due date are dropped.
        val upcomingTasks = allTasks.filter { it.task.dueDate != null && it.task.dueDate >= startOfToday && !it.task.completed }.map {
            UnifiedWidgetItem(it.task.id, it.task.title, it.task.dueDate, ItemType.TASK)
        }.toList()

        val hasCalendarPermission = context.checkSelfPermission(android.Manifest.permission.READ_CALENDAR) == android.content.pm.PackageManager.PERMISSION_GRANTED
        
        // Without READ_CALENDAR the event part is empty instead of querying the provider, so the
        // widget then shows only tasks.
        val calendarEvents = if (hasCalendarPermission) {
            val resolver = context.contentResolver
            val repo = com.pelvevio.loitsio.data.repository.AndroidCalendarEventRepository(resolver)
            repo.getEvents(startOfToday, endOfNextWeek).map {
                UnifiedWidgetItem(it.id, it.title, it.startMillis, ItemType.EVENT, it.calendarColor)
            }
        } else {
            emptyList()
        }

        // Items without a time go last
        return@withContext (upcomingTasks + calendarEvents).sortedBy { it.timeMillis ?: Long.MAX_VALUE }
    }
}
