/*
 * Supplies the concrete colors for the rune breaker game as a ready-made RuneBreakerVisualTheme.
 * Each listed brick kind and power-up kind gets an explicit color. A kind missing from these maps
 * is drawn white, because brickColor and powerUpColor fall back to Color.White.
 */
package com.pelvevio.loitsio.ui.theme

import androidx.compose.ui.graphics.Color
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerBrickKind
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerPowerUpKind

/**
 * Holds the prebuilt themes; Temple is built once, when the object is first accessed.
 */
object RuneBreakerThemes {
    /**
     * The paddle gradient has three stops with the dark shade at both ends and the bright gold in
     * the middle, so it draws a light center band.
     */
    val Temple = RuneBreakerVisualTheme(
        id = "temple",
        playfieldGradient = listOf(Color(0xFF07111E), Color(0xFF10091A), Color(0xFF020308)),
        frame = Color(0xFF694587),
        paddle = listOf(Color(0xFF7B4A18), Color(0xFFFFD36A), Color(0xFF7B4A18)),
        ballCore = Color(0xFF9AF4FF),
        ballGlow = Color(0xFF00BFFF),
        ballTrail = Color(0xFF63D9FF),
        bricks = mapOf(
            RuneBreakerBrickKind.NORMAL to Color(0xFF2979FF),
            RuneBreakerBrickKind.ARMORED to Color(0xFF7E57C2),
            RuneBreakerBrickKind.TEMPLE to Color(0xFF4E342E),
            RuneBreakerBrickKind.BOMB to Color(0xFFD32F2F),
            RuneBreakerBrickKind.WILDCARD to Color(0xFFFFC107),
            RuneBreakerBrickKind.FROZEN to Color(0xFF80DEEA),
            RuneBreakerBrickKind.GEM to Color(0xFF00C853),
        ),
        powerUps = mapOf(
            RuneBreakerPowerUpKind.WIDE_PADDLE to Color(0xFFFFD36A),
            RuneBreakerPowerUpKind.SLOW_TIME to Color(0xFF63D9FF),
            RuneBreakerPowerUpKind.EXTRA_LIFE to Color(0xFFFF6B9D),
        ),
    )
}
