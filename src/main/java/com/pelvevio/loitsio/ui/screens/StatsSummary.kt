/*
 * Immutable value holder pairing a stat's title and display text with a Compose tint color.
 */
package com.pelvevio.loitsio.ui.screens

import androidx.compose.ui.graphics.Color

data class StatsSummary(
    val title: String,
    val value: String,
    val tint: Color,
)
