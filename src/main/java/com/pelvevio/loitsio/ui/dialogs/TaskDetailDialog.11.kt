package com.pelvevio.loitsio.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.domain.model.Note
import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.domain.model.TaskRespawnMode
import com.pelvevio.loitsio.util.SoundManager
import com.pelvevio.loitsio.viewmodel.MainState
import com.pelvevio.loitsio.viewmodel.MainViewModel
import java.time.LocalDateTime
import java.time.ZoneId

@Composable
private fun NoteRow(
    triggerHaptic: (Long) -> Unit,
    soundManager: SoundManager,
    state: MainState,
    viewModel: MainViewModel,
    note: Note
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(10.dp), 
        horizontalArrangement = Arrangement.SpaceBetween, 
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 lets the text take the remaining width, so the arrow button stays at the end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(note.title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // Blank content is not shown, and long content is cut to two lines.
            if (note.content.isNotBlank()) Text(note.content, color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp, maxLines = 2)
        }
        
        // The note is a key, so the click always opens the editor for the note currently shown in
        // this row.
        val onClick = remember(triggerHaptic, soundManager, state, viewModel, note) {
            {
                triggerHaptic(25)
                soundManager.playSound("click", state.isSoundEnabled)
                viewModel.showEditNoteDialog(note.id)
            }
        }

        IconButton(
            onClick = onClick
        ) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Color.White.copy(alpha = 0.4f), modifier = Modifier.size(16.dp))
        }
    }
}

/**
 * This click uses a 40 ms haptic, longer than the 25 ms used on other clicks here.
 */
private fun addLinkedNote(triggerHaptic: (Long) -> Unit, soundManager: SoundManager, state: MainState, viewModel: MainViewModel, task: Task) {
    triggerHaptic(40)
    soundManager.playSound("click", state.isSoundEnabled)
    viewModel.createNewNoteLinkedToTask(task.id)
}

private fun playSelectedSound(soundManager: SoundManager, state: MainState, it: String) {
    soundManager.playSound(it, state.isSoundEnabled)
}

/**
 * toList passes a separate list, so later edits to the reminders state list do not alter what was
 * handed to the view model.
 */
private fun saveTaskDetails(viewModel: MainViewModel, task: Task, reminders: SnapshotStateList<Long>, titleTextDelegate: MutableState<String>, descriptionTextDelegate: MutableState<String>, priorityDelegate: MutableIntState, dueDateDelegate: MutableState<Long?>, categoryTextDelegate: MutableState<String>, expiresAtDelegate: MutableState<Long?>, reminderOffsetMillisDelegate: MutableState<Long?>, isAlarmEnabledDelegate: MutableState<Boolean>, respawnDelegate: MutableState<Boolean>, respawnModeDelegate: MutableState<TaskRespawnMode>, respawnIntervalDaysDelegate: MutableIntState) {
    viewModel.updateTaskDetails(
        task.id, 
        titleText(titleTextDelegate), 
        descriptionText(descriptionTextDelegate), 
        priority(priorityDelegate), 
        dueDate(dueDateDelegate), 
        categoryText(categoryTextDelegate), 
        expiresAt(expiresAtDelegate), 
        reminders.toList(), 
        reminderOffsetMillis(reminderOffsetMillisDelegate), 
        isAlarmEnabled(isAlarmEnabledDelegate),
        respawn(respawnDelegate),
        respawnMode(respawnModeDelegate),
        respawnIntervalDays(respawnIntervalDaysDelegate)
    )
    // The detail dialog closes only after the update call returns, so the edited values are read
    // while the dialog state still exists.
    viewModel.hideTaskDetail()
}

private fun playSaveSound(soundManager: SoundManager, state: MainState, it: String) {
    soundManager.playSound(it, state.isSoundEnabled)
}

private fun playDismissSound(soundManager: SoundManager, state: MainState, it: String) {
    soundManager.playSound(it, state.isSoundEnabled)
}

@Composable
fun DatePickerConfirmButton(triggerHaptic: (Long) -> Unit, datePickerState: DatePickerState, dueDateDelegate: MutableState<Long?>, isDatePickerVisibleDelegate: MutableState<Boolean>, isTimePickerVisibleDelegate: MutableState<Boolean>) {
    // The lambda is remembered so recompositions reuse it; it is rebuilt only when the haptic
    // callback, picker state or due-date holder changes.
    val onClick = remember(triggerHaptic, datePickerState, dueDateDelegate) {
        {
            triggerHaptic(25)
            // An empty selection falls back to the current moment, so confirming always produces a
            // due date.
            val selectedDate = datePickerState.selectedDateMillis ?: System.currentTimeMillis()
            val currentDue = dueDate(dueDateDelegate)
            // Keep the existing time of day; without a due date, default to the end of the selected day.
            if (currentDue != null) {
                // The hour, minute, second and nano of the old due date carry over; an old 14:30
                // due date moved to another day stays at 14:30 on that day.
                val oldCal = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(currentDue), ZoneId.systemDefault())
                val newCal = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(selectedDate), ZoneId.systemDefault())
                    .withHour(oldCal.hour)
                    .withMinute(oldCal.minute)
                    .withSecond(oldCal.second)
                    .withNano(oldCal.nano)
                setDueDate(dueDateDelegate, newCal.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
            } else {
                // This is the last instant of the selected day in the system zone; toEpochMilli
                // drops the sub-millisecond part, so the stored time ends in .999.
                val eod = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(selectedDate), ZoneId.systemDefault())
                    .withHour(23)
                    .withMinute(59)
                    .withSecond(59)
                    .withNano(999999999)
                setDueDate(dueDateDelegate, eod.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
            }
            // The date picker closes before the time picker opens, so this button always leads on
            // to picking a time.
            setDatePickerVisible(isDatePickerVisibleDelegate, false)
            setTimePickerVisible(isTimePickerVisibleDelegate, true)
        }
    }
    TextButton(onClick) { Text("SIGUIENTE") }
}
