/*
 * A 2D vector value with component-wise addition, uniform scaling and Euclidean length, where each
 * operation returns a new instance.
 */
package com.pelvevio.loitsio.domain.runebreaker

data class RuneBreakerVector(val x: Double, val y: Double) {
    operator fun plus(other: RuneBreakerVector) = RuneBreakerVector(x + other.x, y + other.y)
    operator fun times(scale: Double) = RuneBreakerVector(x * scale, y * scale)
    val length: Double get() = kotlin.math.hypot(x, y)
}
