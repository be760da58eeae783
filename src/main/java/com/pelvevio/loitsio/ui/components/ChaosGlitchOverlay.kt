/*
 * Draws a flickering glitch overlay. A coroutine tied to the composition toggles a boolean at
 * random intervals. Each "on" phase shows four black bars of random size and position, and
 * sometimes asks the caller to play a sound.
 */
package com.pelvevio.loitsio.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay

@Composable
fun ChaosGlitchOverlay(onSoundEffect: (String) -> Unit) {
    // The loop outlives one composition, so it plays through the latest callback (sound off stays off).
    val playSound by rememberUpdatedState(onSoundEffect)
    // Rapid flicker for the "Chaos Glitch" effect
    val flicker by produceState(initialValue = false) {
        // Runs until the composable leaves composition, which cancels the produceState coroutine
        // at its next delay.
        while(true) {
            value = !value
            // Only the off-to-on edge may trigger a sound, with a 30% chance, so at most one
            // "glitch" request per visible phase.
            if (value && kotlin.random.Random.nextFloat() < 0.3f) playSound("glitch")
            // The upper bound is exclusive, so each phase lasts 20 to 149 ms.
            delay(kotlin.random.Random.nextLong(20, 150).milliseconds)
        }
    }

    // The bar sizes and offsets are drawn again on every recomposition, so each on-phase shows a
    // fresh layout.
    if (flicker) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Random jittering "glitch" rectangles
            repeat(4) {
                // Heights range from 5 to 39 dp and offsets from 0 to 799 dp.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(kotlin.random.Random.nextInt(5, 40).dp)
                        .offset(y = kotlin.random.Random.nextInt(0, 800).dp)
                        .background(Color.Black.copy(alpha = 0.85f))
                )
            }
        }
    }
}
