/*
 * Cell holding a block kind; frozen defaults to whether kind is FROZEN.
 */
package com.pelvevio.loitsio.domain.model

data class RuneCell(
  val kind: RuneBlockKind,
  val frozen: Boolean = kind == RuneBlockKind.FROZEN,
)
