/*
 * Names eight numbered block kinds plus three special kinds: bomb, wildcard and frozen.
 */
package com.pelvevio.loitsio.domain.model

enum class RuneBlockKind {
    BLOCK_1, BLOCK_2, BLOCK_3, BLOCK_4,
    BLOCK_5, BLOCK_6, BLOCK_7, BLOCK_8,
    BOMB, WILDCARD, FROZEN
}
