/*
 * Builds the app's settings dialog in Jetpack Compose and wires each control to MainViewModel.
 * SettingsDialog owns three boolean flags (gallery, import prompt, reset prompt) and two feedback
 * lambdas, triggerHaptic and playSound. It passes them down through settingsDialogContent into
 * lazy-list items and section composables, whose change callbacks call view-model methods.
 * Orientation picks the layout: landscape packs eight sections into one two-column item, while
 * portrait gives each section its own item. Import and reset never act from the list; their
 * buttons only raise a flag, and SettingsDialog then shows a confirmation AlertDialog whose
 * confirm button does the work.
 */
package com.pelvevio.loitsio.ui.dialogs

import android.content.Context
import android.content.res.Configuration
import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pelvevio.loitsio.ui.components.HapticType
import com.pelvevio.loitsio.ui.components.SaveImageButton
import com.pelvevio.loitsio.ui.screens.CalendarPermissionHandlers
import com.pelvevio.loitsio.ui.screens.NotificationPermissionState
import com.pelvevio.loitsio.util.SoundManager
import com.pelvevio.loitsio.viewmodel.BackgroundFitMode
import com.pelvevio.loitsio.viewmodel.MainState
import com.pelvevio.loitsio.viewmodel.MainViewModel
import com.pelvevio.loitsio.viewmodel.ThemeMode
import com.pelvevio.loitsio.viewmodel.WidgetDisplayMode
import kotlin.ranges.coerceAtLeast

