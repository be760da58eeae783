/*
 * Turns task actions from the UI into changes to the shared MainState flow, the TaskRepository and
 * reminder notifications. A completion, single or batch, follows one path: RewardEngine prices
 * each task, optionally scaled by the current chaos state; a CompletionUndo snapshot is pushed;
 * StreakEngine records the completion; XP, level, gems and celebration fields are written in one
 * state.update; then daily challenges, settings, repository persistence, reminder cancellation,
 * achievements and the widget are updated in turn. Undo pops the shared completionUndoStack
 * last-in-first-out and subtracts the stored amounts, clamped at zero. Creating, cloning, editing
 * and reopening tasks all pass through the repository and then trigger a widget refresh.
 */
package com.pelvevio.loitsio.viewmodel

import androidx.compose.ui.geometry.Offset
import com.pelvevio.loitsio.domain.inventory.ItemBuff
import com.pelvevio.loitsio.domain.inventory.ItemCategory
import com.pelvevio.loitsio.domain.model.ChaosState
import com.pelvevio.loitsio.domain.model.DailyChallengeType
import com.pelvevio.loitsio.domain.model.Reminder
import com.pelvevio.loitsio.domain.model.StreakState
import com.pelvevio.loitsio.domain.model.Subtask
import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.domain.model.TaskRespawnMode
import com.pelvevio.loitsio.domain.progress.LevelEngine
import com.pelvevio.loitsio.domain.repository.CompletionReward
import com.pelvevio.loitsio.domain.repository.TaskRepository
import com.pelvevio.loitsio.domain.reward.RewardEngine
import com.pelvevio.loitsio.domain.streak.StreakEngine
import com.pelvevio.loitsio.domain.task.TaskValidationResult
import com.pelvevio.loitsio.domain.task.TaskValidator
import com.pelvevio.loitsio.service.LoitsioNotificationManager
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Gems do not scale with chaos, streak or batch combo: a single completion earns exactly this
 * amount, a batch earns it times the task count, and distributeRewards gives it to each task in
 * the batch.
 */
private const val GEMS_PER_TASK = 1

/**
 * Single-task and multi-task completion/undo, task creation/clone,
 * subtask editing, and task detail updates.
 */
