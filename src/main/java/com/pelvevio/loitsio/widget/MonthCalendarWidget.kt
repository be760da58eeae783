/*
 * Builds the month calendar widget's content: provideGlance reads settings once from
 * SettingsDataStore and loads item data for the month containing today, then composes
 * MonthCalendarContent inside GlanceTheme. Each value is passed to refreshed as a starting point,
 * along with a lambda that reads it again.
 */
package com.pelvevio.loitsio.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import com.pelvevio.loitsio.data.preferences.SettingsDataStore
import com.pelvevio.loitsio.util.DateFormatter
import java.time.LocalDate
import kotlinx.coroutines.flow.first

/**
 * Glance AppWidget that displays a monthly calendar view.
 */
class MonthCalendarWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val dataStore = SettingsDataStore.getInstance(context)
        val settings = dataStore.settingsFlow.first()

        // Calculate the current month range
        val today = LocalDate.now()
        // Both bounds are fixed per provideGlance call, so the reload lambda keeps using this
        // month's range.
        val monthStart = DateFormatter.startOfMonth(today)
        val monthEnd = DateFormatter.endOfMonth(today)

        val calendarData = loadCalendarData(context, monthStart, monthEnd)

        provideContent {
            val settings = refreshed(settings) { dataStore.settingsFlow.first() }
            val calendarData = refreshed(calendarData) { loadCalendarData(context, monthStart, monthEnd) }
            GlanceTheme {
                MonthCalendarContent(
                    data = calendarData,
                    settings = settings
                )
            }
        }
    }
}
