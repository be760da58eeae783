/*
 * Lays out the rune breaker game screen and connects it to a view model and a tilt sensor
 * controller. The screen collects the view model's game state, tilt settings and save status, and
 * the controller feeds tilt readings into the view model's horizontal input. Before a run starts,
 * only a start screen is shown. After that, a panel with the HUD and controls sits beside the
 * playfield in landscape and above it in portrait, with a status overlay drawn on top of the
 * board. Effects run the sensor only while status is PLAYING, stop it and pause the game when the
 * screen leaves composition or the lifecycle pauses, and hand out pending rewards one at a time.
 */
package com.pelvevio.loitsio.ui.screens

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.pelvevio.loitsio.R
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerRewardKind
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerRules
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerState
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerStatus
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerTiltSettings
import com.pelvevio.loitsio.sensor.RuneBreakerSensorController
import com.pelvevio.loitsio.ui.components.GameTextButton
import com.pelvevio.loitsio.ui.components.HapticType
import com.pelvevio.loitsio.ui.components.ParticleEffect
import com.pelvevio.loitsio.ui.theme.RuneBreakerThemes
import com.pelvevio.loitsio.ui.theme.RuneBreakerVisualTheme
import com.pelvevio.loitsio.util.SoundManager
import com.pelvevio.loitsio.viewmodel.RuneBreakerViewModel

/**
 * Callbacks default to no-ops, and a null soundManager makes every playSound call below a no-op
 * through the safe calls. Game rules stay in viewModel: this screen only reads its state and
 * forwards player actions to it.
 */
