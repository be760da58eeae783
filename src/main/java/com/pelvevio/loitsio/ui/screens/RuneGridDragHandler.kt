/*
 * Turns drag gestures on the rune grid into selection updates. Both the point where a drag starts
 * and every later pointer position go to updateRuneGridSelection, together with the input area's
 * size.
 */
package com.pelvevio.loitsio.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.pelvevio.loitsio.viewmodel.RuneGridViewModel

internal class RuneGridDragHandler(private val viewModel: RuneGridViewModel) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The size is read on each event, so a resized grid is handled with its current bounds.
        // Each drag change is consumed so that enclosing scrollables or other pointer handlers do
        // not also act on it.
        detectDragGestures(
            onDragStart = { offset ->
                updateRuneGridSelection(
                    x = offset.x,
                    y = offset.y,
                    width = size.width,
                    height = size.height,
                    viewModel = viewModel,
                )
            },
            onDrag = { change, _ ->
                change.consume()
                val position = change.position
                updateRuneGridSelection(
                    x = position.x,
                    y = position.y,
                    width = size.width,
                    height = size.height,
                    viewModel = viewModel,
                )
            },
        )
    }
}