// Settings dialog with the background gallery and the import / reset confirmation dialogs on top of it.
@Composable
fun SettingsDialog(
    state: MainState,
    viewModel: MainViewModel,
    soundManager: SoundManager,
    onRequestExportBackup: () -> Unit,
    onRequestImportBackup: () -> Unit,
    calendarPermissionHandlers: CalendarPermissionHandlers,
    notificationPermission: NotificationPermissionState
) {
    // Owned here and handed down as MutableState, so list items can open the gallery and the
    // prompts by writing true; the blocks at the end of this function read them. Plain remember
    // keeps them across recompositions only while SettingsDialog stays in composition.
    val isBackgroundGalleryVisible = remember { mutableStateOf(false) }
    val showImportConfirm = remember { mutableStateOf(false) }
    val showResetConfirm = remember { mutableStateOf(false) }

    val context = LocalContext.current
    // Looked up once while this dialog stays composed. API 31 (S) and later go through
    // VibratorManager's default vibrator, and older releases go through the deprecated
    // VIBRATOR_SERVICE.
    val vibrator = remember {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager =
                context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibratorManager.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }

    // Shared feedback callback for the whole dialog. Keying remember on state rebuilds the lambda
    // for every new MainState, so it reads the current vibration flags and intensity rather than
    // the values from first composition.
    val triggerHaptic = remember(state, vibrator) {
        { durationMs: Long, type: HapticType ->
            val isCategoryEnabled = if (state.isVibrationEnabled) {
                when (type) {
                    HapticType.Navigation -> state.isHapticNavigationEnabled
                    HapticType.Tasks -> state.isHapticTasksEnabled
                    HapticType.UI -> state.isHapticUIEnabled
                    HapticType.Celebrations -> state.isHapticCelebrationsEnabled
                }
            } else {
                false
            }

            if (isCategoryEnabled) {
                val intensity = state.hapticIntensity
                // Long times Float gives a Float, which toLong truncates. For example, a 30 ms
                // request at intensity 0.5 becomes 15 ms; at intensity 0.02 it becomes 0.6,
                // truncated to 0, then raised to 1. createOneShot rejects non-positive durations,
                // so the 1 ms floor keeps low intensities from throwing.
                val adjustedDuration = (durationMs * intensity).toLong().coerceAtLeast(1L)
                val vibrationEffect = VibrationEffect.createOneShot(
                    adjustedDuration,
                    VibrationEffect.DEFAULT_AMPLITUDE
                )
                // Both branches request alarm usage. API 33 (TIRAMISU) and later take
                // VibrationAttributes, and older releases take AudioAttributes through the
                // deprecated overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val attributes = VibrationAttributes.Builder()
                        .setUsage(VibrationAttributes.USAGE_ALARM)
                        .build()
                    vibrator.vibrate(vibrationEffect, attributes)
                } else {
                    val attributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build()
                    @Suppress("DEPRECATION")
                    vibrator.vibrate(vibrationEffect, attributes)
                }
            }
        }
    }

    // Keyed on soundManager, so the lambda keeps one identity across recompositions. Remember
    // blocks further down that list playSound as a key are then rebuilt only when their other keys
    // change.
    val playSound = remember(soundManager) {
        { sound: String, enabled: Boolean ->
            soundManager.playSound(sound, enabled)
        }
    }
    // Read from LocalConfiguration, so a rotation recomposes this dialog and settingsDialogContent
    // switches between the landscape and portrait item lists.
    val isLandscape =
        LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    // Dismissal by back press or outside tap runs the same toggleSettings(false) call as the
    // header and footer buttons. With usePlatformDefaultWidth false, the platform width cap is
    // lifted. The card's fractions then apply to the full window: 0.9 of its width in portrait,
    // 0.95 in landscape, and 0.95 of its height.
    Dialog(
        onDismissRequest = remember(viewModel) {
            { viewModel.toggleSettings(false) }
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // Padding comes after the size fractions, so it is taken from inside them.
        Card(
            modifier = Modifier
                .fillMaxWidth(if (isLandscape) 0.95f else 0.9f)
                .fillMaxHeight(0.95f)
                .padding(8.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            // spacedBy(12.dp) puts a 12 dp gap between every pair of items, spacer items included,
            // so the spacer heights in settingsDialogContent add to these gaps.
            LazyColumn(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                settingsDialogContent(
                    isLandscape,
                    triggerHaptic,
                    playSound,
                    state,
                    viewModel,
                    calendarPermissionHandlers,
                    notificationPermission,
                    isBackgroundGalleryVisible,
                    onRequestExportBackup,
                    showImportConfirm,
                    showResetConfirm
                )
            }
        }
    }

    // The gallery and both prompts are composed after the settings Dialog as dialogs of their own,
    // so opening one leaves the settings dialog in place beneath it. Each one is shown only while
    // its flag is true.
    if (isBackgroundGalleryVisible.value) {
        val selectedBackground = state.selectedBackground
        val onSelectBackground = remember(viewModel) {
            { res: Int ->
                viewModel.selectBackground(res)
            }
        }
        // No key is needed because the captured MutableState is the same remembered instance for
        // the life of this composable.
        val onDismissGallery = remember { { isBackgroundGalleryVisible.value = false } }

        // Keyed on state because the lambda passes its captured MainState to
        // playBackgroundGallerySound. Without that key, it would keep reading the isSoundEnabled
        // value from when the gallery first opened.
        val onGalleryAction = remember(playSound, state) {
            { sound: String ->
                playBackgroundGallerySound(playSound, state, sound)
            }
        }

        // The gallery receives the current selectedBackground and the shared triggerHaptic
        // unchanged. Its selection goes to viewModel.selectBackground, and its dismiss callback
        // only clears the flag.
        BackgroundGalleryDialog(
            selectedBackground,
            onSelectBackground,
            onDismissGallery,
            triggerHaptic,
            onGalleryAction
        )
    }

    // Raised by the Import button in backupRestoreItem. Every way out of the prompt clears
    // showImportConfirm: confirm, Cancel, back press or an outside tap.
    if (showImportConfirm.value) {
        AlertDialog(
            onDismissRequest = remember {
                { showImportConfirm.value = false }
            },
            confirmButton = {
                ImportConfirmButton(
                    triggerHaptic,
                    playSound,
                    state,
                    onRequestImportBackup,
                    showImportConfirm
                )
            },
            dismissButton = {
                ConfirmDismissButton(
                    triggerHaptic,
                    playSound,
                    state,
                    showImportConfirm
                )
            },
            title = { Text("Import backup?") },
            text = { Text("Importing replaces your tasks, progress and settings with the backup's.") }
        )
    }

    // Raised by the Reset button in backupRestoreItem. The same ConfirmDismissButton serves as
    // Cancel here, given showResetConfirm instead of showImportConfirm.
    if (showResetConfirm.value) {
        AlertDialog(
            onDismissRequest = remember {
                { showResetConfirm.value = false }
            },
            confirmButton = {
                ResetConfirmButton(
                    triggerHaptic,
                    playSound,
                    state,
                    viewModel,
                    showResetConfirm
                )
            },
            dismissButton = {
                ConfirmDismissButton(
                    triggerHaptic,
                    playSound,
                    state,
                    showResetConfirm
                )
            },
            title = { Text("Reset settings?") },
            text = { Text("Every setting, progress included, returns to its default value.") }
        )
    }
}

// Gallery sounds follow the current sound setting.
private fun playBackgroundGallerySound(playSound: (String, Boolean) -> Unit, state: MainState, sound: String) {
    // Forwards the sound name unchanged and passes isSoundEnabled along with it rather than
    // testing it here.
    playSound(sound, state.isSoundEnabled)
}

// The confirm button clears its flag before starting the import, so the warning is gone once the
// document picker opens.
@Composable
private fun ImportConfirmButton(
    triggerHaptic: (Long, HapticType) -> Unit,
    playSound: (String, Boolean) -> Unit,
    state: MainState,
    onRequestImportBackup: () -> Unit,
    showImportConfirm: MutableState<Boolean>
) {
    // The 35 ms UI pulse lies between Cancel's 20 ms and Reset's 50 ms; like every pulse here,
    // triggerHaptic scales it by hapticIntensity.
    TextButton(onClick = {
        triggerHaptic(35L, HapticType.UI)
        playSound("click", state.isSoundEnabled)
        showImportConfirm.value = false
        onRequestImportBackup()
    }) { Text("Import") }
}

// Reset is the only confirmation that changes the view model directly; its 50 ms pulse is the
// longest in this dialog.
@Composable
private fun ResetConfirmButton(
    triggerHaptic: (Long, HapticType) -> Unit,
    playSound: (String, Boolean) -> Unit,
    state: MainState,
    viewModel: MainViewModel,
    showResetConfirm: MutableState<Boolean>
) {
    // The haptic and sound run first, so they use the settings in place before the reset. The flag
    // is cleared before resetAllSettingsToDefaults is called.
    TextButton(onClick = {
        triggerHaptic(50L, HapticType.UI)
        playSound("click", state.isSoundEnabled)
        showResetConfirm.value = false
        viewModel.resetAllSettingsToDefaults()
    }) { Text("Reset") }
}

// Cancel for either confirmation: closes it and does nothing else.
@Composable
private fun ConfirmDismissButton(
    triggerHaptic: (Long, HapticType) -> Unit,
    playSound: (String, Boolean) -> Unit,
    state: MainState,
    showConfirm: MutableState<Boolean>
) {
    // Takes the flag as a parameter, so one composable cancels either prompt. It gives the
    // lightest pulse, 20 ms before scaling.
    TextButton(onClick = {
        triggerHaptic(20L, HapticType.UI)
        playSound("click", state.isSoundEnabled)
        showConfirm.value = false
    }) { Text("Cancel") }
}

// Lazy list content of the settings dialog: a header row, the settings items for
// the current orientation and a trailing save button.
private fun LazyListScope.settingsDialogContent(
    isLandscape: Boolean,
    triggerHaptic: (duration: Long, type: HapticType) -> Unit,
    playSound: (name: String, enabled: Boolean) -> Unit,
    state: MainState,
    viewModel: MainViewModel,
    calendarPermissionHandlers: CalendarPermissionHandlers,
    notificationPermission: NotificationPermissionState,
    isBackgroundGalleryVisible: MutableState<Boolean>,
    onRequestExportBackup: () -> Unit,
    showImportConfirm: MutableState<Boolean>,
    showResetConfirm: MutableState<Boolean>,
) {
    // item blocks are composable, so remember works inside them even though this extension itself
    // is not a composable function.
    item {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The Cancel button and both save buttons run the same three steps: a 30 ms UI pulse,
            // a click sound and toggleSettings(false). The remember keys include state, so each
            // handler is rebuilt with the current isSoundEnabled.
            TextButton(
                onClick = remember(triggerHaptic, playSound, state, viewModel) {
                    {
                        triggerHaptic(30, HapticType.UI)
                        playSound("click", state.isSoundEnabled)
                        viewModel.toggleSettings(false)
                    }
                }
            ) {
                Text(text = "Cancel", style = MaterialTheme.typography.titleMedium)
            }
            // weight(1f) gives the title all the width left between the two buttons, and
            // TextAlign.Center centres it within that space rather than within the whole row.
            Text(
                text = "Settings",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center
            )
            // This gets the same handler as Cancel, so the two header buttons differ only in how
            // they are drawn.
            SaveImageButton(
                onClick = remember(triggerHaptic, playSound, state, viewModel) {
                    {
                        triggerHaptic(30, HapticType.UI)
                        playSound("click", state.isSoundEnabled)
                        viewModel.toggleSettings(false)
                    }
                }
            )
        }
    }

    // Different layout based on orientation
    if (isLandscape) {
        // Landscape puts eight sections in a single item, so the whole two-column row is composed
        // and scrolled as one unit; only the backup section stays a separate item.
        item {
            SettingsDialogItem(
                state,
                viewModel,
                triggerHaptic,
                playSound,
                notificationPermission,
                calendarPermissionHandlers,
                isBackgroundGalleryVisible
            )
        }
        // The 8 dp spacer plus the two 12 dp list gaps around it leave 32 dp between the
        // two-column item and the backup section.
        item { Spacer(modifier = Modifier.height(8.dp)) }
        item { backupRestoreItem(state, playSound, triggerHaptic, onRequestExportBackup, showImportConfirm, showResetConfirm) }
    } else {
        // Portrait order is audio, visual, background, chaos, widget, notification, permissions,
        // sample data, then backup. Gaps add up with the list's 12 dp spacing. Visual, a 12 dp
        // spacer, a 6 dp spacer and background give three 12 dp gaps plus 18 dp, 54 dp in all. The
        // single 8 dp spacer between background and chaos gives 8 + 2 × 12 = 32 dp.
        item { Spacer(modifier = Modifier.height(4.dp)) }
        item { audioHapticItem(state, viewModel, triggerHaptic, playSound) }
        item { Spacer(modifier = Modifier.height(8.dp)) }
        item { Spacer(modifier = Modifier.height(6.dp)) }
        item { visualSettingsItem(state, viewModel, triggerHaptic, playSound) }
        item { Spacer(modifier = Modifier.height(12.dp)) }
        item { Spacer(modifier = Modifier.height(6.dp)) }
        item { backgroundSettingsItem(state, viewModel, triggerHaptic, playSound, isBackgroundGalleryVisible) }
        item { Spacer(modifier = Modifier.height(8.dp)) }
        item { chaosSettingsItem(state, viewModel, triggerHaptic, playSound) }
        item { Spacer(modifier = Modifier.height(8.dp)) }
        item { widgetSettingsItem(state, viewModel, triggerHaptic, playSound) }
        item { Spacer(modifier = Modifier.height(12.dp)) }
        item { Spacer(modifier = Modifier.height(6.dp)) }
        item { notificationSettingsItem(state, viewModel, triggerHaptic, playSound) }
        item { Spacer(modifier = Modifier.height(12.dp)) }
        item { Spacer(modifier = Modifier.height(6.dp)) }
        item { permissionsItem(state, calendarPermissionHandlers, notificationPermission, viewModel, triggerHaptic, playSound) }
        item { Spacer(modifier = Modifier.height(12.dp)) }
        item { Spacer(modifier = Modifier.height(6.dp)) }
        item { sampleDataItem(state, viewModel, triggerHaptic, playSound) }
        item { Spacer(modifier = Modifier.height(12.dp)) }
        item { Spacer(modifier = Modifier.height(6.dp)) }
        item { backupRestoreItem(state, playSound, triggerHaptic, onRequestExportBackup, showImportConfirm, showResetConfirm) }
    }

    // The footer save button repeats the header's handler, so it does exactly what the header
    // buttons do.
    item { Spacer(modifier = Modifier.height(16.dp)) } // Extra spacing before save button
    item {
        SaveImageButton(
            onClick = remember(triggerHaptic, playSound, state, viewModel) {
                {
                    triggerHaptic(30, HapticType.UI)
                    playSound("click", state.isSoundEnabled)
                    viewModel.toggleSettings(false)
                }
            }
        )
    }
}

