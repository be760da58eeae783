/*
 * Chooses between two arrangements of the same three pieces of the rune breaker screen: the
 * playfield, the HUD and the control panel. All game data comes in through State and MutableState
 * holders that are read during composition, so a change to them recomposes whatever read them.
 * User actions flow outward. Drag, launch and recalibration go to the sensor controller or the
 * view model, while the surge button also plays a sound and a haptic pulse. Both branches wire the
 * same callbacks, so a change to one usually needs the same change in the other.
 */
package com.pelvevio.loitsio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvevio.loitsio.domain.runebreaker.RuneBreakerState
import com.pelvevio.loitsio.sensor.RuneBreakerSensorController
import com.pelvevio.loitsio.ui.components.HapticType
import com.pelvevio.loitsio.ui.theme.RuneBreakerVisualTheme
import com.pelvevio.loitsio.util.SoundManager
import com.pelvevio.loitsio.viewmodel.RuneBreakerViewModel

// Lays out the playfield, the HUD and the controls for landscape and portrait screens.
@Composable
private fun BoxWithConstraintsScope.RuneBreakerScreenContent(
    isLandscape: Boolean,
    animationsEnabled: Boolean,
    visualTheme: RuneBreakerVisualTheme,
    sensorController: RuneBreakerSensorController,
    viewModel: RuneBreakerViewModel,
    stateDelegate: State<RuneBreakerState>,
    soundManager: SoundManager?,
    soundEnabled: Boolean,
    triggerHaptic: (durationMs: Long, type: HapticType) -> Unit,
    saveStatusDelegate: State<String>,
    tiltSettingsDelegate: State<RuneBreakerTiltSettings>,
    showNewGameDialogDelegate: MutableState<Boolean>,
) {
    // maxWidth comes from the BoxWithConstraints receiver, and .value strips the dp unit so the
    // width can be scaled as a plain float when sizing the side panel.
    val availableWidth = maxWidth.value

    // Landscape puts the playfield beside a fixed-width side panel, while portrait stacks HUD,
    // playfield and controls from top to bottom.
    if (isLandscape) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val stateSnapshot = stateDelegate.value
            // weight(1f) gives the playfield whatever width remains after the side panel and the
            // 10dp gap. For example, 800dp minus 272dp minus 10dp leaves 518dp. Releasing control
            // passes 0.0 to setTouchOverride, the same setter the playfield's drag callback feeds.
            RuneBreakerPlayfieldContainer(
                state = stateSnapshot,
                animationsEnabled = animationsEnabled,
                visualTheme = visualTheme,
                onReleaseControl = { sensorController.setTouchOverride(0.0) },
                onTravelOverlayFinished = viewModel::onTravelOverlayFinished,
                onRecalibrate = sensorController::recalibrate,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            ) {
                // The playfield reads stateDelegate.value again inside the content lambda instead
                // of reusing stateSnapshot, so that read happens within the lambda's own
                // composition.
                RuneBreakerPlayfield(
                    state = stateDelegate.value,
                    onBoardMetricsChanged = sensorController::updateBoardMetrics,
                    onDragOverrideChanged = sensorController::setTouchOverride,
                    onLaunch = viewModel::launchFromLaunchPosition,
                )
            }
            // Side panel takes about a third of the width, capped at 280dp.
            val panelWidth = availableWidth.times(0.34f).coerceAtMost(280f)
            // On a 700dp-wide screen the panel is 700 × 0.34 = 238dp. From about 824dp of width
            // upward, the 280dp cap applies instead. SpaceBetween pins the HUD to the top of the
            // panel and the controls to the bottom.
            Column(
                modifier = Modifier
                    .width(panelWidth.dp)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start,
            ) {
                RuneBreakerHud(
                    state = stateDelegate.value,
                    sensorAvailable = sensorController.isSensorAvailable,
                    saveStatus = saveStatusDelegate.value,
                )
                val stateSnapshot = stateDelegate.value
                // Sensitivity and inversion are read from the tilt settings holder on each
                // composition and forwarded to the controls unchanged.
                val tiltSensitivity = tiltSettingsDelegate.value.sensitivity
                val tiltInverted = tiltSettingsDelegate.value.inverted
                // The surge callback runs the view model action first, then the sound, then an
                // 80ms UI haptic. A null soundManager skips only the sound, and soundEnabled is
                // handed to playSound rather than checked here. The new game request only sets the
                // dialog flag to true, and nothing in this function resets it.
                RuneBreakerControls(
                    state = stateSnapshot,
                    sensitivity = tiltSensitivity,
                    inverted = tiltInverted,
                    onTargetCycle = viewModel::cycleTarget,
                    onCrystalSurge = {
                        viewModel.activateCrystalSurge()
                        soundManager?.playSound("glitch", soundEnabled, volume = 0.8f)
                        triggerHaptic(80L, HapticType.UI)
                    },
                    onRecalibrate = sensorController::recalibrate,
                    onSaveSlot = viewModel::saveToSlot,
                    onClearSaves = viewModel::clearSaves,
                    onNewGameRequest = { showNewGameDialogDelegate.value = true },
                )
            }
        }
    } else {
        // Portrait mode centres each child horizontally and keeps 8dp between the HUD, the
        // playfield and the controls.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            RuneBreakerHud(
                state = stateDelegate.value,
                sensorAvailable = sensorController.isSensorAvailable,
                saveStatus = saveStatusDelegate.value,
            )
            val stateSnapshot = stateDelegate.value
            // Here weight(1f) acts on height, so the playfield takes all vertical space left after
            // the HUD, the controls and the two 8dp gaps.
            RuneBreakerPlayfieldContainer(
                state = stateSnapshot,
                animationsEnabled = animationsEnabled,
                visualTheme = visualTheme,
                onReleaseControl = { sensorController.setTouchOverride(0.0) },
                onTravelOverlayFinished = viewModel::onTravelOverlayFinished,
                onRecalibrate = sensorController::recalibrate,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            ) {
                RuneBreakerPlayfield(
                    state = stateDelegate.value,
                    onBoardMetricsChanged = sensorController::updateBoardMetrics,
                    onDragOverrideChanged = sensorController::setTouchOverride,
                    onLaunch = viewModel::launchFromLaunchPosition,
                )
            }
            // The name stateSnapshot2 avoids clashing with stateSnapshot, which is already
            // declared in this Column's lambda.
            val stateSnapshot2 = stateDelegate.value
            val tiltSensitivity = tiltSettingsDelegate.value.sensitivity
            val tiltInverted = tiltSettingsDelegate.value.inverted
            // The wiring matches the landscape controls callback for callback, including the surge
            // sound, the 80ms haptic and the new game flag.
            RuneBreakerControls(
                state = stateSnapshot2,
                sensitivity = tiltSensitivity,
                inverted = tiltInverted,
                onTargetCycle = viewModel::cycleTarget,
                onCrystalSurge = {
                    viewModel.activateCrystalSurge()
                    soundManager?.playSound("glitch", soundEnabled, volume = 0.8f)
                    triggerHaptic(80L, HapticType.UI)
                },
                onRecalibrate = sensorController::recalibrate,
                onSaveSlot = viewModel::saveToSlot,
                onClearSaves = viewModel::clearSaves,
                onNewGameRequest = { showNewGameDialogDelegate.value = true },
            )
        }
    }
}
