/*
 * Keeps tasks in memory in three lists held in MutableStateFlows: active, scheduled for a future
 * time, and completed. Only the active and completed lists are exposed to observers. Tasks are
 * first split by their completed flag and by comparing availableAt with the injected clock.
 * Completing a task moves it from the active list to the completed one, and when respawn is set
 * its respawned copy goes through addRespawnedTask, which either schedules it or makes it active
 * at once. Scheduled tasks become active only when refresh or replaceAllTasks runs, because
 * nothing here watches the clock.
 */
package com.pelvevio.loitsio.data.repository

import com.pelvevio.loitsio.data.FakeData
import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.domain.model.respawnedCopy
import com.pelvevio.loitsio.domain.repository.CompletionReward
import com.pelvevio.loitsio.domain.repository.TaskRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class InMemoryTaskRepository(
    initialTasks: List<Task> = FakeData.tasks(System.currentTimeMillis()),
    private val currentTimeMillis: () -> Long = { System.currentTimeMillis() },
) : TaskRepository {
    // Active means not completed and either unscheduled or already due; with the clock at 1000, a
    // task with availableAt 900 lands here and keeps that value.
    private val _tasks = MutableStateFlow(
        initialTasks.filter {
            !it.completed && (it.availableAt == null || it.availableAt <= currentTimeMillis())
        },
    )
    private val _scheduledTasks = MutableStateFlow(
        initialTasks.filter {
            !it.completed && it.availableAt != null && it.availableAt > currentTimeMillis()
        },
    )
    private val _completedTasks = MutableStateFlow(initialTasks.filter(Task::completed))
    override val tasks: StateFlow<List<Task>> = _tasks.asStateFlow()
    override val completedTasks: StateFlow<List<Task>> = _completedTasks.asStateFlow()

    override fun addTask(task: Task) {
        // A task whose id is already active is ignored, so adding twice keeps the first copy.
        _tasks.update { tasks -> if (tasks.any { it.id == task.id }) tasks else tasks + task }
    }

    override fun completeTask(
        taskId: String,
        completedAt: Long,
        earnedXp: Int,
        earnedGems: Int,
    ): Task? {
        // Only active tasks can be completed; a scheduled, completed or unknown id returns null
        // and changes no list.
        val task = _tasks.value.firstOrNull { it.id == taskId } ?: return null
        val completedTask = task.copy(
            completed = true,
            completedAt = completedAt,
            earnedXp = earnedXp,
            earnedGems = earnedGems,
        )
        _tasks.update { tasks -> tasks.filterNot { it.id == taskId } }
        _completedTasks.update { tasks -> tasks + completedTask }
        if (task.respawn) {
            addRespawnedTask(task.respawnedCopy(completedAt = completedAt))
        }
        return completedTask
    }

    override fun completeTasks(
        rewardsByTaskId: Map<String, CompletionReward>,
        completedAt: Long,
    ): List<Task> {
        // Map entries with no matching active task are skipped, and the result follows the active
        // list's order, not the map's.
        val completedTasks = _tasks.value
            .filter { it.id in rewardsByTaskId }
            .map { task ->
                val reward = rewardsByTaskId.getValue(task.id)
                task.copy(
                    completed = true,
                    completedAt = completedAt,
                    earnedXp = reward.earnedXp,
                    earnedGems = reward.earnedGems,
                )
            }
        _tasks.update { tasks -> tasks.filterNot { it.id in rewardsByTaskId } }
        _completedTasks.update { tasks -> tasks + completedTasks }
        completedTasks.filter { it.respawn }.forEach { task ->
            addRespawnedTask(task.respawnedCopy(completedAt = completedAt))
        }
        return completedTasks
    }

    override fun restoreTask(task: Task) {
        _completedTasks.update { tasks -> tasks.filterNot { it.id == task.id } }
        _tasks.update { tasks ->
            if (tasks.any { it.id == task.id }) {
                tasks
            } else {
                // The restored copy is active at once with its rewards zeroed, even if it had a
                // future availableAt. If the id is already active, the existing entry stays, but
                // the completed copy is still removed above.
                tasks + task.copy(
                    availableAt = null,
                    completed = false,
                    completedAt = null,
                    earnedXp = 0,
                    earnedGems = 0,
                )
            }
        }
    }

    override fun updateTask(taskId: String, update: (Task) -> Task) {
        // Only the active list is searched, so an unknown, scheduled or completed id leaves
        // everything unchanged.
        _tasks.update { tasks -> tasks.map { if (it.id == taskId) update(it) else it } }
    }

    override fun deleteTask(taskId: String) {
        _tasks.update { tasks -> tasks.filterNot { it.id == taskId } }
    }

    override fun refresh() {
        val now = currentTimeMillis()
        // With now 2000, scheduled tasks due at 1500 and 2500 give one due task, copied with
        // availableAt cleared; the other stays scheduled.
        val dueScheduledTasks = _scheduledTasks.value
            .filter { it.availableAt != null && it.availableAt <= now }
            .map { task -> task.copy(availableAt = null) }
        if (dueScheduledTasks.isNotEmpty()) {
            _scheduledTasks.update { tasks ->
                tasks.filterNot { task -> dueScheduledTasks.any { it.id == task.id } }
            }
            // A due task whose id is already active is dropped rather than duplicated, yet it has
            // still left the scheduled list.
            _tasks.update { tasks ->
                tasks + dueScheduledTasks.filterNot { due -> tasks.any { it.id == due.id } }
            }
        }
        _tasks.update { it.toList() }
        _completedTasks.update { it.toList() }
    }

    override suspend fun replaceAllTasks(tasks: List<Task>) {
        val now = currentTimeMillis()
        // With now 1000, availableAt 900 becomes active with availableAt null and 1500 becomes
        // scheduled, while completed tasks go to the completed list whatever their availableAt.
        val activeTasks = tasks
            .filterNot { it.completed || (it.availableAt != null && it.availableAt > now) }
            .map { task -> if (task.availableAt != null) task.copy(availableAt = null) else task }
        val scheduledTasks = tasks.filter {
            !it.completed && it.availableAt != null && it.availableAt > now
        }
        val completedTasks = tasks.filter(Task::completed)
        _tasks.value = activeTasks
        _scheduledTasks.value = scheduledTasks
        _completedTasks.value = completedTasks
    }

    private fun addRespawnedTask(task: Task) {
        // A respawned copy dated after now waits in the scheduled list, ignoring duplicate ids;
        // otherwise it goes through addTask with availableAt cleared.
        if (task.availableAt != null && task.availableAt > currentTimeMillis()) {
            _scheduledTasks.update { tasks ->
                if (tasks.any { it.id == task.id }) tasks else tasks + task
            }
        } else {
            addTask(task.copy(availableAt = null))
        }
    }
}
