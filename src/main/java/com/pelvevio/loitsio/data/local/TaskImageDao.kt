package com.pelvevio.loitsio.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.pelvevio.loitsio.data.local.entities.TaskImageEntity

/** Room store for task image metadata. */
@Dao
interface TaskImageDao {
    /**
     * Oldest first; task_images has no position column to order by.
     */
    @Query("SELECT * FROM task_images WHERE taskId = :taskId ORDER BY createdAt ASC")
    suspend fun forTask(taskId: String): List<TaskImageEntity>

    /**
     * The default conflict strategy aborts, so inserting a duplicate key throws.
     */
    @Insert
    suspend fun insert(image: TaskImageEntity)

    @Update
    suspend fun update(image: TaskImageEntity)

    @Delete
    suspend fun delete(image: TaskImageEntity)

    @Query("DELETE FROM task_images WHERE taskId = :taskId")
    suspend fun deleteForTask(taskId: String)
}
