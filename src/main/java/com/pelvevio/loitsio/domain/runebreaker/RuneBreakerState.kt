/*
 * Holds one immutable snapshot of a game; defaults describe a fresh run at level 1 with
 * STARTING_LIVES lives, no score and no running timers.
 */
package com.pelvevio.loitsio.domain.runebreaker

/**
 * As a data class, changes come through copy(), and equality compares every field, lists included.
 */
data class RuneBreakerState(
    val started: Boolean = false,
    val status: RuneBreakerStatus,
    val paddle: RuneBreakerPaddle,
    val ball: RuneBreakerBall,
    val bricks: List<RuneBreakerBrick>,
    val score: Int = 0,
    val highScore: Int = 0,
    val level: Int = 1,
    val lives: Int = RuneBreakerRules.STARTING_LIVES,
    val elapsedMillis: Long = 0L,
    val crystalCharge: Int = 0,
    val powerUps: List<RuneBreakerPowerUpDrop> = emptyList(),
    val widePaddleRemainingMillis: Long = 0L,
    val slowTimeRemainingMillis: Long = 0L,
    val frostSlowRemainingMillis: Long = 0L,
    val pendingRewards: List<RuneBreakerReward> = emptyList(),
    val nextRewardId: Long = 1L,
    val gemRewardsEarned: Int = 0,
    val physicsRemainderMillis: Long = 0L,
)
