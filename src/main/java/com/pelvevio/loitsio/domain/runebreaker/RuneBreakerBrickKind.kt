/*
 * Lists brick kinds with starting hit points and score on destruction. TEMPLE scores nothing, and
 * its destructible flag keeps a brick's destroyed check false whatever its hit points.
 */
package com.pelvevio.loitsio.domain.runebreaker

enum class RuneBreakerBrickKind(
    val initialHitPoints: Int,
    val scoreOnDestroy: Int,
    val destructible: Boolean = true,
) {
    NORMAL(initialHitPoints = 1, scoreOnDestroy = 100),
    ARMORED(initialHitPoints = 2, scoreOnDestroy = 175),
    TEMPLE(initialHitPoints = Int.MAX_VALUE, scoreOnDestroy = 0, destructible = false),
    BOMB(initialHitPoints = 1, scoreOnDestroy = 125),
    WILDCARD(initialHitPoints = 1, scoreOnDestroy = 150),
    FROZEN(initialHitPoints = 2, scoreOnDestroy = 175),
    GEM(initialHitPoints = 1, scoreOnDestroy = 200),
}
