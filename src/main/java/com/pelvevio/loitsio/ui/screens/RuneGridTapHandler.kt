/*
 * Turns single taps on the rune grid into a selection update by handing the tap position and the
 * input area's current size to updateRuneGridSelection.
 */
package com.pelvevio.loitsio.ui.screens

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.foundation.gestures.detectTapGestures
import com.pelvevio.loitsio.viewmodel.RuneGridViewModel

internal class RuneGridTapHandler(private val viewModel: RuneGridViewModel) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only onTap is supplied, so a tap is reported without waiting to see whether a double tap
        // follows.
        detectTapGestures(
            onTap = { offset ->
                updateRuneGridSelection(
                    x = offset.x,
                    y = offset.y,
                    width = size.width,
                    height = size.height,
                    viewModel = viewModel,
                )
            },
        )
    }
}
