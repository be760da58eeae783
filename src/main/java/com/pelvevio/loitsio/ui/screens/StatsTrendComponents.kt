/*
 * Draws two seven-day bar charts from completed tasks: one counts tasks per day, and the other
 * sums a caller-chosen number per day. Both functions build the same window of dates ending today.
 * Each task goes into a day by turning its completedAt millis into a date through DateFormatter.
 * Every bar is scaled against the busiest day, so the tallest bar fills its track. Nothing is
 * remembered between calls, so every recomposition recomputes the window and the totals.
 */
package com.pelvevio.loitsio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.util.DateFormatter

import java.time.LocalDate
import java.time.format.DateTimeFormatter

@Composable
internal fun CompletionBarRow(completedTasks: List<Task>) {
    val today = DateFormatter.today()
    // Offsets 0..6 map to today minus 6 through today, so the list runs oldest first and the
    // rightmost column is always today.
    val last7Days = (0..6).map { offset -> today.minusDays((6 - offset).toLong()) }
    // Each day scans the whole task list, so this makes seven passes. Tasks completed outside the
    // window match no date and are ignored.
    val counts = last7Days.map { date -> completedTasks.count { DateFormatter.fromEpochMillis(it.completedAt) == date } }
    // The floor of 1 prevents dividing by zero when the week is empty, and every bar then has zero
    // height. Example: with a busiest day of 4, a day with 2 tasks gets a 60dp bar.
    val maxCount = counts.maxOrNull()?.coerceAtLeast(1) ?: 1
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        counts.forEachIndexed { index, count ->
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The fixed 120dp translucent track stays visible even when the day's count is
                // zero. The bar inside it is aligned to the bottom, so it grows upward.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(120.dp)
                        .background(Color.White.copy(alpha = 0.08f), MaterialTheme.shapes.small),
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height((120f * (count.toFloat() / maxCount)).dp)
                            .align(Alignment.BottomCenter)
                            .background(Color.Cyan, MaterialTheme.shapes.small),
                    )
                }
                // Pattern "E" gives the abbreviated weekday name in the default locale.
                Text(
                    last7Days[index].format(DateTimeFormatter.ofPattern("E")),
                    modifier = Modifier.padding(top = 4.dp),
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 8.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

@Composable
internal fun RewardTrendRow(
    completedTasks: List<Task>,
    valueSelector: (Task) -> Int,
    barColor: Color,
    suffix: String,
) {
    val today = DateFormatter.today()
    val last7Days = (0..6).map { offset -> today.minusDays((6 - offset).toLong()) }
    // valueSelector decides what each task contributes, and sumOf adds those amounts for the tasks
    // finished on that date.
    val values = last7Days.map { date ->
        completedTasks.filter { DateFormatter.fromEpochMillis(it.completedAt) == date }.sumOf(valueSelector)
    }
    // This uses the same floor of 1 as the count chart. Example: for daily values 10 and 40, the
    // day with 10 gets 86 × 10 / 40 = 21.5dp.
    val maxValue = values.maxOrNull()?.coerceAtLeast(1) ?: 1
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        values.forEachIndexed { index, value ->
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The value label sits above its bar. A day whose total is not positive shows a
                // dim "-" instead of a number with the suffix.
                Text(
                    text = if (value > 0) "$value$suffix" else "-",
                    color = if (value > 0) barColor else Color.White.copy(alpha = 0.35f),
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
                Spacer(modifier = Modifier.height(4.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(86.dp)
                        .background(Color.White.copy(alpha = 0.08f), MaterialTheme.shapes.small),
                ) {
                    // The bar height is proportional within the 86dp track, which is shorter than
                    // the count chart's track because the value label takes space above it.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height((86f * (value.toFloat() / maxValue)).dp)
                            .align(Alignment.BottomCenter)
                            .background(barColor, MaterialTheme.shapes.small),
                    )
                }
                Text(
                    last7Days[index].format(DateTimeFormatter.ofPattern("E")),
                    modifier = Modifier.padding(top = 4.dp),
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 8.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
