/*
 * Computes the XP for completing a task. A priority-based base is multiplied by time, urgency,
 * chaos and streak factors, and the product is capped at a multiple of the base that depends on
 * chaos. Around the due date, the time factor builds from 1.0 toward 2.0 before the last day and
 * holds at 2.0 during that day. It falls to 1.6 for the day after the deadline, climbs back over
 * 29 days, then decays toward 0.5. Higher chaos shrinks the growth, the urgency bonus and the cap.
 */
package com.pelvevio.loitsio.domain.reward

import com.pelvevio.loitsio.domain.model.ChaosLevel
import com.pelvevio.loitsio.domain.model.ChaosState
import com.pelvevio.loitsio.domain.model.RewardPhase
import com.pelvevio.loitsio.domain.model.RewardResult
import com.pelvevio.loitsio.domain.model.StreakState
import com.pelvevio.loitsio.domain.model.Task
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

class RewardEngine {
    fun calculateReward(
        task: Task,
        now: Long,
        chaosState: ChaosState = ChaosState(),
        streakState: StreakState = StreakState(),
    ): RewardResult {
        val baseXp = baseXpForPriority(task.priority)
        val timeMultiplier = calculateTimeMultiplier(task, now, chaosState)
        val rewardPhase = calculateRewardPhase(task, now)

        val urgencyBonusMultiplier = calculateUrgencyBonusMultiplier(task, now, chaosState)
        val chaosMultiplier = calculateChaosMultiplier(chaosState)
        val streakBonusMultiplier = calculateStreakBonusMultiplier(streakState)

        val uncappedXp = baseXp * timeMultiplier * urgencyBonusMultiplier * chaosMultiplier * streakBonusMultiplier
        val capMultiplier = maxRewardCapMultiplier(chaosState)
        // Example: a priority 3 task due in three hours, with High chaos and a 30-day streak,
        // gives 300 × 2.0 × 1.1 × 0.7 × 1.25 = 577.5, which is capped at 300 × 1.7 = 510. With no
        // chaos, baseXp × Double.MAX_VALUE overflows to infinity, so the cap never applies.
        val cappedEarnedXp = minOf(uncappedXp, baseXp * capMultiplier).roundToInt()

        return RewardResult(
            baseXp = baseXp,
            timeMultiplier = timeMultiplier,
            phase = rewardPhase,
            urgencyBonusMultiplier = urgencyBonusMultiplier,
            chaosMultiplier = chaosMultiplier,
            streakBonusMultiplier = streakBonusMultiplier,
            finalXp = cappedEarnedXp.coerceAtLeast(0),
        )
    }

    /**
     * Any priority outside 1 to 3 throws IllegalStateException, which fails the whole reward
     * calculation.
     */
    private fun baseXpForPriority(priority: Int): Int =
        when (priority) {
            1 -> 100
            2 -> 200
            3 -> 300
            else -> error("Task priority must be between 1 and 3.")
        }

    private fun calculateTimeMultiplier(
        task: Task,
        now: Long,
        chaosState: ChaosState,
    ): Double {
        val dueDate = task.dueDate ?: return 1.0

        // Floored at one day; used only as the span over which Decay falls from 2.0 to 0.5.
        val leadTimeMillis = (dueDate - task.createdAt).coerceAtLeast(DAY_MILLIS)
        val peakStart = dueDate - DAY_MILLIS
        val chaosGrowthRate =
            chaosGrowthRate(chaosState)

        return when {
            // Example: a task created five days before it is due, now two days in, has progress
            // 2/4 = 0.5 and gets 1.5, or 1.275 under High chaos. A task created inside the last
            // day has its span clamped to 1 ms and gets 1.0.
            now <= peakStart -> {
                val progress =
                    ((now - task.createdAt).toDouble() / (peakStart - task.createdAt).coerceAtLeast(1L).toDouble())
                        .coerceIn(0.0, 1.0)
                lerp(1.0, PEAK_MULTIPLIER, progress * chaosGrowthRate)
            }

            now <= dueDate -> PEAK_MULTIPLIER
            now <= dueDate + DAY_MILLIS -> POST_DUE_MULTIPLIER
            // Example: 15.5 days past due gives progress 14.5 / 29 = 0.5, which is 1.8 without
            // chaos.
            now <= dueDate + (RECOVERY_DAYS * DAY_MILLIS) -> {
                val progress =
                    ((now - dueDate - DAY_MILLIS) / ((RECOVERY_DAYS - 1L) * DAY_MILLIS).toDouble()).coerceIn(0.0, 1.0)
                lerp(POST_DUE_MULTIPLIER, PEAK_MULTIPLIER, progress * chaosGrowthRate)
            }

            else -> {
                // Decay is not scaled by chaos. With a 10-day lead time, 5 days past the recovery
                // window gives progress 0.5, so 1.25.
                val dayOverflow = now - (dueDate + (RECOVERY_DAYS * DAY_MILLIS))
                val progress =
                    (dayOverflow.toDouble() / leadTimeMillis.toDouble()).coerceIn(0.0, 1.0)
                lerp(PEAK_MULTIPLIER, FLOOR_MULTIPLIER, progress)
            }
        }
    }

