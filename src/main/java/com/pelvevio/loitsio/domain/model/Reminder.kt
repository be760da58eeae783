/*
 * Holds one reminder for a task by its id, with an optional label and an alarm flag.
 */
package com.pelvevio.loitsio.domain.model

data class Reminder(
    val id: String,
    val taskId: String,
    val timeMillis: Long,
    val label: String? = null,
    val isAlarm: Boolean = false
)
