/*
 * Draws a ten-cell, battery-shaped gauge for a chaos level, either vertically with the tip on top
 * or horizontally with the tip on the right. ChaosBar clamps the input, turns it into a count of
 * filled cells, and colors each filled cell through batteryColor by its position, so cells run
 * from green to red. One infinite transition supplies a pulsing alpha, which filled cells use only
 * when animations are on and the level is above 0.8. When disabled, the level is treated as zero
 * and the shell and empty cells are dimmed.
 */
package com.pelvevio.loitsio.ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Sets the cell count in both orientations, and batteryColor divides by one less than it to get
 * the color tiers.
 */
private const val BAR_COUNT = 10

/**
 * Battery-style indicator representing the chaos level.
 * Has an integrated terminal tip on the top (vertical) or right side (horizontal).
 */
@Composable
fun ChaosBar(
    chaos: Float,
    isEnabled: Boolean,
    animationsEnabled: Boolean = true,
    orientation: ChaosBarOrientation = ChaosBarOrientation.Vertical,
    modifier: Modifier = Modifier
) {
    // When disabled, the chaos value is ignored entirely, so no cell is ever filled; otherwise
    // values outside 0 to 1 are clamped.
    val normalizedChaos = if (isEnabled) chaos.coerceIn(0f, 1f) else 0f
    // toInt truncates, so 0.55 gives 5.5 and then 5 cells, 0.09 gives none, and all ten fill only
    // at exactly 1.0.
    val activeBars = (normalizedChaos * BAR_COUNT).toInt()
    
    val shellAlpha = if (isEnabled) 0.76f else 0.38f
    val borderAlpha = if (isEnabled) 0.50f else 0.22f
    
    // The transition is created on every composition whatever the flags are; its value is read
    // only when the pulse condition holds. The alpha swings from 0.7 to 1.0 and back, taking 1000
    // ms each way.
    val infiniteTransition = rememberInfiniteTransition(label = "chaosEnergy")
    val animAlpha by infiniteTransition.animateFloat(
        initialValue = 0.7f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse"
    )

    if (orientation == ChaosBarOrientation.Vertical) {
        Column(
            modifier = modifier.width(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Battery terminal tip
            Box(
                modifier = Modifier
                    .width(12.dp)
                    .height(4.dp)
                    .clip(RoundedCornerShape(topStart = 2.dp, topEnd = 2.dp))
                    .background(Color.Black.copy(alpha = shellAlpha))
                    .border(1.dp, Color.White.copy(alpha = borderAlpha), RoundedCornerShape(topStart = 2.dp, topEnd = 2.dp))
            )
            // Battery body
            Column(
                modifier = Modifier
                    .width(24.dp)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color.Black.copy(alpha = shellAlpha))
                    .border(1.dp, Color.White.copy(alpha = borderAlpha), RoundedCornerShape(6.dp))
                    .padding(3.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.Bottom),
                horizontalAlignment = Alignment.Start
            ) {
                // The Column lays out position 0 at the top, so the index is reversed to make
                // index 0 the bottom cell; with 3 active bars, positions 7, 8 and 9 map to indices
                // 2, 1 and 0, which fills the bottom three.
                repeat(BAR_COUNT) { position ->
                    val index = BAR_COUNT - 1 - position
                    val isFilled = index < activeBars
                    val opacity = if (isFilled) {
                        // The pulse needs the level to be strictly above 0.8, so it appears from
                        // eight filled cells, at 0.81 for example, but not at exactly 0.8.
                        if (animationsEnabled && normalizedChaos > 0.8f) animAlpha else 1f
                    } else {
                        // Empty cells show as a faint white track, which is fainter still when the
                        // bar is disabled.
                        if (isEnabled) 0.12f else 0.06f
                    }
                    
                    val cellColor = if (isFilled) {
                        // The color depends on the cell's index and not on the overall level, so a
                        // given cell always has the same hue when filled.
                        batteryColor(index).copy(alpha = opacity)
                    } else {
                        Color.White.copy(alpha = opacity)
                    }

                    // weight(1f) splits the body's height equally among the ten cells after the 2
                    // dp gaps and 3 dp padding.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .clip(RoundedCornerShape(1.dp))
                            .background(cellColor)
                    )
                }
            }
        }
    } else {
        // The body takes all the width left over through weight, and the 4 dp tip sits after it at
        // the right end.
        Row(
            modifier = modifier.height(24.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Battery body
            Row(
                modifier = Modifier
                    .height(24.dp)
                    .weight(1f)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color.Black.copy(alpha = shellAlpha))
                    .border(1.dp, Color.White.copy(alpha = borderAlpha), RoundedCornerShape(6.dp))
                    .padding(3.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp, Alignment.Start),
                verticalAlignment = Alignment.Top
            ) {
                // There is no reversal here: index 0 is the leftmost cell, so the fill grows from
                // left to right.
                repeat(BAR_COUNT) { index ->
                    val isFilled = index < activeBars
                    val opacity = if (isFilled) {
                        if (animationsEnabled && normalizedChaos > 0.8f) animAlpha else 1f
                    } else {
                        if (isEnabled) 0.12f else 0.06f
                    }

                    val cellColor = if (isFilled) {
                        batteryColor(index).copy(alpha = opacity)
                    } else {
                        Color.White.copy(alpha = opacity)
                    }

                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .weight(1f)
                            .clip(RoundedCornerShape(1.dp))
                            .background(cellColor)
                    )
                }
            }
            // Battery terminal tip
            Box(
                modifier = Modifier
                    .height(12.dp)
                    .width(4.dp)
                    .clip(RoundedCornerShape(topEnd = 2.dp, bottomEnd = 2.dp))
                    .background(Color.Black.copy(alpha = shellAlpha))
                    .border(1.dp, Color.White.copy(alpha = borderAlpha), RoundedCornerShape(topEnd = 2.dp, bottomEnd = 2.dp))
            )
        }
    }
}

/**
 * The tier is index / 9. Indices 0 to 4 (up to 0.444) are green, 5 and 6 (0.556 and 0.667) are
 * yellow, and 7 to 9 (from 0.778) are red, which gives five green, two yellow and three red cells.
 */
private fun batteryColor(index: Int): Color {
    val tier = index / (BAR_COUNT - 1f)
    return when {
        tier < 0.45f -> Color(0xFF00E676) // Green
        tier < 0.75f -> Color(0xFFFFD600) // Yellow
        else -> Color(0xFFFF1744)         // Red
    }
}
