/*
 * Defines the Room row for a task and converts between it and the domain Task. Reading goes
 * through TaskWithSubtasks, which joins the task row with its subtask and reminder rows. Writing
 * splits a Task back into a TaskEntity, subtask rows and reminder rows. respawnMode is stored as
 * the enum constant's name, and respawnIntervalDays is clamped to at least 1 in both directions.
 */
package com.pelvevio.loitsio.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.pelvevio.loitsio.domain.model.Reminder
import com.pelvevio.loitsio.domain.model.Subtask
import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.domain.model.TaskRespawnMode

@Entity(tableName = "tasks")
data class TaskEntity(
    @PrimaryKey val id: String,
    val title: String,
    val description: String,
    val createdAt: Long,
    val dueDate: Long?,
    val priority: Int,
    val category: String,
    val expiresAt: Long?,
    val respawn: Boolean,
    val respawnMode: String,
    val respawnIntervalDays: Int,
    val availableAt: Long?,
    val completed: Boolean,
    val completedAt: Long?,
    val earnedXp: Int,
    val earnedGems: Int,
    val reminderOffsetMillis: Long?,
    val isAlarmEnabled: Boolean
)

/**
 * Sorting by position keeps the stored order whatever order the rows arrive in; position is then
 * dropped, and toSubtaskEntities renumbers from 0.
 */
fun TaskWithSubtasks.toDomain():Task{
    return task.toDomain().copy(
        subtasks = subtasks
            .sortedBy { it.position }
            .map { Subtask(title=it.title,completed=it.completed) },
        reminders = reminders.map { it.toDomain() },
    )
}
fun ReminderEntity.toDomain():Reminder{
    return Reminder(
        id=id,
        taskId=taskId,
        timeMillis=timeMillis,
        label=label,
        isAlarm=isAlarm,
    )
}

fun Reminder.toEntity():ReminderEntity{
    return ReminderEntity(
        id=id,
        taskId=taskId,
        timeMillis=timeMillis,
        label=label,
        isAlarm=isAlarm,
    )
}


fun TaskEntity.toDomain():Task{
    return Task(
        id=id,
        title=title,
        description=description,
        createdAt=createdAt,
        dueDate=dueDate,
        priority=priority,
        category=category,
        expiresAt=expiresAt,
        respawn=respawn,
        // Unknown stored modes fall back to IMMEDIATE
        respawnMode=runCatching<TaskRespawnMode>{
            // valueOf throws for any string that does not exactly match a constant name, and
            // runCatching turns that into the default.
            TaskRespawnMode.valueOf(
                respawnMode
            )
        }.getOrDefault(TaskRespawnMode.IMMEDIATE),
        respawnIntervalDays=respawnIntervalDays.coerceAtLeast(1),
        availableAt=availableAt,
        completed=completed,
        completedAt=completedAt,
        earnedXp=earnedXp,
        earnedGems=earnedGems,
        reminderOffsetMillis=reminderOffsetMillis,
        isAlarmEnabled=isAlarmEnabled,
    )
}
/**
 * The unnamed arguments depend on TaskEntity's parameter order; an interval of -3 or 0 is stored
 * as 1.
 */
fun Task.toEntity():TaskEntity{
return TaskEntity(
    id,
    title,
    description,
    createdAt,
    dueDate,
    priority,
    category,
    expiresAt,
    respawn,
    respawnMode=respawnMode.name,
    respawnIntervalDays=respawnIntervalDays.coerceAtLeast(1),
    availableAt,
    completed,
    completedAt,
    earnedXp,
    earnedGems,
    reminderOffsetMillis,
    isAlarmEnabled,
)
}



/**
 * Positions are list indexes, so three subtasks get 0, 1 and 2, which stay unique per task as the
 * composite key requires.
 */
fun Task.toSubtaskEntities(): List<SubtaskEntity> {
    return subtasks.mapIndexed { index, subtask ->
        SubtaskEntity(
            taskId = id,
            position = index,
            title = subtask.title,
            completed = subtask.completed,
        )
    }
}

/**
 * Reminder ids and taskIds are copied unchanged rather than taken from this task.
 */
fun Task.toReminderEntities(): List<ReminderEntity> {
    return reminders.map { reminder -> reminder.toEntity() }
}
