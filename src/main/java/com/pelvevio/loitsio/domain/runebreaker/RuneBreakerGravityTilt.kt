/*
 * Converts a gravity sensor reading into a sideways tilt angle in degrees, relative to how the
 * screen is currently rotated.
 */
package com.pelvevio.loitsio.domain.runebreaker

import kotlin.math.atan2
import kotlin.math.hypot

object RuneBreakerGravityTilt {
    // Maps the sensor axes into screen space for the given display rotation.
    fun lateralTiltDegrees(x: Double, y: Double, z: Double, quarterTurns: Int): Double {
        // Folds any turn count, negatives included, into 0..3; for example -1 becomes 3.
        val turns = ((quarterTurns % 4) + 4) % 4
        val screenX = when (turns) {
            0 -> x
            1 -> -y
            2 -> -x
            else -> y
        }
        val screenY = when (turns) {
            0 -> y
            1 -> x
            2 -> -y
            else -> -x
        }
        // Against a non-negative hypot, atan2 keeps the result within -90..90 degrees.
        return Math.toDegrees(atan2(screenX, hypot(screenY, z)))
    }
}