// Lays out the audio, visual, chaos, widget, background, notification, permission and
// sample data sections in two weighted columns inside a top-level row.
@Composable
private fun SettingsDialogItem(
    state: MainState,
    viewModel: MainViewModel,
    triggerHaptic: (Long, HapticType) -> Unit,
    playSound: (String, Boolean) -> Unit,
    notificationPermission: NotificationPermissionState,
    calendarPermissionHandlers: CalendarPermissionHandlers,
    isBackgroundGalleryVisible: MutableState<Boolean>
) {
    // The two Columns, each with weight(1f), split the row width left after the 24 dp gap in half,
    // whatever their content heights. Alignment.Top lets the shorter column end early.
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
            // Landscape passes bound function references straight to the sections, where the
            // portrait item functions wrap the same view-model methods. Each section call here has
            // a twin in its portrait item function, so a new callback has to be wired in both
            // places.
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

            WidgetSettingsSection(
                state = state,
                onToggleWidgetGrid = viewModel::toggleWidgetGrid,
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
                onAddBackgroundImage = viewModel::selectBackground,
                onOpenBackgroundGallery = { isBackgroundGalleryVisible.value = true },
                onSelectBackgroundColor = viewModel::selectBackgroundColor,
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

            // The calendar and notification permission handlers come from the caller of
            // SettingsDialog unchanged; only the biometric toggle goes to the view model.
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
    // The flags written here are SettingsDialog's own MutableState instances, so setting one true
    // recomposes SettingsDialog and shows the matching AlertDialog. Reset gets a 40 ms pulse,
    // while export and import get 30 ms.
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
 * Portrait item for audio and haptics. triggerHaptic reads state.isVibrationEnabled, the four
 * haptic category flags and state.hapticIntensity. It is rebuilt for each new MainState, so the
 * next pulse uses whatever those fields hold by then.
 */
@Composable
private fun LazyItemScope.audioHapticItem(
    state: MainState,
    viewModel: MainViewModel,
    triggerHaptic: (Long, HapticType) -> Unit,
    playSound: (String, Boolean) -> Unit
) {
    // These wrapper lambdas are not remembered, so the section gets new instances each time this
    // item recomposes.
    AudioHapticSection(
        state = state,
        onToggleSound = { viewModel.toggleSound(it) },
        onToggleVibration = { viewModel.toggleVibration(it) },
        onSetHapticIntensity = { viewModel.setHapticIntensity(it) },
        onToggleHapticNavigation = { viewModel.toggleHapticNavigation(it) },
        onToggleHapticTasks = { viewModel.toggleHapticTasks(it) },
        onToggleHapticUI = { viewModel.toggleHapticUI(it) },
        onToggleHapticCelebrations = { viewModel.toggleHapticCelebrations(it) },
        onToggleAnimations = { viewModel.toggleAnimations(it) },
        onSetFirstDayOfWeek = { viewModel.setFirstDayOfWeek(it) },
        onSetAdventurerGender = { viewModel.setAdventurerGender(it) },
        onAdjustDefaultSubtasksCount = { viewModel.adjustDefaultSubtasksCount(it) },
        triggerHaptic = triggerHaptic,
        playSound = playSound
    )
}

// ---------------------------------------------------------------------------
// LazyItemScope extension functions for SettingsDialog content sections.
// These enable use within LazyColumn item { } blocks.
// ---------------------------------------------------------------------------

/** Notification settings section */
@Composable
private fun LazyItemScope.notificationSettingsItem(
    state: MainState,
    viewModel: MainViewModel,
    triggerHaptic: (Long, HapticType) -> Unit,
    playSound: (String, Boolean) -> Unit
) {
    // Bound references to viewModel, so each call reaches the view model instance this item was
    // composed with.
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
    triggerHaptic: (Long, HapticType) -> Unit,
    playSound: (String, Boolean) -> Unit
) {
    // isSoundEnabled is passed both inside state and on its own, and both come from the same
    // MainState.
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
    triggerHaptic: (Long, HapticType) -> Unit,
    playSound: (String, Boolean) -> Unit
) {
    // Starter tasks, XP, gems, level and clearing all tasks go to the view model as bound
    // references.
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

// Lazy-list items for the visual, background, chaos and widget settings sections.
// Each item wires view-model callbacks into its section composable.

@Composable
private fun LazyItemScope.visualSettingsItem(
    state: MainState,
    viewModel: MainViewModel,
    triggerHaptic: (Long, HapticType) -> Unit,
    playSound: (String, Boolean) -> Unit
) {
    // remember(viewModel) keeps each lambda the same instance while the view model instance is
    // unchanged, so these parameters stay equal across recompositions of this item.
    val onThemeMode: (ThemeMode) -> Unit = remember(viewModel) { { mode -> viewModel.setThemeMode(mode) } }
    val onTaskColumnCount: (Int) -> Unit = remember(viewModel) { { count -> viewModel.setTaskColumnCount(count) } }
    val onTaskTitleTextSize: (Int) -> Unit = remember(viewModel) { { delta -> viewModel.adjustTaskTitleTextSize(delta) } }
    val onTaskXpTextSize: (Int) -> Unit = remember(viewModel) { { delta -> viewModel.adjustTaskXPTextSize(delta) } }
    val onTaskDueTextSize: (Int) -> Unit = remember(viewModel) { { delta -> viewModel.adjustTaskDueTextSize(delta) } }
    val onGlobalGlowIntensity: (Float) -> Unit = remember(viewModel) { { multiplier -> viewModel.setGlobalGlowIntensity(multiplier) } }
    val onTaskGridAddButton: (Boolean) -> Unit = remember(viewModel) { { enabled -> viewModel.toggleTaskGridAddButton(enabled) } }

    VisualSettingsSection(
        state = state,
        onSetThemeMode = onThemeMode,
        onSetTaskColumnCount = onTaskColumnCount,
        onAdjustTaskTitleTextSize = onTaskTitleTextSize,
        onAdjustTaskXPTextSize = onTaskXpTextSize,
        onAdjustTaskDueTextSize = onTaskDueTextSize,
        onSetGlobalGlowIntensity = onGlobalGlowIntensity,
        onToggleTaskGridAddButton = onTaskGridAddButton,
        triggerHaptic = triggerHaptic,
        playSound = playSound
    )
}

@Composable
private fun LazyItemScope.backgroundSettingsItem(
    state: MainState,
    viewModel: MainViewModel,
    triggerHaptic: (Long, HapticType) -> Unit,
    playSound: (String, Boolean) -> Unit,
    isBackgroundGalleryVisible: MutableState<Boolean>
) {
    // The brightness, fit-mode and overlay callbacks follow the same remember(viewModel) pattern
    // as visualSettingsItem.
    val onBackgroundBrightness: (Float) -> Unit = remember(viewModel) { { brightness -> viewModel.setBackgroundBrightness(brightness) } }
    val onBackgroundFitMode: (BackgroundFitMode) -> Unit = remember(viewModel) { { mode -> viewModel.setBackgroundFitMode(mode) } }
    val onBackgroundOverlay: (Boolean) -> Unit = remember(viewModel) { { enabled -> viewModel.toggleTaskBackgroundOverlay(enabled) } }
    val onStoreBackgroundOverlay: (Boolean) -> Unit = remember(viewModel) { { enabled -> viewModel.toggleStoreBackgroundOverlay(enabled) } }
    // This bound method reference takes its parameter type from selectBackground. Keying it on
    // viewModel keeps the reference tied to the current view model.
    val onBackgroundImageSelected = remember(viewModel) { viewModel::selectBackground }
    // onAddBackgroundImage here and the gallery's onSelectBackground both end in
    // viewModel.selectBackground, so an image chosen either way goes through one method.
    val onBackgroundColor = remember(viewModel) { viewModel::selectBackgroundColor }
    // An unkeyed remember works here because the captured flag is the MutableState that
    // SettingsDialog remembers, the same instance for as long as the dialog is composed. Writing
    // true makes SettingsDialog compose BackgroundGalleryDialog.
    val onOpenBackgroundGallery: () -> Unit = remember {{
        isBackgroundGalleryVisible.value = true
    }}

    BackgroundSettingsSection(
        state = state,
        onSetBackgroundBrightness = onBackgroundBrightness,
        onSetBackgroundFitMode = onBackgroundFitMode,
        onToggleTaskBackgroundOverlay = onBackgroundOverlay,
        onToggleStoreBackgroundOverlay = onStoreBackgroundOverlay,
        onAddBackgroundImage = onBackgroundImageSelected,
        onOpenBackgroundGallery = onOpenBackgroundGallery,
        onSelectBackgroundColor = onBackgroundColor,
        triggerHaptic = triggerHaptic,
        playSound = playSound
    )
}

@Composable
private fun LazyItemScope.chaosSettingsItem(
    state: MainState,
    viewModel: MainViewModel,
    triggerHaptic: (Long, HapticType) -> Unit,
    playSound: (String, Boolean) -> Unit
) {
    // The chaos toggles and intensity pass straight through. This item adds no feedback of its own
    // and hands triggerHaptic and playSound to the section.
    val onChaos: (Boolean) -> Unit = remember(viewModel) { { enabled -> viewModel.toggleChaos(enabled) } }
    val onChaosVisuals: (Boolean) -> Unit = remember(viewModel) { { enabled -> viewModel.toggleChaosVisuals(enabled) } }
    val onChaosRewardScaling: (Boolean) -> Unit = remember(viewModel) { { enabled -> viewModel.toggleChaosRewardScaling(enabled) } }
    val onChaosIntensity: (Float) -> Unit = remember(viewModel) { { intensity -> viewModel.setChaosIntensity(intensity) } }

    ChaosSettingsSection(
        state = state,
        onToggleChaos = onChaos,
        onToggleChaosVisuals = onChaosVisuals,
        onToggleChaosRewardScaling = onChaosRewardScaling,
        onSetChaosIntensity = onChaosIntensity,
        triggerHaptic = triggerHaptic,
        playSound = playSound
    )
}

@Composable
private fun LazyItemScope.widgetSettingsItem(
    state: MainState,
    viewModel: MainViewModel,
    triggerHaptic: (Long, HapticType) -> Unit,
    playSound: (String, Boolean) -> Unit
) {
    // These three remembered lambdas feed WidgetSettingsSection, which wraps them with feedback
    // through widgetGridToggleClick, tickClick and displayModeClick.
    val onWidgetGrid: (Boolean) -> Unit = remember(viewModel) { { enabled -> viewModel.toggleWidgetGrid(enabled) } }
    val onWidgetOpacity: (Float) -> Unit = remember(viewModel) { { opacity -> viewModel.setWidgetOpacity(opacity) } }
    val onWidgetDisplayMode: (WidgetDisplayMode) -> Unit = remember(viewModel) { { mode -> viewModel.setWidgetDisplayMode(mode) } }

    WidgetSettingsSection(
        state = state,
        onToggleWidgetGrid = onWidgetGrid,
        onSetWidgetOpacity = onWidgetOpacity,
        onSetWidgetDisplayMode = onWidgetDisplayMode,
        triggerHaptic = triggerHaptic,
        playSound = playSound
    )
}

// Widget settings section: grid toggle, opacity slider and display mode chips.
@Composable
private fun WidgetSettingsSection(
        state: MainState,
        onToggleWidgetGrid: (Boolean) -> Unit,
        onSetWidgetOpacity: (Float) -> Unit,
        onSetWidgetDisplayMode: (WidgetDisplayMode) -> Unit,
        triggerHaptic: (Long, HapticType) -> Unit,
        playSound: (String, Boolean) -> Unit
) {
    // Every control here is driven by state: the switch, slider and selected chip show MainState
    // values, and user input reaches them only through the callbacks.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Grid Toggle
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text = "Show Day Borders", modifier = Modifier.weight(1f))
            // The switch reflects only state.widgetGridEnabled, so it does not flip until
            // onToggleWidgetGrid updates state. Feedback runs before that callback.
            Switch(checked = state.widgetGridEnabled, onCheckedChange = {
                widgetGridToggleClick(triggerHaptic, playSound, state, onToggleWidgetGrid, it)
            })
        }

        // Opacity Slider
        Text(
                text = "Widget Opacity: ${(state.widgetOpacity * 100).toInt()}%",
                style = MaterialTheme.typography.labelSmall
        )
        // Forwards every drag value without feedback and gives the tick only once, on release. The
        // slider cannot go below 0.1, shown as 10%. The label above truncates, so 0.35 shows 35%
        // and 0.999 shows 99%.
        Slider(
                value = state.widgetOpacity,
                onValueChange = { onSetWidgetOpacity(it) },
                valueRange = 0.1f..1f,
                onValueChangeFinished = { tickClick(triggerHaptic, playSound, state) }
        )

        // Display Mode Selector
        Text(text = "Display Content", style = MaterialTheme.typography.labelSmall)
        Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
        ) {
            // One chip per WidgetDisplayMode entry, in declaration order. weight(1f) on each
            // splits the row evenly: with three entries, each gets a third of the width left after
            // the 4 dp gaps. selected compares against state.widgetDisplayMode, so at most one
            // chip is marked, and tapping the marked chip calls the handler again.
            WidgetDisplayMode.entries.forEach { mode ->
                FilterChip(
                        selected = state.widgetDisplayMode == mode,
                        onClick = {
                            displayModeClick(triggerHaptic, playSound, state, onSetWidgetDisplayMode, mode)
                        },
                        label = { Text(text = mode.label, fontSize = 10.sp) },
                        modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

// Handler for the widget grid toggle: haptic + click sound, then forwards the new value.
private fun widgetGridToggleClick(triggerHaptic: (Long, HapticType) -> Unit, playSound: (String, Boolean) -> Unit, state: MainState, onToggleWidgetGrid: (Boolean) -> Unit, enabled: Boolean) {
    // enabled is the value the Switch requests, the opposite of state.widgetGridEnabled at the
    // time of the tap.
    triggerHaptic(30L, HapticType.UI)
    playSound("click", state.isSoundEnabled)
    onToggleWidgetGrid(enabled)
}

// Light feedback only: short haptic + tick sound.
private fun tickClick(triggerHaptic: (Long, HapticType) -> Unit, playSound: (String, Boolean) -> Unit, state: MainState) {
    // This is the lightest pulse in the file, 20 ms before scaling, the same as the prompts'
    // Cancel button; it plays "tick" rather than "click".
    triggerHaptic(20L, HapticType.UI)
    playSound("tick", state.isSoundEnabled)
}

// Handler for a widget display mode option: haptic + click sound, then selects the mode.
private fun displayModeClick(triggerHaptic: (Long, HapticType) -> Unit, playSound: (String, Boolean) -> Unit, state: MainState, onSetWidgetDisplayMode: (WidgetDisplayMode) -> Unit, mode: WidgetDisplayMode) {
    // The pulse and sound come before the mode is set, so they follow the settings in the state
    // captured at the tap.
    triggerHaptic(30L, HapticType.UI)
    playSound("click", state.isSoundEnabled)
    onSetWidgetDisplayMode(mode)
}
