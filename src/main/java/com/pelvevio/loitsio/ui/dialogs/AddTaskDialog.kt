/*
 * Collects a new task's fields in a dialog and hands them all to onConfirm in one call. Every
 * field lives in local remembered state, which QuestIdentityStep, QuestRewardStep and
 * QuestChecklistStep read and write through their callbacks, alongside a respawn switch and
 * schedule selector. Nothing is checked here: onConfirm gets the raw values.
 */
package com.pelvevio.loitsio.ui.dialogs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.pelvevio.loitsio.domain.model.Reminder
import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.domain.model.TaskRespawnMode
import com.pelvevio.loitsio.ui.components.HapticType
import com.pelvevio.loitsio.ui.components.PixelButton
import com.pelvevio.loitsio.ui.components.RespawnScheduleSelector
import com.pelvevio.loitsio.ui.components.rememberHapticTrigger
import com.pelvevio.loitsio.ui.screens.QuestChecklistStep
import com.pelvevio.loitsio.ui.screens.QuestIdentityStep
import com.pelvevio.loitsio.ui.screens.QuestRewardStep
import com.pelvevio.loitsio.viewmodel.MainState

/**
 * The add-task form: the quest wizard's three steps on one page, plus respawn. The dialog stays
 * open until the caller hides it, so a title the view model refuses shows state.taskInputError
 * under the title field.
 */
@Composable
fun AddTaskDialog(
    state: MainState,
    completedTasks: List<Task>,
    onDismiss: () -> Unit,
    onConfirm: (
        title: String, priority: Int, dueDate: Long?, expiresAt: Long?, description: String, category: String,
        subtaskTitles: List<String>, reminders: List<Reminder>, reminderOffsetMillis: Long?, isAlarmEnabled: Boolean,
        respawn: Boolean, respawnMode: TaskRespawnMode, respawnIntervalDays: Int
    ) -> Unit
) {
    // The form's values live in remember, so they survive recomposition but start fresh each time
    // the dialog enters composition again. Priority starts at 1 and the respawn interval at 1 day.
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var category by remember { mutableStateOf("General") }
    var priority by remember { mutableIntStateOf(1) }
    var dueDate by remember { mutableStateOf<Long?>(null) }
    var expiresAt by remember { mutableStateOf<Long?>(null) }
    var reminderOffset by remember { mutableStateOf<Long?>(null) }
    var isAlarm by remember { mutableStateOf(false) }
    var respawn by remember { mutableStateOf(false) }
    var respawnMode by remember { mutableStateOf(TaskRespawnMode.IMMEDIATE) }
    var respawnIntervalDays by remember { mutableIntStateOf(1) }
    // Starts with the number of subtasks the settings ask for; the user edits, adds or removes them.
    val subtasks = remember { mutableStateListOf(*Array(state.defaultSubtasksCount.coerceAtLeast(0)) { "Subtask ${it + 1}" }) }
    // haptic is called with 25L on most picks. The reminder offset, the alarm toggle, subtask text
    // edits and respawn schedule changes call none here.
    val haptic = rememberHapticTrigger(state, HapticType.UI)
    // Category suggestions are the eight built-in names plus every category used by active and
    // finished tasks, with duplicates dropped and the result sorted alphabetically. The list is
    // recomputed only when either task list changes.
    val categories = remember(state.tasks, completedTasks) {
        (listOf("General", "Work", "Personal", "Quest", "Health", "Social", "Study", "Hobby") +
            state.tasks.map { it.task.category } + completedTasks.map { it.category }).distinct().sorted()
    }

    // onDismiss also runs on a back press or a tap outside the card, so those paths behave the
    // same as Cancel.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth().fillMaxHeight(0.9f).padding(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF101318)),
            border = BorderStroke(width = 2.dp, color = state.themeColor)
        ) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text("New Task", color = Color.White, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                // weight(1f) gives the scrolling body whatever height the title and button row
                // leave, so those two stay fixed in the card while the steps scroll.
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(18.dp)
                ) {
                    QuestIdentityStep(
                        title = title,
                        onTitleChange = { title = it },
                        description = description,
                        onDescriptionChange = { description = it },
                        category = category,
                        onCategoryChange = { category = it },
                        error = state.taskInputError,
                        existingCategories = categories
                    )
                    QuestRewardStep(
                        priority = priority,
                        onPriorityChange = { haptic(25L); priority = it },
                        dueDate = dueDate,
                        onDueDateChange = { haptic(25L); dueDate = it },
                        expiresAt = expiresAt,
                        onExpiresAtChange = { haptic(25L); expiresAt = it },
                        reminderOffsetMillis = reminderOffset,
                        onReminderOffsetChange = { reminderOffset = it },
                        isAlarmEnabled = isAlarm,
                        onAlarmToggle = { isAlarm = it },
                        onHaptic = haptic
                    )
                    QuestChecklistStep(
                        subtaskTitles = subtasks,
                        onAddSubtask = { haptic(25L); subtasks.add("") },
                        onRemoveSubtask = { index -> haptic(25L); subtasks.removeAt(index) },
                        onSubtaskChange = { index, value -> subtasks[index] = value }
                    )
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text("Respawn after completion", color = Color.White, style = MaterialTheme.typography.titleMedium)
                        Switch(checked = respawn, onCheckedChange = { haptic(25L); respawn = it })
                    }
                    // The schedule selector appears only while respawn is on. Its mode and
                    // interval keep their values while hidden and are passed to onConfirm either
                    // way.
                    if (respawn) {
                        RespawnScheduleSelector(
                            mode = respawnMode,
                            intervalDays = respawnIntervalDays,
                            onModeChange = { respawnMode = it },
                            onIntervalDaysChange = { respawnIntervalDays = it }
                        )
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Cancel gets state but no sound callback, so it gives the vibration tick when
                    // that is enabled and plays no sound; the same holds for Add Task.
                    PixelButton(text = "Cancel", onClick = onDismiss, color = Color(0xFF455A64), state = state)
                    // onConfirm receives a snapshot of the subtasks through toList and an empty
                    // reminders list. The only reminder timing sent is reminderOffset, alongside
                    // the alarm flag.
                    PixelButton(
                        text = "Add Task",
                        onClick = {
                            onConfirm(
                                title, priority, dueDate, expiresAt, description, category, subtasks.toList(), emptyList(),
                                reminderOffset, isAlarm, respawn, respawnMode, respawnIntervalDays
                            )
                        },
                        modifier = Modifier.weight(1f),
                        color = Color(0xFF00C853),
                        state = state
                    )
                }
            }
        }
    }
}
