/*
 * Holds a multiplication trial target; result is recomputed on each read.
 */
package com.pelvevio.loitsio.feature.runegrid

data class RuneGridChallenge(
    val firstFactor: Int,
    val secondFactor: Int
) {
    val result: Int
        get() = firstFactor * secondFactor
}
