/*
 * Orders tasks by the XP the reward engine would grant each one at the given time, highest first,
 * breaking ties by earliest due date and then by earliest creation time.
 */
package com.pelvevio.loitsio.domain.task

import com.pelvevio.loitsio.domain.model.ChaosState
import com.pelvevio.loitsio.domain.model.StreakState
import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.domain.reward.RewardEngine

class TaskSorter(
    private val rewardEngine: RewardEngine = RewardEngine()
) {
    fun sortByDefaultValue(
        tasks: List<Task>,
        now: Long,
        chaosState: ChaosState = ChaosState(),
        streakState: StreakState = StreakState()
    ): List<Task> {
        // The selector runs on every comparison, so the reward is recalculated repeatedly rather
        // than cached.
        val xpComparator = compareByDescending<Task> { task ->
            rewardEngine.calculateReward(
                task = task,
                now = now,
                chaosState = chaosState,
                streakState = streakState
            ).finalXp
        }

        // Tasks without a due date map to Long.MAX_VALUE, so among equal XP they sort after every
        // dated task.
        val dueComparator = compareBy<Task> { it.dueDate ?: Long.MAX_VALUE }
        val createdComparator = compareBy<Task> { it.createdAt }

        return tasks.sortedWith(xpComparator.then(dueComparator).then(createdComparator))
    }
}
