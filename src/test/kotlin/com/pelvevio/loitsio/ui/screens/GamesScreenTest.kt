/*
 * Drives each of the three games through MainActivity's Games tab under Robolectric, on a tall
 * screen so the game layouts fit. Every test first calls open, which resets the cached view model
 * factory, lets a GameSessionStore be seeded with a saved session, launches a fresh install and
 * navigates to the game. vm then fetches the game's view model from the running activity, so
 * assertions read its state directly. Time only moves through idle, which advances the main
 * looper's clock and then waits for Compose, so game ticks run in measured steps. Rewards are
 * checked on the player state read through player.
 */
package com.pelvevio.loitsio.ui.screens

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.pelvevio.loitsio.FreshApp
import com.pelvevio.loitsio.MainActivity
import com.pelvevio.loitsio.data.games.GameSessionStore
import com.pelvevio.loitsio.domain.model.RuneBlockKind
import com.pelvevio.loitsio.domain.model.RuneBlocksState
import com.pelvevio.loitsio.domain.model.RuneCell
import com.pelvevio.loitsio.domain.model.RunePiece
import com.pelvevio.loitsio.domain.model.RunePieceType
import com.pelvevio.loitsio.domain.model.RunePoint
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerBall
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerBrick
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerBrickKind
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerEngine
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerPowerUpDrop
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerPowerUpKind
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerRect
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerState
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerStatus
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerVector
import com.pelvevio.loitsio.viewModel
import com.pelvevio.loitsio.viewmodel.RuneBlocksViewModel
import com.pelvevio.loitsio.viewmodel.RuneBreakerViewModel
import com.pelvevio.loitsio.viewmodel.RuneGridViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.time.Duration