@Composable
fun RuneBreakerScreen(
    viewModel: RuneBreakerViewModel,
    animationsEnabled: Boolean,
    onXpEarned: (Int) -> Unit = {},
    onGemsEarned: (Int) -> Unit = {},
    soundManager: SoundManager? = null,
    soundEnabled: Boolean = false,
    triggerHaptic: (Long, HapticType) -> Unit = { _, _ -> },
    visualTheme: RuneBreakerVisualTheme = RuneBreakerThemes.Temple,
) {
    // The State holder itself is kept, not just its value, so RuneBreakerScreenOverlayFirst can
    // read the value inside its own composable.
    val stateHolder = viewModel.state.collectAsState()
    val state by stateHolder
    val settings by viewModel.tiltSettings.collectAsState()
    val saveStatus by viewModel.saveStatus.collectAsState()
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    // This is plain remember, not rememberSaveable, so the dialog flag falls back to false
    // whenever this composition is recreated.
    val showNewGameDialog = remember { mutableStateOf(false) }

    // Keyed on context and viewModel, so a change to either builds a new controller. The effects
    // keyed on sensorController then dispose, stopping the old one.
    val sensorController = remember(context, viewModel) {
        RuneBreakerSensorController(context, viewModel::setHorizontalInput)
    }
    // Only the head of the pending list is handled. The effect is keyed on its id, so once the
    // state no longer lists that reward first, the key changes and the effect runs for the next
    // one. For example, with pending [A, B], A is paid out and consumed; when the state then shows
    // [B], the effect runs again for B.
    val pendingReward = state.pendingRewards.firstOrNull()
    LaunchedEffect(pendingReward?.id) {
        // With no pending reward the key is null and the effect ends at once.
        val reward = pendingReward ?: return@LaunchedEffect
        // Amounts of zero or less trigger no callback, so a reward can carry only XP, only gems or
        // neither.
        if (reward.xp > 0) onXpEarned(reward.xp)
        if (reward.gems > 0) onGemsEarned(reward.gems)
        when (reward.kind) {
            RuneBreakerRewardKind.LEVEL_CLEAR -> {
                soundManager?.playSound("level_up", soundEnabled)
                triggerHaptic(120, HapticType.Celebrations)
            }
            RuneBreakerRewardKind.GEM_BRICKS -> {
                soundManager?.playSound("complete", soundEnabled, 0.75f)
                triggerHaptic(45, HapticType.UI)
            }
        }
        // Consumed only after the callbacks and feedback, so the reward stays at the head of the
        // list until it has been paid out.
        viewModel.consumeReward(reward.id)
    }
    // Relaunches whenever the settings value changes by equality, and also on first composition,
    // so the controller always holds the current sensitivity and inversion.
    LaunchedEffect(settings) {
        sensorController.updateSettings(settings)
    }

    // Keyed on status, so every status change first runs the previous onDispose (stop) and then
    // decides again. Going from PLAYING to PAUSED calls stop twice; going back to PLAYING calls
    // start.
    DisposableEffect(state.status, sensorController) {
        if (state.status == RuneBreakerStatus.PLAYING) {
            sensorController.start()
        } else {
            sensorController.stop()
        }
        onDispose { sensorController.stop() }
    }

    // Keyed only on the controller, so this disposes only when the screen leaves composition or
    // the controller is replaced. In either case the game is paused as well as the sensor stopped.
    DisposableEffect(sensorController) {
        onDispose {
            sensorController.stop()
            viewModel.pauseForNavigation()
        }
    }

    // No ON_RESUME handler exists here. Restarting the sensor is left to the status effect above,
    // which reacts only when state.status changes.
    LifecycleEventEffect(event = Lifecycle.Event.ON_PAUSE) {
        sensorController.stop()
        viewModel.pauseForNavigation()
    }

    // Confirming calls newGame; dismissing or cancelling only clears the flag.
    if (showNewGameDialog.value) {
        AlertDialog(
            onDismissRequest = { showNewGameDialog.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        showNewGameDialog.value = false
                        viewModel.newGame()
                    }
                ) { Text("Yeni oyun") }
            },
            dismissButton = {
                TextButton(onClick = { showNewGameDialog.value = false }) { Text("Vazgeç") }
            },
            title = { Text("Yeni oyun başlasın mı?") },
            text = { Text("Mevcut run'ın kaydedilmiş ilerlemesi silinecek. Bitiş ekranındaki ayarlara dokunulmayacak.") },
        )
    }

    // The effects above are declared before this early return, so they stay active on the start
    // screen, where the status effect keeps the sensor stopped unless status is PLAYING.
    if (!state.started) {
        val sensorAvailable = sensorController.isSensorAvailable
        // Recalibration is requested before startRun on the same tap.
        RuneBreakerStartScreen(sensorAvailable = sensorAvailable) {
            sensorController.recalibrate()
            viewModel.startRun()
        }
        return
    }

    // The HUD and controls share one column, beside the playfield in landscape and above it in
    // portrait.
    val panel: @Composable () -> Unit = {
        RuneBreakerHud(state = state, sensorAvailable = sensorController.isSensorAvailable, saveStatus = saveStatus)
        RuneBreakerControls(
            state = state,
            sensitivity = settings.sensitivity,
            inverted = settings.inverted,
            onPause = TogglePause1(viewModel),
            onSurge = {
                viewModel.activateCrystalSurge()
                soundManager?.playSound("glitch", soundEnabled, volume = 0.8f)
                triggerHaptic(80L, HapticType.UI)
            },
            onRecalibrate = Recalibrate1(sensorController),
            onSensitivityChange = SetTiltSensitivity1(viewModel),
            onInvert = ToggleTiltInversion1(viewModel),
            onNewGame = { showNewGameDialog.value = true },
        )
    }
    // A drag takes over from the tilt until it ends; taps and drags place the paddle directly.
    val playfield: @Composable (Modifier) -> Unit = { modifier ->
        RuneBreakerPlayfieldContainer(
            state = state,
            modifier = modifier,
            animationsEnabled = animationsEnabled,
            visualTheme = visualTheme,
            onTouchStart = { sensorController.setTouchOverride(0.0) },
            onTouchMove = PaddleMoveTo1(viewModel),
            onTouchEnd = ClearTouchOverride1(sensorController),
        ) { RuneBreakerScreenOverlayFirst(sensorController, viewModel, stateHolder) }
    }

    // The outer background is the last color of the theme's playfield gradient; List.last throws
    // on an empty list.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(visualTheme.playfieldGradient.last())
            .padding(8.dp),
    ) {
        // These bounds are measured inside the 8dp padding, so they are 16dp smaller than the
        // screen in each direction.
        val boxWidth = maxWidth
        val boxHeight = maxHeight
        if (isLandscape) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // In landscape the playfield takes 68% of the width, at least 120dp. At 800dp that
                // is 544dp; at 150dp, 102dp is raised to 120dp. The panel beside it stays fixed at
                // 240dp.
                playfield(Modifier.width((boxWidth * 0.68f).coerceAtLeast(120.dp)).fillMaxHeight())
                // Panel content is not scrolled in landscape, unlike the portrait branch.
                Column(modifier = Modifier.width(240.dp).fillMaxHeight()) { panel() }
            }
        } else {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // In portrait the panel takes 42% of the height, at least 220dp, and scrolls when
                // its content is taller. The playfield gets the rest of the height.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height((boxHeight * 0.42f).coerceAtLeast(220.dp))
                        .verticalScroll(rememberScrollState()),
                ) { panel() }
                // The weight takes whatever height is left. At 800dp the panel gets 336dp, the
                // spacing 12dp and the playfield 452dp.
                playfield(Modifier.fillMaxWidth().weight(1f))
            }
        }
    }
}

