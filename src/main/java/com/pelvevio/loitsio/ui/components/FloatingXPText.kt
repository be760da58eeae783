/*
 * Shows a one-time "+amount XP" label that drifts up and fades out over one second, then calls
 * onAnimationEnd so the caller can remove it. Two Animatables run in parallel coroutines inside
 * one LaunchedEffect, and graphicsLayer reads their values on each frame.
 */
package com.pelvevio.loitsio.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun FloatingXPText(
    position: Offset,
    amount: Int,
    onAnimationEnd: () -> Unit
) {
    // remember keeps the Animatable across recompositions, so the animation does not restart from
    // 0f.
    val offsetY = remember { Animatable(0f) }
    val alpha = remember { Animatable(1f) }

    // Keyed on Unit, the effect starts once, on entering composition; a new position or amount
    // does not restart it.
    LaunchedEffect(Unit) {
        launch {
            offsetY.animateTo(
                targetValue = -150f, // Move up 150 pixels
                animationSpec = tween(durationMillis = 1000)
            )
        }
        launch {
            alpha.animateTo(
                targetValue = 0f, // Fade out
                animationSpec = tween(durationMillis = 1000)
            )
        }
        // The launched animations do not block, so this delay matches their 1000 ms tweens.
        delay(1000.milliseconds) // Wait for animation to complete
        onAnimationEnd()
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Text(
            text = "+$amount XP",
            modifier = Modifier.graphicsLayer {
                // For example, position.x 200 draws at 150.
                translationX = position.x - 50f // Shift left by 50 pixels
                // With position.y 300, the label ends at 150.
                translationY = position.y + offsetY.value
                // "this." is needed because the local alpha Animatable shadows the layer's alpha
                // property.
                this.alpha = alpha.value
            },
            color = Color(0xFFFFD700), // Gold
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
