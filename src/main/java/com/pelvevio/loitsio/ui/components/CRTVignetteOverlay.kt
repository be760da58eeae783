package com.pelvevio.loitsio.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * A full-viewport CRT vignette overlay that darkens the edges of the UI
 * to simulate old cathode ray tube monitors.
 */
@Composable
fun CRTVignetteOverlay() {
    // The inner 70% of the gradient stays clear, and darkening toward 45% black ramps in only
    // beyond that. The box has no pointer modifiers.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    0.0f to Color.Transparent,
                    0.7f to Color.Transparent,
                    1.2f to Color.Black.copy(alpha = 0.45f)
                )
            )
    )
}
