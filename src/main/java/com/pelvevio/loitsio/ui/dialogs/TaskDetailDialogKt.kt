package com.pelvevio.loitsio.ui.dialogs

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.util.SoundManager
import com.pelvevio.loitsio.util.security.EncryptedTaskImageStore
import com.pelvevio.loitsio.viewmodel.MainState
import com.pelvevio.loitsio.viewmodel.MainViewModel
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

// Fills the lazy list body of the task detail dialog: the header fields, the due and expiry rows,
// reminders, the subtask list and linked notes.
private fun LazyListScope.taskDetailContent(
    isCompleted: Boolean,
    state: MainState,
    viewModel: MainViewModel,
    titleText: MutableState<String>,
    categoryText: MutableState<String>,
    descriptionText: MutableState<String>,
    priority: MutableIntState,
    dueDate: MutableState<Long?>,
    isDatePickerVisible: MutableState<Boolean>,
    isTimePickerVisible: MutableState<Boolean>,
    respawn: MutableState<Boolean>,
    taskImages: SnapshotStateList<String>,
    reminders: SnapshotStateList<Long>,
    linkedNotes: List<Pair<String, String?>>,
    taskTimers: SnapshotStateList<Triple<String, Long, Boolean>>,
    isReminderTimePickerVisible: MutableState<Boolean>,
    expiresAt: MutableState<Long?>,
    isExpiresDatePickerVisible: MutableState<Boolean>,
    isExpiresTimePickerVisible: MutableState<Boolean>,
    respawnMode: MutableState<String>,
    respawnIntervalDays: MutableIntState,
    isCategoryMenuExpanded: MutableState<Boolean>,
    existingCategories: List<String>,
    editingImage: MutableState<String?>,
    locale: Locale,
    context: Context,
    task: Task,
    imageStore: EncryptedTaskImageStore,
    triggerHaptic: (Int) -> Unit,
    soundManager: SoundManager,
    scope: CoroutineScope
) {
    // Completed notice banner
    if (isCompleted) {
        // Shown first so a completed task is flagged before any of its read-only fields.
        item { TaskCompletedBanner() }
    }

    // Title
    item { taskDetailTitle(state, titleText, isCompleted) }

    // Description
    item {
        // readOnly keeps the text visible but blocks edits on a completed task; the field grows
        // from 3 to 6 lines before it stops growing.
        OutlinedTextField(
            value = descriptionTextValue(descriptionText),
            onValueChange = remember(descriptionText) { { setDescriptionText(descriptionText, it) } },
            modifier = Modifier.fillMaxWidth(),
            readOnly = isCompleted,
            label = { Text("Description") },
            maxLines = 6,
            minLines = 3
        )
    }

    // Images
    if (taskImages.isNotEmpty()) {
        // The item is only added when there are images, so a task without images gets no empty
        // section.
        item { taskDetailImages(taskImages, imageStore, context, isCompleted, scope, editingImage) }
    }

    // Timers
    item { taskDetailTimers(taskTimers, isCompleted, scope, viewModel, task) }

    // Category
    item { taskDetailCategory(isCompleted, isCategoryMenuExpanded, categoryText, existingCategories, triggerHaptic) }

    // Priority
    item { taskDetailPriority(isCompleted, triggerHaptic, priority) }

    // Respawn
    item { taskDetailRespawn(respawnMode, respawnIntervalDays, isCompleted, respawn) }

    // Due Date & Time
    item {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Text("Due Date", color = Color.White, style = MaterialTheme.typography.titleMedium)
            if (!isCompleted) {
                // The picker chips are left out for a completed task, but any stored due time is
                // still shown below.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    taskDetailDueDateChips(
                        triggerHaptic, dueDate, locale, isDatePickerVisible, isTimePickerVisible
                    )
                }
            }
            // Nothing is shown when no due time is set. HH gives a 24-hour clock, the quoted 'at'
            // is literal text, and the month name follows the locale.
            dueDateValue(dueDate)?.let { ts ->
                val sdf = java.text.SimpleDateFormat("MMM d, yyyy 'at' HH:mm", locale)
                Text("Due: ${sdf.format(java.util.Date(ts))}", color = Color.Gray, fontSize = 12.sp)
            }
        }
    }

    // Reminders
    item { taskDetailReminders(reminders, isCompleted, triggerHaptic, isReminderTimePickerVisible, locale) }

    // Expires At
    item {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Text("Expiration (Auto-vanish)", color = Color.White, style = MaterialTheme.typography.titleMedium)
            if (!isCompleted) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    taskDetailExpiresChips(
                        triggerHaptic, expiresAt, locale, isExpiresDatePickerVisible, isExpiresTimePickerVisible
                    )
                }
            }
            // Same format as the due row. It is omitted when no expiry is set and drawn in orange
            // to stand apart from the due line.
            expiresAtValue(expiresAt)?.let { ts ->
                val sdf = java.text.SimpleDateFormat("MMM d, yyyy 'at' HH:mm", locale)
                Text("Expires: ${sdf.format(java.util.Date(ts))}", color = Color(0xFFFF8A65), fontSize = 12.sp)
            }
        }
    }

    // Subtasks
    item {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Subtasks", color = Color.White, style = MaterialTheme.typography.titleMedium)
            if (!isCompleted) {
                TextButton(onClick = remember(triggerHaptic, soundManager, state, viewModel, task) {
                    { taskDetailAddSubtask(triggerHaptic, soundManager, state, viewModel, task) }
                }) {
                    Text("+ Add", color = Color(0xFFB388FF))
                }
            }
        }
    }

    // Rows are addressed by position. Each row reads task.subtasks[index] from the task passed in
    // at this composition.
    items(task.subtasks.size) { index ->
        val subtask = task.subtasks[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Callbacks take task and index as remember keys. A row that now holds another
            // subtask, or a newer task, gets a fresh lambda instead of one bound to the old index.
            Checkbox(
                checked = subtask.completed,
                onCheckedChange = remember(isCompleted, triggerHaptic, soundManager, state, viewModel, task, index) {
                    { checked ->
                        taskDetailSubtaskToggle(
                            isCompleted, triggerHaptic, soundManager, state, viewModel, task, index, checked
                        )
                    }
                },
                enabled = !isCompleted
            )
            OutlinedTextField(
                value = subtask.title,
                onValueChange = remember(isCompleted, viewModel, task, index) {
                    { value -> taskDetailSubtaskTitleChange(isCompleted, viewModel, task, index, value) }
                },
                modifier = Modifier.weight(1f),
                readOnly = isCompleted,
                singleLine = true
            )
            // For a completed task the delete button is removed entirely, while the checkbox stays
            // visible but disabled.
            if (!isCompleted) {
                IconButton(onClick = remember(triggerHaptic, soundManager, state, viewModel, task, index) {
                    { taskDetailSubtaskDelete(triggerHaptic, soundManager, state, viewModel, task, index) }
                }) {
                    Icon(Icons.Default.Delete, contentDescription = "Remove", tint = Color.Red)
                }
            }
        }
    }

    // Linked notes
    item {
        taskDetailLinkedNotes(linkedNotes, isCompleted, triggerHaptic, soundManager, state, viewModel, task)
    }
}
