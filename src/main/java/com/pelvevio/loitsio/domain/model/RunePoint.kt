package com.pelvevio.loitsio.domain.model

/**
 * A board cell or piece offset: x is the column, y the row.
 */
data class RunePoint(val x: Int, val y: Int)
