/*
 * Same press flow for rune buttons with the given hapticDuration: mark pressed, vibrate, wait for
 * release or cancel, unmark, then call onClick.
 */
package com.pelvevio.loitsio.calculator

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

public suspend fun PressGestureScope.pressRuneButton(
    offset: Offset,
    triggerHaptic: (Long) -> Unit,
    hapticDuration: Long,
    onClick: () -> Unit,
    pressed: MutableState<Boolean>,
) {
    pressed.value = true
    triggerHaptic(hapticDuration)
    tryAwaitRelease()
    pressed.value = false
    onClick()
}
