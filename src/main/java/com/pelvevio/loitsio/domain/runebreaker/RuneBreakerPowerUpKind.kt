/*
 * These are the power-up types; the level generator picks one by index modulo the entry count.
 */
package com.pelvevio.loitsio.domain.runebreaker

enum class RuneBreakerPowerUpKind {
    WIDE_PADDLE,
    SLOW_TIME,
    EXTRA_LIFE,
}
