package com.pelvevio.loitsio.ui.dialogs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelvevio.loitsio.ui.screens.CalendarPermissionHandlers
import com.pelvevio.loitsio.ui.screens.NotificationPermissionState
import com.pelvevio.loitsio.viewmodel.MainState
import com.pelvevio.loitsio.viewmodel.MainViewModel

// ---------------------------------------------------------------------------
// LazyItemScope extension functions for SettingsDialog content sections.
// These enable use within LazyColumn item { } blocks.
// ---------------------------------------------------------------------------

/** Notification settings section */
@Composable
private fun LazyItemScope.notificationSettingsItem(
    state: MainState,
    viewModel: MainViewModel,
    triggerHaptic: (HapticType, Boolean) -> Unit,
    playSound: (SoundEvent, Boolean) -> Unit
) {
    // Every setting change is handed over as a bound MainViewModel reference, so
    // NotificationSettingsSection never holds the view model. All writes therefore go through the
    // view model. Haptic and sound callbacks pass through unchanged.
    NotificationSettingsSection(
        state = state,
        onToggleTaskReminders = viewModel::toggleTaskReminders,
        onToggleDailyQuestReminders = viewModel::toggleDailyQuestReminders,
        onSetDailyQuestReminderTime = viewModel::setDailyQuestReminderTime,
        onToggleStreakProtectionReminders = viewModel::toggleStreakProtectionReminders,
        onSetStreakProtectionReminderTime = viewModel::setStreakProtectionReminderTime,
        onToggleTaskIdol = viewModel::toggleTaskIdol,
        onSetTaskIdolMainSize = viewModel::setTaskIdolMainSize,
        onSetTaskIdolExpandedSize = viewModel::setTaskIdolExpandedSize,
        onSetClipboardHistoryLimit = viewModel::setClipboardHistoryLimit,
        onSetTaskIdolBubbleIntervalMinutes = viewModel::setTaskIdolBubbleIntervalMinutes,
        triggerHaptic = triggerHaptic,
        playSound = playSound
    )
}

/** Permissions section */
@Composable
private fun LazyItemScope.permissionsItem(
    state: MainState,
    calendarPermissionHandlers: CalendarPermissionHandlers,
    notificationPermission: NotificationPermissionState,
    viewModel: MainViewModel,
    triggerHaptic: (HapticType, Boolean) -> Unit,
    playSound: (SoundEvent, Boolean) -> Unit
) {
    // Calendar and notification permission state comes from the caller rather than from
    // MainViewModel. Only the biometric lock toggle is routed to the view model. The sound flag is
    // passed separately even though the section also receives the full state.
    PermissionsSection(
        state = state,
        calendarPermissionHandlers = calendarPermissionHandlers,
        notificationPermission = notificationPermission,
        onToggleBiometricLock = viewModel::toggleBiometricLock,
        triggerHaptic = triggerHaptic,
        playSound = playSound,
        isSoundEnabled = state.isSoundEnabled
    )
}

/** Sample data section */
@Composable
private fun LazyItemScope.sampleDataItem(
    state: MainState,
    viewModel: MainViewModel,
    triggerHaptic: (HapticType, Boolean) -> Unit,
    playSound: (SoundEvent, Boolean) -> Unit
) {
    // As with the other sections, each sample-data action runs in MainViewModel, and this section
    // only gets callbacks.
    SampleDataSection(
        state = state,
        onAddStarterSampleTasks = viewModel::addStarterSampleTasks,
        // Uses the default sample count
        onAddSampleTasks = { viewModel.addSampleTasks() },
        onAddXp = viewModel::addXp,
        onAddGems = viewModel::addGems,
        onAdjustLevel = viewModel::adjustLevel,
        onClearAllTasks = viewModel::clearAllTasks,
        triggerHaptic = triggerHaptic,
        playSound = playSound
    )
}