/**
 * Reads the holder's current value at the moment of the call.
 */
private fun readState(state: State<RuneBreakerState>): RuneBreakerState = state.value

private fun readTiltSettings(tiltSettings: State<RuneBreakerTiltSettings>): RuneBreakerTiltSettings =
    tiltSettings.value

private fun readSaveStatus(saveStatus: State<String>): String = saveStatus.value

private fun readShowNewGameDialog(showNewGameDialog: MutableState<Boolean>): Boolean =
    showNewGameDialog.value

/**
 * Writing false is how both the New Game and Cancel buttons close the dialog.
 */
private fun writeShowNewGameDialog(showNewGameDialog: MutableState<Boolean>, value: Boolean) {
    showNewGameDialog.value = value
}

// Keeps the tilt sensor running only while the game is being played.
private fun DisposableEffectScope.sensorEffect(
    sensorController: RuneBreakerSensorController,
    state: State<RuneBreakerState>
): DisposableEffectResult {
    // Same start and stop rule as the status effect in RuneBreakerScreen, but reads status through
    // the State at the time the effect body runs.
    if (readState(state).status == RuneBreakerStatus.PLAYING) {
        sensorController.start()
    } else {
        sensorController.stop()
    }

    return onDispose {
        sensorController.stop()
    }
}

/**
 * Starts a new game and then closes the dialog, in that order.
 */
@Composable
internal fun NewGameButton(viewModel: RuneBreakerViewModel, showNewGameDialog: MutableState<Boolean>) {
    // Remembered on viewModel only, so the lambda keeps the showNewGameDialog from the composition
    // that created it until viewModel changes.
    val onClick = remember(viewModel) {
            {
                viewModel.newGame()
                writeShowNewGameDialog(showNewGameDialog, false)
            }
        }

    GameTextButton(
        "New Game",
        onClick
    )
}

/**
 * Only closes the dialog, leaving the game untouched.
 */
@Composable
private fun CancelButton(showNewGameDialog: MutableState<Boolean>) {
    // Remembered with no keys, so the lambda keeps the first MutableState it was given.
    val onClick = remember {
            {
                writeShowNewGameDialog(showNewGameDialog, false)
            }
        }

    GameTextButton(
        "Cancel",
        onClick
    )
}

/**
 * onStart runs only from the start button. sensorAvailable changes only the hint text; the same
 * button is shown either way.
 */
@Composable
internal fun RuneBreakerStartScreen(sensorAvailable: Boolean, onStart: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    listOf(
                        Color(0xFF02040B),
                        Color(0xFF151029),
                        Color(0xFF05040A),
                    ),
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The title uses the pixel font from resources; the lineHeight spaces the two lines of
            // the title.
            Text(
                text = "RUNE\nBREAKER",
                color = Color(0xFFFFD36A),
                fontSize = 32.sp,
                fontWeight = FontWeight.Black,
                fontFamily = FontFamily(Font(R.font.press_start_2p_regular)),
                textAlign = TextAlign.Center,
                lineHeight = 42.sp,
            )
            RuneBreakerTextPanel {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = "TEMPLE RUN",
                        color = Color(0xFF63D9FF),
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = if (sensorAvailable) {
                            "Tilt the phone to move. Drag is also available."
                        } else {
                            "Tilt sensor unavailable. Drag the paddle to play."
                        },
                        color = Color.LightGray,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        text = "3 LIVES • NO TIME LIMIT",
                        color = Color(0xFFFFD36A),
                        fontSize = 11.sp,
                    )
                }
            }
            // The only way off this screen is this button.
            GameTextButton(text = "START TEMPLE RUN", onClick = onStart)
        }
    }
}