class TaskActions(
    private val scope: CoroutineScope,
    private val state: MutableStateFlow<MainState>,
    private val taskRepository: TaskRepository,
    private val rewardEngine: RewardEngine,
    private val streakEngine: StreakEngine,
    private val levelEngine: LevelEngine,
    private val taskValidator: TaskValidator,
    private val notificationManager: LoitsioNotificationManager,
    private val completionUndoStack: MutableList<CompletionUndo>,
    private val saveSettings: () -> Unit,
    private val checkAchievements: () -> Unit,
    private val updateChallengeProgress: (DailyChallengeType, Int) -> Unit,
    private val currentChaosState: (Long) -> ChaosState,
    private val triggerWidgetUpdate: () -> Unit,
) {

    /**
     * position is the on-screen point used for the explosion and the floating XP and gem labels.
     * The method returns silently when the id is not among the open tasks, for example after a
     * double tap on a task that is already completed.
     */
    fun completeTask(taskId: String, position: Offset) {
        // A single timestamp is reused for the reward, the overdue check, the streak and the
        // repository write, so all of them agree on when the completion happened.
        val now = System.currentTimeMillis()
        val task = taskRepository.tasks.value.firstOrNull { it.id == taskId } ?: return
        // XP, streak and level are derived from this snapshot. Gems, leveledUpTo and
        // newStreakValue are read from the fresh value inside state.update.
        val s = state.value

        // Compute reward
        val chaosState = if (s.isChaosRewardScalingEnabled) currentChaosState(now) else ChaosState()
        // The streak passed in is the value before this completion, so any streak increase it
        // causes only affects rewards for later tasks.
        val earnedXP =
            rewardEngine.calculateReward(
                task,
                now,
                chaosState,
                StreakState(s.streak),
            ).finalXp
        val earnedGems = GEMS_PER_TASK

        // Snapshot undo
        completionUndoStack.add(
            CompletionUndo(
                tasks = listOf(task),
                earnedXp = earnedXP,
                earnedGems = earnedGems,
                previousStreak = s.streak,
                previousLastCompletionAt = s.lastCompletionAt,
            ),
        )

        // Compute streak
        val equippedUtility = s.getEquippedItem(ItemCategory.UTILITY)
        // Protection applies only when an item is equipped in the UTILITY slot and its buff is
        // StreakProtection. With nothing equipped, the safe call yields null and the check is
        // false.
        val streakProtectionPurchased = equippedUtility?.buff is ItemBuff.StreakProtection

        // The engine receives the old streak and the old last-completion time, and its currentDays
        // and lastCompletionAt replace both in state. This is why the undo snapshot above stores
        // the previous values.
        val streakProgress =
            streakEngine.recordCompletion(s.streak, s.lastCompletionAt, now, streakProtectionPurchased)
        val currentXP = s.xp + earnedXP
        val newLevel = levelEngine.levelForXp(currentXP)
        val oldLevel = s.level
        val oldStreak = s.streak
        // The task counts as overdue only with a due date strictly before now. A null due date
        // gives null, and the comparison with true turns that into false.
        val taskWasOverdue = task.dueDate?.let { it < now } == true
        val leveledUp = newLevel > oldLevel
        // Used for the streak banner and also for the celebration strength. For example, with an
        // old streak of 4 and currentDays of 5, the banner shows 5 and the shake intensity is 12.
        val streakIncreased = streakProgress.currentDays > oldStreak

        // Update state atomically
        state.update { current ->
            current.copy(
                xp = currentXP,
                level = newLevel,
                levelProgress = levelEngine.progressForXp(currentXP),
                streak = streakProgress.currentDays,
                lastCompletionAt = streakProgress.lastCompletionAt,
                gems = current.gems + earnedGems,
                activeExplosionId = taskId,
                explosionPosition = position,
                lastEarnedXP = earnedXP,
                canUndoLastCompletion = true,
                isLevelUpVisible = leveledUp,
                leveledUpTo = if (newLevel > oldLevel) newLevel else current.leveledUpTo,
                floatingXPAmount = earnedXP,
                floatingXPPosition = position,
                floatingGemAmount = earnedGems,
                floatingGemPosition = position,
                isStreakVisible = streakIncreased,
                newStreakValue = if (streakProgress.currentDays > oldStreak) streakProgress.currentDays else current.newStreakValue,
                // Stronger celebration when the level or streak went up
                shakeIntensity = if (!leveledUp && !streakIncreased) 6f else 12f,
                selectedTaskIds = current.selectedTaskIds - taskId,
            )
        }
        // After the state update, so a mastery bonus's extra streak is not overwritten.
        updateChallengeProgress(DailyChallengeType.COMPLETE_TASKS, 1)

        // Only exactly priority 3 counts toward this challenge; priorities 1 and 2 never do.
        if (task.priority == 3) {
            updateChallengeProgress(DailyChallengeType.COMPLETE_PRIORITY_TASKS, 1)
        }

        // Overdue is judged against the due date at completion time, so completing a late task
        // also advances the recovery challenge.
        if (taskWasOverdue) {
            updateChallengeProgress(DailyChallengeType.RECOVER_OVERDUE, 1)
        }

        // Runs after the state update and the challenge callbacks, so the persisted settings come
        // from the updated MainState.
        saveSettings()

        // Clear animation state
        scope.launch {
            // This resets the shake to zero 300 ms later whatever value is current, so a second
            // completion inside that window has its shake cleared by the first job.
            delay(300.milliseconds)
            state.update { it.copy(shakeIntensity = 0f) }
        }

        // Delegate persistence to repository
        taskRepository.completeTask(taskId, now, earnedXP, earnedGems)
        // The reminder is cancelled at completion; undoLastCompletion schedules it again from the
        // snapshot.
        notificationManager.cancelTaskReminder(taskId)
        // The refresh comes after completeTask, so the repository flows reflect the task moving
        // out of the open list.
        taskRepository.refresh()
        checkAchievements()
        triggerWidgetUpdate()
    }

    /**
     * Last-in-first-out: each call reverts the most recent single or batch completion. On an empty
     * stack it does nothing.
     */
    fun undoLastCompletion() {
        val undo = completionUndoStack.removeLastOrNull() ?: return

        // Restore tasks from the undo snapshot
        undo.tasks.forEach { task ->
            taskRepository.restoreTask(task)
            // Restores the reminders cancelled when the tasks were completed, using the task
            // snapshot taken before completion.
            notificationManager.scheduleTaskReminder(task)
        }

        state.update { s ->
            val restoredXP = (s.xp - undo.earnedXp).coerceAtLeast(0)
            val restoredGems = (s.gems - undo.earnedGems).coerceAtLeast(0)

            // Level and progress are recomputed from the restored XP rather than stored, and
            // streak and last-completion time come straight from the snapshot, overwriting any
            // streak change made since.
            s.copy(
                xp = restoredXP,
                level = levelEngine.levelForXp(restoredXP),
                levelProgress = levelEngine.progressForXp(restoredXP),
                streak = undo.previousStreak,
                lastCompletionAt = undo.previousLastCompletionAt,
                gems = restoredGems,
                selectedTaskIds = emptySet(),
                isSelectionMode = false,
                activeExplosionId = null,
                explosionPosition = null,
                lastEarnedXP = null,
                canUndoLastCompletion = completionUndoStack.isNotEmpty(),
                floatingXPAmount = null,
                floatingXPPosition = null,
                isStreakVisible = false,
                shakeIntensity = 0f,
            )
        }
        // As with completion, settings are saved only after the state has been rolled back.
        saveSettings()
        triggerWidgetUpdate()
    }

    /**
     * Returns the new task id, or null when validation fails. The title is checked before the
     * priority, so only the first failing message reaches taskInputError. On failure nothing is
     * persisted and the dialogs stay open.
     */
    fun addTask(
        title: String,
        priority: Int,
        dueDate: Long?,
        expiresAt: Long? = null,
        description: String = "",
        category: String = "General",
        subtaskTitles: List<String>? = null,
        reminders: List<Reminder> = emptyList(),
        reminderOffsetMillis: Long? = null,
        isAlarmEnabled: Boolean = false,
        respawn: Boolean = false,
        respawnMode: TaskRespawnMode = TaskRespawnMode.IMMEDIATE,
        respawnIntervalDays: Int = 1,
    ): String? {
        val titleValidation = taskValidator.validateTitle(title)
        if (titleValidation is TaskValidationResult.Invalid) {
            state.update { it.copy(taskInputError = titleValidation.message) }
            return null
        }

        val priorityValidation = taskValidator.validatePriority(priority)
        if (priorityValidation is TaskValidationResult.Invalid) {
            state.update { it.copy(taskInputError = priorityValidation.message) }
            return null
        }

        // A null list means default placeholders: with defaultSubtasksCount 3 the task gets
        // "Subtask 1" to "Subtask 3", and with 0 or less it gets none. A supplied list is trimmed
        // and blank titles are dropped, so an empty list gives no subtasks.
        val activeSubtasks: List<Subtask> = if (subtaskTitles != null) {
            subtaskTitles
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .map { Subtask(title = it) }
        } else {
            (1..state.value.defaultSubtasksCount).map { Subtask(title = "Subtask $it") }
        }
        // The id is created before the reminders so that each reminder can point at this task.
        val taskId = java.util.UUID.randomUUID().toString()
        // Every incoming reminder gets a fresh id, even one that already had an id, so a clone
        // never shares reminder ids with its source task.
        val finalReminders = reminders.map { r ->
            r.copy(
                id = java.util.UUID.randomUUID().toString(),
                taskId = taskId,
            )
        }
        // Title and description are trimmed, a blank category falls back to "General", and the
        // respawn interval is raised to at least 1, so 0 or -5 becomes 1.
        val task =
            Task(
                id = taskId,
                title = title.trim(),
                description = description.trim(),
                createdAt = System.currentTimeMillis(),
                dueDate = dueDate,
                priority = priority,
                category = category.trim().ifBlank { "General" },
                expiresAt = expiresAt,
                respawn = respawn,
                respawnMode = respawnMode,
                respawnIntervalDays = respawnIntervalDays.coerceAtLeast(1),
                subtasks = activeSubtasks,
                reminders = finalReminders,
                reminderOffsetMillis = reminderOffsetMillis,
                isAlarmEnabled = isAlarmEnabled,
            )
        taskRepository.addTask(task)

        // Scheduling happens only after the task is in the repository.
        notificationManager.scheduleTaskReminder(task)

        // Read before the update below closes the wizard; reading it afterwards would always give
        // false, and the use would never be counted.
        val wasWizardOpen = state.value.isQuestWizardVisible
        state.update { current ->
            current.copy(
                isAddTaskVisible = false,
                isQuestWizardVisible = false,
                taskInputError = null,
                questWizardUses = if (wasWizardOpen) current.questWizardUses + 1 else current.questWizardUses,
            )
        }
        // Only the wizard path changes questWizardUses, so only that path saves settings and
        // rechecks achievements.
        if (wasWizardOpen) {
            saveSettings()
            checkAchievements()
        }
        triggerWidgetUpdate()
        return taskId
    }

    /**
     * The name is based on the number of open tasks: with 4 open tasks it is "New Task 5". Names
     * can repeat once tasks are completed or deleted. The task has priority 1, no due date and the
     * default placeholder subtasks.
     */
    fun addQuickTask() {
        val quickTitle = "New Task ${taskRepository.tasks.value.size + 1}"
        addTask(quickTitle, 1, null)
    }

    /**
     * This goes straight to the repository, not through addTask. The title is not validated, no
     * reminder is scheduled, and dialog state stays unchanged. Due date, reminders and subtask
     * completion are reset.
     */
    fun repeatCompletedTask(task: Task) {
        val now = System.currentTimeMillis()
        // Every field not named here carries over from the source, including title, priority,
        // category, expiresAt, the respawn settings, reminderOffsetMillis and subtask titles.
        val repeated = task.copy(
            id = java.util.UUID.randomUUID().toString(),
            dueDate = null,
            createdAt = now,
            completed = false,
            completedAt = null,
            subtasks = task.subtasks.map { it.copy(completed = false) },
            reminders = emptyList(),
        )
        taskRepository.addTask(repeated)
        triggerWidgetUpdate()
    }

    /**
     * Goes through addTask, so the title and priority are validated again, reminders get new ids,
     * open dialogs close and a reminder is scheduled. The due date is kept, unlike in
     * repeatCompletedTask. Subtasks are rebuilt from their titles alone, so their completion is
     * lost and blank titles are dropped. A source with no subtasks passes an empty list, so the
     * clone gets none rather than the default placeholders.
     */
    fun cloneTask(task: Task) {
        addTask(
            title = task.title,
            priority = task.priority,
            dueDate = task.dueDate,
            expiresAt = task.expiresAt,
            description = task.description,
            category = task.category,
            subtaskTitles = task.subtasks.map { it.title },
            reminders = task.reminders,
            reminderOffsetMillis = task.reminderOffsetMillis,
            isAlarmEnabled = task.isAlarmEnabled,
            respawn = task.respawn,
            respawnMode = task.respawnMode,
            respawnIntervalDays = task.respawnIntervalDays,
        )
    }

    /**
     * An index outside the list leaves the subtasks unchanged, but the update still runs and the
     * widget is still refreshed.
     */
    fun toggleSubtask(taskId: String, subtaskIndex: Int, completed: Boolean) {
        taskRepository.updateTask(taskId) { task ->
            val newSubtasks = task.subtasks.toMutableList()
            if (subtaskIndex in newSubtasks.indices) {
                newSubtasks[subtaskIndex] = newSubtasks[subtaskIndex].copy(completed = completed)
            }
            task.copy(subtasks = newSubtasks)
        }
        triggerWidgetUpdate()
    }

    /**
     * The new title is stored as given: it is neither trimmed nor validated, and blank titles are
     * accepted.
     */
    fun updateSubtaskTitle(taskId: String, subtaskIndex: Int, title: String) {
        taskRepository.updateTask(taskId) { task ->
            val newSubtasks = task.subtasks.toMutableList()
            if (subtaskIndex in newSubtasks.indices) {
                newSubtasks[subtaskIndex] = newSubtasks[subtaskIndex].copy(title = title)
            }
            task.copy(subtasks = newSubtasks)
        }
        triggerWidgetUpdate()
    }

    /**
     * The new subtask is appended at the end, so the indices of existing subtasks stay the same.
     */
    fun addSubtask(taskId: String) {
        taskRepository.updateTask(taskId) { task ->
            task.copy(subtasks = task.subtasks + Subtask(title = "New subtask"))
        }
        triggerWidgetUpdate()
    }

    /**
     * Removing a subtask shifts every later index down by one, so a caller holding indices must
     * re-read them. An out-of-range index removes nothing.
     */
    fun removeSubtask(taskId: String, subtaskIndex: Int) {
        taskRepository.updateTask(taskId) { task ->
            task.copy(subtasks = task.subtasks.filterIndexed { index, _ -> index != subtaskIndex })
        }
        triggerWidgetUpdate()
    }

    /**
     * Uses the same title and priority validation as addTask. Unlike addTask, it keeps reminders
     * that already have ids, assigning new ids only to those with blank ids, and it leaves dialog
     * visibility alone.
     */
    fun updateTaskDetails(
        taskId: String,
        title: String,
        description: String,
        priority: Int,
        dueDate: Long?,
        category: String,
        expiresAt: Long?,
        reminders: List<Reminder>,
        reminderOffsetMillis: Long?,
        isAlarmEnabled: Boolean,
        respawn: Boolean,
        respawnMode: TaskRespawnMode,
        respawnIntervalDays: Int,
    ) {
        val titleValidation = taskValidator.validateTitle(title)
        if (titleValidation is TaskValidationResult.Invalid) {
            state.update { it.copy(taskInputError = titleValidation.message) }
            return
        }

        val priorityValidation = taskValidator.validatePriority(priority)
        if (priorityValidation is TaskValidationResult.Invalid) {
            state.update { it.copy(taskInputError = priorityValidation.message) }
            return
        }

        taskRepository.updateTask(taskId) { task ->
            val finalizedReminders = reminders.map { r ->
                if (r.id.isBlank()) r.copy(id = java.util.UUID.randomUUID().toString(), taskId = taskId) else r
            }
            val updated = task.copy(
                title = title.trim(),
                description = description.trim(),
                dueDate = dueDate,
                priority = priority,
                category = category.trim().ifBlank { "General" },
                expiresAt = expiresAt,
                respawn = respawn,
                respawnMode = respawnMode,
                respawnIntervalDays = respawnIntervalDays.coerceAtLeast(1),
                reminders = finalizedReminders,
                reminderOffsetMillis = reminderOffsetMillis,
                isAlarmEnabled = isAlarmEnabled,
            )
            // The reminder is rescheduled inside the transform, with the updated task, whenever
            // the repository applies it.
            notificationManager.scheduleTaskReminder(updated)
            updated
        }
        // The error is cleared only once both validations pass, so a stale message stays visible
        // after a rejected edit.
        state.update { it.copy(taskInputError = null) }
        triggerWidgetUpdate()
    }

    /** Puts a completed task back among the open ones and takes back the XP and gems it earned. */
    fun reopenTask(taskId: String) {
        // Only completed tasks qualify. The XP and gems are read from this copy before it is
        // restored with zeroed earnings, so a later completion does not carry the old reward.
        val task = taskRepository.completedTasks.value.firstOrNull { it.id == taskId } ?: return
        taskRepository.restoreTask(task.copy(earnedXp = 0, earnedGems = 0))
        // Every undo snapshot containing this task is dropped, even a batch that also held other
        // tasks, so undo cannot restore the task again or subtract its reward a second time. The
        // streak is left as it is.
        completionUndoStack.removeAll { undo -> undo.tasks.any { it.id == taskId } }
        state.update { s ->
            val xp = (s.xp - task.earnedXp).coerceAtLeast(0)
            s.copy(
                xp = xp,
                level = levelEngine.levelForXp(xp),
                levelProgress = levelEngine.progressForXp(xp),
                gems = (s.gems - task.earnedGems).coerceAtLeast(0),
                canUndoLastCompletion = completionUndoStack.isNotEmpty(),
            )
        }
        saveSettings()
        triggerWidgetUpdate()
    }

    /**
     * The reminder is cancelled immediately, while the repository delete and the widget refresh
     * run later in the coroutine, in that order. The undo stack is not touched.
     */
    fun deleteTask(taskId: String) {
        notificationManager.cancelTaskReminder(taskId)
        scope.launch {
            taskRepository.deleteTask(taskId)
            triggerWidgetUpdate()
        }
    }

    fun completeSelectedTasks() {
        // The selection is copied to a set up front, so later changes to the state do not affect
        // which ids this batch uses.
        val selectedIds = state.value.selectedTaskIds.toSet()
        if (selectedIds.isEmpty()) return

        // Selected ids that are no longer open, because they were completed or deleted, are
        // ignored here. If none remain, the selection is simply cleared.
        val tasksToComplete = taskRepository.tasks.value.filter { it.id in selectedIds }
        if (tasksToComplete.isEmpty()) {
            state.update { it.copy(selectedTaskIds = emptySet(), isSelectionMode = false) }
            return
        }

        // A batch celebration has no tap point, so the floating labels later use a fixed
        // Offset(500f, 500f). Unlike the single path, this path also removes the tasks from
        // state.tasks directly.
        val now = System.currentTimeMillis()
        val s = state.value

        // Compute per-task rewards upfront (before atomic apply)
        val baseRewards = tasksToComplete.associate { task ->
            val chaosState = if (s.isChaosRewardScalingEnabled) currentChaosState(now) else ChaosState()
            // Every task is priced with the same timestamp and the same pre-batch streak, so the
            // order within the batch does not change any base reward.
            task.id to rewardEngine.calculateReward(
                task,
                now,
                chaosState,
                StreakState(s.streak),
            ).finalXp
        }

        // Combo bonus: +20% for each additional task in the batch
        val comboMultiplier = 1.0f + (tasksToComplete.size - 1) * 0.2f
        // The sum of the per-task base rewards. For three tasks the multiplier is 1 + 2 × 0.2 =
        // 1.4.
        val totalBaseXp = baseRewards.values.sum()
        // The combined base XP times the multiplier, truncated by toInt. For example, two tasks
        // with base 20 and 30 give 50 × 1.2 = 60.
        val totalEarnedXp = (totalBaseXp * comboMultiplier).toInt()
        // Three tasks give 3 gems; the combo multiplier does not apply to gems.
        val totalEarnedGems = tasksToComplete.size * GEMS_PER_TASK

        // Distribute XP proportionally across tasks
        val rewards = distributeRewards(baseRewards, totalEarnedXp)

        // Compute streak once
        val equippedUtility = s.getEquippedItem(ItemCategory.UTILITY)
        val streakProtectionPurchased = equippedUtility?.buff is ItemBuff.StreakProtection

        // The streak is recorded once for the whole batch, whatever its size.
        val streakProgress =
            streakEngine.recordCompletion(s.streak, s.lastCompletionAt, now, streakProtectionPurchased)
        val currentXP = s.xp + totalEarnedXp
        val newLevel = levelEngine.levelForXp(currentXP)
        val oldStreak = s.streak
        val streakIncreased = streakProgress.currentDays > oldStreak

        // Snapshot undo
        completionUndoStack.add(
            CompletionUndo(
                tasks = tasksToComplete,
                earnedXp = totalEarnedXp,
                earnedGems = totalEarnedGems,
                previousStreak = s.streak,
                previousLastCompletionAt = s.lastCompletionAt,
            ),
        )

        // Records the largest batch completed so far.
        val newMaxBatchCount = maxOf(s.maxBatchCount, tasksToComplete.size)
        // Counts only when the batch covers every open task and there were at least two of them.
        // With 3 open tasks all selected, cleanSlateCount goes up by 1, while completing a lone
        // task never counts.
        val wasLastAll = taskRepository.tasks.value.size > 1 && tasksToComplete.size == taskRepository.tasks.value.size
        val newCleanSlateCount = s.cleanSlateCount + (if (wasLastAll) 1 else 0)

        // Apply all state updates atomically
        state.update { current ->
            current.copy(
                tasks = current.tasks.filter { it.task.id !in selectedIds },
                xp = currentXP,
                level = newLevel,
                levelProgress = levelEngine.progressForXp(currentXP),
                streak = streakProgress.currentDays,
                lastCompletionAt = streakProgress.lastCompletionAt,
                gems = current.gems + totalEarnedGems,
                selectedTaskIds = emptySet(),
                isSelectionMode = false,
                canUndoLastCompletion = true,
                floatingXPAmount = totalEarnedXp,
                floatingXPPosition = Offset(500f, 500f),
                floatingGemAmount = totalEarnedGems,
                floatingGemPosition = Offset(500f, 500f),
                isStreakVisible = streakIncreased,
                newStreakValue = if (streakProgress.currentDays > oldStreak) streakProgress.currentDays else current.newStreakValue,
                shakeIntensity = 8f,
                maxBatchCount = newMaxBatchCount,
                cleanSlateCount = newCleanSlateCount,
            )
        }
        // One CompletionUndo holds the whole batch, so a single undo reverts every task in it
        // together with the combined XP and gems.
        saveSettings()

        // Delegate persistence to repository
        taskRepository.completeTasks(rewards, now)
        // The reward keys are exactly the ids of the completed tasks, so each of them has its
        // reminder cancelled.
        rewards.keys.forEach { notificationManager.cancelTaskReminder(it) }
        taskRepository.refresh()
        checkAchievements()
        triggerWidgetUpdate()

        // Clear animation state
        scope.launch {
            // Performs the same 300 ms shake reset as the single completion, started here after
            // persistence rather than before it.
            delay(300.milliseconds)
            state.update { it.copy(shakeIntensity = 0f) }
        }
    }

    /** Distribute the earned XP proportionally across tasks based on their base rewards. */
    private fun distributeRewards(baseRewards: Map<String, Int>, totalEarnedXp: Int): Map<String, CompletionReward> {
        // Converted to Float so each share below is a fractional ratio rather than integer
        // division.
        val totalBase = baseRewards.values.sum().toFloat()
        // All bases are zero here, so a proportional split would divide by zero. Every task still
        // gets its one gem. totalEarnedXp is then zero as well, because it is derived from this same
        // sum.
        if (totalBase == 0f) {
            return baseRewards.mapValues { CompletionReward(earnedXp = 0, earnedGems = GEMS_PER_TASK) }
        }
        var remaining = totalEarnedXp
        // associate keeps the order of the open-task list, so the last task in that order receives
        // the remainder.
        val entries = baseRewards.entries.toList()
        return entries.mapIndexed { index, (taskId, base) ->
            val portion = if (index == entries.lastIndex) {
                remaining // last task gets remainder to avoid rounding loss
            } else {
                // Each share is truncated. The last entry then takes whatever is left, so the
                // shares always add up exactly to totalEarnedXp. With bases 20 and 30 and 60 XP
                // earned, the first task gets (20/50)×60 = 24 and the last gets 36.
                val share = ((base / totalBase) * totalEarnedXp).toInt()
                // Tracks the XP not yet handed out, which becomes the last task's portion.
                remaining -= share
                share
            }
            // Every task gets GEMS_PER_TASK, so the gems here add up to totalEarnedGems.
            taskId to CompletionReward(earnedXp = portion, earnedGems = GEMS_PER_TASK)
        }.toMap()
    }
}
