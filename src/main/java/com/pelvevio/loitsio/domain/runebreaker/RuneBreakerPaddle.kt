package com.pelvevio.loitsio.domain.runebreaker

data class RuneBreakerPaddle(
    val centerX: Double = 500.0,
    val top: Double = 1485.0,
    val width: Double = 220.0,
    val height: Double = 28.0,
) {
    /**
     * Recomputed on each access; with defaults it spans 390..610 across and 1485..1513 down.
     */
    val bounds: RuneBreakerRect
        get() = RuneBreakerRect(
            left = centerX - width / 2,
            top = top,
            right = centerX + width / 2,
            bottom = top + height,
        )
}