// Status overlay whose recalibrate action is bound to the tilt sensor controller.
@Composable
internal fun RuneBreakerScreenOverlayFirst(
    sensorController: RuneBreakerSensorController,
    viewModel: RuneBreakerViewModel,
    stateDelegate: State<RuneBreakerState>,
) {
    // The state value is read at composition time and passed down as a plain value.
    val state = stateDelegate.value
    // Remembering the lambda per controller passes the same instance across recompositions, so the
    // LAUNCH and NEXT LEVEL buttons always recalibrate the current controller.
    val recalibrate = remember(sensorController) { { sensorController.recalibrate() } }
    RuneBreakerStatusOverlay(state = state, recalibrate = recalibrate, viewModel = viewModel)
}

@Composable
private fun RuneBreakerScreenOverlaySecond(
    sensorController: RuneBreakerSensorController,
    viewModel: RuneBreakerViewModel,
    stateDelegate: State<RuneBreakerState>,
) {
    // Same binding as RuneBreakerScreenOverlayFirst, reading the state value and remembering
    // recalibrate per controller.
    val state = stateDelegate.value
    val recalibrate = remember(sensorController) { { sensorController.recalibrate() } }
    RuneBreakerStatusOverlay(state = state, recalibrate = recalibrate, viewModel = viewModel)
}

// Lays out the rune playfield at a fixed aspect ratio, draws its frame,
// and places the overlay on top.
@Composable
internal fun RuneBreakerPlayfieldContainer(
    state: RuneBreakerState,
    modifier: Modifier,
    animationsEnabled: Boolean,
    visualTheme: RuneBreakerVisualTheme,
    onTouchStart: () -> Unit,
    onTouchMove: (Double) -> Unit,
    onTouchEnd: () -> Unit,
    overlay: @Composable () -> Unit
) {
    BoxWithConstraints(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // Width divided by height of the board.
        val aspectRatio = 0.625f
        // The board takes the largest size that fits both bounds. For 300 by 400dp, height as
        // width is 250dp, so the board is 250 by 400dp. For 200 by 400dp, the width bound wins,
        // giving 200 by 320dp.
        val widthBound = maxWidth
        val heightAsWidth = maxHeight * aspectRatio
        val playfieldWidth = minOf(widthBound, heightAsWidth)
        val playfieldHeight = playfieldWidth / aspectRatio

        // Border and black fill are drawn on the sized board, not on the full space; the space
        // around it stays empty and the board is centered in it.
        Box(
            modifier = Modifier
                .size(playfieldWidth, playfieldHeight)
                .border(3.dp, visualTheme.frame)
                .background(Color.Black),
            contentAlignment = Alignment.TopStart
        ) {
            RuneBreakerPlayfield(
                state = state,
                animationsEnabled = animationsEnabled,
                visualTheme = visualTheme,
                onTouchStart = onTouchStart,
                onTouchMove = onTouchMove,
                onTouchEnd = onTouchEnd
            )

            // Particles show only while status is LEVEL_CLEARED. Being declared after the
            // playfield, they draw above it but below the overlay.
            if (state.status == RuneBreakerStatus.LEVEL_CLEARED) {
                ParticleEffect(
                    modifier = Modifier.fillMaxSize(),
                    color = Color(0xFFFFD36A),
                    particleCount = 22,
                    animationsEnabled = animationsEnabled
                )
            }

            // Declared last, so the overlay draws on top of both the playfield and the particles,
            // centered on the board.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                overlay()
            }
        }
    }
}

