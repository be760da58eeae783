package com.pelvevio.loitsio.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.domain.model.Reminder
import java.text.SimpleDateFormat
import java.util.Date

// Card content of a single reminder row in the task detail dialog: time, optional label,
// and (while the task is open) buttons to toggle alarm/notification and to remove the reminder.
@Composable
fun ColumnScope.ReminderCardContent(
    reminder: Reminder,
    index: Int,
    isCompleted: Boolean,
    reminders: SnapshotStateList<Reminder>,
    triggerHaptic: (Long) -> Unit,
    df: SimpleDateFormat
) {
    Row(
        modifier = Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(
            imageVector = if (reminder.isAlarm) Icons.Default.Alarm else Icons.Default.Notifications,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = if (reminder.isAlarm) Color.Cyan else Color.Gray
        )
        
        // The weight lets the text take the leftover width, keeping the buttons at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = df.format(Date(reminder.timeMillis)), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // Blank labels are hidden, not shown as an empty line.
            if (!reminder.label.isNullOrBlank()) {
                Text(text = reminder.label, color = Color.Gray, fontSize = 11.sp)
            }
        }
        
        // Completed tasks show their reminders read-only.
        if (!isCompleted) {
            // The callback is keyed on reminder as well as index because it writes back a copy of
            // the captured reminder; without that key a stale copy could overwrite newer fields.
            // Assigning by index makes the SnapshotStateList recompose.
            IconButton(onClick = remember(triggerHaptic, reminders, index, reminder) { { 
                triggerHaptic(25); reminders[index] = reminder.copy(isAlarm = !reminder.isAlarm) 
            } }, modifier = Modifier.size(24.dp)) {
                Icon(Icons.Default.Alarm, null, Modifier.size(16.dp), tint = if (reminder.isAlarm) Color.Cyan else Color.Gray.copy(alpha = 0.5f))
            }
            // Removal is by position, so the callback is re-created whenever this row's index
            // changes after an earlier row is removed.
            IconButton(onClick = remember(triggerHaptic, reminders, index) { { triggerHaptic(25); reminders.removeAt(index) } }, modifier = Modifier.size(24.dp)) {
                Icon(Icons.Default.Close, null, Modifier.size(16.dp), tint = Color.Gray)
            }
        }
    }
}
