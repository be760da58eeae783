/*
 * Carries a released power-up's id, kind and current position.
 */
package com.pelvevio.loitsio.domain.runebreaker

data class RuneBreakerPowerUpDrop(
    val id: Int,
    val kind: RuneBreakerPowerUpKind,
    val position: RuneBreakerVector,
)
