package com.pelvevio.loitsio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.util.DateFormatter

/**
 * Summary tiles, three to a row. Plain rows rather than a lazy grid, because the grid sits inside
 * the stats LazyColumn.
 */
@Composable
internal fun StatsSummaryGrid(items: List<StatsSummary>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { summary ->
                    Surface(
                        modifier = Modifier.weight(1f),
                        color = Color.Black.copy(alpha = 0.72f),
                        shape = MaterialTheme.shapes.small
                    ) {
                        Column(modifier = Modifier.padding(10.dp)) {
                            Text(summary.title, color = Color.White.copy(alpha = 0.6f), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                            Text(summary.value, color = summary.tint, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
                        }
                    }
                }
                // Keeps the tiles of a short last row at the same width as the rows above.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * One category with its completed count and a bar scaled against the largest category.
 */
@Composable
internal fun CategoryMasteryRow(category: String, count: Int, maxCount: Int) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(category.uppercase(), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            Text("$count", color = Color(0xFF8DFF8A), fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp)
                .height(6.dp)
                .background(Color.White.copy(alpha = 0.1f), MaterialTheme.shapes.small)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(count.toFloat() / maxCount.coerceAtLeast(1))
                    .fillMaxHeight()
                    .background(Color(0xFF8DFF8A), MaterialTheme.shapes.small)
            )
        }
    }
}

private fun completedOn(task: Task): String =
    DateFormatter.fromEpochMillis(task.completedAt)?.let(DateFormatter::formatMedium) ?: "-"

/**
 * A completed task in the history list: title, category, completion date and what it paid.
 */
@Composable
internal fun HistoryRow(task: Task, onClick: (Task) -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable { onClick(task) },
        color = Color.Black.copy(alpha = 0.6f),
        shape = MaterialTheme.shapes.small
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(task.title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("${task.category} · ${completedOn(task)}", color = Color.White.copy(alpha = 0.5f), fontSize = 10.sp)
            }
            Text("+${task.earnedXp} XP  +${task.earnedGems} G", color = Color(0xFF4DDCFF), fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Details of a completed task, with the choice to repeat it as a new task.
 */
@Composable
internal fun CompletedTaskHistoryDialog(task: Task, onDismiss: () -> Unit, onRepeat: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onRepeat) { Text("REPEAT") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("CLOSE") } },
        title = { Text(task.title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (task.description.isNotBlank()) Text(task.description)
                Text("Category: ${task.category}")
                Text("Priority: ${task.priority}")
                Text("Completed: ${completedOn(task)}")
                Text("Earned: ${task.earnedXp} XP, ${task.earnedGems} gems")
            }
        }
    )
}
