/*
 * Draws particles that move out from the canvas centre along each particle's vector, fading in and
 * out and shrinking as they go. One shared infinite progress value runs from 0 to 1 every 2000 ms,
 * and each particle shifts it by its own delay so the particles sit at different phases. When
 * animations are disabled, nothing is composed or drawn.
 */
package com.pelvevio.loitsio.ui.components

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun ParticleEffect(
    modifier: Modifier = Modifier,
    color: Color,
    particleCount: Int = 15,
    animationsEnabled: Boolean = true
) {
    // Returning here skips creating the particle list and the transition, so disabled callers pay
    // no animation cost.
    if (!animationsEnabled) return
    
    // Create one particle object per drawn particle
    val particles = remember { List(particleCount) { Particle() } }

    val infiniteTransition = rememberInfiniteTransition(label = "particleTransition")
    val animationProgress by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "particleProgress"
    )

    Canvas(modifier = modifier.fillMaxSize()) {
        particles.forEach { particle ->
            // Adjust each particle's individual animation based on its delay
            val particleProgress = (animationProgress + particle.delay) % 1f
            
            // Fade in/out effect based on progress
            val alpha = when {
                // Alpha ramps over the first and last fifth of the cycle, so progress 0.1 gives
                // 0.5; the later 0.6 factor caps the peak alpha at 0.6.
                particleProgress < 0.2f -> particleProgress * 5f
                particleProgress > 0.8f -> (1f - particleProgress) * 5f
                else -> 1f
            } * 0.6f
            
            // Scale effect - shrinks as it moves outward
            val scale = 1f - (particleProgress * 0.5f)
            
            // Move outward from center in particle's direction
            val x = center.x + particle.vectorX * particleProgress * size.width / 2f
            val y = center.y + particle.vectorY * particleProgress * size.height / 2f
            
            drawCircle(
                color = color.copy(alpha = alpha),
                radius = 4.dp.toPx() * scale,
                center = Offset(x, y)
            )
        }
    }
}
