/*
 * Room access to task timer rows: it reads all timers of a task, inserts or updates whole
 * entities, and deletes one timer by id.
 */
package com.pelvevio.loitsio.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.pelvevio.loitsio.data.local.entities.TaskTimerEntity

/** Room store for task timers. */
@Dao
interface TaskTimerDao {
    @Query("SELECT * FROM task_timers WHERE taskId = :taskId")
    suspend fun forTask(taskId: String): List<TaskTimerEntity>

    /**
     * The default conflict strategy aborts on an existing primary key.
     */
    @Insert
    suspend fun insert(timer: TaskTimerEntity)

    @Update
    suspend fun update(timer: TaskTimerEntity)

    @Query("DELETE FROM task_timers WHERE id = :timerId")
    suspend fun delete(timerId: String)
}
