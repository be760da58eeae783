/*
 * Turns a task list into a ChaosState of overdue task count and summed overdue days, then scales
 * that state to a visual intensity between 0 and 1.
 */
package com.pelvevio.loitsio.domain.chaos

import com.pelvevio.loitsio.domain.model.ChaosState
import com.pelvevio.loitsio.domain.model.Task

class ChaosEngine {
    fun calculateChaosState(tasks: List<Task>, now: Long): ChaosState {
        val overdue = tasks.filter { !it.completed && it.dueDate != null && it.dueDate < now }
        val totalOverdueDays = overdue.sumOf { task ->
            val dueDate = task.dueDate ?: return@sumOf 0.0
            (now - dueDate).toDouble() / DAY_MILLIS
        }
        return ChaosState(overdueTaskCount = overdue.size, totalOverdueDays = totalOverdueDays)
    }

    fun visualIntensity(chaosState: ChaosState): Float {
        val countPressure = chaosState.overdueTaskCount / HIGH_CHAOS_TASK_COUNT
        val daysPressure = chaosState.totalOverdueDays / HIGH_CHAOS_OVERDUE_DAYS
        // Whichever pressure is larger wins: 4 overdue tasks totalling 45 days give 0.5 and 1.5,
        // so the result is clamped to 1.
        return maxOf(countPressure, daysPressure).toFloat().coerceIn(0f, 1f)
    }

    private companion object {
        const val DAY_MILLIS = 86_400_000L
        const val HIGH_CHAOS_TASK_COUNT = 8.0
        const val HIGH_CHAOS_OVERDUE_DAYS = 30.0
    }
}
