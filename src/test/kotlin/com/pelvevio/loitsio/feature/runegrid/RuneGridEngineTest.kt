/*
 * Checks RuneGridEngine as a function of RuneGridState: each engine call takes a state and returns
 * a new one, so the tests chain calls and compare fields. It covers the explore mode's factor
 * limits and sum text, the challenge mode's count of distinct factor pairs, and the sprint mode's
 * scoring and its end after misses.
 */
package com.pelvevio.loitsio.feature.runegrid

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// kotlin.random.Random probes android.os.Build on first use; outside the sandbox that breaks
// every Robolectric test after it in the same JVM.
@RunWith(RobolectricTestRunner::class)
class RuneGridEngineTest {
    private val engine = RuneGridEngine()

    @Test
    fun exploreKeepsFactorsInRange() {
        // Raising the first factor by one from 10 must leave it at 10, the top of the 1..10 range.
        val state = engine.adjustFirst(engine.setFactors(RuneGridState(), 10, 3), 1)
        assertEquals(10 to 3, state.firstFactor to state.secondFactor)
        assertEquals(3 to 10, engine.swap(state).let { it.firstFactor to it.secondFactor })
        // The first factor is added as many times as the second says: 3 twice gives "3 + 3 = 6".
        assertEquals("3 + 3 = 6", engine.repeatedAddition(engine.setFactors(state, 3, 2)))
    }

    @Test
    fun challengeCountsDistinctPairsUntilSolved() {
        val state = RuneGridState(mode = RuneGridMode.Challenge, challenge = RuneGridChallenge(2, 3))
        assertEquals(4, state.validPairCount) // 1×6, 2×3, 3×2, 6×1
        val wrong = engine.checkChallenge(engine.setFactors(state, 2, 2))
        assertEquals("Not quite" to true, wrong.feedback to wrong.challengeChecked)
        var found = wrong
        // The repeated 2×3 is not counted again, so these four checks find three pairs.
        listOf(1 to 6, 2 to 3, 2 to 3, 3 to 2).forEach { (a, b) -> found = engine.checkChallenge(engine.setFactors(found, a, b)) }
        assertEquals("PAIR FOUND!" to 3, found.feedback to found.discoveredPairs.size)
        val solved = engine.checkChallenge(engine.setFactors(found, 6, 1))
        assertTrue(solved.challengeSolved)
        assertEquals("TRIAL COMPLETE!", solved.feedback)
    }

    @Test
    fun sprintScoresRightAnswersAndEndsAfterThreeMisses() {
        var state = engine.startSprint(RuneGridState())
        repeat(50) {
            val target = state.sprintTarget
            // Every target can be built from two factors in 1..10.
            val first = (1..10).first { target % it == 0 && target / it in 1..10 }
            state = engine.checkSprint(engine.setFactors(state, first, target / first))
        }
        // Each right answer adds 100 points: 50 × 100 = 5000.
        assertEquals(50 to 5000, state.sprintSolved to state.sprintScore)
        // A target of 7 against 1×1 = 1 makes each of the three checks a miss.
        repeat(3) { state = engine.checkSprint(engine.setFactors(state, 1, 1).copy(sprintTarget = 7)) }
        assertTrue(state.sprintGameOver)
        // Once the sprint is over, a further check returns the state unchanged.
        assertEquals(state, engine.checkSprint(state))
    }
}
