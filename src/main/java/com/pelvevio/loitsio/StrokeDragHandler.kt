/*
 * Turns drag gestures into freehand strokes in a shared snapshot list: a drag start appends a
 * one-point stroke, and each move appends the pointer position to the latest stroke.
 */
package com.pelvevio.loitsio

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer-input handler that collects drag strokes for the clipboard image editor.
 */
internal class StrokeDragHandler(
    private val strokes: SnapshotStateList<List<Offset>>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { offset -> strokes.add(listOf(offset)) },
            onDrag = { change: PointerInputChange, _ ->
                change.consume()
                if (strokes.isNotEmpty()) {
                    // Elements are immutable Lists, so the last stroke is replaced by a copy with
                    // the new point added, and the isNotEmpty check keeps last() from throwing.
                    strokes[strokes.lastIndex] = strokes.last() + change.position
                }
            },
        )
    }
}
