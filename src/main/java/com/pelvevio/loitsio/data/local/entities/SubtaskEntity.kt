package com.pelvevio.loitsio.data.local.entities

/**
 * Has no id field of its own; subtasks carry taskId and position instead.
 */
data class SubtaskEntity(
    val taskId: String,
    val position: Int,
    val title: String,
    val completed: Boolean
)
