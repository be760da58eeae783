/*
 * Runs FocusRunEngine through a full run, a paused-then-cancelled run, an early cancel and a
 * calendar-event run. Each test calls startRun first, then advances time with tick in milliseconds
 * and reads the outcome from state.lastResult; clearResult empties it afterwards.
 */
package com.pelvevio.loitsio.domain

import com.pelvevio.loitsio.domain.focus.FocusRunEngine
import com.pelvevio.loitsio.domain.model.FocusRun
import com.pelvevio.loitsio.domain.model.FocusTarget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FocusRunEngineTest {
    /**
     * JUnit builds a new test instance per test, so each test gets a fresh engine.
     */
    private val engine = FocusRunEngine()
    private val minute = 60_000L
    private val task = FocusTarget.Task("t1", "Write report")

    @Test
    fun fullRunOnTaskEarnsBasePlusQuarter() {
        assertEquals(4, engine.state.value.availableRuns.size)
        engine.startRun(FocusRun.standardRun(), task, "")
        engine.tick(10 * minute)
        // 10 of the standard run's 25 minutes leave 15 minutes, which is 900 seconds.
        assertEquals(900L, engine.getRemainingSeconds())
        engine.tick(15 * minute)
        val state = engine.state.value
        val result = state.lastResult!!
        assertFalse(state.isRunning)
        // 125 is the 100 base plus a quarter for having a task target.
        assertEquals(listOf(true, 125, 1.0, 25 * minute, "Write report"),
            listOf(result.wasCompleted, result.earnedXp, result.progress, result.runDurationMillis, result.targetTitle))
        assertEquals(125, engine.calculateFullXp(100, hasTarget = true))
    }

    @Test
    fun cancelPastOneFifthAsksThenPaysHalfOfProgress() {
        engine.startRun(FocusRun.standardRun(), task, "")
        engine.pause()
        engine.tick(20 * minute) // paused: time does not count
        engine.resume()
        // 12.5 minutes of running time is half of the 25-minute run, so progress is 0.5.
        engine.tick(12 * minute + 30_000L)
        engine.requestCancel()
        // Past one fifth of the run, which is 5 minutes here, requestCancel first asks whether to
        // claim partial XP.
        assertTrue(engine.state.value.pendingPartialClaim)
        engine.cancel(awardPartial = true)
        val result = engine.state.value.lastResult!!
        assertEquals(false to 0.5, result.wasCompleted to result.progress)
        // 31 matches 125 × 0.5 progress × one half, which is 31.25 rounded down.
        assertEquals(31, result.earnedXp)
        assertEquals(31, engine.calculatePartialXp(100, 0.5, hasTarget = true))
        engine.clearResult()
        assertNull(engine.state.value.lastResult)
    }

    @Test
    fun cancelBelowOneFifthEndsAtOnceWithoutReward() {
        engine.startRun(FocusRun.quickRun(), FocusTarget.None, "Inbox zero")
        assertEquals("Inbox zero", engine.state.value.customDescription)
        engine.tick(minute)
        engine.requestCancel()
        val state = engine.state.value
        // Below one fifth the run ends at once: it is not running, no claim is pending and no
        // result is recorded.
        assertFalse(state.isRunning || state.pendingPartialClaim)
        assertNull(state.lastResult)
    }

    @Test
    fun calendarRunEarnsFromLengthWithScheduleBonuses() {
        val now = System.currentTimeMillis()
        val event = FocusTarget.CalendarEvent("e1", "Standup", now, now + 25 * minute)
        engine.startRun(FocusRun.standardRun(), event, "")
        engine.tick(25 * minute)
        // 65 for 25 minutes, +16 covering the event, +13 on time, +7 never paused.
        assertEquals(101, engine.state.value.lastResult!!.earnedXp)
    }
}
