package com.pelvevio.loitsio.data.local.entities

/**
 * Only createdAt among the time fields is non-null; dueDate, expiresAt, availableAt, completedAt
 * and reminderOffsetMillis need null checks before arithmetic.
 */
data class TaskEntity(
    val id: String,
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
