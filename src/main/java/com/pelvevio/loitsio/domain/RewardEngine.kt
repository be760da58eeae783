/*
 * Wraps the reward engine from the reward package: it turns a float chaos level into a ChaosState
 * bucket and returns only the finalXp of the computed reward.
 */
package com.pelvevio.loitsio.domain

import com.pelvevio.loitsio.domain.model.ChaosState
import com.pelvevio.loitsio.domain.model.Task

object RewardEngine {
    private val engine = com.pelvevio.loitsio.domain.reward.RewardEngine()

    fun calculateValue(task: Task, now: Long, chaos: Float): Int =
        engine.calculateReward(task, now, chaos.toChaosState()).finalXp

    /**
     * Bands are checked from highest down, so 0.5 falls into the 0.45 band, while zero or a
     * negative value gets the default ChaosState.
     */
    private fun Float.toChaosState(): ChaosState = when {
        this >= 0.85f -> ChaosState(8, 30.0)
        this >= 0.45f -> ChaosState(4, 10.0)
        this > 0.0f -> ChaosState(1, 1.0)
        else -> ChaosState()
    }
}
