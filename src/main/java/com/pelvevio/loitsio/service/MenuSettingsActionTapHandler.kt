/*
 * Mirrors each press into a shared pressed state and fires the click callback when the finger
 * lifts normally.
 */
package com.pelvevio.loitsio.service

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class MenuSettingsActionTapHandler(
        private val onClick: () -> Unit,
        private val pressed: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Clearing the flag comes before the release check, so a cancelled press never leaves the
        // pressed look stuck on.
        detectTapGestures(
                onPress = {
                    pressed.value = true
                    val released = tryAwaitRelease()
                    pressed.value = false
                    if (released) onClick()
                }
        )
    }
}
