/*
 * Mirrors Room task rows into two eagerly shared StateFlows of domain tasks and turns each
 * mutating call into a coroutine launched on the injected scope. Most mutators look up the task in
 * the in-memory active list, so they act only on what the flow has already emitted, and they
 * return before the database write runs. Completing a task with respawn set passes a respawned
 * copy to the same DAO call, then clones the task's timers onto that copy and reports it through
 * onRespawnCreated. Importing replaces all rows and reports still-pending tasks through the same
 * callback.
 */
package com.pelvevio.loitsio.data.repository

import com.pelvevio.loitsio.data.local.TaskDao
import com.pelvevio.loitsio.data.local.TaskTimerDao
import com.pelvevio.loitsio.data.local.entities.toDomain
import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.domain.model.respawnedCopy
import com.pelvevio.loitsio.domain.repository.CompletionReward
import com.pelvevio.loitsio.domain.repository.TaskRepository
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Task repository backed by Room that exposes active and completed tasks as StateFlows.
 */
class RoomTaskRepository(
    private val taskDao: TaskDao,
    private val taskTimerDao: TaskTimerDao,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val onRespawnCreated: (Task) -> Unit = {},
) : TaskRepository {
    // Runs once per instance on the scope with the current wall-clock time; it is not awaited, so
    // it may finish after the flows below have started emitting.
    init {
        scope.launch {
            taskDao.activateDueRespawns(System.currentTimeMillis())
        }
    }

    // Starts collecting at construction and holds an empty list until Room's first emission, so
    // lookups by id find nothing before then.
    override val tasks: StateFlow<List<Task>> =
        taskDao.observeActiveTasks()
            .map { tasks -> tasks.map { it.toDomain() } }
            .stateIn(scope, SharingStarted.Eagerly, emptyList())

    override val completedTasks: StateFlow<List<Task>> =
        taskDao.observeCompletedTasks()
            .map { tasks -> tasks.map { it.toDomain() } }
            .stateIn(scope, SharingStarted.Eagerly, emptyList())

    override fun addTask(task: Task) {
        scope.launch {
            taskDao.upsertTaskWithSubtasks(
                task.copy(
                    completed = false,
                    completedAt = null,
                ),
            )
        }
    }

    // Returns null when the id is not in the active list, otherwise a completed copy built from
    // the arguments, before the write has happened.
    override fun completeTask(taskId: String, completedAt: Long, earnedXp: Int, earnedGems: Int): Task? {
        val task = tasks.value.firstOrNull { it.id == taskId } ?: return null
        scope.launch {
            // The respawned copy is built from the snapshot taken at call time, so edits made
            // after the call are not carried into it.
            val respawn = if (task.respawn) task.respawnedCopy(completedAt = completedAt) else null
            taskDao.markCompletedAndRespawn(taskId, completedAt, earnedXp, earnedGems, respawn)
            if (respawn != null) {
                // Runs only after markCompletedAndRespawn returns, so the respawned row is stored
                // before timers are copied onto its id.
                copyTimers(task.id, respawn.id)
                onRespawnCreated(respawn)
            }
        }
        return task.copy(completed = true, completedAt = completedAt, earnedXp = earnedXp, earnedGems = earnedGems)
    }

    override fun completeTasks(rewardsByTaskId: Map<String, CompletionReward>, completedAt: Long): List<Task> {
        // Ids missing from the active list are dropped silently: rewards for ids a and b, where
        // only a is active, return one task and write only a.
        if (rewardsByTaskId.isEmpty()) return emptyList()
        val updatedTasks = tasks.value
            .filter { it.id in rewardsByTaskId.keys }
            .map { task ->
                val reward = rewardsByTaskId.getValue(task.id)
                task.copy(
                    completed = true,
                    completedAt = completedAt,
                    earnedXp = reward.earnedXp,
                    earnedGems = reward.earnedGems,
                )
            }
        if (updatedTasks.isEmpty()) return emptyList()
        // One coroutine handles every task in turn with a separate DAO call each, so a failure
        // midway leaves earlier tasks written and later ones not.
        scope.launch {
            updatedTasks.forEach { completedTask ->
                val respawn = if (completedTask.respawn) completedTask.respawnedCopy(completedAt = completedAt) else null
                taskDao.markCompletedAndRespawn(
                    taskId = completedTask.id,
                    completedAt = completedAt,
                    earnedXp = completedTask.earnedXp,
                    earnedGems = completedTask.earnedGems,
                    respawnedTask = respawn,
                )
                if (respawn != null) {
                    copyTimers(completedTask.id, respawn.id)
                    onRespawnCreated(respawn)
                }
            }
        }
        return updatedTasks
    }

    // Clearing availableAt as well as the completion fields sends the task back through addTask's
    // upsert with no pending availability time.
    override fun restoreTask(task: Task) {
        addTask(
            task.copy(
                availableAt = null,
                completed = false,
                completedAt = null,
            ),
        )
    }

    override fun updateTask(taskId: String, update: Task.() -> Task) {
        // Unknown or not-yet-loaded ids are ignored, and the update lambda runs later inside the
        // coroutine on this snapshot.
        val task = tasks.value.firstOrNull { it.id == taskId } ?: return
        scope.launch { taskDao.upsertTaskWithSubtasks(task.update()) }
    }

    override fun deleteTask(taskId: String) {
        scope.launch { taskDao.deleteTask(taskId) }
    }

    // Has no work to do, because the StateFlows already follow the DAO's observed queries.
    override fun refresh() = Unit

    // Unlike the other mutators this suspends until the replacement, the activation call and the
    // callbacks have all finished.
    override suspend fun replaceAllTasks(tasks: List<Task>) {
        withContext(Dispatchers.IO) {
            taskDao.replaceAllTasks(tasks)
            // Runs after the replacement so it sees the imported rows; the callback filter below
            // reads the input list, not the rows as they stand after this call.
            taskDao.activateDueRespawns(System.currentTimeMillis())
            // Report imported tasks that are still waiting to become available.
            tasks.filter { task -> !task.completed && task.availableAt != null }
                .forEach { respawned -> onRespawnCreated(respawned) }
        }
    }

    // Each copy gets a new id and is reset to stopped with no startedAt, so the
    // respawned task does not inherit a running timer. It is called after markCompletedAndRespawn
    // has stored the target task.
    private suspend fun copyTimers(sourceTaskId: String, targetTaskId: String) {
        taskTimerDao.forTask(sourceTaskId).forEach { timer ->
            taskTimerDao.insert(
                timer.copy(
                    id = UUID.randomUUID().toString(),
                    taskId = targetTaskId,
                    startedAt = null,
                    isRunning = false,
                ),
            )
        }
    }
}
