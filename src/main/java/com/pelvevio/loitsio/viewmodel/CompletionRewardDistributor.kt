package com.pelvevio.loitsio.viewmodel

import com.pelvevio.loitsio.domain.repository.CompletionReward

/**
 * Distributes total task XP across tasks in proportion to their base rewards, truncated to
 * integers. The last task receives the remainder so the sum exactly matches the total earned XP.
 */
internal fun distributeRewards(
    baseRewardsByTaskId: Map<String, Int>,
    totalEarnedXp: Int,
    gemsPerTask: Int
): Map<String, CompletionReward> {
    if (baseRewardsByTaskId.isEmpty()) return emptyMap()

    // At least 1 avoids division by zero when all base rewards are 0; the last task then gets all
    // the XP.
    val baseTotal = baseRewardsByTaskId.values.sum().coerceAtLeast(1)
    var assignedXp = 0

    // Map key order decides which task takes the remainder.
    val taskIds = baseRewardsByTaskId.keys.toList()

    return taskIds.mapIndexed { index, taskId ->
        val xp = if (index == taskIds.lastIndex) {
            // Bases 1,1,1 with 10 XP give 3,3,4.
            totalEarnedXp - assignedXp
        } else {
            ((baseRewardsByTaskId.getValue(taskId).toDouble() / baseTotal) * totalEarnedXp).toInt()
        }
        assignedXp += xp
        taskId to CompletionReward(earnedXp = xp, earnedGems = gemsPerTask)
    }.toMap()
}
