/*
 * An axis-aligned rectangle whose constructor throws IllegalArgumentException on inverted edges;
 * zero width or height is allowed.
 */
package com.pelvevio.loitsio.domain.runebreaker

data class RuneBreakerRect(
    val left: Double,
    val top: Double,
    val right: Double,
    val bottom: Double,
) {
    init {
        require(right >= left) { "right must be greater than or equal to left" }
        require(bottom >= top) { "bottom must be greater than or equal to top" }
    }

    val centerX: Double
        get() = (left + right) / 2.0

    val centerY: Double
        get() = (top + bottom) / 2.0

    /**
     * A negative amount shrinks the rectangle, and it throws once the amount exceeds half the
     * width or height.
     */
    fun expanded(amount: Double): RuneBreakerRect = RuneBreakerRect(
        left = left - amount,
        top = top - amount,
        right = right + amount,
        bottom = bottom + amount,
    )
}
