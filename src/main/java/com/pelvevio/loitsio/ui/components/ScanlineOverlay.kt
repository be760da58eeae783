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
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/**
 * CRT scanlines: a thin dark line every 4 px at [opacity]; with animations on the lines roll
 * slowly downwards.
 */
@Composable
fun ScanlineOverlay(opacity: Float, isAnimationsEnabled: Boolean) {
    // roll sweeps from 0 to 4 every 800 ms, which is exactly one line spacing. When it jumps back
    // to 0, each line lands where the next one already was, so the loop looks continuous.
    val roll = if (isAnimationsEnabled) {
        val transition = rememberInfiniteTransition(label = "scanlines")
        val value by transition.animateFloat(
            initialValue = 0f,
            targetValue = 4f,
            animationSpec = infiniteRepeatable(tween(durationMillis = 800, easing = LinearEasing), RepeatMode.Restart),
            label = "scanlineRoll"
        )
        value
    } else 0f
    Canvas(modifier = Modifier.fillMaxSize()) {
        val lineColor = Color.Black.copy(alpha = opacity.coerceIn(0f, 1f))
        // Lines start at roll and step by 4: with roll 2.5 they fall at 2.5, 6.5, 10.5 and onward
        // until the canvas height is reached.
        var y = roll
        while (y < size.height) {
            drawLine(lineColor, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
            y += 4f
        }
    }
}
