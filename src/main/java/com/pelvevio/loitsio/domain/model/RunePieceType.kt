/*
 * Defines seven piece shapes as four offsets each around the pivot (0, 0), plus the block kind
 * each piece carries.
 */
package com.pelvevio.loitsio.domain.model

enum class RunePieceType(
  val cells: List<RunePoint>,
  val kind: RuneBlockKind,
) {
  I(
    listOf(
      RunePoint(-1, 0),
      RunePoint(0, 0),
      RunePoint(1, 0),
      RunePoint(2, 0),
    ),
    RuneBlockKind.BLOCK_7,
  ),
  /**
   * O's pivot is a corner, so rotating moves its cells: (1, 1) becomes (-1, 1) after one turn.
   */
  O(
    listOf(
      RunePoint(0, 0),
      RunePoint(1, 0),
      RunePoint(0, 1),
      RunePoint(1, 1),
    ),
    RuneBlockKind.BLOCK_1,
  ),
  T(
    listOf(
      RunePoint(-1, 0),
      RunePoint(0, 0),
      RunePoint(1, 0),
      RunePoint(0, 1),
    ),
    RuneBlockKind.BLOCK_3,
  ),
  S(
    listOf(
      RunePoint(0, 0),
      RunePoint(1, 0),
      RunePoint(-1, 1),
      RunePoint(0, 1),
    ),
    RuneBlockKind.BLOCK_5,
  ),
  Z(
    listOf(
      RunePoint(-1, 0),
      RunePoint(0, 0),
      RunePoint(0, 1),
      RunePoint(1, 1),
    ),
    RuneBlockKind.BLOCK_2,
  ),
  J(
    listOf(
      RunePoint(-1, 0),
      RunePoint(-1, 1),
      RunePoint(0, 1),
      RunePoint(1, 1),
    ),
    RuneBlockKind.BLOCK_4,
  ),
  L(
    listOf(
      RunePoint(1, 0),
      RunePoint(-1, 1),
      RunePoint(0, 1),
      RunePoint(1, 1),
    ),
    RuneBlockKind.BLOCK_8,
  ),
}
