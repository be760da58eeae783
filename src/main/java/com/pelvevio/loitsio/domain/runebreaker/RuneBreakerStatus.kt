/*
 * Lists the five phases a RuneBreakerState status can take.
 */
package com.pelvevio.loitsio.domain.runebreaker

enum class RuneBreakerStatus {
    READY,
    PLAYING,
    PAUSED,
    LEVEL_CLEARED,
    GAME_OVER,
}
