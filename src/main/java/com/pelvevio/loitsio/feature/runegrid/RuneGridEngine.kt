/*
 * Applies state transitions to a multiplication grid, where each call takes a RuneGridState and
 * returns an updated copy. Factor changes go through setFactors, which clamps both factors to
 * 1..10 and clears the last check and feedback. Challenge mode counts distinct factor pairs whose
 * product matches a random target. Sprint mode awards 100 points per correct product and takes a
 * heart per miss. One injected Random drives exploring, challenges and sprint targets, so a seeded
 * instance gives repeatable runs.
 */
package com.pelvevio.loitsio.feature.runegrid

import kotlin.random.Random

class RuneGridEngine(
    private val random: Random = Random.Default
) {
    /**
     * Clamping turns columns 12 into 10 and rows 0 into 1.
     */
    fun setFactors(state: RuneGridState, columns: Int, rows: Int): RuneGridState {
        return state.copy(
            firstFactor = columns.coerceIn(MinFactor, MaxFactor),
            secondFactor = rows.coerceIn(MinFactor, MaxFactor),
            challengeChecked = false,
            feedback = null
        )
    }

    /**
     * delta may be negative; clamping keeps 1 + (-1) at 1.
     */
    fun adjustFirst(state: RuneGridState, delta: Int): RuneGridState {
        return setFactors(
            state = state,
            columns = state.firstFactor + delta,
            rows = state.secondFactor
        )
    }

    fun adjustSecond(state: RuneGridState, delta: Int): RuneGridState {
        return setFactors(
            state = state,
            columns = state.firstFactor,
            rows = state.secondFactor + delta
        )
    }

    fun swap(state: RuneGridState): RuneGridState {
        return setFactors(
            state = state,
            columns = state.secondFactor,
            rows = state.firstFactor
        )
    }

    /**
     * Resets both factors to 1; in Challenge mode the current challenge and discovered pairs
     * survive, otherwise the challenge is dropped.
     */
    fun clear(state: RuneGridState): RuneGridState {
        val cleared = setFactors(state, columns = 1, rows = 1)
        return if (state.mode == RuneGridMode.Challenge) {
            cleared.copy(mode = RuneGridMode.Challenge)
        } else {
            cleared.copy(challenge = null)
        }
    }

    /**
     * nextInt excludes its upper bound, hence MaxFactor + 1 so that 10 can be drawn.
     */
    fun randomExplore(state: RuneGridState): RuneGridState {
        return setFactors(
            state = state,
            columns = random.nextInt(MinFactor, MaxFactor + 1),
            rows = random.nextInt(MinFactor, MaxFactor + 1)
        )
    }

    /**
     * Draws a fresh target and resets progress: factors go back to 1, with no discovered pairs and
     * zero moves.
     */
    fun startChallenge(state: RuneGridState): RuneGridState {
        val challenge = RuneGridChallenge(
            firstFactor = random.nextInt(MinFactor, MaxFactor + 1),
            secondFactor = random.nextInt(MinFactor, MaxFactor + 1)
        )
        return state.copy(
            firstFactor = 1,
            secondFactor = 1,
            mode = RuneGridMode.Challenge,
            challenge = challenge,
            challengeChecked = false,
            challengeSolved = false,
            discoveredPairs = emptySet(),
            moves = 0,
            feedback = null
        )
    }

    fun startSprint(state: RuneGridState): RuneGridState {
        return state.copy(
            firstFactor = 1,
            secondFactor = 1,
            mode = RuneGridMode.Sprint,
            challenge = null,
            moves = 0,
            sprintTarget = nextSprintTarget(),
            sprintSolved = 0,
            sprintHearts = SprintStartHearts,
            sprintScore = 0,
            sprintGameOver = false,
            feedback = null,
        )
    }

    /**
     * Ignored outside Sprint or after game over. A hit adds 100 points and draws a new target; a
     * miss with 1 heart left drops hearts to 0 and ends the sprint.
     */
    fun checkSprint(state: RuneGridState): RuneGridState {
        if (state.mode != RuneGridMode.Sprint || state.sprintGameOver) return state
        val answer = state.firstFactor * state.secondFactor
        return if (answer == state.sprintTarget) {
            state.copy(
                moves = state.moves + 1,
                sprintSolved = state.sprintSolved + 1,
                sprintScore = state.sprintScore + 100,
                sprintTarget = nextSprintTarget(),
                feedback = "CORRECT!",
            )
        } else {
            val newHearts = state.sprintHearts - 1
            state.copy(
                moves = state.moves + 1,
                sprintHearts = newHearts,
                sprintGameOver = newHearts <= 0,
                feedback = "WRONG — ${state.sprintHearts - 1} HEARTS",
            )
        }
    }

    fun checkChallenge(state: RuneGridState): RuneGridState {
        // Without an active challenge the state is returned unchanged.
        val challenge = state.challenge ?: return state
        // Keys keep factor order, so 3×4 and 4×3 count as separate discoveries, while rechecking a
        // pair already in the set adds nothing.
        val pair = "${state.firstFactor}×${state.secondFactor}"
        val answerIsCorrect = state.firstFactor * state.secondFactor == challenge.result
        val discoveredPairs = if (answerIsCorrect) {
            state.discoveredPairs + pair
        } else {
            state.discoveredPairs
        }
        // Solved once the distinct correct pairs reach the state's validPairCount.
        val solved = discoveredPairs.size >= state.validPairCount
        return state.copy(
            challengeChecked = true,
            challengeSolved = solved,
            discoveredPairs = discoveredPairs,
            moves = state.moves + 1,
            feedback = when {
                // The first match wins, so a completing pair reports TRIAL COMPLETE rather than
                // PAIR FOUND.
                solved -> "TRIAL COMPLETE!"
                answerIsCorrect -> "PAIR FOUND!"
                else -> "Not quite"
            }
        )
    }

    /**
     * Discards found pairs and moves by starting over with a new target.
     */
    fun nextChallenge(state: RuneGridState): RuneGridState {
        return startChallenge(state)
    }

    /**
     * Repeats columns once per row, e.g. 3 columns and 2 rows give "3 + 3 = " followed by the
     * state's result.
     */
    fun repeatedAddition(state: RuneGridState): String {
        return List(state.rows) { state.columns.toString() }
            .joinToString(" + ") + " = ${state.result}"
    }

    /**
     * A product of two factors in range, so every sprint target can be built on the grid.
     */
    private fun nextSprintTarget(): Int =
        generateSequence { random.nextInt(MinFactor, MaxFactor + 1) * random.nextInt(MinFactor, MaxFactor + 1) }
            .first { it in SprintMinTarget..SprintMaxTarget }

    private companion object {
        const val MinFactor = 1
        const val MaxFactor = 10
        /**
         * A target of 1 is outside this range, so a drawn 1×1 is redrawn.
         */
        const val SprintMinTarget = 2
        const val SprintMaxTarget = 100
        /**
         * Three misses end a sprint.
         */
        const val SprintStartHearts = 3
    }
}
