package com.pelvevio.loitsio.data.local.entities

/**
 * The label may be null, so a reminder can have no text.
 */
data class ReminderEntity(
    val id: String,
    val taskId: String,
    val timeMillis: Long,
    val label: String?,
    val isAlarm: Boolean
)
