/*
 * Draws a month calendar: a header with month navigation, a sync button and counts, a row of
 * weekday initials, and a grid of day cells marked with coloured dots. CalendarGrid works out how
 * many blank cells come before day 1 from the month's first weekday and the chosen week start. It
 * then lays out rows of seven DayCell slots, giving each slot a day number or null for a blank. A
 * dot shows only whether a date is a key in one of the three maps passed in; the lists themselves
 * are never read. Taps go back to the caller through onDateSelected.
 */
package com.pelvevio.loitsio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.domain.model.ExternalCalendarEvent
import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.util.DateFormatter
import com.pelvevio.loitsio.viewmodel.TaskListItem
import java.time.LocalDate

/**
 * The top bar puts the previous arrow and the sync button on the left, the month title with counts
 * in the middle, and the next arrow on the right; SpaceBetween pushes these three groups apart.
 * The counts are shown as they are passed in, not computed here.
 */
@Composable
fun CalendarHeader(
    currentMonth: LocalDate,
    taskCount: Int,
    eventCount: Int,
    completedCount: Int,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onRefresh: () -> Unit,
    isRefreshing: Boolean = false
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onPrev) {
                Text("◀", color = Color.White, fontSize = 16.sp)
            }
            // isRefreshing only changes the icon tint, gray while refreshing and translucent cyan
            // otherwise; the button is not disabled.
            IconButton(onClick = onRefresh) {
                Icon(
                    Icons.Default.Refresh,
                    contentDescription = "Sync Calendar",
                    tint = if (isRefreshing) Color.Gray else Color.Cyan.copy(alpha = 0.6f),
                    modifier = Modifier.size(20.dp)
                )
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = DateFormatter.formatMonthYear(currentMonth),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            // For example, counts of 3, 2 and 5 show as "3 due / 2 events / 5 done".
            Text(
                text = "$taskCount due / $eventCount events / $completedCount done",
                color = Color.Cyan.copy(alpha = 0.72f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        IconButton(onClick = onNext) {
            Text("▶", color = Color.White, fontSize = 16.sp)
        }
    }
}

/**
 * A firstDayOfWeek of 0 gives Sunday-first initials, while 1 or any other value gives
 * Monday-first; pass CalendarGrid the same value so the day columns line up under these letters.
 */
@Composable
fun CalendarWeekdayHeaders(firstDayOfWeek: Int = 1) {
    val days = when (firstDayOfWeek) {
        0 -> listOf("S", "M", "T", "W", "T", "F", "S") // Sunday
        1 -> listOf("M", "T", "W", "T", "F", "S", "S") // Monday
        else -> listOf("M", "T", "W", "T", "F", "S", "S")
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) gives each initial an equal share of the width, matching the equally weighted
        // DayCells in CalendarGrid.
        days.forEach { day ->
            Text(
                text = day,
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.Center,
                color = Color.Cyan.copy(alpha = 0.7f),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
    }
}

@Composable
fun CalendarGrid(
    month: LocalDate,
    selectedDate: LocalDate?,
    tasksByDate: Map<LocalDate, List<TaskListItem>>,
    externalEventsByDate: Map<LocalDate, List<ExternalCalendarEvent>>,
    completedByDate: Map<LocalDate, List<Task>>,
    onDateSelected: (LocalDate) -> Unit,
    firstDayOfWeek: Int = 1,
    isLandscape: Boolean = false,
) {
    // Resetting to day 1 means any date inside the month gives the same grid.
    val firstOfMonth = LocalDate.of(month.year, month.monthValue, 1)
    val daysInMonth = DateFormatter.daysInMonth(firstOfMonth)
    val dow = DateFormatter.dayOfWeek(firstOfMonth)
    // startOffset is the number of blank cells before day 1. Adding 7 before % 7 keeps the result
    // in 0..6 when dow is smaller than firstDayOfWeek; for example, dow 0 with firstDayOfWeek 1
    // gives (0 - 1 + 7) % 7 = 6 blanks.
    val startOffset = (dow - firstDayOfWeek + 7) % 7
    val totalCells = startOffset + daysInMonth
    // This is ceiling division by 7: an offset of 6 with 31 days gives (37 + 6) / 7 = 6 rows, and
    // an offset of 0 with 28 days gives 4 rows.
    val rows = (totalCells + 6) / 7
    val today = DateFormatter.today()

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        for (row in 0 until rows) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                for (col in 0 until 7) {
                    // Maps each cell to a day of the month. With an offset of 3, row 0 col 3 gives
                    // 0 + 3 - 3 + 1 = 1; results below 1 or above daysInMonth become blank cells.
                    val dayIndex = row * 7 + col - startOffset + 1
                    val day = if (dayIndex in 1..daysInMonth) dayIndex else null
                    val date = day?.let { firstOfMonth.plusDays((it - 1).toLong()) }
                    // Only key presence counts here, so a key that maps to an empty list still
                    // shows a dot.
                    val hasTasks = date != null && tasksByDate.containsKey(date)
                    val hasEvents = date != null && externalEventsByDate.containsKey(date)
                    val hasCompleted = date != null && completedByDate.containsKey(date)
                    val isSelected = date != null && date == selectedDate
                    // A blank cell has a null date, which never equals today, so no null check is
                    // needed.
                    val isToday = date == today
                    // remember is keyed on date and onDateSelected, so the click lambda is reused
                    // across recompositions until one of them changes; landscape mode switches the
                    // cell to its compact layout.
                    DayCell(
                        modifier = Modifier.weight(1f),
                        day = day,
                        hasTasks = hasTasks,
                        hasEvents = hasEvents,
                        hasCompleted = hasCompleted,
                        isSelected = isSelected,
                        isToday = isToday,
                        isCompact = isLandscape,
                        onClick = remember(date, onDateSelected) {
                            {
                                // Empty leading/trailing cells have no date and select nothing
                                date?.let { onDateSelected(it) }
                            }
                        }
                    )
                }
            }
        }
    }
}

