/*
 * Converts a Task into a TaskListItem for display at a given moment. It asks RewardEngine for the
 * task's XP and phase under the supplied chaos state and streak, then derives an urgency tier and
 * short due label from the gap between the due date and now. The group label is based only on
 * priority.
 */
package com.pelvevio.loitsio.viewmodel

import com.pelvevio.loitsio.domain.model.ChaosState
import com.pelvevio.loitsio.domain.model.StreakState
import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.domain.reward.RewardEngine
import kotlin.math.abs

class TaskListItemMapper(
    private val rewardEngine: RewardEngine = RewardEngine()
) {
    fun map(
        task: Task,
        now: Long,
        chaosState: ChaosState,
        streakDays: Int
    ): TaskListItem {
        val reward = rewardEngine.calculateReward(
            task = task,
            now = now,
            chaosState = chaosState,
            streakState = StreakState(currentDays = streakDays)
        )

        val dueDate = task.dueDate
        // Overdue tasks and tasks due within a day count as urgent
        val dueSoonOrOverdue = dueDate != null && (dueDate < now || dueDate - now <= DAY_MILLIS)

        return TaskListItem(
            task = task,
            rewardXp = reward.finalXp,
            rewardPhase = reward.phase,
            isUrgent = dueSoonOrOverdue,
            dueUrgency = when {
                // Branches are checked in order. A task due in 30 minutes is RED, one due in 5
                // hours is YELLOW, one due in 2 days is GREEN, and any past due date is OVERDUE.
                dueDate == null -> DueUrgency.NONE
                dueDate < now -> DueUrgency.OVERDUE
                dueDate - now <= HOUR_MILLIS -> DueUrgency.RED
                dueDate - now <= DAY_MILLIS -> DueUrgency.YELLOW
                else -> DueUrgency.GREEN
            },
            dueLabel = dueLabel(task, now),
            groupLabel = "Priority ${task.priority}"
        )
    }

    /**
     * Below one day the gap is shown in whole hours, and otherwise in whole days, rounded down
     * with a minimum of 1. For example, 30 minutes ahead gives "Due 1h", 25 hours late gives
     * "Overdue 1d", and a due date exactly at now counts as "Due 1h".
     */
    private fun dueLabel(task: Task, now: Long): String {
        val dueDate = task.dueDate ?: return "No due date"
        val delta = dueDate - now
        val absolute = abs(delta)
        val label = if (absolute < DAY_MILLIS) {
            "${(absolute / HOUR_MILLIS).coerceAtLeast(1)}h"
        } else {
            "${(absolute / DAY_MILLIS).coerceAtLeast(1)}d"
        }

        return if (delta >= 0L) "Due $label" else "Overdue $label"
    }

    private companion object {
        const val HOUR_MILLIS = 1000L * 60L * 60L
        const val DAY_MILLIS = HOUR_MILLIS * 24L
    }
}