// HUD that lays out the score, level, lives, timer, control mode and crystal readouts
// for the rune breaker.
@Composable
internal fun RuneBreakerHud(
    state: RuneBreakerState,
    sensorAvailable: Boolean,
    saveStatus: String,
) {
    RuneBreakerTextPanel(modifier = Modifier.fillMaxWidth()) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HudValue("SCORE", state.score.toString())
                HudValue("HIGH", state.highScore.toString())
                HudValue("LEVEL", state.level.toString())
                // One symbol per life: zero lives shows an empty value, and String.repeat throws
                // for a negative count.
                HudValue("LIVES", "◆".repeat(state.lives))
                HudValue("TIME", formatRuneBreakerTime(state.elapsedMillis))
                HudValue("CTRL", if (sensorAvailable) "TILT" else "TOUCH")
            }

            // Only effects with time left get a badge, always in the order WIDE, SLOW, FROST.
            val effectBadges =
                buildList {
                    if (state.widePaddleRemainingMillis > 0L) {
                        add("WIDE ${secondsLeft(state.widePaddleRemainingMillis)}")
                    }
                    if (state.slowTimeRemainingMillis > 0L) {
                        add("SLOW ${secondsLeft(state.slowTimeRemainingMillis)}")
                    }
                    if (state.frostSlowRemainingMillis > 0L) {
                        add("FROST ${secondsLeft(state.frostSlowRemainingMillis)}")
                    }
                }
            // With charge 40, 3s of wide paddle and a save status of "saved", this reads "CRYSTAL
            // 40/100 • WIDE 3s • saved". With no badges, the empty prefix gives "CRYSTAL 40/100 •
            // saved". maxLines keeps it on one line.
            Text(
                text =
                    "CRYSTAL ${state.crystalCharge}/100" +
                        effectBadges.joinToString(separator = " • ", prefix = if (effectBadges.isEmpty()) "" else " • ") +
                        " • $saveStatus",
                color =
                    Color(
                        if (state.crystalCharge >= RuneBreakerRules.MAX_CRYSTAL_CHARGE) {
                            0xFF8DFF8AL
                        } else {
                            0xFF63D9FFL
                        },
                    ),
                fontSize = 8.sp,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun HudValue(
    label: String,
    value: String,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = label, color = Color(0xFF63D9FF), fontSize = 8.sp)
        Text(text = value, color = Color(0xFFFFD36A), fontSize = 10.sp, maxLines = 1)
    }
}

@Composable
internal fun RuneBreakerControls(
    state: RuneBreakerState,
    sensitivity: Double,
    inverted: Boolean,
    onPause: () -> Unit,
    onSurge: () -> Unit,
    onRecalibrate: () -> Unit,
    onSensitivityChange: (Double) -> Unit,
    onInvert: () -> Unit,
    onNewGame: () -> Unit,
) {
    // The sensitivity button cycles LOW -> MED -> HIGH -> LOW.
    val nextSensitivity = when {
        // The thresholds sort any value into a band. With 0.70 the label is LOW and the next value
        // 1.0; with 1.0 it is MED and next 1.35; with 1.35 it is HIGH and next 0.70. Exactly 0.85
        // counts as MED, and exactly 1.20 as HIGH.
        sensitivity < 0.85 -> 1.0
        sensitivity < 1.20 -> 1.35
        else -> 0.70
    }
    val sensitivityName = when {
        sensitivity < 0.85 -> "LOW"
        sensitivity < 1.20 -> "MED"
        else -> "HIGH"
    }
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Enabled only while PLAYING or PAUSED. The same onPause handler serves both labels.
        GameTextButton(
            text = if (state.status == RuneBreakerStatus.PAUSED) "RESUME" else "PAUSE",
            onClick = onPause,
            enabled = state.status == RuneBreakerStatus.PLAYING || state.status == RuneBreakerStatus.PAUSED,
        )
        // Needs a full charge and is allowed in READY, PLAYING and PAUSED, but not after GAME_OVER
        // or LEVEL_CLEARED.
        GameTextButton("CRYSTAL SURGE", onSurge, enabled = state.crystalCharge >= RuneBreakerRules.MAX_CRYSTAL_CHARGE && state.status != RuneBreakerStatus.GAME_OVER && state.status != RuneBreakerStatus.LEVEL_CLEARED)
        GameTextButton("CALIBRATE", onRecalibrate)
        // The value computed above is passed, so each tap moves one step through the cycle.
        GameTextButton("SENS $sensitivityName", { onSensitivityChange(nextSensitivity) })
        // The label shows the current inversion state; onInvert gets no argument.
        GameTextButton(if (inverted) "INVERT ON" else "INVERT OFF", onInvert)
        GameTextButton("NEW", onNewGame)
    }
}

