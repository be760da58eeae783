/*
 * Declares the task store, which exposes active and completed tasks as StateFlow lists that
 * observers collect. Tasks are changed by adding, updating, deleting, restoring or replacing them
 * all. Completion records a timestamp with XP and gems, either for one task or as CompletionReward
 * values keyed by task id. Only replaceAllTasks suspends.
 */
package com.pelvevio.loitsio.domain.repository

import com.pelvevio.loitsio.domain.model.Task
import kotlinx.coroutines.flow.StateFlow

interface TaskRepository {
    val tasks: StateFlow<List<Task>>
    val completedTasks: StateFlow<List<Task>>

    fun addTask(task: Task)

    fun completeTask(
        taskId: String,
        completedAt: Long,
        earnedXp: Int,
        earnedGems: Int,
    ): Task?

    fun completeTasks(
        rewardsByTaskId: Map<String, CompletionReward>,
        completedAt: Long,
    ): List<Task>

    /**
     * The caller passes a function that maps the stored Task to its replacement.
     */
    fun updateTask(
        taskId: String,
        update: (Task) -> Task,
    )

    fun deleteTask(taskId: String)

    suspend fun replaceAllTasks(tasks: List<Task>)

    fun refresh()

    fun restoreTask(task: Task)
}
