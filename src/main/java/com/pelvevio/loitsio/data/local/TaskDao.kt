/*
 * Room access to the tasks table and its subtask and reminder child rows. Reads return
 * TaskWithSubtasks relations, either as Flows that re-emit when the queried tables change or as
 * one-shot suspend calls. The multi-row writes go through upsertTaskWithSubtasks, which writes the
 * task row and then replaces its children. markCompletedAndRespawn and replaceAllTasks wrap it
 * with a completion update or a full wipe inside one transaction.
 */
package com.pelvevio.loitsio.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.pelvevio.loitsio.data.local.entities.ReminderEntity
import com.pelvevio.loitsio.data.local.entities.SubtaskEntity
import com.pelvevio.loitsio.data.local.entities.TaskEntity
import com.pelvevio.loitsio.data.local.entities.TaskWithSubtasks
import com.pelvevio.loitsio.data.local.entities.toEntity
import com.pelvevio.loitsio.data.local.entities.toReminderEntities
import com.pelvevio.loitsio.data.local.entities.toSubtaskEntities
import com.pelvevio.loitsio.domain.model.Task
import kotlinx.coroutines.flow.Flow

/**
 * Local task store: tasks are stored together with their subtasks and reminders.
 * [replaceAllTasks] clears all tasks before writing the given ones.
 */
@Dao
interface TaskDao {
    /**
     * Active means completedAt is null; the most recently updated tasks come first.
     */
    @Transaction
    @Query("SELECT * FROM tasks WHERE completedAt IS NULL ORDER BY updatedAt DESC")
    fun observeActiveTasks(): Flow<List<TaskWithSubtasks>>

    @Transaction
    @Query("SELECT * FROM tasks WHERE completedAt IS NOT NULL ORDER BY completedAt DESC")
    fun observeCompletedTasks(): Flow<List<TaskWithSubtasks>>

    /**
     * There is no filter and no ORDER BY, so the row order is not defined.
     */
    @Transaction
    @Query("SELECT * FROM tasks")
    suspend fun getAllTasksWithSubtasks(): List<TaskWithSubtasks>

    @Transaction
    @Query("SELECT * FROM tasks WHERE id = :taskId")
    suspend fun getTask(taskId: String): TaskWithSubtasks?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertTask(task: TaskEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSubtasks(subtasks: List<SubtaskEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertReminders(reminders: List<ReminderEntity>)

    @Query("DELETE FROM subtasks WHERE taskId = :taskId")
    suspend fun deleteSubtasks(taskId: String)

    @Query("DELETE FROM reminders WHERE taskId = :taskId")
    suspend fun deleteReminders(taskId: String)

    @Query("DELETE FROM tasks WHERE id = :taskId") suspend fun deleteTask(taskId: String)
    @Query("DELETE FROM tasks")
    suspend fun deleteAllTasks()

    /**
     * Writes only these columns; an unknown taskId updates nothing.
     */
    @Query("UPDATE tasks SET completedAt = :completedAt, earnedXp = :earnedXp, earnedGems = :earnedGems WHERE id = :taskId")
    suspend fun markCompleted(taskId: String, completedAt: Long, earnedXp: Int, earnedGems: Int)

    /** Activates respawned tasks that are due at [now]; returns the number of updated rows. */
    @Query(
        """
        UPDATE tasks SET phaseIndex = phaseIndex + 1, phaseOrdinal = NULL
        WHERE phaseOrdinal IS NOT NULL AND phaseOrdinal <= :now
        AND phaseIndex + 1 < phaseCount AND retireAt > :now
        """,
    )
    /**
     * Example: phaseIndex 0, phaseCount 3, phaseOrdinal 100, retireAt 200 and now 150 give
     * phaseIndex 1 and a null phaseOrdinal. With phaseIndex 2 the row stays as is, since 3 < 3
     * fails.
     */
    suspend fun activateDueRespawns(now: Long): Int

    /** Completes a task and stores its respawn, if any, in one transaction. */
    @Transaction
    suspend fun markCompletedAndRespawn(
        taskId: String,
        completedAt: Long,
        earnedXp: Int,
        earnedGems: Int,
        respawnedTask: Task?,
    ) {
        markCompleted(taskId, completedAt, earnedXp, earnedGems)
        // Runs after the completion update, so if the upsert throws, both roll back together.
        respawnedTask?.let { upsertTaskWithSubtasks(it) }
    }

    @Transaction
    suspend fun upsertTaskWithSubtasks(task: Task) {
        upsertTask(task.toEntity())
        // Child rows are deleted before the upsert so that subtasks or reminders dropped from the
        // task do not linger, which REPLACE alone would allow.
        deleteSubtasks(task.id)
        upsertSubtasks(task.toSubtaskEntities())
        deleteReminders(task.id)
        upsertReminders(task.toReminderEntities())
    }

    // Clears all tasks and replaces them with the given ones.
    @Transaction
    suspend fun replaceAllTasks(tasks: List<Task>) {
        // Because this runs inside the transaction, a failure while writing any task also rolls
        // back the delete.
        deleteAllTasks()
        tasks.forEach { upsertTaskWithSubtasks(it) }
    }
}
