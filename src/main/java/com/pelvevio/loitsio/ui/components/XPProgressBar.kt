/*
 * Draws a level badge beside a bar that fills toward the next level, and plays a tick sound when
 * progress changes. The clamped progress feeds an animated value that sets the fill width, while
 * the unclamped value drives the sound callback.
 */
package com.pelvevio.loitsio.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Plays the "tick" sound effect once the bar shows any progress.
fun playTickIfProgress(progress: Float, onSoundEffect: (String) -> Unit) {
    // The test uses the value as passed, so zero or negative progress stays silent.
    if (progress > 0f) onSoundEffect("tick")
}

/**
 * The level badge beside a bar filled to [progress] (0..1) of the way to the next level. Each new
 * progress value plays the tick sound through [onSoundEffect] once the bar is not empty.
 */
@Composable
fun XPProgressBar(
    progress: Float,
    level: Int,
    modifier: Modifier = Modifier,
    animationsEnabled: Boolean = true,
    themeColor: Color = Color(0xFF4DDCFF),
    onSoundEffect: (String) -> Unit = {},
) {
    // Out-of-range input is pinned to the track, for example 1.3 becomes 1.0 and -0.2 becomes 0.
    val target = progress.coerceIn(0f, 1f)
    // Moves from the currently drawn fraction to the target over 600 ms, or jumps straight there
    // when animations are off.
    val shown by animateFloatAsState(
        targetValue = target,
        animationSpec = if (animationsEnabled) tween(durationMillis = 600) else snap(),
        label = "xpProgress",
    )
    // Keyed on the raw value, so it runs on first composition and on every change, but not on a
    // recomposition with the same value.
    LaunchedEffect(progress) { playTickIfProgress(progress, onSoundEffect) }

    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Text("LV $level", color = themeColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(6.dp))
        // weight(1f) gives the track all the width left after the badge and spacer.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(10.dp)
                .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(2.dp))
                .border(1.dp, themeColor.copy(alpha = 0.5f), RoundedCornerShape(2.dp)),
        ) {
            // The fill is the animated fraction of the track, so 0.25 on a 200 dp track is 50 dp
            // wide.
            Box(
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(shown)
                    .background(themeColor, RoundedCornerShape(2.dp)),
            )
        }
    }
}
