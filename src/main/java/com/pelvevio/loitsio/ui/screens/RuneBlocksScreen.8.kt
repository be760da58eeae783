/*
 * Renders a small preview of a rune piece: a label in the accent colour above a fixed 92 by 54 dp
 * translucent black box. When a piece type is given, its cell coordinates are shifted so the
 * top-left occupied cell sits at grid origin. Each occupied slot of the resulting grid then shows
 * the block image chosen by blockResource for the piece's kind. With a null type only the empty
 * box is drawn.
 */
package com.pelvevio.loitsio.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.domain.model.RunePieceType
import kotlin.ranges.coerceAtLeast

// Draws a rune piece's label and its cells as a small grid.
@Composable
private fun PiecePreview(
    label: String,
    type: RunePieceType?,
    accent: Color,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = label, color = accent, fontSize = 10.sp)
        Box(
            modifier =
            Modifier
                .size(92.dp, 54.dp)
                .background(Color.Black.copy(alpha = 0.35f)),
            contentAlignment = Alignment.TopStart,
        ) {
            // The minOf and maxOf calls below need a non-empty cells collection.
            if (type != null) {
                val minX = type.cells.minOf { it.x }
                val maxX = type.cells.maxOf { it.x }
                val minY = type.cells.minOf { it.y }
                val maxY = type.cells.maxOf { it.y }
                // Columns and rows span the bounding box of the cells, so cells with x from 2 to 4
                // and y from 5 to 6 give 3 columns and 2 rows, a 36 by 24 dp grid.
                val cols = (maxX - minX + 1).coerceAtLeast(1)
                val rows = (maxY - minY + 1).coerceAtLeast(1)
                // Grid of 12dp cells, centered in the preview box.
                Column(
                    modifier =
                    Modifier
                        .align(Alignment.Center)
                        .width((cols * 12).dp)
                        .height((rows * 12).dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Every row and every slot gets weight 1f, so each divides the 12 dp-per-cell
                    // size evenly.
                    repeat(rows) { row ->
                        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.Top) {
                            repeat(cols) { col ->
                                val filled = type.cells.any { it.x - minX == col && it.y - minY == row }
                                if (filled) {
                                    Image(
                                        painter = painterResource(blockResource(type.kind)),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .weight(1f)
                                            .fillMaxHeight()
                                            .padding(1.dp),
                                        contentScale = ContentScale.FillBounds,
                                    )
                                } else {
                                    // The empty weighted box holds the slot's width so later
                                    // filled cells stay in their correct column.
                                    Box(
                                        modifier = Modifier
                                            .weight(1f)
                                            .fillMaxHeight(),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
