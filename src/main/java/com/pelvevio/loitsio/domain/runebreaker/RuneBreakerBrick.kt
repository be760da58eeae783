/*
 * Describes one brick: its id, rectangle, kind, optional power-up and hit points, which start at
 * the kind's value; only destructible kinds can ever report destroyed.
 */
package com.pelvevio.loitsio.domain.runebreaker

data class RuneBreakerBrick(
    val id: Int,
    val bounds: RuneBreakerRect,
    val kind: RuneBreakerBrickKind = RuneBreakerBrickKind.NORMAL,
    val hitPoints: Int = kind.initialHitPoints,
    val powerUp: RuneBreakerPowerUpKind? = null,
) {
    val destructible: Boolean
        get() = kind.destructible
    val destroyed: Boolean
        get() = destructible && hitPoints <= 0
}
