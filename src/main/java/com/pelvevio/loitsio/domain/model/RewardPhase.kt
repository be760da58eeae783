/*
 * Lists the six reward phases; RewardResult uses Neutral when no phase is given.
 */
package com.pelvevio.loitsio.domain.model

enum class RewardPhase { Neutral, BuildUp, Peak, OverdueDrop, Recovery, Decay }
