package com.pelvevio.loitsio.ui.screens

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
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
import com.pelvevio.loitsio.util.SoundManager
import com.pelvevio.loitsio.viewmodel.RuneBlocksViewModel
import com.pelvevio.loitsio.viewmodel.RuneBreakerViewModel
import com.pelvevio.loitsio.viewmodel.RuneGridViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.time.Duration

/** Each game played through the Games tab as MainScreen hosts it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1500dp")
class GamesScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var activity: ComponentActivity
    private lateinit var controller: ActivityController<ComponentActivity>
    private val shown = mutableStateOf(true)
    private val tab = mutableIntStateOf(0)
    private var xp = 0
    private var gems = 0

    private fun launch(game: Int, seed: GameSessionStore.() -> Unit = {}) {
        // AndroidViewModelFactory keeps the first test's Application in a static; drop it so view
        // models read this test's preferences.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        GameSessionStore(context()).seed()
        tab.intValue = game
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { controller = it }.get()
        val blocks = vm<RuneBlocksViewModel>()
        val sounds = SoundManager(activity)
        activity.setContent {
            if (shown.value) {
                GamesScreen(blocks, { xp += it }, { gems += it }, sounds, true, { _, _ -> }, {}, false, tab.intValue, { tab.intValue = it })
            }
        }
        compose.waitForIdle()
    }

    // Clearing the view models stops their game loops, which would otherwise run on into the next test.
    @After fun closeActivity() = controller.pause().stop().destroy().let { }

    private fun context(): Context = androidx.test.core.app.ApplicationProvider.getApplicationContext()
    private inline fun <reified T : ViewModel> vm(): T = ViewModelProvider(activity)[T::class.java]
    private fun idle(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        compose.waitForIdle()
    }
    private fun click(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick).also { compose.waitForIdle() }

    @Test
    fun runeBlocksStartsMovesHoldsAndPausesWhenTheTabIsLeft() {
        launch(0)
        val game = vm<RuneBlocksViewModel>()
        click("Endless")
        val spawned = game.state.value.activePiece!!
        compose.onNodeWithContentDescription("Rune Blocks board").performTouchInput { swipeRight() }
        compose.waitForIdle()
        assertTrue(game.state.value.activePiece!!.origin.x > spawned.origin.x)
        assertEquals(0, game.state.value.holdDirection) // the drag's end releases the held move
        click("HOLD")
        assertEquals(spawned.type, game.state.value.heldPiece)
        click("PAUSE")
        assertTrue(game.state.value.paused)
        click("RESUME")
        val beforeLeaving = game.state.value
        shown.value = false
        compose.waitForIdle()
        assertTrue(game.state.value.paused)
        assertTrue(GameSessionStore(context()).loadRuneBlocks(0).paused)
        shown.value = true
        compose.waitForIdle()
        assertEquals(beforeLeaving.activePiece to false, game.state.value.activePiece to game.state.value.paused)
    }

    @Test
    fun runeBlocksRowClearPaysXpCompletesTheChallengeThenTheRunEnds() {
        // Row 19 lacks the I piece's four cells; blocks high up at columns 4-5 soon block a spawn.
        val board = List(20) { y ->
            List(10) { x -> if ((y == 19 && x !in 3..6) || (y in 0..2 && x in 4..5)) RuneCell(RuneBlockKind.BLOCK_6) else null }
        }
        launch(0) {
            saveRuneBlocks(
                RuneBlocksState(
                    started = true, board = board, activePiece = RunePiece(RunePieceType.I, RunePoint(4, 17)),
                    nextPiece = RunePieceType.O, challengeMode = true, challengeTargetLines = 1,
                ),
            )
        }
        idle(4_000)
        assertEquals(10, xp)
        compose.onNodeWithText("CHALLENGE COMPLETE!").assertExists()
        click("Keep Playing")
        assertTrue(!vm<RuneBlocksViewModel>().state.value.challengeMode)
        idle(15_000)
        assertTrue(vm<RuneBlocksViewModel>().state.value.gameOver)
        compose.onNodeWithText("RUN OVER\n(Tap Restart)").assertExists()
    }

    @Test
    fun runeBreakerMovesByDragAndTilt() {
        val sensors = context().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY)
        shadowOf(sensors).addSensor(gravity)
        launch(1)
        val game = vm<RuneBreakerViewModel>()
        click("START TEMPLE RUN")
        assertEquals(RuneBreakerStatus.PLAYING, game.state.value.status)
        compose.onNodeWithContentDescription("Rune Breaker playfield").performTouchInput {
            swipe(centerLeft + Offset(20f, 0f), Offset(width * 0.25f, centerY))
        }
        compose.waitForIdle()
        val dragged = game.state.value.paddle.centerX
        assertTrue(dragged < 300.0)
        // Level, then leaning 30 degrees right: full input to the right.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, floatArrayOf(0f, 0f, 9.81f)).build())
        repeat(10) { shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, floatArrayOf(4.905f, 0f, 8.496f)).build()) }
        idle(200)
        assertTrue(game.state.value.paddle.centerX > dragged + 100)
        click("PAUSE")
        assertTrue(shadowOf(sensors).listeners.isEmpty()) // the tilt stops while paused
    }

    private fun savedRun(vararg bricks: RuneBreakerBrick, ball: RuneBreakerBall, lives: Int = 3): RuneBreakerState =
        RuneBreakerEngine().start(RuneBreakerEngine().newGame()).copy(bricks = bricks.toList(), ball = ball, lives = lives)

    @Test
    fun runeBreakerRestoredRunCatchesPowerUpClearsLevelAndPays() {
        val gem = RuneBreakerBrick(1, RuneBreakerRect(455.0, 300.0, 545.0, 358.0), RuneBreakerBrickKind.GEM)
        val drop = RuneBreakerPowerUpDrop(9, RuneBreakerPowerUpKind.WIDE_PADDLE, RuneBreakerVector(500.0, 1484.0))
        launch(1) {
            saveRuneBreaker(savedRun(gem, ball = RuneBreakerBall(RuneBreakerVector(500.0, 380.0), RuneBreakerVector(0.0, -500.0))).copy(powerUps = listOf(drop)))
        }
        compose.onNodeWithText("PAUSED").assertExists() // a run saved while playing comes back paused
        click("RESUME")
        idle(100)
        assertEquals(50 to 1, xp to gems)
        compose.onNodeWithText("TEMPLE CLEARED").assertExists()
        assertEquals(340.0, vm<RuneBreakerViewModel>().state.value.paddle.width, 0.0)
        assertEquals(RuneBreakerStatus.LEVEL_CLEARED, GameSessionStore(context()).loadRuneBreaker().status)
        click("NEXT LEVEL")
        assertEquals(2, vm<RuneBreakerViewModel>().state.value.level)
    }

    @Test
    fun runeBreakerLastLostBallEndsTheRun() {
        val brick = RuneBreakerBrick(1, RuneBreakerRect(100.0, 200.0, 190.0, 258.0))
        launch(1) { saveRuneBreaker(savedRun(brick, ball = RuneBreakerBall(RuneBreakerVector(500.0, 1590.0), RuneBreakerVector(0.0, 600.0)), lives = 1)) }
        click("RESUME")
        idle(100)
        compose.onNodeWithText("GAME OVER").assertExists()
    }

    @Test
    fun runeGridExploresChecksChallengesAndRunsASprint() {
        launch(2)
        val grid = vm<RuneGridViewModel>()
        click("START")
        fun tapCell(columns: Int, rows: Int) = compose.onNodeWithContentDescription("Rune Grid board")
            .performTouchInput { click(Offset(width * (columns - 0.5f) / 10, height * (rows - 0.5f) / 10)) }
            .also { compose.waitForIdle() }
        tapCell(3, 4)
        compose.onNodeWithText("3 × 4 = 12").assertExists()
        click("CHALLENGE")
        val target = grid.state.value.challenge!!.result
        tapCell(if (target == 1) 2 else 1, 1)
        click("CHECK")
        compose.onNodeWithText("Not quite").assertExists()
        tapCell(target / (1..10).first { target % it == 0 && target / it <= 10 }, (1..10).first { target % it == 0 && target / it <= 10 })
        click("CHECK")
        assertEquals(1, grid.state.value.discoveredPairs.size)
        click("SPRINT")
        val sprintTarget = grid.state.value.sprintTarget
        val first = (1..10).first { sprintTarget % it == 0 && sprintTarget / it <= 10 }
        tapCell(first, sprintTarget / first)
        click("CHECK")
        compose.onNodeWithText("CORRECT!").assertExists()
        assertEquals(100, grid.state.value.sprintScore)
    }
}
