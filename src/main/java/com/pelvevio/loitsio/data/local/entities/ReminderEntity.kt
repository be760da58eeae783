/*
 * Room row for one timed reminder that belongs to a task, marked as an alarm or not.
 */
package com.pelvevio.loitsio.data.local.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * Deleting a task removes its reminders through the cascade.
 */
@Entity(
    tableName = "reminders",
    foreignKeys = [ForeignKey(entity = TaskEntity::class, parentColumns = ["id"], childColumns = ["taskId"], onDelete = ForeignKey.CASCADE)],
)
data class ReminderEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(index = true) val taskId: String,
    val timeMillis: Long,
    val label: String?,
    val isAlarm: Boolean
)
