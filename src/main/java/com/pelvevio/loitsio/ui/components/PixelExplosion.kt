/*
 * Plays a one-second burst of 150 randomly colored squares that fly out from a given point and
 * fade away, optionally with a vibration pattern. The LaunchedEffect starts the haptics, then
 * animates progress from 0 to 1 and calls onAnimationEnd. Each frame, the Canvas reads progress to
 * place and fade every square.
 */
package com.pelvevio.loitsio.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.pelvevio.loitsio.viewmodel.MainState
import kotlin.random.Random
import kotlin.ranges.coerceAtLeast

@Composable
fun PixelExplosion(
    position: Offset,
    state: MainState,
    onAnimationEnd: () -> Unit
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    // Uses VibratorManager on API 31 and up and the older vibrator service below that. The
    // remember block looks it up only once.
    val vibrator = remember {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            val manager = context.getSystemService(android.content.Context.VIBRATOR_MANAGER_SERVICE) as android.os.VibratorManager
            manager.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(android.content.Context.VIBRATOR_SERVICE) as android.os.Vibrator
        }
    }

    val progress = remember { Animatable(0f) }

    val pixelCount = 150
    // Each velocity component falls in -750..750 and each size in 2..10. They are remembered so
    // the burst pattern does not change on recomposition.
    val pixels = remember {
        List(pixelCount) {
            Pixel(
                color = Color(Random.nextFloat(), Random.nextFloat(), Random.nextFloat()),
                velocity = Offset(
                    (Random.nextFloat() - 0.5f) * 1500f,
                    (Random.nextFloat() - 0.5f) * 1500f
                ),
                size = Random.nextFloat() * 8f + 2f
            )
        }
    }

    // With the Unit key this runs once per entry into composition. If the composable leaves first,
    // the coroutine is cancelled and onAnimationEnd is not called.
    LaunchedEffect(Unit) {
        if (state.isVibrationEnabled && state.isHapticTasksEnabled) {
            // With an intensity of 0.5 this gives pulse1 = 60 ms and pulse2 = 20 ms. At intensity
            // 0, coerceAtLeast keeps each pulse at 1 ms. The repeat index of -1 makes the waveform
            // play once.
            val pulse1 = (120 * state.hapticIntensity).toLong().coerceAtLeast(1L)
            val pulse2 = (40 * state.hapticIntensity).toLong().coerceAtLeast(1L)
            
            // One strong pulse followed by two weaker ones
            val effect = android.os.VibrationEffect.createWaveform(
                longArrayOf(0, pulse1, 50, pulse2, 30, pulse2),
                intArrayOf(0, android.os.VibrationEffect.DEFAULT_AMPLITUDE, 0, 150, 0, 100),
                -1
            )

            // API 33 and up take VibrationAttributes, while older versions take AudioAttributes.
            // Both mark the vibration as alarm usage.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                val attrs = android.os.VibrationAttributes.Builder()
                    .setUsage(android.os.VibrationAttributes.USAGE_ALARM)
                    .build()
                vibrator.vibrate(effect, attrs)
            } else {
                val attrs = android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_ALARM)
                    .build()
                vibrator.vibrate(effect, attrs)
            }
        }

        progress.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 1000, easing = LinearEasing)
        )
        onAnimationEnd()
    }

    // A square with velocity (300, -600) at progress 0.5 is drawn at position + (150, -300) with
    // alpha 0.5. At progress 1 it is fully transparent.
    Canvas(modifier = Modifier.fillMaxSize()) {
        pixels.forEach { pixel ->
            val currentPos = position + (pixel.velocity * progress.value)
            val alpha = 1f - progress.value
            drawRect(
                color = pixel.color.copy(alpha = alpha),
                topLeft = currentPos,
                size = androidx.compose.ui.geometry.Size(pixel.size, pixel.size)
            )
        }
    }
}
