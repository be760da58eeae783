/*
 * Fixed tuning numbers for the game: world size, paddle and ball dimensions, speeds, timer lengths
 * and caps.
 */
package com.pelvevio.loitsio.domain.runebreaker

object RuneBreakerRules {
    const val WORLD_WIDTH = 1000.0
    const val WORLD_HEIGHT = 1600.0
    const val STARTING_LIVES = 3
    const val MAX_CRYSTAL_CHARGE = 100
    const val POWER_UP_FALL_SPEED = 230.0
    const val FIXED_STEP_MILLIS = 8L
    /**
     * 96 equals twelve steps of FIXED_STEP_MILLIS at 8 each.
     */
    const val MAX_PHYSICS_FRAME_MILLIS = 96L
    const val WIDE_PADDLE_DURATION_MILLIS = 12_000L
    const val SLOW_TIME_DURATION_MILLIS = 10_000L
    const val FROST_SLOW_DURATION_MILLIS = 2_500L
    /**
     * Is 120 more than PADDLE_WIDTH of 220.
     */
    const val WIDE_PADDLE_WIDTH = 340.0
    const val PADDLE_WIDTH = 220.0
    const val PADDLE_HEIGHT = 28.0
    const val PADDLE_TOP = 1_485.0
    const val PADDLE_SPEED = 720.0
    const val BALL_RADIUS = 14.0
    const val MAX_GEM_REWARDS_PER_RUN = 5
}
