/*
 * Holds a ball's position, velocity and collision radius, which defaults to the rules' ball size.
 */
package com.pelvevio.loitsio.domain.runebreaker

data class RuneBreakerBall(
    val position: RuneBreakerVector,
    val velocity: RuneBreakerVector,
    val radius: Double = RuneBreakerRules.BALL_RADIUS,
)
