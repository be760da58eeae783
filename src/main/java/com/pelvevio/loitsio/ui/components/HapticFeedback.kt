package com.pelvevio.loitsio.ui.components

import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.pelvevio.loitsio.viewmodel.MainState

/**
 * Composable function that provides a vibration callback, respecting the user's haptic settings from [MainState].
 * It handles vibration intensity and checks if vibrations are globally or specifically enabled for the requested [HapticType].
 *
 * @param state The current [MainState] containing haptic settings.
 * @return A function that accepts a duration in milliseconds and a [HapticType] and triggers a vibration if allowed.
 */
@Composable
fun rememberBaseHapticTrigger(state: MainState): (Long, HapticType) -> Unit {
    val context = LocalContext.current

    // Use remember to cache the Vibrator instance for performance (avoid recreation on every vibration)
    val vibrator = remember {
        // VibratorManager only exists from API 31, so older releases fetch the Vibrator straight
        // from VIBRATOR_SERVICE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager =
                context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibratorManager.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }

    // Extract state properties explicitly for stable remember keys
    val vibrationEnabled = state.isVibrationEnabled
    val hapticIntensity = state.hapticIntensity
    val hapticNavigationEnabled = state.isHapticNavigationEnabled
    val hapticTasksEnabled = state.isHapticTasksEnabled
    val hapticUIEnabled = state.isHapticUIEnabled
    val hapticCelebrationsEnabled = state.isHapticCelebrationsEnabled

    // The callback is rebuilt whenever any setting or the vibrator changes, so callers keyed on it
    // pick up new settings.
    return remember(
        vibrationEnabled,
        hapticIntensity,
        hapticNavigationEnabled,
        hapticTasksEnabled,
        hapticUIEnabled,
        hapticCelebrationsEnabled,
        vibrator
    ) {
        { durationMs: Long, type: HapticType ->

            val isEnabled = state.isVibrationEnabled && when (type) {
                HapticType.Navigation -> state.isHapticNavigationEnabled
                HapticType.Tasks -> state.isHapticTasksEnabled
                HapticType.UI -> state.isHapticUIEnabled
                HapticType.Celebrations -> state.isHapticCelebrationsEnabled
            }

            // Both the master switch and the category's own switch must be on; otherwise the call
            // does nothing.
            if (isEnabled) {
                // Intensity scales duration, not amplitude: 50 ms at 0.5 gives 25 ms. A result
                // below 1 ms is raised to 1, because createOneShot rejects a zero duration.
                val effect =
                    VibrationEffect.createOneShot(
                        (durationMs * state.hapticIntensity).toLong().coerceAtLeast(1L),
                        VibrationEffect.DEFAULT_AMPLITUDE
                    )
                // The overload taking VibrationAttributes exists only from API 33; older releases
                // pass AudioAttributes with the same alarm usage.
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
        }
    }
}

/**
 * Composable function that provides a vibration callback for a specific [HapticType].
 *
 * @param state The current [MainState] containing haptic settings.
 * @param type The specific haptic category to trigger.
 * @return A closure accepting only the duration in milliseconds.
 */
@Composable
fun rememberHapticTrigger(state: MainState, type: HapticType): (Long) -> Unit {
    // A new closure is produced when the base trigger or the type changes.
    val triggerBase = rememberBaseHapticTrigger(state)
    return remember(triggerBase, type) {
        { durationMs: Long -> triggerBase(durationMs, type) }
    }
}
