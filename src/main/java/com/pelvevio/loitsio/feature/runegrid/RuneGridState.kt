/*
 * Immutable state of a multiplication grid, where columns times rows gives the product and an
 * optional challenge sets a target result, alongside move counts and sprint hearts, score and game
 * over.
 */
package com.pelvevio.loitsio.feature.runegrid

data class RuneGridState(
    val started: Boolean = false,
    val firstFactor: Int = 1,
    val secondFactor: Int = 1,
    val mode: RuneGridMode = RuneGridMode.Explore,
    val challenge: RuneGridChallenge? = null,
    val challengeChecked: Boolean = false,
    val challengeSolved: Boolean = false,
    val discoveredPairs: Set<String> = emptySet(),
    val moves: Int = 0,
    val sprintTarget: Int = 0,
    val sprintSolved: Int = 0,
    val sprintHearts: Int = 3,
    val sprintScore: Int = 0,
    val sprintGameOver: Boolean = false,
    val feedback: String? = null,
) {
    val columns: Int get() = firstFactor
    val rows: Int get() = secondFactor
    val result: Int get() = columns * rows
    /**
     * Counts factor pairs within 1..10 that produce the target; for target 12 the first factors 2,
     * 3, 4 and 6 match, giving 4, and 0 without a challenge.
     */
    val validPairCount: Int
        get() = challenge?.let { target ->
            (1..10).count { first ->
                target.result % first == 0 && target.result / first in 1..10
            }
        } ?: 0
}