@Composable
fun DayCell(
    modifier: Modifier = Modifier,
    day: Int?,
    hasTasks: Boolean,
    hasEvents: Boolean,
    hasCompleted: Boolean,
    isSelected: Boolean,
    isToday: Boolean,
    isCompact: Boolean = false,
    onClick: () -> Unit,
) {
    // A blank still takes its weighted share of the row so later columns stay aligned: it is
    // square normally, or 32dp tall in compact mode.
    if (day == null) {
        if (isCompact) {
            Spacer(modifier = modifier.height(32.dp))
        } else {
            Spacer(modifier = modifier.aspectRatio(1f))
        }
        return
    }

    // Compact cells use a fixed 36dp height instead of a square shape, along with smaller dots,
    // padding and text.
    val dotSize = if (isCompact) 3.dp else 4.dp
    val baseModifier = if (isCompact) {
        modifier.height(36.dp)
    } else {
        modifier.aspectRatio(1f)
    }

    // Padding comes before the selection background, border and clickable, so the highlight and
    // the touch area are inset by 1 or 2dp inside the cell.
    Box(
        modifier = baseModifier
            .padding(if (isCompact) 1.dp else 2.dp)
            .then(
                if (isSelected) Modifier
                    .background(Color.Cyan.copy(alpha = 0.25f), MaterialTheme.shapes.small)
                    .border(1.dp, Color.Cyan, MaterialTheme.shapes.small)
                else Modifier
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = day.toString(),
                color = when {
                    isSelected -> Color.Black
                    isToday -> Color.Cyan
                    else -> Color.White
                },
                fontSize = if (isCompact) 11.sp else 13.sp,
                fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal,
            )
            // The dot row appears only when at least one flag is set. Dots go in a fixed order:
            // gold for tasks, purple for events, green for completed. All of them turn black on a
            // selected cell.
            if (hasTasks || hasEvents || hasCompleted) {
                Spacer(modifier = Modifier.height(if (isCompact) 1.dp else 2.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(if (isCompact) 2.dp else 3.dp), verticalAlignment = Alignment.Top) {
                    if (hasTasks) {
                        Box(
                            modifier = Modifier
                                .size(dotSize)
                                .background(
                                    if (isSelected) Color.Black else Color(0xFFFFD700),
                                    MaterialTheme.shapes.small
                                )
                        )
                    }
                    if (hasEvents) {
                        Box(
                            modifier = Modifier
                                .size(dotSize)
                                .background(
                                    if (isSelected) Color.Black else Color(0xFFB388FF),
                                    MaterialTheme.shapes.small
                                )
                        )
                    }
                    if (hasCompleted) {
                        Box(
                            modifier = Modifier
                                .size(dotSize)
                                .background(
                                    if (isSelected) Color.Black else Color(0xFF8DFF8A),
                                    MaterialTheme.shapes.small
                                )
                        )
                    }
                }
            }
        }
    }
}
