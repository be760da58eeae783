package com.pelvevio.loitsio.ui.components

import androidx.compose.ui.layout.ContentScale

import com.pelvevio.loitsio.viewmodel.BackgroundFitMode

/**
 * Maps a [BackgroundFitMode] to the corresponding Compose [ContentScale], accounting
 * for the source bitmap's intrinsic size.
 */
fun contentScaleForFitMode(
    mode: BackgroundFitMode,
    imageWidth: Float,
    imageHeight: Float,
): ContentScale = when (mode) {
    BackgroundFitMode.Crop -> ContentScale.Crop
    BackgroundFitMode.Fit -> ContentScale.Fit
    BackgroundFitMode.Stretch -> ContentScale.FillBounds
    // ContentScale has no tiling mode; None keeps the bitmap unscaled.
    BackgroundFitMode.Tile -> ContentScale.None
    // The image's shorter side fills the matching container side. A square image uses FillWidth.
    BackgroundFitMode.ShortEdge ->
        if (imageWidth <= imageHeight) ContentScale.FillWidth else ContentScale.FillHeight
}