@Composable
internal fun RuneBreakerStatusOverlay(
    state: RuneBreakerState,
    recalibrate: () -> Unit,
    viewModel: RuneBreakerViewModel,
) {
    // PLAYING draws nothing, so the board stays unobstructed during play.
    when (state.status) {
        RuneBreakerStatus.READY -> RuneBreakerTextPanel {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("BALL READY", color = Color(0xFFFFD36A), fontWeight = FontWeight.Bold)
                // Recalibrates first, then launches, so the launch uses the fresh calibration.
                GameTextButton("LAUNCH", { recalibrate(); viewModel.launchBall() })
            }
        }
        RuneBreakerStatus.PAUSED -> RuneBreakerTextPanel {
            pausedOverlayContent(viewModel)
        }
        RuneBreakerStatus.LEVEL_CLEARED -> RuneBreakerOrnatePanel(
            accent = Color(0xFF8DFF8A),
        ) { clearedOverlayContent(recalibrate, viewModel) }
        RuneBreakerStatus.GAME_OVER -> RuneBreakerOrnatePanel(
            accent = Color(0xFFFF6B6B),
        ) { gameOverOverlayContent(state) }
        RuneBreakerStatus.PLAYING -> Unit
    }
}

// Content of the status overlays (paused, temple cleared, game over) shown over the game.
@Composable
fun pausedOverlayContent(
    viewModel: RuneBreakerViewModel
): Unit {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = "PAUSED", color = Color(4294955882), fontWeight = FontWeight.Bold)
        // Calls togglePause directly, the same view model call the panel's pause button label
        // pairs with.
        GameTextButton(text = "RESUME", onClick = viewModel::togglePause)
    }
}

@Composable
fun clearedOverlayContent(
    recalibrate: Function0<Unit>,
    viewModel: RuneBreakerViewModel
): Unit {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = "\u2726 \u25c6 \u2726", color = Color(4294955882), fontSize = 12.sp)
        Text(text = "TEMPLE CLEARED", color = Color(4287496074), fontWeight = FontWeight.Bold)
        Text(text = "LEVEL REWARD CLAIMED", color = Color.White, fontSize = 9.sp)
        // Recalibrates before advancing, matching the LAUNCH button, since the next level starts
        // from the READY state's overlay flow.
        GameTextButton(text = "NEXT LEVEL", onClick = {
            recalibrate()
            viewModel.nextLevel()
        })
    }
}

@Composable
fun gameOverOverlayContent(
    state: RuneBreakerState
): Unit {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = "\u25c6 \u2620 \u25c6", color = Color(4294955882), fontSize = 12.sp)
        Text(text = "GAME OVER", color = Color(4294929259), fontWeight = FontWeight.Bold)
        // The score is shown as a plain number with no formatting.
        Text(text = "SCORE " + state.score, color = Color.White, fontSize = 12.sp)
    }
}

@Composable
internal fun RuneBreakerOrnatePanel(accent: Color, content: @Composable () -> Unit) {
    // The polite live region lets accessibility services announce the panel's text when it appears
    // or changes.
    Box(
        modifier = Modifier
            .semantics {
                liveRegion = LiveRegionMode.Polite
            }
            .background(Color.Black.copy(alpha = .86f))
            .border(3.dp, Color(0xFF3A2416))
            .padding(3.dp)
            .border(1.dp, accent)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) { content() }
}

@Composable
internal fun RuneBreakerTextPanel(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // The caller's modifier comes first, so a fillMaxWidth from the HUD sizes the panel before the
    // background and border are drawn.
    Box(
        modifier = modifier
            .background(Color.Black.copy(alpha = .78f))
            .border(2.dp, Color(0xFF694587))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) { content() }
}

// Rounds up to whole seconds.
internal fun secondsLeft(milliseconds: Long): String = "${(milliseconds + 999L) / 1_000L}s"

/**
 * Negative input is treated as 0. For example, 125_400ms gives 125s, shown as "02:05". Minutes are
 * not capped: 6_000_000ms shows as "100:00".
 */
internal fun formatRuneBreakerTime(elapsedMillis: Long): String {
    val seconds = elapsedMillis.coerceAtLeast(0L) / 1_000L
    return String.format("%02d:%02d", seconds / 60L, seconds % 60L)
}
