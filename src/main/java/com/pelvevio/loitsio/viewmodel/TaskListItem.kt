/*
 * Holds one task together with its precomputed reward, urgency and display labels, ready for list
 * rendering.
 */
package com.pelvevio.loitsio.viewmodel

import com.pelvevio.loitsio.domain.model.RewardPhase
import com.pelvevio.loitsio.domain.model.Task

data class TaskListItem(
    val task: Task,
    val rewardXp: Int,
    val rewardPhase: RewardPhase,
    val isUrgent: Boolean,
    val dueUrgency: DueUrgency,
    val dueLabel: String,
    val groupLabel: String
)
