/*
 * Holds a count of current days, defaulting to zero when omitted.
 */
package com.pelvevio.loitsio.domain.model

data class StreakState(
  val currentDays: Int = 0,
)
