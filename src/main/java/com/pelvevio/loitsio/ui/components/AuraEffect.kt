/*
 * Draws an animated glow: a circle tinted by the given color that fades to transparent at its
 * edge, spun and pulsed by one infinite transition. The transition drives three floats (rotation,
 * scale and alpha), and the Canvas reads them on each frame inside nested rotate and scale
 * transforms. Epic and legendary rarities also get small orbiting dots. SineEaseInOut maps the
 * 0..1 fraction through half a cosine wave, so motion starts and ends slowly.
 */
package com.pelvevio.loitsio.ui.components

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform

import com.pelvevio.loitsio.domain.inventory.ItemRarity

/**
 * Custom Sine ease-in-out easing function.
 */
val SineEaseInOut = Easing { fraction ->
    ((1 - kotlin.math.cos(fraction * kotlin.math.PI)) / 2).toFloat()
}

/**
 * An ambient, rotating glow effect.
 *
 * It supports a radial gradient, circular swirls for higher rarities (Epic, Legendary),
 * and smooth rotation/pulsation animations.
 */
@Composable
fun AuraEffect(
    modifier: Modifier = Modifier,
    color: Color,
    rarity: ItemRarity = ItemRarity.COMMON,
    animationsEnabled: Boolean = true
) {
    // With animations disabled nothing is drawn at all, not even a static glow.
    if (!animationsEnabled) return

    // The three values share this transition but cycle at their own periods (8 s, or 4 s for
    // legendary, then 3 s and 2 s), so they drift out of phase.
    val infiniteTransition = rememberInfiniteTransition(label = "auraTransition")
    
    // Rotation degree mapping
    val rotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = if (rarity == ItemRarity.LEGENDARY) 4000 else 8000,
                easing = LinearEasing
            ),
            repeatMode = RepeatMode.Restart
        ),
        label = "auraRotation"
    )

    // Scale factor for gentle pulsation
    val scale by infiniteTransition.animateFloat(
        initialValue = 0.9f,
        targetValue = 1.2f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 3000,
                easing = SineEaseInOut
            ),
            repeatMode = RepeatMode.Reverse
        ),
        label = "auraScale"
    )

    // Alpha variation
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 0.2f,
        targetValue = 0.5f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 2000,
                easing = FastOutSlowInEasing
            ),
            repeatMode = RepeatMode.Reverse
        ),
        label = "auraAlpha"
    )

    Canvas(modifier = modifier.fillMaxSize()) {
        val center = Offset(size.width / 2, size.height / 2)
        // Example: on a 180×120 canvas the radius is 120/1.8 ≈ 66.7, so the glow circle's radius
        // is about 100, which already reaches past the shorter edge before scaling.
        val radius = size.minDimension / 1.8f

        // Draw rotating glow aura
        withTransform({ rotate(rotation, pivot = center) }) {
            // Build circular glow
            withTransform({ scale(scale, scale, pivot = center) }) {
                // Gradient and circle share the same radius, so the tint fades to fully
                // transparent exactly at the circle's rim.
                val glowBrush = Brush.radialGradient(
                    listOf(
                        color.copy(alpha = pulseAlpha),
                        Color.Transparent
                    ),
                    center = center,
                    radius = radius * 1.5f
                )
                drawCircle(
                    brush = glowBrush,
                    radius = radius * 1.5f,
                    center = center
                )

                // For Legendary/Epic, draw circular rotating micro-swirls
                if (rarity == ItemRarity.LEGENDARY || rarity == ItemRarity.EPIC) {
                    // Dots are spaced evenly: 360/8 = 45° apart for legendary and 360/4 = 90°
                    // apart for epic.
                    val swirlsCount = if (rarity == ItemRarity.LEGENDARY) 8 else 4
                    repeat(swirlsCount) { index ->
                        withTransform({ 
                            rotate(index * (360f / swirlsCount), pivot = center) 
                        }) {
                            // Each dot sits at 1.1 × radius above the center, with alpha 1.5 ×
                            // pulseAlpha (0.3 to 0.75). It is drawn inside the scale transform, so
                            // its orbit distance pulses with the glow.
                            drawCircle(
                                color = color.copy(alpha = pulseAlpha * 1.5f),
                                radius = radius * 0.2f,
                                center = Offset(center.x, center.y - radius * 1.1f)
                            )
                        }
                    }
                }
            }
        }
    }
}
