/*
 * Room query result pairing one task with its subtasks and reminders, matched where their taskId
 * equals the task's id.
 */
package com.pelvevio.loitsio.data.local.entities

import androidx.room.Embedded
import androidx.room.Relation

data class TaskWithSubtasks(
    @Embedded val task: TaskEntity,
    @Relation(parentColumn = "id", entityColumn = "taskId")
    val subtasks: List<SubtaskEntity>,
    @Relation(parentColumn = "id", entityColumn = "taskId")
    val reminders: List<ReminderEntity>,
)
