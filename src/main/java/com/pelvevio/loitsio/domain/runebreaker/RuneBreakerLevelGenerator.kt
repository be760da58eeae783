/*
 * Builds a level's bricks on a 9-column grid whose row count grows with the level. One of six
 * formations, cycled by level, decides which cells are kept. For each kept cell, generate picks a
 * kind in priority order from a level-offset value, gives every wildcard a power-up and
 * occasionally gives one to other bricks, and places the rectangle using fixed margins and
 * spacing.
 */
package com.pelvevio.loitsio.domain.runebreaker

import kotlin.math.abs

class RuneBreakerLevelGenerator {
    fun generate(level: Int): List<RuneBreakerBrick> {
        val safeLevel = level.coerceAtLeast(1)
        val columns = 9
        // Adds a row every two levels, capped at 8; levels below 1 count as 1. Level 1 gives 4
        // rows, level 3 gives 5, and level 9 and above give 8.
        val rows = (4 + ((safeLevel - 1) / 2)).coerceAtMost(8)
        val horizontalMargin = 58.0
        val spacing = 8.0
        val brickWidth =
            (RuneBreakerRules.WORLD_WIDTH - horizontalMargin * 2 - spacing * (columns - 1)) / columns
        val brickHeight = 58.0
        val top = 165.0
        // The formation index repeats every six levels, so level 7 reuses level 1's full grid.
        val formation = (safeLevel - 1) % FORMATION_COUNT

        val bricks = mutableListOf<RuneBreakerBrick>()
        repeat(rows) { row ->
            repeat(columns) { column ->
                if (!isIncluded(formation, row, column, rows, columns)) return@repeat
                // This value only selects kind and power-up; the stored id is the plain grid
                // index. For example, level 2, row 0, column 3 gives 17, which makes a BOMB.
                val id = row * columns + column + (safeLevel * 7)
                // TEMPLE is tested first, so it overrides the modulo rules; after that, earlier
                // branches win when several divisors match.
                val kind = when {
                    safeLevel >= 3 &&
                        row in 1 until rows - 1 &&
                        column == columns / 2 &&
                        row % 2 == 1 -> RuneBreakerBrickKind.TEMPLE
                    safeLevel >= 2 && id % 17 == 0 -> RuneBreakerBrickKind.BOMB
                    safeLevel >= 3 && id % 19 == 0 -> RuneBreakerBrickKind.WILDCARD
                    safeLevel >= 2 && id % 13 == 0 -> RuneBreakerBrickKind.GEM
                    safeLevel >= 2 && id % 11 == 0 -> RuneBreakerBrickKind.FROZEN
                    safeLevel >= 2 && id % 5 == 0 -> RuneBreakerBrickKind.ARMORED
                    else -> RuneBreakerBrickKind.NORMAL
                }
                val powerUp = when {
                    kind == RuneBreakerBrickKind.TEMPLE -> null
                    kind == RuneBreakerBrickKind.WILDCARD -> RuneBreakerPowerUpKind.entries[(safeLevel + row + column) %
                        RuneBreakerPowerUpKind.entries.size]
                    // For example, level 2, row 1, column 0 gives 23, which makes a NORMAL brick
                    // carrying entries[(2 + 1) % 3], WIDE_PADDLE.
                    id % 23 == 0 -> RuneBreakerPowerUpKind.entries[(safeLevel + row) %
                        RuneBreakerPowerUpKind.entries.size]
                    else -> null
                }
                val left = horizontalMargin + column * (brickWidth + spacing)
                val brickTop = top + row * (brickHeight + spacing)
                bricks += RuneBreakerBrick(
                    id = row * columns + column,
                    bounds = RuneBreakerRect(
                        left = left,
                        top = brickTop,
                        right = left + brickWidth,
                        bottom = brickTop + brickHeight,
                    ),
                    kind = kind,
                    powerUp = powerUp,
                )
            }
        }
        return bricks
    }

    private fun isIncluded(
        formation: Int,
        row: Int,
        column: Int,
        rows: Int,
        columns: Int,
    ): Boolean {
        val center = columns / 2
        // Formation 1 trims two columns from each side of the top row, and 2 keeps only even
        // columns there. Formation 4 is a checkerboard with a full bottom row, and the default
        // draws the border plus every third diagonal.
        return when (formation) {
            0 -> true
            1 -> row > 0 || column in 2..(columns - 3)
            2 -> (column % 2) == 0 || row > 0
            // In this pyramid, row 0 keeps columns 3..5, and each lower row widens the span by one
            // per side.
            3 -> abs(column - center) <= row + 1
            4 -> (row + column) % 2 == 0 || row == rows - 1
            else -> row == 0 ||
                row == rows - 1 ||
                column == 0 ||
                column == columns - 1 ||
                (row + column) % 3 == 0
        }
    }

    private companion object {
        const val FORMATION_COUNT = 6
    }
}
