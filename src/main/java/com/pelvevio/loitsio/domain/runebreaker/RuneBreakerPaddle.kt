/*
 * Models the paddle by its center, top edge and size; bounds is rebuilt from these on every
 * access, so moving it needs only a new centerX.
 */
package com.pelvevio.loitsio.domain.runebreaker

data class RuneBreakerPaddle(
    val centerX: Double = 500.0,
    val top: Double = RuneBreakerRules.PADDLE_TOP,
    val width: Double = RuneBreakerRules.PADDLE_WIDTH,
    val height: Double = RuneBreakerRules.PADDLE_HEIGHT,
) {
    val bounds: RuneBreakerRect
        get() = RuneBreakerRect(
            left = centerX - width / 2,
            top = top,
            right = centerX + width / 2,
            bottom = top + height,
        )
}
