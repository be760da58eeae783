/*
 * Draws a drawable as a tappable save button at a fixed 150 by 45 dp. FillBounds stretches the
 * image to exactly that box, ignoring its aspect ratio. The caller's modifier is applied first,
 * before the size and click handling are added.
 */
package com.pelvevio.loitsio.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.pelvevio.loitsio.R

@Composable
fun SaveImageButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.task_idol_button_save),
        contentDescription = "Save",
        modifier = modifier
            .width(150.dp)
            .height(45.dp)
            .clickable(onClick = onClick),
        contentScale = ContentScale.FillBounds,
    )
}
