package com.pelvevio.loitsio.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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

/**
 * The "LEVEL UP" banner: runs [runLevelUpEffect] once (sound, celebration vibration, fade and
 * scale), then calls [onAnimationEnd].
 */
@Composable
fun LevelUpEffect(
    level: Int,
    state: MainState,
    animationsEnabled: Boolean,
    onSoundEffect: (String) -> Unit,
    onAnimationEnd: () -> Unit
) {
    val context = LocalContext.current
    val alpha = remember { Animatable(0f) }
    val scale = remember { Animatable(0.5f) }
    LaunchedEffect(level) {
        val vibrator = context.getSystemService(Vibrator::class.java)!!
        runLevelUpEffect(onSoundEffect, state, vibrator, animationsEnabled, alpha, scale, onAnimationEnd)
    }
    CelebrationBanner(
        title = "LEVEL UP!",
        subtitle = "Level $level",
        color = state.themeColor,
        modifier = Modifier.graphicsLayer {
            this.alpha = alpha.value
            scaleX = scale.value
            scaleY = scale.value
        }
    )
}

/** A centred title and subtitle on a dark panel, shared by the celebration effects. */
@Composable
internal fun CelebrationBanner(title: String, subtitle: String, color: Color, modifier: Modifier = Modifier) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = modifier
                .background(Color.Black.copy(alpha = 0.8f), RoundedCornerShape(8.dp))
                .border(2.dp, color, RoundedCornerShape(8.dp))
                .padding(horizontal = 32.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(title, color = color, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
            Text(subtitle, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}
