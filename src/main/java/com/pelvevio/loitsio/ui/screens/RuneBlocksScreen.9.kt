package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.R
import com.pelvevio.loitsio.domain.model.RuneBlockKind

// Maps a rune block kind to its drawable resource; a missing kind falls back to block 6.
internal fun blockResource(kind: RuneBlockKind?): Int = when (kind) {
    // With no else branch this when must cover every kind, so adding a RuneBlockKind entry stops
    // compilation until it is given a drawable here.
    RuneBlockKind.BLOCK_1 -> R.drawable.runeblocks_block_1
    RuneBlockKind.BLOCK_2 -> R.drawable.runeblocks_block_2
    RuneBlockKind.BLOCK_3 -> R.drawable.runeblocks_block_3
    RuneBlockKind.BLOCK_4 -> R.drawable.runeblocks_block_4
    RuneBlockKind.BLOCK_5 -> R.drawable.runeblocks_block_5
    RuneBlockKind.BLOCK_6 -> R.drawable.runeblocks_block_6
    RuneBlockKind.BLOCK_7 -> R.drawable.runeblocks_block_7
    RuneBlockKind.BLOCK_8 -> R.drawable.runeblocks_block_8
    RuneBlockKind.WILDCARD -> R.drawable.runeblocks_block_wild
    RuneBlockKind.FROZEN -> R.drawable.runeblocks_block_frozen
    RuneBlockKind.BOMB -> R.drawable.runeblocks_block_bomb
    null -> R.drawable.runeblocks_block_6
}
