package com.pelvevio.loitsio.ui.screens

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerRewardKind
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerStatus
import com.pelvevio.loitsio.sensor.RuneBreakerSensorController
import com.pelvevio.loitsio.ui.components.HapticType
import com.pelvevio.loitsio.ui.theme.RuneBreakerThemes
import com.pelvevio.loitsio.ui.theme.RuneBreakerVisualTheme
import com.pelvevio.loitsio.util.SoundManager
import com.pelvevio.loitsio.viewmodel.RuneBreakerViewModel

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
    val stateHolder = viewModel.state.collectAsState()
    val state by stateHolder
    val settings by viewModel.tiltSettings.collectAsState()
    val saveStatus by viewModel.saveStatus.collectAsState()
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    val showNewGameDialog = remember { mutableStateOf(false) }

    // Rebuilt whenever context or viewModel changes. Tilt readings go straight to
    // setHorizontalInput.
    val sensorController = remember(context, viewModel) {
        RuneBreakerSensorController(context, viewModel::setHorizontalInput)
    }
    val pendingReward = state.pendingRewards.firstOrNull()
    // Keyed on the reward id, so rewards are handled one at a time. consumeReward drops the reward
    // from the queue, the next one becomes first, and this effect runs again for it. A null id
    // means the queue is empty and nothing happens.
    LaunchedEffect(pendingReward?.id) {
        val reward = pendingReward ?: return@LaunchedEffect
        // XP and gems reach the callbacks only when positive, so a reward with zero of either
        // never calls that callback.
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
        viewModel.consumeReward(reward.id)
    }
    // Runs once with the first settings and again on every change, so the controller always has
    // the current tilt settings.
    LaunchedEffect(settings) {
        sensorController.updateSettings(settings)
    }

    // The sensor runs only while the status is Playing. When the status changes, onDispose stops
    // the sensor before the new pass decides whether to start it again.
    DisposableEffect(state.status, sensorController) {
        if (state.status == RuneBreakerStatus.PLAYING) {
            sensorController.start()
        } else {
            sensorController.stop()
        }
        onDispose { sensorController.stop() }
    }

    // Keyed only on the controller, so this disposes when the screen leaves composition or the
    // controller is rebuilt. It stops the sensor and pauses the run, so a run never keeps playing
    // off-screen.
    DisposableEffect(sensorController) {
        onDispose {
            sensorController.stop()
            viewModel.pauseForNavigation()
        }
    }

    // Going to the background stops tilt input and pauses the run, just as leaving the screen
    // does.
    LifecycleEventEffect(event = Lifecycle.Event.ON_PAUSE) {
        sensorController.stop()
        viewModel.pauseForNavigation()
    }

    // Restarting wipes the saved run progress, so it goes through this confirmation. Dismissing
    // the dialog leaves the run as it is.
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

    // Before a run starts, only the start screen is shown, and the return skips the game layout.
    // recalibrate is called before startRun, so the run begins on a fresh calibration.
    if (!state.started) {
        val sensorAvailable = sensorController.isSensorAvailable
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

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(visualTheme.playfieldGradient.last())
            .padding(8.dp),
    ) {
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
                playfield(Modifier.fillMaxWidth().weight(1f))
            }
        }
    }
}
