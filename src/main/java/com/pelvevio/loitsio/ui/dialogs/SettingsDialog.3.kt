package com.pelvevio.loitsio.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvevio.loitsio.ui.screens.CalendarPermissionHandlers
import com.pelvevio.loitsio.ui.screens.NotificationPermissionState
import com.pelvevio.loitsio.viewmodel.MainState
import com.pelvevio.loitsio.viewmodel.MainViewModel

// Lays out the audio, visual, chaos, widget, background, notification, permission and
// sample data sections in two weighted columns inside a top-level row.
@Composable
private fun SettingsDialogItem(
    state: MainState,
    viewModel: MainViewModel,
    triggerHaptic: (HapticType, Boolean) -> Unit,
    playSound: (SoundType, Boolean) -> Unit,
    notificationPermission: NotificationPermissionState,
    calendarPermissionHandlers: CalendarPermissionHandlers,
    isBackgroundGalleryVisible: MutableState<Boolean>
) {
    // Both columns take weight 1f, so they split the width left after the 24dp gap equally. On an
    // 800dp-wide row each gets (800 - 24) / 2 = 388dp. Top alignment keeps the columns starting
    // level when their heights differ.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Left column: audio, visual, chaos and widget settings
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Every setting change is forwarded straight to viewModel through a method reference,
            // and nothing is stored in this composable. The same triggerHaptic and playSound are
            // handed unchanged to every section.
            AudioHapticSection(
                state = state,
                onToggleSound = viewModel::toggleSound,
                onToggleVibration = viewModel::toggleVibration,
                onSetHapticIntensity = viewModel::setHapticIntensity,
                onToggleHapticNavigation = viewModel::toggleHapticNavigation,
                onToggleHapticTasks = viewModel::toggleHapticTasks,
                onToggleHapticUI = viewModel::toggleHapticUI,
                onToggleHapticCelebrations = viewModel::toggleHapticCelebrations,
                onToggleAnimations = viewModel::toggleAnimations,
                onSetFirstDayOfWeek = viewModel::setFirstDayOfWeek,
                onSetAdventurerGender = viewModel::setAdventurerGender,
                onAdjustDefaultSubtasksCount = viewModel::adjustDefaultSubtasksCount,
                triggerHaptic = triggerHaptic,
                playSound = playSound
            )

            // The column's spacedBy(12dp) also applies around dividers, so each divider sits 12dp
            // below the section above it and 12dp above the next one.
            HorizontalDivider()

            VisualSettingsSection(
                state = state,
                onSetThemeMode = viewModel::setThemeMode,
                onSetTaskColumnCount = viewModel::setTaskColumnCount,
                onAdjustTaskTitleTextSize = viewModel::adjustTaskTitleTextSize,
                onAdjustTaskXPTextSize = viewModel::adjustTaskXPTextSize,
                onAdjustTaskDueTextSize = viewModel::adjustTaskDueTextSize,
                onSetGlobalGlowIntensity = viewModel::setGlobalGlowIntensity,
                onToggleTaskGridAddButton = viewModel::toggleTaskGridAddButton,
                triggerHaptic = triggerHaptic,
                playSound = playSound
            )

            HorizontalDivider()

            ChaosSettingsSection(
                state = state,
                onToggleChaos = viewModel::toggleChaos,
                onToggleChaosVisuals = viewModel::toggleChaosVisuals,
                onToggleChaosRewardScaling = viewModel::toggleChaosRewardScaling,
                onSetChaosIntensity = viewModel::setChaosIntensity,
                triggerHaptic = triggerHaptic,
                playSound = playSound
            )

            HorizontalDivider()

            // The section's long-press grid toggle is wired to toggleWidgetGrid.
            WidgetSettingsSection(
                state = state,
                onToggleLongPressGrid = viewModel::toggleWidgetGrid,
                onSetWidgetOpacity = viewModel::setWidgetOpacity,
                onSetWidgetDisplayMode = viewModel::setWidgetDisplayMode,
                triggerHaptic = triggerHaptic,
                playSound = playSound
            )
        }

        // Right column: background, notification, permission and sample data settings
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Background & Wallpaper Settings
            BackgroundSettingsSection(
                state = state,
                onSetBackgroundBrightness = viewModel::setBackgroundBrightness,
                onSetBackgroundFitMode = viewModel::setBackgroundFitMode,
                onToggleTaskBackgroundOverlay = viewModel::toggleTaskBackgroundOverlay,
                onToggleStoreBackgroundOverlay = viewModel::toggleStoreBackgroundOverlay,
                onAddBackgroundImage = viewModel::addBackgroundImage,
                onOpenBackgroundGallery = { isBackgroundGalleryVisible.value = true },
                triggerHaptic = triggerHaptic,
                playSound = playSound
            )

            HorizontalDivider()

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

            HorizontalDivider()

            // isSoundEnabled is read from the same state object passed alongside it, so the two
            // always agree within one composition.
            PermissionsSection(
                state = state,
                calendarPermissionHandlers = calendarPermissionHandlers,
                notificationPermission = notificationPermission,
                onToggleBiometricLock = viewModel::toggleBiometricLock,
                triggerHaptic = triggerHaptic,
                playSound = playSound,
                isSoundEnabled = state.isSoundEnabled
            )

            HorizontalDivider()

            // Unlike its neighbours, this callback is a lambda rather than a function reference,
            // so it always calls addSampleTasks with no arguments.
            SampleDataSection(
                state = state,
                onAddStarterSampleTasks = viewModel::addStarterSampleTasks,
                onAddSampleTasks = { viewModel.addSampleTasks() },
                onAddXp = viewModel::addXp,
                onAddGems = viewModel::addGems,
                onAdjustLevel = viewModel::adjustLevel,
                onClearAllTasks = viewModel::clearAllTasks,
                triggerHaptic = triggerHaptic,
                playSound = playSound
            )
        }
    }
}
