/*
 * Builds a home-screen widget that lists up to ten open tasks that are top priority or due within
 * two days. provideGlance loads that list once on the IO dispatcher before composing. It then
 * passes the list and a reload lambda to refreshed, whose result goes to NextTasksWidgetContent.
 */
package com.pelvevio.loitsio.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import com.pelvevio.loitsio.data.local.LoitsioDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NextTasksWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val data = loadData(context)
        provideContent {
            GlanceTheme { NextTasksWidgetContent(refreshed(data) { loadData(context) }) }
        }
    }

    private suspend fun loadData(context: Context): List<NextWidgetItem> =
        withContext(Dispatchers.IO) {
            val dao = LoitsioDatabase.getInstance(context).taskDao()
            // All tasks are loaded and then filtered in memory. sortedBy needs every remaining
            // item before take(10) keeps the soonest ten, and tasks with no due date sort last
            // through Long.MAX_VALUE.
            val all = dao.getAllTasksWithSubtasks()
            // 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms ahead; only this upper bound is checked, so
            // overdue tasks also pass.
            val dueCutoff = System.currentTimeMillis() + 2L * 24 * 60 * 60 * 1000
            // Open tasks that are high priority or due within the next two days, soonest first
            all.asSequence()
                .filter { !it.task.completed }
                .filter { it.task.priority == 3 || (it.task.dueDate != null && it.task.dueDate <= dueCutoff) }
                .sortedBy { it.task.dueDate ?: Long.MAX_VALUE }
                .take(10)
                .map { t -> NextWidgetItem(t.task.id, t.task.title, t.task.dueDate, t.task.priority) }
                .toList()
        }
}
