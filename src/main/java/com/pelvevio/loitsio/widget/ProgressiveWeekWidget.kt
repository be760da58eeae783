/*
 * Renders a seven-day calendar widget around today. Settings and calendar data are loaded once
 * before composition, then passed to WeekCalendarContent with the title PROGRESSIVE WEEK.
 */
package com.pelvevio.loitsio.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import com.pelvevio.loitsio.data.preferences.SettingsDataStore
import java.time.LocalDate
import kotlinx.coroutines.flow.first

class ProgressiveWeekWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val settings = SettingsDataStore.getInstance(context).settingsFlow.first()
        val today = LocalDate.now()
        // The window runs three days either side of today. If today is day 10, startDate is day 7
        // and endDate is day 13.
        val startDate = today.minusDays(3)
        val endDate = today.plusDays(3)
        val data = loadCalendarData(context, startDate, endDate)
        provideContent {
            // Each earlier load is passed to refreshed as its first value, together with a block
            // that repeats the same load over the same date range.
            val settings = refreshed(settings) { SettingsDataStore.getInstance(context).settingsFlow.first() }
            val data = refreshed(data) { loadCalendarData(context, startDate, endDate) }
            GlanceTheme {
                WeekCalendarContent(data, startDate, "PROGRESSIVE WEEK", settings)
            }
        }
    }
}
