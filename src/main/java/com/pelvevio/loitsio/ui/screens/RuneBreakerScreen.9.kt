package com.pelvevio.loitsio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
internal fun RuneBreakerOrnatePanel(accent: Color, content: @Composable () -> Unit) {
    // Modifier order draws a 3dp outer frame, a 3dp gap, then a 1dp accent border inside it.
    Box(
        modifier = Modifier
            .semantics {
                // Polite makes screen readers announce content changes after current speech rather
                // than interrupting it.
                liveRegion = LiveRegionMode.Polite
            }
            .background(Color.Black.copy(alpha = .86f))
            .border(3.dp, Color(0xFF3A2416))
            .padding(3.dp)
            .border(1.dp, accent)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) { content() }
}

@Composable
internal fun RuneBreakerTextPanel(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    Box(
        modifier = modifier
            .background(Color.Black.copy(alpha = .78f))
            .border(2.dp, Color(0xFF694587))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) { content() }
}

// Rounds up to whole seconds.
internal fun secondsLeft(milliseconds: Long): String = "${(milliseconds + 999L) / 1_000L}s"

internal fun formatRuneBreakerTime(elapsedMillis: Long): String {
    // Negative elapsed time is clamped to zero. Minutes never wrap into hours, so 125000 ms gives
    // "02:05" and 3600000 ms gives "60:00".
    val seconds = elapsedMillis.coerceAtLeast(0L) / 1_000L
    return String.format("%02d:%02d", seconds / 60L, seconds % 60L)
}
