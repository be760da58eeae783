/*
 * Turns a piece type's offsets into absolute points: each offset is rotated rotation quarter
 * turns, then shifted by origin.
 */
package com.pelvevio.loitsio.domain.model

data class RunePiece(
  val type: RunePieceType,
  val origin: RunePoint,
  val rotation: Int = 0,
  val special: RuneBlockKind? = null,
) {
  fun positions(): List<RunePoint> =
    type.cells.map { point ->
      var x = point.x
      var y = point.y
      // One quarter turn per rotation step: (x, y) -> (-y, x)
      repeat(rotation and 3) {
        val nextX = -y
        val nextY = x
        x = nextX
        y = nextY
      }
      RunePoint(
        x = origin.x + x,
        y = origin.y + y,
      )
    }

  fun rotated(): RunePiece = copy(rotation = (rotation + 1) and 3)
}
