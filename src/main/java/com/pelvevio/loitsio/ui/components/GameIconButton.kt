/*
 * Draws a clickable tile that holds one drawable centred inside a fixed dark border.
 */
package com.pelvevio.loitsio.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.graphics.toColorInt

/**
 * GameTextButton's icon sibling: a drawable on a fill given as a "#RRGGBB" string, inset by
 * contentPadding dp.
 */
@Composable
fun GameIconButton(
    icon: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: Int = 8,
    color: String = "#3A2A1D",
) {
    Box(
        modifier = modifier
            .background(Color(color.toColorInt()))
            .border(2.dp, Color.Black.copy(alpha = 0.6f))
            .clickable(onClick = onClick)
            .padding(contentPadding.dp),
        contentAlignment = Alignment.Center,
    ) {
        Image(painter = painterResource(icon), contentDescription = null)
    }
}
