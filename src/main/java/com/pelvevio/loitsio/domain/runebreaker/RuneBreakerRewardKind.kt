/*
 * Lists the two kinds a RuneBreakerReward can carry.
 */
package com.pelvevio.loitsio.domain.runebreaker

enum class RuneBreakerRewardKind {
    LEVEL_CLEAR,
    GEM_BRICKS,
}
