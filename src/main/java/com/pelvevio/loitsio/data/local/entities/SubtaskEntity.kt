/*
 * Room row for one subtask of a task, removed when the task is deleted.
 */
package com.pelvevio.loitsio.data.local.entities

import androidx.room.Entity
import androidx.room.ForeignKey

/**
 * With this composite key, a task can have at most one subtask at each position.
 */
@Entity(
    tableName = "subtasks",
    primaryKeys = ["taskId", "position"],
    foreignKeys = [ForeignKey(entity = TaskEntity::class, parentColumns = ["id"], childColumns = ["taskId"], onDelete = ForeignKey.CASCADE)],
)
data class SubtaskEntity(
    val taskId: String,
    val position: Int,
    val title: String,
    val completed: Boolean
)
