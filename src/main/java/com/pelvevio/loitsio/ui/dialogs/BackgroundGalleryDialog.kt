/*
 * Shows a dialog for browsing a fixed list of built-in background drawables, previewing one with
 * pinch zoom and drag, and reporting a chosen one to the caller. BackgroundGalleryDialog keeps the
 * previewed asset, zoom scale and pan offset as local Compose state. Tapping a row only changes
 * that preview, while the row's button passes the asset's resource id to onSelectBackground. The
 * dialog itself calls onDismiss only from the close button and from the Dialog's own dismiss
 * request. BackgroundAssetRow holds no state and gets its two highlight flags and both callbacks
 * from the dialog.
 */
package com.pelvevio.loitsio.ui.dialogs

import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.pelvevio.loitsio.R
import com.pelvevio.loitsio.ui.components.HapticType

/**
 * The catalogue in list order, keyed by resId. That id is matched against the caller's
 * selectedBackground and also drives the preview image. The first entry is the fallback preview,
 * so the list must not be empty.
 */
internal val backgroundAssets = listOf(
    BackgroundAsset(R.drawable.bg1, "Retro Quest Field", "Loitsio built-in background"),
    BackgroundAsset(R.drawable.bg1_hd, "Retro Quest Field HD", "Loitsio built-in background"),
    BackgroundAsset(R.drawable.bg2, "Arcade Dusk", "Loitsio built-in background"),
    BackgroundAsset(R.drawable.bg2_hd, "Arcade Dusk HD", "Loitsio built-in background"),
    BackgroundAsset(R.drawable.bg3, "Pixel Highlands", "Loitsio built-in background"),
    BackgroundAsset(R.drawable.bg3_hd, "Pixel Highlands HD", "Loitsio built-in background"),
    BackgroundAsset(R.drawable.bg4, "Adventure Home Vista", "Loitsio built-in background"),
    BackgroundAsset(R.drawable.bg5, "Adventure Valley", "Loitsio built-in background"),
    BackgroundAsset(R.drawable.bg_wide1, "Wide Quest Vista", "Loitsio built-in background"),
    BackgroundAsset(R.drawable.splash1, "Loitsio Splash Art", "Loitsio splash background"),
    BackgroundAsset(R.drawable.splash2_2, "Loitsio Alternate Splash Art", "Loitsio splash background"),
)

