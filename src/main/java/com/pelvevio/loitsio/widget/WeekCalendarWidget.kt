/*
 * Builds a home-screen widget that shows the seven days of the week containing today, with the
 * week's first day read from stored settings. provideGlance reads settings once, works out the
 * week bounds, loads calendar data for them, and then hands the loaded values, along with lambdas
 * that reload them, to refreshed before rendering.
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

class WeekCalendarWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val settings = SettingsDataStore.getInstance(context).settingsFlow.first()
        val firstDayOfWeek = settings.firstDayOfWeek
        
        val today = LocalDate.now()
        val currentDayOfWeek = today.dayOfWeek.value // 1 = Mon, 7 = Sun
        
        // Calculate offset to start of week
        // If firstDay is Sunday (0), offset is currentDay % 7 (Sun=0, Mon=1...)
        // If firstDay is Monday (1), offset is currentDay - 1
        val daysToSubtract = if (firstDayOfWeek == 0) {
            // Sunday-start week: Wednesday (3) subtracts 3 to reach Sunday, and Sunday itself (7)
            // subtracts 0.
            if (currentDayOfWeek == 7) 0 else currentDayOfWeek
        } else {
            // Any setting other than 0 gives a Monday-start week, so Wednesday (3) subtracts 2.
            currentDayOfWeek - 1
        }
        
        val startOfWeek = today.minusDays(daysToSubtract.toLong())
        // The range is inclusive: start plus six days covers seven days.
        val endOfWeek = startOfWeek.plusDays(6)
        
        val data = loadCalendarData(context, startOfWeek, endOfWeek)
        
        provideContent {
            val settings = refreshed(settings) { SettingsDataStore.getInstance(context).settingsFlow.first() }
            // The reload reuses the week bounds computed above, so they are not recalculated here.
            val data = refreshed(data) { loadCalendarData(context, startOfWeek, endOfWeek) }
            GlanceTheme {
                WeekCalendarContent(data, startOfWeek, "CURRENT WEEK", settings)
            }
        }
    }
}
