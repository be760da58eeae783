/*
 * Groups a colour, a velocity offset and a size into one immutable value.
 */
package com.pelvevio.loitsio.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

data class Pixel(
    val color: Color,
    val velocity: Offset,
    val size: Float
)
