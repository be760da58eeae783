/*
 * A three-step dialog collects a new quest's title, description, category, priority, due and
 * expiry dates, reminder offset, alarm flag and subtask titles, then hands them to onCreateQuest.
 * Every form value lives in remembered Compose state, so it survives recomposition and moving
 * between steps but starts fresh whenever the dialog re-enters composition. One step counter is
 * shared by the header, the stepper, the step bodies and the action row. The stepper and the
 * Back/Next buttons write the counter, and the scrolling area renders only the body for the
 * current step.
 */
package com.pelvevio.loitsio.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.pelvevio.loitsio.domain.model.Reminder
import com.pelvevio.loitsio.ui.components.HapticType
import com.pelvevio.loitsio.ui.components.rememberHapticTrigger
import com.pelvevio.loitsio.viewmodel.MainState

@Composable
fun QuestWizardDialog(
    state: MainState,
    onDismiss: () -> Unit,
    onCreateQuest: (String, Int, Long?, Long?, String, String, List<String>, List<Reminder>, Long?, Boolean) -> Unit,
    onSoundEffect: (String) -> Unit
) {
    // Read from state on each recomposition and shown only by the identity step, so an error stays
    // out of view while the user is on a later step.
    val taskInputError = state.taskInputError
    // 0 shows identity and 1 shows reward; any other value falls to the else branch and shows the
    // checklist, so a stepper target above 1 still renders something.
    var step by remember { mutableIntStateOf(0) }
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var category by remember { mutableStateOf("Quest") }
    var priority by remember { mutableIntStateOf(3) }
    // The due date starts prefilled from endOfDayMillis(1), while the expiry starts as null; both
    // stay nullable and are passed on unchanged.
    var dueDate by remember { mutableStateOf<Long?>(endOfDayMillis(1)) }
    var expiresAt by remember { mutableStateOf<Long?>(null) }

    // State for reminders configuration
    val reminders = remember { mutableStateListOf<Reminder>() }
    // This single offset is the reminder choice the reward step edits, and it goes to
    // onCreateQuest as its own argument next to the reminders list.
    var selectedReminderOffset by remember { mutableStateOf<Long?>(null) }
    var useAlarm by remember { mutableStateOf(false) }

    // The list is seeded with three starter titles. Entries added through the add button begin as
    // empty strings and reach onCreateQuest unchanged.
    val subtaskInputs = remember {
        mutableStateListOf(
            "Define victory condition",
            "Break into first action",
            "Review reward"
        )
    }
    // Every call site in this dialog passes the same 25 ms duration.
    val haptic = rememberHapticTrigger(state, HapticType.UI)

    // Recomputed only when state.tasks changes. Categories already used by tasks are merged with
    // the built-in names, deduplicated and sorted, so two "Work" tasks plus the default "Work"
    // yield one "Work" entry.
    val categories = remember(state.tasks) {
        (state.tasks.map { it.task.category } + listOf("Quest", "General", "Work", "Personal", "Health", "Social", "Study", "Hobby"))
            .distinct()
            .sorted()
    }

    // Dismissal from outside the dialog calls onDismiss directly with no haptic, unlike the
    // header's close action.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.9f)
                .padding(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF101318)),
            border = BorderStroke(width = 2.dp, color = Color(0xFFFFD54F))
        ) {
            Column(
                modifier = Modifier
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Fires the haptic first, then asks the caller to close.
                WizardHeader(
                    step = step,
                    onDismiss = {
                        haptic(25L)
                        onDismiss()
                    }
                )

                // Lets the user jump straight to any step, skipping the Back/Next clamping.
                WizardStepper(
                    step = step,
                    onStepSelected = { targetStep ->
                        haptic(25L)
                        onSoundEffect("click")
                        step = targetStep
                    }
                )

                // weight(1f) lets this list take only the height left between the stepper and the
                // action row, so the actions stay visible on long steps.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    when (step) {
                        0 -> item {
                            QuestIdentityStep(
                                title = title,
                                onTitleChange = { title = it },
                                description = description,
                                onDescriptionChange = { description = it },
                                category = category,
                                onCategoryChange = { category = it },
                                error = taskInputError,
                                existingCategories = categories
                            )
                        }

                        1 -> item {
                            QuestRewardStep(
                                priority = priority,
                                onPriorityChange = { haptic(25L); priority = it },
                                dueDate = dueDate,
                                onDueDateChange = { haptic(25L); dueDate = it },
                                expiresAt = expiresAt,
                                onExpiresAtChange = { haptic(25L); expiresAt = it },
                                reminderOffsetMillis = selectedReminderOffset,
                                onReminderOffsetChange = { haptic(25L); selectedReminderOffset = it },
                                isAlarmEnabled = useAlarm,
                                onAlarmToggle = { haptic(25L); useAlarm = it },
                                onHaptic = haptic
                            )
                        }

                        else -> item {
                            // Edits and removals address entries by position, and the snapshot
                            // list recomposes each row when its text changes.
                            QuestChecklistStep(
                                subtaskTitles = subtaskInputs,
                                onAddSubtask = { haptic(25L); subtaskInputs.add("") },
                                onRemoveSubtask = { index ->
                                    haptic(25L)
                                    subtaskInputs.removeAt(index)
                                },
                                onSubtaskChange = { index, value ->
                                    subtaskInputs[index] = value
                                }
                            )
                        }
                    }
                }

                // Back clamps at 0 and Next at LAST_STEP, so from step 0 Back keeps step at 0.
                // Create copies both lists with toList, so later edits in the dialog do not change
                // the lists already handed to the callback.
                WizardActions(
                    step = step,
                    onBack = {
                        onSoundEffect("click")
                        step = (step - 1).coerceAtLeast(0)
                    },
                    onNext = {
                        onSoundEffect("click")
                        step = (step + 1).coerceAtMost(LAST_STEP)
                    },
                    onCreate = {
                        onCreateQuest(
                            title,
                            priority,
                            dueDate,
                            expiresAt,
                            description,
                            category,
                            subtaskInputs.toList(),
                            reminders.toList(),
                            selectedReminderOffset,
                            useAlarm
                        )
                    },
                    state = state,
                    onSoundEffect = onSoundEffect
                )
            }
        }
    }
}
