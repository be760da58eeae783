/*
 * Holds a particle's position, velocity components and color.
 */
package com.pelvevio.loitsio.ui.screens

import androidx.compose.ui.graphics.Color

data class Particle(
    val x: Float,
    val y: Float,
    val vx: Float,
    val vy: Float,
    val color: Color,
)
