/*
 * Decides when a new day's challenges are due, draws them at random from a fixed pool, and
 * advances their progress. shouldGenerate compares calendar days in the device's time zone, and
 * generate builds a fresh list. updateProgress returns a new list of copies and leaves the given
 * list unchanged.
 */
package com.pelvevio.loitsio.domain.model

class DailyChallengeEngine {

    fun shouldGenerate(lastGeneratedAt: Long): Boolean {
        // Zero means nothing has been generated yet.
        if (lastGeneratedAt == 0L) return true
        val lastDate = java.time.LocalDateTime.ofInstant(
            java.time.Instant.ofEpochMilli(lastGeneratedAt),
            java.time.ZoneId.systemDefault()
        ).toLocalDate()
        val today = java.time.LocalDate.now(java.time.ZoneId.systemDefault())
        // Only the dates are compared, so a run at 23:59 followed by one at 00:01 the next day
        // returns true, while a second run later the same day returns false.
        return lastDate.isBefore(today)
    }

    fun generate(): List<DailyChallenge> {
        val pool = listOf(
            DailyChallenge("tasks_3", "Complete 3 quests", DailyChallengeType.COMPLETE_TASKS, 3, gemReward = 10),
            DailyChallenge("priority_1", "Complete a Priority 3 quest", DailyChallengeType.COMPLETE_PRIORITY_TASKS, 1, gemReward = 15),
            DailyChallenge("focus_20", "Deep focus for 20 minutes", DailyChallengeType.FOCUS_MINUTES, 20, gemReward = 10),
            DailyChallenge("recover_1", "Recover an overdue quest", DailyChallengeType.RECOVER_OVERDUE, 1, gemReward = 15),
            DailyChallenge("tasks_5", "Complete 5 quests", DailyChallengeType.COMPLETE_TASKS, 5, gemReward = 20),
            DailyChallenge("focus_45", "Intense focus for 45 minutes", DailyChallengeType.FOCUS_MINUTES, 45, gemReward = 25)
        )
        // Picks three of the six entries without repeats, then orders them by reward with the
        // cheapest first.
        return pool.shuffled().take(3).sortedBy { it.gemReward }
    }

    fun updateProgress(
        challenges: List<DailyChallenge>,
        type: DailyChallengeType,
        amount: Int = 1
    ): List<DailyChallenge> {
        return challenges.map { challenge ->
            if (challenge.type == type && !challenge.isCompleted) {
                val newValue = challenge.currentValue + amount
                val isCompleted = newValue >= challenge.targetValue
                challenge.copy(
                    currentValue = newValue.coerceAtMost(challenge.targetValue),
                    isCompleted = isCompleted
                )
            } else {
                challenge
            }
        }
    }
}
