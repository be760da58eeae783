/*
 * Describes how the rune breaker game is colored and looks up per-kind colors with a white
 * default.
 */
package com.pelvevio.loitsio.ui.theme

import androidx.compose.ui.graphics.Color
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerBrickKind
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerPowerUpKind

/**
 * The gradient lists hold color stops in drawing order, and the maps are keyed by game enums and
 * may leave kinds out.
 */
data class RuneBreakerVisualTheme(
    val id: String,
    val playfieldGradient: List<Color>,
    val frame: Color,
    val paddle: List<Color>,
    val ballCore: Color,
    val ballGlow: Color,
    val ballTrail: Color,
    val bricks: Map<RuneBreakerBrickKind, Color>,
    val powerUps: Map<RuneBreakerPowerUpKind, Color>,
)

/**
 * Returns Color.White when the kind has no map entry, so an unmapped brick still draws.
 */
fun RuneBreakerVisualTheme.brickColor(kind: RuneBreakerBrickKind): Color = bricks[kind] ?: Color.White
/**
 * The same white fallback applies to power-up kinds absent from powerUps.
 */
fun RuneBreakerVisualTheme.powerUpColor(kind: RuneBreakerPowerUpKind): Color = powerUps[kind] ?: Color.White
