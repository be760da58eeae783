/*
 * Draws two home-screen widget calendars with Glance, a grid for the current month and a strip of
 * seven days, and loads the task titles they display. loadCalendarTasks filters the database's
 * open tasks by due date on the IO dispatcher, and loadCalendarData groups their titles into
 * CalendarWidgetData.itemsByDate keyed by LocalDate. Both layouts only read that map, so it must
 * be loaded before they are composed. Every day cell looks up its date, draws markers through
 * DayContentIndicator in the mode set in SettingsData, and opens WidgetClickActivity with the date
 * as epoch millis under "selected_date".
 */
package com.pelvevio.loitsio.widget

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import com.pelvevio.loitsio.data.local.LoitsioDatabase
import com.pelvevio.loitsio.data.local.entities.TaskWithSubtasks
import com.pelvevio.loitsio.data.preferences.SettingsData
import com.pelvevio.loitsio.util.DateFormatter
import com.pelvevio.loitsio.viewmodel.WidgetDisplayMode
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Month calendar content shared by the calendar widgets.
 */
@Composable
fun MonthCalendarContent(
    data: CalendarWidgetData,
    settings: SettingsData
) {
    // The grid always shows the month containing today, whatever date range the data was loaded
    // for.
    val today = LocalDate.now()
    val monthStart = DateFormatter.startOfMonth(today)
    val daysInMonth = DateFormatter.daysInMonth(monthStart)
    val firstDayOfWeekOffset = DateFormatter.dayOfWeek(monthStart) // 1 (Mon) to 7 (Sun)
    val context = LocalContext.current

    // Adjust offset based on user preference
    val offset = if (settings.firstDayOfWeek == 0) {
        // firstDayOfWeek 0 gives a Sunday-first grid, where Sunday (7) maps to 0 leading blanks
        // and Monday (1) to 1. Otherwise the grid is Monday-first and a Sunday start gives 6
        // blanks, so the offset is always 0 to 6.
        if (firstDayOfWeekOffset == 7) 0 else firstDayOfWeekOffset
    } else {
        firstDayOfWeekOffset - 1
    }

    // The label order must match the offset branch above, or the day numbers would sit under the
    // wrong weekday letters.
    val daysLabels = if (settings.firstDayOfWeek == 0) {
        listOf("S", "M", "T", "W", "T", "F", "S")
    } else {
        listOf("M", "T", "W", "T", "F", "S", "S")
    }

    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = settings.widgetOpacity))
            .padding(8.dp)
    ) {
        // The month's enum name is used as is, so the title reads in English capitals, such as
        // "MARCH" followed by the year.
        Text(
            text = "${today.month.name} ${today.year}",
            style = TextStyle(fontWeight = FontWeight.Bold, color = ColorProvider(Color.Cyan, Color.Cyan), fontSize = 12.sp),
            modifier = GlanceModifier.padding(bottom = 4.dp)
        )

        // Weekday header row
        Row(modifier = GlanceModifier.fillMaxWidth()) {
            daysLabels.forEach { label ->
                Text(
                    text = label,
                    modifier = GlanceModifier.defaultWeight(),
                    style = TextStyle(
                        color = ColorProvider(Color.Cyan.copy(alpha = 0.5f), Color.Cyan.copy(alpha = 0.5f)),
                        fontSize = 9.sp,
                        textAlign = TextAlign.Center
                    )
                )
            }
        }

        // Rows are the ceiling of slots over 7. For example, 31 days with offset 6 give 37 slots
        // and (37+6)/7 = 6 rows, while 28 days with offset 0 give exactly 4 rows.
        val totalSlots = daysInMonth + offset
        val rows = (totalSlots + 6) / 7

        repeat(rows) { rowIdx ->
            Row(modifier = GlanceModifier.fillMaxWidth().defaultWeight()) {
                repeat(7) { colIdx ->
                    val dayNum = rowIdx * 7 + colIdx - offset + 1
                    if (dayNum in 1..daysInMonth) {
                        val date = monthStart.plusDays((dayNum - 1).toLong())
                        // A date missing from the map gets an empty list, so its cell shows only
                        // the number.
                        val items = data.itemsByDate[date] ?: emptyList()
                        val isToday = date == today
                        
                        val cellModifier = GlanceModifier
                            .defaultWeight()
                            .fillMaxHeight()
                            .padding(1.dp)
                            .let { 
                                // In the month grid today is marked only by the text colour. The
                                // faint cell background appears only when the grid setting is on.
                                if (settings.widgetGridEnabled) {
                                    it.background(Color.White.copy(alpha = 0.05f))
                                } else it
                            }

                        // A separate Intent is built for each cell so that each one carries its
                        // own date. NEW_TASK is set because the activity is started from outside
                        // an existing activity task.
                        val intent = Intent(context, WidgetClickActivity::class.java).apply {
                            putExtra("selected_date", DateFormatter.toEpochMillis(date))
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }

                        Box(
                            modifier = cellModifier
                                .clickable(actionStartActivity(intent)),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                val dayColor = if (isToday) Color.Cyan else Color.White
                                Text(
                                    text = dayNum.toString(),
                                    style = TextStyle(
                                        color = ColorProvider(dayColor, dayColor),
                                        fontSize = 10.sp,
                                        fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal
                                    )
                                )
                                
                                // Show the item indicator only for days that have items
                                if (items.isNotEmpty()) {
                                    DayContentIndicator(items, settings.widgetDisplayMode)
                                }
                            }
                        }
                    } else {
                        // The weighted Spacer takes the same width as a day cell, which keeps the
                        // columns lined up under the header letters.
                        Spacer(modifier = GlanceModifier.defaultWeight())
                    }
                }
            }
        }
    }
}

