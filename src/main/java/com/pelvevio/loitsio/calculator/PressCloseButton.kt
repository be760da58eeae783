/*
 * Close-button press handler: flags pressed and fires a haptic, suspends until release or cancel,
 * then clears the flag and calls onClose.
 */
package com.pelvevio.loitsio.calculator

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

public suspend fun PressGestureScope.pressCloseButton(
    offset: Offset,
    triggerHaptic: (Long) -> Unit,
    onClose: () -> Unit,
    closePressed: MutableState<Boolean>,
) {
    closePressed.value = true
    triggerHaptic(20)
    tryAwaitRelease()
    closePressed.value = false
    onClose()
}
