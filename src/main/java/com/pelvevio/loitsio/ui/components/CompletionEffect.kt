/*
 * Plays a one-shot expanding, fading magenta circle near a given point. When the animation
 * finishes, it notifies the caller, who can then remove it.
 */
package com.pelvevio.loitsio.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn

@Composable
fun CompletionEffect(
    position: Offset,
    onAnimationEnd: () -> Unit
) {
    // The remember call keeps the same Animatable across recompositions, so the animation is not
    // restarted from 0.
    val scale = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        scale.animateTo(2f, animationSpec = tween(500))
        // This runs only after animateTo completes. If the effect leaves composition first, the
        // coroutine is cancelled and the callback is skipped.
        onAnimationEnd()
    }

    Box(
        modifier = Modifier
            .size(100.dp)
            .graphicsLayer {
                // Graphics-layer translation is in pixels, so the circle is shifted 150 px up and
                // left of the given position.
                translationX = position.x - 150f
                translationY = position.y - 150f
                scaleX = scale.value
                scaleY = scale.value
                // Fades as the circle grows. At scale 0 alpha is 1, at scale 1 it is 0.5, and at
                // scale 2 it is 0.
                alpha = (1f - scale.value / 2f).coerceIn(0f, 1f)
            }
            .clip(CircleShape)
            .background(Color.Magenta.copy(alpha = 0.4f))
    )
}