    private fun calculateUrgencyBonusMultiplier(
        task: Task,
        now: Long,
        chaosState: ChaosState,
    ): Double {
        val dueDate = task.dueDate ?: return 1.0
        val untilDue = dueDate - now
        val overdueFor = now - dueDate

        val rawBonus =
            when {
                // The first matching range wins, so the last six hours get 0.4 rather than 0.2. At
                // exactly the due time untilDue is 0, and the overdue bonus starts 1 ms later.
                untilDue in 0..SIX_HOURS_MILLIS -> 0.4
                untilDue in 0..DAY_MILLIS -> 0.2
                overdueFor in 1..DAY_MILLIS -> 0.25
                else -> 0.0
            }
        // Example: 12 hours before due at Medium chaos gives 1 + 0.2 × 0.6 = 1.12.
        return 1.0 + (rawBonus * urgencyBonusScale(chaosState))
    }

    private fun calculateRewardPhase(
        task: Task,
        now: Long,
    ): RewardPhase {
        val dueDate = task.dueDate ?: return RewardPhase.Neutral
        val peakStart = dueDate - DAY_MILLIS

        // Uses the same boundaries as calculateTimeMultiplier, so the reported phase matches the
        // multiplier applied.
        return when {
            now <= peakStart -> RewardPhase.BuildUp
            now <= dueDate -> RewardPhase.Peak
            now <= dueDate + DAY_MILLIS -> RewardPhase.OverdueDrop
            now <= dueDate + (RECOVERY_DAYS * DAY_MILLIS) -> RewardPhase.Recovery
            else -> RewardPhase.Decay
        }
    }

    private fun calculateChaosMultiplier(chaosState: ChaosState): Double =
        when (chaosState.level) {
            ChaosLevel.None -> 1.0
            ChaosLevel.Low -> 0.95
            ChaosLevel.Medium -> 0.85
            ChaosLevel.High -> 0.7
        }

    private fun calculateStreakBonusMultiplier(streakState: StreakState): Double {
        val rawBonus =
            when {
                // Thresholds are checked from the highest down, so a 10-day streak matches 7 days
                // and gives 1.10.
                streakState.currentDays >= 30 -> 0.25
                streakState.currentDays >= 14 -> 0.15
                streakState.currentDays >= 7 -> 0.10
                streakState.currentDays >= 3 -> 0.05
                else -> 0.0
            }
        return 1.0 + rawBonus
    }

    private fun urgencyBonusScale(chaosState: ChaosState): Double =
        when (chaosState.level) {
            ChaosLevel.None -> 1.0
            ChaosLevel.Low -> 0.85
            ChaosLevel.Medium -> 0.60
            ChaosLevel.High -> 0.25
        }

    private fun chaosGrowthRate(chaosState: ChaosState): Double =
        when (chaosState.level) {
            ChaosLevel.None -> 1.0
            ChaosLevel.Low -> 0.90
            ChaosLevel.Medium -> 0.75
            ChaosLevel.High -> 0.55
        }

    private fun maxRewardCapMultiplier(chaosState: ChaosState): Double =
        when (chaosState.level) {
            ChaosLevel.None -> Double.MAX_VALUE
            ChaosLevel.Low -> 2.5
            ChaosLevel.Medium -> 2.1
            ChaosLevel.High -> 1.7
        }

    private fun lerp(
        start: Double,
        end: Double,
        progress: Double,
    ): Double {
        // Clamping keeps the result between start and end even if a caller's scaled progress falls
        // outside 0 to 1.
        val clampedProgress = progress.coerceIn(0.0, 1.0)
        return start + ((end - start) * clampedProgress)
    }

    private companion object {
        const val DAY_MILLIS = 24L * 60L * 60L * 1000L
        const val SIX_HOURS_MILLIS = 6L * 60L * 60L * 1000L
        const val PEAK_MULTIPLIER = 2.0
        const val POST_DUE_MULTIPLIER = 1.6
        const val FLOOR_MULTIPLIER = 0.5
        const val RECOVERY_DAYS = 30L
    }
}
