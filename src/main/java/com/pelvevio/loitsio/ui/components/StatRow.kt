/*
 * Draws one stat line: a 28 dp icon, an optional bold "label:" text and a bold value, laid out
 * left to right in a Row. When chaos visuals and animations are on and chaos is above 0.7, a
 * produceState coroutine feeds a small sideways shift into the Row's offset. Above 0.85, each
 * composition has a one-in-five chance of drawing the value red instead of its tint.
 */
package com.pelvevio.loitsio.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay

@Composable
fun StatRow(
    iconRes: Int,
    label: String,
    statValue: String,
    tint: Color,
    chaos: Float = 0f,
    animationsEnabled: Boolean = true,
    isChaosVisualsEnabled: Boolean = false,
    showLabel: Boolean = true,
    labelColor: Color = Color.White
) {
    // Reset to tint on every composition, so a red value lasts only until the next one.
    var displayColor = tint

    // At high chaos the row randomly shakes sideways by a couple of pixels every 80 ms
    val jitterOffset by produceState(Offset.Zero, chaos, animationsEnabled, isChaosVisualsEnabled) {
        // With animations off the offset is pinned to zero and the coroutine ends. The loop
        // restarts when chaos, animationsEnabled or isChaosVisualsEnabled change.
        if (!animationsEnabled) {
            value = Offset.Zero
            return@produceState
        }
        while (true) {
            value = if (isChaosVisualsEnabled && chaos > 0.7f && Random.nextFloat() < 0.3f) {
                // nextInt(-2, 3) excludes 3, so the shift is -2 to 2 px and may be zero. At chaos
                // 0.8, about 30% of ticks pick a shift and the rest snap back to zero.
                Offset(Random.nextInt(-2, 3).toFloat(), 0f)
            } else Offset.Zero
            delay(80.milliseconds)
        }
    }

    // This roll happens during composition rather than on the 80 ms timer, and animationsEnabled
    // does not gate it.
    if (isChaosVisualsEnabled && chaos > 0.85f && Random.nextFloat() < 0.2f) {
        displayColor = Color.Red
    }

    // Only the x part of the jitter is used, so the row never moves vertically.
    Row(
        modifier = Modifier
            .padding(vertical = 2.dp)
            .offset { IntOffset(jitterOffset.x.roundToInt(), 0) },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            contentScale = ContentScale.Fit
        )
        Spacer(modifier = Modifier.width(8.dp))
        // When the label is hidden its 4 dp spacer goes too, leaving the value 8 dp from the icon.
        if (showLabel) {
            Text(
                text = "$label:",
                color = labelColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.width(4.dp))
        }
        Text(
            text = statValue,
            color = displayColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
