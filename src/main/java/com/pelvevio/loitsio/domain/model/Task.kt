package com.pelvevio.loitsio.domain.model

/**
 * Task model (pure domain).
 */
data class Task(
    val id: String,
    val title: String,
    val description: String = "",
    val createdAt: Long,
    val dueDate: Long?,
    val priority: Int,
    val category: String = "General",
    val expiresAt: Long? = null,
    val respawn: Boolean = false,
    val respawnMode: TaskRespawnMode = TaskRespawnMode.IMMEDIATE,
    val respawnIntervalDays: Int = 1,
    val availableAt: Long? = null,
    val completed: Boolean = false,
    val completedAt: Long? = null,
    val earnedXp: Int = 0,
    val earnedGems: Int = 0,
    val subtasks: List<Subtask> = emptyList(),
    val reminders: List<Reminder> = emptyList(),
    val reminderOffsetMillis: Long? = null,
    val isAlarmEnabled: Boolean = false

)