/** Each game chosen and played in the Games tab of MainActivity; rewards land on the player. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1500dp")
class GamesScreenTest {
    /**
     * Order 0 places this rule outside FreshApp, which is built on it.
     */
    @get:Rule(order = 0) val compose = createEmptyComposeRule()
    @get:Rule(order = 1) val fresh = FreshApp(compose)
    /**
     * Assigned by open, so every test must call open before player or vm are used, or lateinit
     * throws.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * A getter, so each read goes through the current scenario and returns the player state at
     * that moment rather than a snapshot.
     */
    private val player get() = scenario.viewModel().state.value

    /** Opens [game] in the Games tab of a fresh install, after [seed] has saved a session as an earlier visit would. */
    private fun open(game: String, seed: GameSessionStore.() -> Unit = {}) {
        // AndroidViewModelFactory keeps the first test's Application in a static; drop it so the
        // games' view models read this test's preferences.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // The session is saved before launch, so the game view models find it when they are first
        // created.
        GameSessionStore(fresh.app).seed()
        scenario = fresh.launch()
        fresh.tapToStart()
        fresh.click("Games")
        // Rune Blocks is shown without a further click; the other games are chosen by their
        // clickable label.
        if (game != "RUNE BLOCKS") click(game)
    }

    /**
     * Returns the activity-scoped instance, which is the same one the screen holds, so the test
     * sees the game's live state.
     */
    private inline fun <reified T : ViewModel> vm(): T {
        lateinit var model: T
        // onActivity runs the block before returning, so model is assigned by the time it is read.
        scenario.onActivity { model = ViewModelProvider(it)[T::class.java] }
        return model
    }

    // The games run on the main looper's clock.
    private fun idle(millis: Long) {
        // Runs every main looper task that falls due within the given span, which is what drives
        // the games' timed steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        // Then lets Compose apply any recomposition those tasks caused, before the caller asserts.
        compose.waitForIdle()
    }
    /**
     * Takes the first clickable node with the text and fires OnClick directly, which works even
     * when the node is off screen or overlapped; waiting afterwards lets the click's effects land
     * before the next step.
     */
    private fun click(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick).also { compose.waitForIdle() }

    @Test
    fun runeBlocksStartsMovesRotatesDropsHoldsAndComesBackAfterLeavingTheTab() {
        open("RUNE BLOCKS")
        val game = vm<RuneBlocksViewModel>()
        click("Endless")
        val board = compose.onNodeWithContentDescription("Rune Blocks board")
        // Captured before any input, so the later move and rotation are compared against the
        // spawn.
        val spawned = game.state.value.activePiece!!
        board.performTouchInput { swipeRight() }
        compose.waitForIdle()
        assertTrue(game.state.value.activePiece!!.origin.x > spawned.origin.x)
        assertEquals(0, game.state.value.holdDirection) // the drag's end releases the held move
        // The rotate button is the one without a label beside HOLD, PAUSE and RESTART.
        compose.onNode(hasClickAction() and hasAnySibling(hasText("RESTART")) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text))
            .performSemanticsAction(SemanticsActions.OnClick)
        // Rotation wraps modulo 4, so a spawn rotation of 3 is expected to become 0.
        assertEquals((spawned.rotation + 1) % 4, game.state.value.activePiece!!.rotation)
        // Held down for 600 ms the piece drops a row every 150 ms; gravity alone moves it once at most.
        val top = game.state.value.activePiece!!.origin.y
        // down and a 60 px move start the downward hold; without up the hold stays active while
        // idle advances time.
        board.performTouchInput { down(center); moveBy(Offset(0f, 60f)) }
        idle(600)
        board.performTouchInput { up() }
        // 600 ms at 150 ms per row gives about four rows; requiring three leaves room for timing
        // slack.
        assertTrue(game.state.value.activePiece!!.origin.y >= top + 3)
        // The active piece has not been swapped since spawn, so holding it stores the spawned
        // type.
        click("HOLD")
        assertEquals(spawned.type, game.state.value.heldPiece)
        click("PAUSE")
        assertTrue(game.state.value.paused)
        click("RESUME")
        // Snapshot taken after resuming, so the comparison on return shows the piece was kept.
        val beforeLeaving = game.state.value
        fresh.click("Home")
        // Leaving the tab pauses the run both in memory and in the saved session.
        assertTrue(game.state.value.paused)
        assertTrue(GameSessionStore(fresh.app).loadRuneBlocks(0).paused)
        fresh.click("Games")
        // Paired so one assertion checks both that the piece came back unchanged and that the run
        // is no longer paused.
        assertEquals(beforeLeaving.activePiece to false, game.state.value.activePiece to game.state.value.paused)
    }

    @Test
    fun runeBlocksRowClearPaysXpCompletesTheChallengeThenTheRunEnds() {
        // Row 19 lacks the I piece's four cells; blocks high up at columns 4-5 soon block a spawn.
        val board = List(20) { y ->
            List(10) { x -> if ((y == 19 && x !in 3..6) || (y in 0..2 && x in 4..5)) RuneCell(RuneBlockKind.BLOCK_6) else null }
        }
        open("RUNE BLOCKS") {
            saveRuneBlocks(
                RuneBlocksState(
                    started = true, board = board, activePiece = RunePiece(RunePieceType.I, RunePoint(4, 17)),
                    nextPiece = RunePieceType.O, lines = 4, challengeMode = true, challengeTargetLines = 5,
                ),
            )
        }
        idle(4_000)
        // The fresh player is expected to hold 10 XP after the single clear.
        assertEquals(10, player.xp)
        // The banner names the one line cleared now, not the run's total of five.
        compose.onNodeWithText("LINE CLEAR").assertExists()
        compose.onNodeWithText("CHALLENGE COMPLETE!").assertExists()
        // Keep Playing leaves the run going with challenge mode switched off.
        click("Keep Playing")
        assertTrue(!vm<RuneBlocksViewModel>().state.value.challengeMode)
        // Coming back to the run pays its cleared line no second time.
        fresh.click("Home")
        fresh.click("Games")
        // Still 10 after reopening the tab.
        assertEquals(10, player.xp)
        // Fifteen seconds of unattended play lets pieces pile up until the run ends.
        idle(15_000)
        assertTrue(vm<RuneBlocksViewModel>().state.value.gameOver)
        compose.onNodeWithText("RUN OVER\n(Tap Restart)").assertExists()
    }

    @Test
    fun runeBlocksExitRunAfterTheChallengeGoesBackToTheRunChoice() {
        // Seeded paused with the challenge already completed, so the screen offers Exit Run
        // straight away.
        open("RUNE BLOCKS") {
            saveRuneBlocks(RuneBlocksState(started = true, paused = true, lines = 4, challengeMode = true, challengeCompleted = true))
        }
        click("Exit Run")
        // started false means the run was discarded rather than paused.
        assertTrue(!vm<RuneBlocksViewModel>().state.value.started)
        compose.onNodeWithText("CHOOSE YOUR RUN").assertExists()
    }

    @Test
    fun runeBreakerMovesByDragAndTilt() {
        // A gravity sensor is registered before launch so the game has one to listen to.
        val sensors = fresh.app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY)
        shadowOf(sensors).addSensor(gravity)
        open("RUNE BREAKER")
        val game = vm<RuneBreakerViewModel>()
        click("START TEMPLE RUN")
        assertEquals(RuneBreakerStatus.PLAYING, game.state.value.status)
        compose.onNodeWithContentDescription("Rune Breaker playfield").performTouchInput {
            // Drags from just inside the left edge to a quarter of the width.
            swipe(centerLeft + Offset(20f, 0f), Offset(width * 0.25f, centerY))
        }
        compose.waitForIdle()
        val dragged = game.state.value.paddle.centerX
        // A centre below 300 shows the paddle followed the drag to the left.
        assertTrue(dragged < 300.0)
        // Level, then leaning 30 degrees right: full input to the right.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, floatArrayOf(0f, 0f, 9.81f)).build())
        // The vector (4.905, 0, 8.496) is 9.81 × (sin 30°, 0, cos 30°), the lean named above; it
        // is sent ten times.
        repeat(10) { shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, floatArrayOf(4.905f, 0f, 8.496f)).build()) }
        idle(200)
        // 200 ms of ticks at full right input must carry the paddle more than 100 past where the
        // drag left it.
        assertTrue(game.state.value.paddle.centerX > dragged + 100)
        click("PAUSE")
        assertTrue(shadowOf(sensors).listeners.isEmpty()) // the tilt stops while paused
    }

    /**
     * The engine starts a new game, so status and the other fields are those of a live run; only
     * the bricks, ball and lives are replaced, with 3 lives by default.
     */
    private fun savedRun(vararg bricks: RuneBreakerBrick, ball: RuneBreakerBall, lives: Int = 3): RuneBreakerState =
        RuneBreakerEngine().start(RuneBreakerEngine().newGame()).copy(bricks = bricks.toList(), ball = ball, lives = lives)

    @Test
    fun runeBreakerRestoredRunCatchesPowerUpClearsLevelAndPays() {
        // The gem brick spans x 455 to 545 and y 300 to 358, directly above the ball's column at x
        // 500.
        val gem = RuneBreakerBrick(1, RuneBreakerRect(455.0, 300.0, 545.0, 358.0), RuneBreakerBrickKind.GEM)
        // A wide-paddle drop already falling, which the paddle is expected to catch during the 100
        // ms tick.
        val drop = RuneBreakerPowerUpDrop(9, RuneBreakerPowerUpKind.WIDE_PADDLE, RuneBreakerVector(500.0, 1484.0))
        open("RUNE BREAKER") {
            // The ball at y 380 moves up at 500 per second, so it reaches the brick's underside at
            // 358 after 22 units, about 44 ms.
            saveRuneBreaker(savedRun(gem, ball = RuneBreakerBall(RuneBreakerVector(500.0, 380.0), RuneBreakerVector(0.0, -500.0))).copy(powerUps = listOf(drop)))
        }
        compose.onNodeWithText("PAUSED").assertExists() // a run saved while playing comes back paused
        click("RESUME")
        idle(100)
        // Breaking the only brick clears the level and pays 50 XP and one gem.
        assertEquals(50 to 1, player.xp to player.gems)
        compose.onNodeWithText("TEMPLE CLEARED").assertExists()
        // Zero tolerance: the caught drop must have widened the paddle to exactly 340.
        assertEquals(340.0, vm<RuneBreakerViewModel>().state.value.paddle.width, 0.0)
        // The cleared status is also written to the saved session.
        assertEquals(RuneBreakerStatus.LEVEL_CLEARED, GameSessionStore(fresh.app).loadRuneBreaker().status)
        click("NEXT LEVEL")
        // NEXT LEVEL advances from level 1 to level 2.
        assertEquals(2, vm<RuneBreakerViewModel>().state.value.level)
    }

    @Test
    fun runeBreakerLastLostBallEndsTheRun() {
        val brick = RuneBreakerBrick(1, RuneBreakerRect(100.0, 200.0, 190.0, 258.0))
        // One life left and the ball low at y 1590 moving down at 600 per second, so within the
        // 100 ms tick it passes the paddle and the run ends.
        open("RUNE BREAKER") { saveRuneBreaker(savedRun(brick, ball = RuneBreakerBall(RuneBreakerVector(500.0, 1590.0), RuneBreakerVector(0.0, 600.0)), lives = 1)) }
        click("RESUME")
        idle(100)
        compose.onNodeWithText("GAME OVER").assertExists()
    }

    @Test
    fun runeGridExploresChecksChallengesAndRunsASprint() {
        open("RUNE GRID")
        val grid = vm<RuneGridViewModel>()
        click("START")
        // Treats the board as a 10 × 10 grid and taps the centre of the 1-based cell; (3, 4) lands
        // at 25% of the width and 35% of the height.
        fun tapCell(columns: Int, rows: Int) = compose.onNodeWithContentDescription("Rune Grid board")
            .performTouchInput { click(Offset(width * (columns - 0.5f) / 10, height * (rows - 0.5f) / 10)) }
            .also { compose.waitForIdle() }
        tapCell(3, 4)
        // The tapped cell shows its product.
        compose.onNodeWithText("3 × 4 = 12").assertExists()
        click("CHALLENGE")
        val target = grid.state.value.challenge!!.result
        // Taps (2, 1) when the target is 1 and (1, 1) otherwise, so the product always differs
        // from the target and CHECK reports a miss.
        tapCell(if (target == 1) 2 else 1, 1)
        click("CHECK")
        compose.onNodeWithText("Not quite").assertExists()
        // Finds the smallest factor f whose cofactor target / f is at most 10 and taps (target /
        // f, f); for 12, f = 1 gives 12, which is too big, so f = 2 and the tap is (6, 2).
        tapCell(target / (1..10).first { target % it == 0 && target / it <= 10 }, (1..10).first { target % it == 0 && target / it <= 10 })
        click("CHECK")
        // The right answer records one discovered pair.
        assertEquals(1, grid.state.value.discoveredPairs.size)
        click("SPRINT")
        val sprintTarget = grid.state.value.sprintTarget
        // The same factor search, but used as the column this time; for a sprint target of 12 the
        // tap is (2, 6).
        val first = (1..10).first { sprintTarget % it == 0 && sprintTarget / it <= 10 }
        tapCell(first, sprintTarget / first)
        click("CHECK")
        compose.onNodeWithText("CORRECT!").assertExists()
        // One correct sprint answer scores 100.
        assertEquals(100, grid.state.value.sprintScore)
    }
}
