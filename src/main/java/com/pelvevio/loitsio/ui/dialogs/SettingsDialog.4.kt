package com.pelvevio.loitsio.ui.dialogs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.pelvevio.loitsio.ui.components.HapticType
import com.pelvevio.loitsio.viewmodel.MainState
import com.pelvevio.loitsio.viewmodel.MainViewModel

// Backup/restore controls; import and reset only open their confirmation prompts.
@Composable
private fun LazyItemScope.backupRestoreItem(
    state: MainState,
    playSound: (String, Boolean) -> Unit,
    triggerHaptic: (Long, HapticType) -> Unit,
    onRequestExportBackup: () -> Unit,
    showImportConfirm: MutableState<Boolean>,
    showResetConfirm: MutableState<Boolean>
) {
    // Every action plays the click sound and a UI haptic before acting. Reset gets a 40 ms pulse
    // instead of 30 ms, so the destructive choice feels heavier. Each sound call carries the
    // current sound setting from state.
    BackupRestoreSection(
        state = state,
        onExport = {
            playSound("click", state.isSoundEnabled)
            triggerHaptic(30L, HapticType.UI)
            onRequestExportBackup()
        },
        onImport = {
            playSound("click", state.isSoundEnabled)
            triggerHaptic(30L, HapticType.UI)
            showImportConfirm.value = true
        },
        onReset = {
            playSound("click", state.isSoundEnabled)
            triggerHaptic(40L, HapticType.UI)
            showResetConfirm.value = true
        },
        playSound = playSound
    )
}

/**
 * Unlike the backup item, setting changes go straight to the view model with no sound or haptic at
 * this level. Feedback is left to the section through onHapticPress and onSoundPlay.
 */
@Composable
private fun LazyItemScope.audioHapticItem(
    state: MainState,
    viewModel: MainViewModel,
    triggerHaptic: (Long, HapticType) -> Unit,
    playSound: (String, Boolean) -> Unit
) {
    // Each lambda only relays the new value, so the section never holds the view model itself.
    AudioHapticSection(
        state = state,
        onSoundEnabledChange = { viewModel.toggleSound(it) },
        onVibrationEnabledChange = { viewModel.toggleVibration(it) },
        onHapticIntensityChange = { viewModel.setHapticIntensity(it) },
        onHapticNavChange = { viewModel.toggleHapticNavigation(it) },
        onHapticTaskChange = { viewModel.toggleHapticTasks(it) },
        onHapticUIChange = { viewModel.toggleHapticUI(it) },
        onHapticCelebrationsChange = { viewModel.toggleHapticCelebrations(it) },
        onAnimationsEnabledChange = { viewModel.toggleAnimations(it) },
        onFirstDayOfWeekChange = { viewModel.setFirstDayOfWeek(it) },
        onGenderChange = { viewModel.setAdventurerGender(it) },
        onDefaultSubtasksChange = { viewModel.adjustDefaultSubtasksCount(it) },
        onHapticPress = triggerHaptic,
        onSoundPlay = playSound
    )
}
