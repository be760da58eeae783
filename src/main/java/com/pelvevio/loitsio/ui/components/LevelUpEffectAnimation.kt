package com.pelvevio.loitsio.ui.components

import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import com.pelvevio.loitsio.viewmodel.MainState
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

/**
 * A suspending function that coordinates the animation, haptic feedback, and sound effects
 * when a user levels up.
 *
 * This function handles:
 * - Playing the "level_up" sound.
 * - Triggering a vibration waveform if haptics are enabled.
 * - Animating the alpha and scale of the visual elements.
 * - Executing a post-animation callback.
 */
suspend fun runLevelUpEffect(
    onSoundEffect: (String) -> Unit,
    state: MainState,
    vibrator: Vibrator,
    animationsEnabled: Boolean,
    alpha: Animatable<Float, AnimationVector1D>,
    scale: Animatable<Float, AnimationVector1D>,
    onAnimationEnd: () -> Unit
) {
    // Play the level-up sound effect
    onSoundEffect("level_up")

    // Trigger haptic feedback if enabled for celebrations
    if (state.isVibrationEnabled && state.isHapticCelebrationsEnabled) {
        // At intensity 0.5 this gives 50 ms and 30 ms. Zero intensity still yields 1 ms bursts.
        // The waveform runs 0 ms off, long on, 100 ms off, then short on.
        val longDur = (100f * state.hapticIntensity).toLong().coerceAtLeast(1)
        val shortDur = (60f * state.hapticIntensity).toLong().coerceAtLeast(1)

        // Custom pattern for level-up: Long burst, pause, short burst
        val effect = VibrationEffect.createWaveform(
            longArrayOf(0, longDur, 100, shortDur),
            intArrayOf(0, VibrationEffect.DEFAULT_AMPLITUDE, 0, VibrationEffect.DEFAULT_AMPLITUDE),
            -1 // No repeat
        )
        
        // VibrationAttributes needs API 33; older releases get AudioAttributes with the same alarm
        // usage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val vAttrs = VibrationAttributes.Builder()
                .setUsage(VibrationAttributes.USAGE_ALARM)
                .build()
            vibrator.vibrate(effect, vAttrs)
        } else {
            @Suppress("DEPRECATION")
            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build()
            vibrator.vibrate(effect, attributes)
        }
    }

    // Phase 1: Fade in and scale up
    if (animationsEnabled) {
        // Each animateTo suspends until done, so the steps run in order: 300 + 400 + 200 ms, then
        // a 2000 ms hold and a 500 ms fade.
        alpha.animateTo(1f, animationSpec = tween(300))
        // The easing maps 0 to 0 and 1 to 1, peaking near 1.11 at x≈2/3, so scale briefly passes
        // 1.2.
        scale.animateTo(
            1.2f, animationSpec = tween(
                durationMillis = 400,
                easing = { x ->
                    val t = x - 1f
                    t * t * (3f * t + 2f) + 1f // Ease-out with slight overshoot
                }
            )
        )
        scale.animateTo(1f, animationSpec = tween(200))
    } else {
        // Without animations, the same end values are set at once; the 2 s hold still applies.
        alpha.snapTo(1f)
        scale.snapTo(1f)
    }

    // Hold for a bit
    delay(2000.milliseconds)

    // Phase 2: Fade out
    if (animationsEnabled) {
        alpha.animateTo(0f, animationSpec = tween(500))
    } else {
        alpha.snapTo(0f)
    }

    // Cleanup state via callback
    onAnimationEnd()
}