/**
 * Draws a day's item markers. Dots mode shows at most 3 dots, Text mode at most 2 single-line
 * titles, and Both mode shows 3 smaller dots above the first title. With 5 items, Dots shows 3, so
 * the count beyond 3 is not visible.
 */
@Composable
private fun DayContentIndicator(items: List<String>, mode: WidgetDisplayMode) {
    when (mode) {
        WidgetDisplayMode.Dots -> {
            // Classic dots - 3 items max
            Row {
                items.take(3).forEach { _ ->
                    Box(
                        modifier = GlanceModifier
                            .size(3.dp)
                            .padding(horizontal = 1.dp)
                            .background(ColorProvider(Color.Cyan, Color.Cyan))
                    ) {}
                }
            }
        }
        WidgetDisplayMode.Text -> {
            // Up to two item titles
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Each title is cut to one line at 6sp, so long titles are clipped rather than
                // wrapping in the cell.
                items.take(2).forEach { itemName ->
                    Text(
                        text = itemName,
                        style = TextStyle(color = ColorProvider(Color.Cyan.copy(0.7f), Color.Cyan.copy(0.7f)), fontSize = 6.sp),
                        maxLines = 1
                    )
                }
            }
        }
        WidgetDisplayMode.Both -> {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Row {
                    items.take(3).forEach { _ ->
                        Box(modifier = GlanceModifier.size(2.dp).padding(horizontal = 1.dp).background(ColorProvider(Color.Cyan, Color.Cyan))) {}
                    }
                }
                // Both callers pass only non-empty lists, and firstOrNull also lets an empty list
                // draw just the dots.
                items.firstOrNull()?.let { 
                    Text(text = it, style = TextStyle(color = ColorProvider(Color.Cyan.copy(0.7f), Color.Cyan.copy(0.7f)), fontSize = 5.sp), maxLines = 1)
                }
            }
        }
    }
}

/**
 * Week view content shared by the calendar widgets.
 */
