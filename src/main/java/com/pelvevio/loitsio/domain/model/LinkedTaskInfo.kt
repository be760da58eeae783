/*
 * Pairs a task id with its title as one value.
 */
package com.pelvevio.loitsio.domain.model

data class LinkedTaskInfo(
    val taskId: String,
    val title: String
)