@Composable
fun BackgroundGalleryDialog(
    selectedBackground: Int,
    onSelectBackground: (Int) -> Unit,
    onDismiss: () -> Unit,
    onHaptic: (Long, com.pelvevio.loitsio.ui.components.HapticType) -> Unit = { _, _ -> },
    onSoundEffect: (String) -> Unit = {},
) {
    // Keyed on selectedBackground, so when the caller changes the active background the preview
    // snaps back to that asset. An id not found in the list falls back to the first entry.
    var previewAsset by remember(selectedBackground) {
        mutableStateOf(
            backgroundAssets.firstOrNull { it.resId == selectedBackground } ?: backgroundAssets.first()
        )
    }
    // Keyed on the previewed resId so each newly previewed asset starts unzoomed. onPreview also
    // resets both values directly.
    var zoomScale by remember(previewAsset.resId) { mutableFloatStateOf(1f) }
    var panOffset by remember(previewAsset.resId) { mutableStateOf(Offset.Zero) }
    // Zoom is clamped to 1x..5x; panning only applies while zoomed in
    val transformState = rememberTransformableState { zoomChange, panChange, _ ->
        val nextScale = (zoomScale * zoomChange).coerceIn(1f, 5f)
        // The rotation argument is ignored. Worked example: at scale 4 a pinch factor of 1.5 gives
        // 6, which is clamped to 5. Pinching back down to 1 zeroes the pan, so the image
        // recentres.
        zoomScale = nextScale
        // Pan accumulates without a bound. The clipToBounds on the preview Box keeps whatever is
        // dragged out of frame from drawing over the rest of the card.
        panOffset = if (nextScale > 1f) panOffset + panChange else Offset.Zero
    }

    Dialog(onDismissRequest = onDismiss) {
        // The card takes the dialog's full width and 92% of its height, on a fixed dark colour
        // regardless of theme.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.92f)
                .padding(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF101318)),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column {
                        Text("Background Gallery", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                        // Shows the credit of the asset being previewed, not the one currently in
                        // use.
                        Text(previewAsset.credit, color = Color.White.copy(alpha = 0.58f), fontSize = 11.sp)
                    }
                    // Haptic feedback and the click sound fire before onDismiss, so they still run
                    // as the dialog goes away.
                    IconButton(onClick = {
                        onHaptic(25L, com.pelvevio.loitsio.ui.components.HapticType.UI)
                        onSoundEffect("click")
                        onDismiss()
                    }) { Icon(Icons.Default.Close, contentDescription = "Close") }
                }

                // weight(1f) gives the preview all height left over after the header, hint text
                // and list. The transform gestures sit on the Box rather than the Image, so
                // pinches register anywhere in the frame, including letterboxed areas.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .clipToBounds()
                        .background(Color.Black, MaterialTheme.shapes.medium)
                        .transformable(transformState),
                    contentAlignment = Alignment.Center,
                ) {
                    // graphicsLayer scales around the layer's centre by default, then translates
                    // by the pan in pixels. A drag therefore moves the zoomed image by the
                    // finger's distance.
                    Image(
                        painter = painterResource(previewAsset.resId),
                        contentDescription = previewAsset.name,
                        modifier = Modifier
                            .matchParentSize()
                            .graphicsLayer {
                                scaleX = zoomScale
                                scaleY = zoomScale
                                translationX = panOffset.x
                                translationY = panOffset.y
                            },
                        contentScale = ContentScale.Fit,
                    )
                }
                Text("Pinch to zoom. Drag while zoomed.", color = Color.White.copy(alpha = 0.62f), fontSize = 11.sp)

                // The list is capped at 180dp and scrolls beyond that, so a long catalogue cannot
                // squeeze out the preview.
                LazyColumn(
                    modifier = Modifier.heightIn(max = 180.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // selected marks the row being previewed; active marks the caller's current
                    // background. Choosing Use does not change the preview. The preview only
                    // follows once the caller passes back a new selectedBackground, which rekeys
                    // previewAsset.
                    items(backgroundAssets) { asset ->
                        BackgroundAssetRow(
                            asset = asset,
                            selected = asset.resId == previewAsset.resId,
                            active = asset.resId == selectedBackground,
                            onPreview = {
                                previewAsset = asset
                                zoomScale = 1f
                                panOffset = Offset.Zero
                            },
                            onUse = {
                                onHaptic(30L, com.pelvevio.loitsio.ui.components.HapticType.Celebrations)
                                onSoundEffect("confirm")
                                onSelectBackground(asset.resId)
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Each row can be selected, active, both or neither. Selected changes the fill to translucent
 * cyan, and active changes the border to gold, so both cues can show at once.
 */
@Composable
private fun BackgroundAssetRow(
    asset: BackgroundAsset,
    selected: Boolean,
    active: Boolean,
    onPreview: () -> Unit,
    onUse: () -> Unit,
) {
    // The whole row surface is clickable to preview, while the TextButton inside handles its own
    // click for onUse.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onPreview),
        color = if (selected) Color.Cyan.copy(alpha = 0.16f) else Color.Black.copy(alpha = 0.55f),
        border = androidx.compose.foundation.BorderStroke(
            1.dp,
            if (active) Color(0xFFFFD700) else Color.Cyan.copy(alpha = 0.28f),
        ),
    ) {
        Row(
            modifier = Modifier.padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A square thumbnail cropped to fill 56dp. It has no content description because the
            // asset's name is printed beside it.
            Image(
                painter = painterResource(asset.resId),
                contentDescription = null,
                modifier = Modifier.size(56.dp),
                contentScale = ContentScale.Crop,
            )
            Column(Modifier.weight(1f)) {
                Text(asset.name, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                Text(asset.credit, color = Color.White.copy(alpha = 0.56f), fontSize = 10.sp)
            }
            TextButton(onClick = onUse) {
                // The button keeps working when it reads Active, so pressing it again repeats the
                // haptic, the sound and onSelectBackground for the same id.
                Text(if (active) "Active" else "Use")
            }
        }
    }
}
