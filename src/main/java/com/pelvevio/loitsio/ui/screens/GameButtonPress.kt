package com.pelvevio.loitsio.ui.screens

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState

/**
 * Press handling for game buttons. If an onPress handler is given, it runs
 * when the press is detected. Otherwise this waits for the press to end and
 * then calls onClick. The pressed flag is set for the duration of the gesture
 * and is always cleared when it ends or is cancelled.
 */
suspend fun PressGestureScope.gameButtonPress(
    pressed: MutableState<Boolean>,
    onPress: (suspend PressGestureScope.() -> Unit)?,
    onClick: () -> Unit,
) {
    pressed.value = true
    try {
        // invoke returns Unit, never null, so the fallback runs only when onPress is null.
        onPress?.invoke(this) ?: run {
            if (tryAwaitRelease()) onClick()
        }
    } finally {
        // Runs on cancellation too, so the flag never stays set.
        pressed.value = false
    }
}