@Composable
fun WeekCalendarContent(
    data: CalendarWidgetData,
    startDate: LocalDate,
    title: String,
    settings: SettingsData
) {
    // The seven cells are startDate through startDate plus 6, whatever weekday startDate falls on,
    // and the caller supplies the title.
    val today = LocalDate.now()
    val context = LocalContext.current
    
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = settings.widgetOpacity))
            .padding(8.dp)
    ) {
        Text(
            text = title,
            style = TextStyle(fontWeight = FontWeight.Bold, color = ColorProvider(Color.Cyan, Color.Cyan), fontSize = 11.sp),
            modifier = GlanceModifier.padding(bottom = 8.dp)
        )

        Row(modifier = GlanceModifier.fillMaxWidth().defaultWeight()) {
            repeat(7) { dayOffset ->
                val date = startDate.plusDays(dayOffset.toLong())
                val isToday = date == today
                val items = data.itemsByDate[date] ?: emptyList()
                
                // The order of checks matters: today's cell gets the cyan tint even when the grid
                // background is enabled.
                val bgColor = when {
                    isToday -> Color.Cyan.copy(alpha = 0.2f)
                    settings.widgetGridEnabled -> Color.White.copy(alpha = 0.05f)
                    else -> Color.Transparent
                }

                val cellModifier = GlanceModifier
                    .defaultWeight()
                    .fillMaxHeight()
                    .padding(2.dp)
                    .background(bgColor)
                
                val intent = Intent(context, WidgetClickActivity::class.java).apply {
                    putExtra("selected_date", DateFormatter.toEpochMillis(date))
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }

                Box(
                    modifier = cellModifier.clickable(actionStartActivity(intent)),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        val labelColor = if (isToday) Color.Cyan else Color.Gray
                        val dayColor = if (isToday) Color.Cyan else Color.White
                        // Takes the first letter of the English enum name, so Tuesday and Thursday
                        // both show "T" and Saturday and Sunday both show "S".
                        Text(
                            text = date.dayOfWeek.name.take(1),
                            style = TextStyle(color = ColorProvider(labelColor, labelColor), fontSize = 8.sp)
                        )
                        Text(
                            text = date.dayOfMonth.toString(),
                            style = TextStyle(color = ColorProvider(dayColor, dayColor), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        )
                        
                        if (items.isNotEmpty()) {
                            DayContentIndicator(items, settings.widgetDisplayMode)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Loads open tasks due between [start] and [end] (inclusive) and groups their titles by due date.
 */
suspend fun loadCalendarData(context: Context, start: LocalDate, end: LocalDate): CalendarWidgetData {
    // The database read and the grouping run on the IO dispatcher, so callers can invoke this from
    // any coroutine.
    return withContext(Dispatchers.IO) {
        val filtered = loadCalendarTasks(context, start, end)

        // groupBy keeps the database order of tasks within each day, and that order decides which
        // titles the indicators show first.
        val grouped = filtered.groupBy { 
            // The filter already removed tasks without a due date. Keys are LocalDate
            // values, matching the itemsByDate lookups in the widgets.
            DateFormatter.fromEpochMillis(it.task.dueDate!!)!!
        }

        // Only titles are kept. Dates with no matching task are absent from the map, and the
        // widgets treat them as empty.
        CalendarWidgetData(
            itemsByDate = grouped.mapValues { entry -> entry.value.map { it.task.title } }
        )
    }
}

/** Open tasks due between [start] and [end] (inclusive); the day card lists the same ones. */
internal suspend fun loadCalendarTasks(context: Context, start: LocalDate, end: LocalDate): List<TaskWithSubtasks> =
    withContext(Dispatchers.IO) {
        // Every task with its subtasks is read, and the date and completion filtering happens in
        // memory afterwards.
        val db = LoitsioDatabase.getInstance(context)
        val allTasks = db.taskDao().getAllTasksWithSubtasks()
        
        val startEpoch = DateFormatter.toEpochMillis(start)
        // The upper bound is the start of the day after end and is exclusive. With start and end
        // both the 10th, the window runs from the 10th's start up to, but not including, the
        // 11th's start, so the whole 10th is included.
        val endEpoch = DateFormatter.toEpochMillis(end.plusDays(1))

        allTasks.filter { 
            // The null check comes first so the range comparisons only see real due dates.
            // Completed tasks are dropped, so marking a task done removes it from the widgets.
            it.task.dueDate != null && it.task.dueDate >= startEpoch && it.task.dueDate < endEpoch && !it.task.completed
        }
    }
