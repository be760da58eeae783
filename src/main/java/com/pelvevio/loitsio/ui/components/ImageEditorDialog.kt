/*
 * Decodes the given bytes into a bitmap and shows a dialog where the user can type an output width
 * and height, draw freehand red strokes over a stretched preview, and save the result as PNG
 * bytes. Drag gestures on the preview store points in canvas coordinates in a shared stroke list.
 * On save, the bitmap is center-cropped to the typed aspect ratio and scaled into a new ARGB
 * bitmap, and the strokes are replayed after each point is mapped into output pixels. That mapping
 * reads the same preview scale and measured canvas size the preview drew with.
 */
package com.pelvevio.loitsio.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas as AndroidCanvas
import android.graphics.Paint
import android.graphics.Rect
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream

/**
 * The encoded PNG reaches onSave only from the Save button, while Cancel and dismissing the dialog
 * both call onDismiss.
 */
@Composable
fun ImageEditorDialog(
    bytes: ByteArray,
    onDismiss: () -> Unit,
    onSave: (ByteArray) -> Unit
) {
    // decodeByteArray returns null for bytes it cannot decode, and that null disables Save and
    // shows the error text instead of the editor.
    val source = remember(bytes) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
    // The width and height fields are reset to the decoded dimensions whenever the source changes,
    // and they start empty if decoding failed.
    var widthText by remember(source) { mutableStateOf(source?.width?.toString().orEmpty()) }
    var heightText by remember(source) { mutableStateOf(source?.height?.toString().orEmpty()) }
    // The scale sets the preview's drawn size, and Save divides by it so a stroke maps back to the
    // source pixel that was under it.
    var scale by remember { mutableFloatStateOf(1f) }
    val strokes = remember { mutableStateListOf<List<Offset>>() }
    // Starting at 1x1 keeps the divisions in the save mapping nonzero before the first layout
    // reports a real size.
    var canvasSize by remember { mutableStateOf(IntSize(1, 1)) }

    // Save clamps typed sizes to 1..4096 and falls back to the source size when a field is empty.
    // For example, with a 4000x3000 source and a 1000x1000 target, sourceRatio 1.333 exceeds 1, so
    // a 3000x3000 region at left 500, top 0 is scaled down to 1000x1000.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                enabled = source != null,
                onClick = {
                    val original = source ?: return@Button
                    val width = widthText.toIntOrNull()?.coerceIn(1, 4096) ?: original.width
                    val height = heightText.toIntOrNull()?.coerceIn(1, 4096) ?: original.height
                    // Center-crop the source to the target aspect ratio before scaling
                    val targetRatio = width.toFloat() / height
                    val sourceRatio = original.width.toFloat() / original.height
                    val cropWidth = if (sourceRatio > targetRatio) (original.height * targetRatio).toInt() else original.width
                    val cropHeight = if (sourceRatio > targetRatio) original.height else (original.width / targetRatio).toInt()
                    val left = (original.width - cropWidth) / 2
                    val top = (original.height - cropHeight) / 2
                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    AndroidCanvas(bitmap).drawBitmap(
                        original,
                        Rect(left, top, left + cropWidth, top + cropHeight),
                        Rect(0, 0, width, height),
                        Paint(Paint.ANTI_ALIAS_FLAG)
                    )
                    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        // The strokes use the preview's red and 5 px width, but here the width is
                        // in output pixels, so it looks thicker or thinner than it did in the
                        // preview.
                        color = android.graphics.Color.RED
                        strokeWidth = 5f
                    }
                    // A canvas point goes to the source pixel the preview shows there, then through
                    // the crop and scale above.
                    fun toSaved(point: Offset) = Offset(
                        (point.x * original.width / (canvasSize.width * scale) - left) * width / cropWidth,
                        (point.y * original.height / (canvasSize.height * scale) - top) * height / cropHeight
                    )
                    strokes.forEach { stroke ->
                        stroke.zipWithNext().forEach { (a, b) ->
                            val (start, end) = toSaved(a) to toSaved(b)
                            // For example, with an 800 px wide canvas, scale 1 and the 4000 px
                            // source above, a point at x=400 maps to source x=2000, then to 1500
                            // after the crop, then to output x=500. The x and y axes are mapped
                            // independently, because the preview stretches the image to fill the
                            // canvas.
                            AndroidCanvas(bitmap).drawLine(start.x, start.y, end.x, end.y, paint)
                        }
                    }
                    ByteArrayOutputStream().use { out ->
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                        // PNG is lossless, so the quality argument has no effect, and the stream
                        // is closed by use after onSave receives the bytes.
                        onSave(out.toByteArray())
                    }
                },
                content = { Text("Save") }
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = { Text("Cancel") }) },
        title = { Text("Edit image") },
        text = {
            Column {
                if (source == null) {
                    Text("Unable to decode image")
                } else {
                    Row(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                        // Non-digits are filtered out, so toIntOrNull fails only on an empty or
                        // overflowing value, and Save then falls back to the source dimension.
                        TextField(
                            value = widthText,
                            onValueChange = { widthText = it.filter { c -> c.isDigit() } },
                            modifier = Modifier.weight(1f),
                            label = { Text("Width") },
                            singleLine = true
                        )
                        TextField(
                            value = heightText,
                            onValueChange = { heightText = it.filter { c -> c.isDigit() } },
                            modifier = Modifier.weight(1f),
                            label = { Text("Height") },
                            singleLine = true
                        )
                    }
                    Canvas(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(220.dp)
                            .onSizeChanged { canvasSize = it }
                            .pointerInput(Unit) {
                                // Each drag starts a new stroke. Each move replaces the last list
                                // with a copy that has the point appended, and that replacement is
                                // the change the state list observes to trigger a redraw.
                                detectDragGestures(
                                    onDragStart = { start -> strokes.add(listOf(start)) },
                                    onDrag = { change, _ ->
                                        change.consume()
                                        if (strokes.isNotEmpty()) {
                                            strokes[strokes.lastIndex] = strokes.last() + change.position
                                        }
                                    }
                                )
                            }
                    ) {
                        val bmp = source.asImageBitmap()
                        // The image is stretched to the canvas size times the scale, ignoring its
                        // own aspect ratio. coerceAtLeast(1) keeps the destination size valid.
                        val w = (size.width * scale).toInt().coerceAtLeast(1)
                        val h = (size.height * scale).toInt().coerceAtLeast(1)
                        drawImage(bmp, dstSize = IntSize(w, h))
                        // Strokes are drawn in raw canvas coordinates and ignore the scale, so
                        // they stay in place while the image under them resizes.
                        strokes.forEach { stroke ->
                            stroke.zipWithNext().forEach { (a, b) ->
                                drawLine(
                                    color = Color.Red,
                                    start = a,
                                    end = b,
                                    strokeWidth = 5f
                                )
                            }
                        }
                    }
                    Text("Preview scale")
                    // Changing the scale after drawing changes which source pixels the existing
                    // strokes map to when saved.
                    Slider(value = scale, onValueChange = { scale = it }, valueRange = 0.25f..2f)
                }
            }
        }
    )
}
