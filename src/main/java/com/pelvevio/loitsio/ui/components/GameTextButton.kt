/*
 * Draws a PixelButton with fixed dark-brown and warm-gold colours, and passes the text, click
 * handler, modifier and enabled flag through unchanged.
 */
package com.pelvevio.loitsio.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun GameTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    PixelButton(
        text = text,
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        containerColor = Color(0xFF3A2A1D), // Dark brown
        contentColor = Color(0xFFFFD98A)    // Warm gold
    )
}
