package com.pelvevio.loitsio.ui.dialogs

import android.content.Context
import android.content.res.Configuration
import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pelvevio.loitsio.ui.components.HapticType
import com.pelvevio.loitsio.ui.screens.CalendarPermissionHandlers
import com.pelvevio.loitsio.ui.screens.NotificationPermissionState
import com.pelvevio.loitsio.util.SoundManager
import com.pelvevio.loitsio.viewmodel.MainState
import com.pelvevio.loitsio.viewmodel.MainViewModel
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
    // These flags survive recomposition but not a configuration change such as rotation, so open
    // sub-dialogs close then.
    val isBackgroundGalleryVisible = remember { mutableStateOf(false) }
    val showImportConfirm = remember { mutableStateOf(false) }
    val showResetConfirm = remember { mutableStateOf(false) }

    val context = LocalContext.current
    // The Vibrator is looked up once per composition; VibratorManager exists only from API 31.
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

    // Keyed on state so the lambda reads the current vibration flags; with no key it would keep
    // the settings from the first composition.
    val triggerHaptic = remember(state, vibrator) {
        { durationMs: Long, type: HapticType ->
            val isCategoryEnabled = if (state.isVibrationEnabled) {
                // The master vibration switch overrides every per-category flag: when it is off,
                // no category vibrates.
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
                // Scales the base duration by the intensity and truncates toward zero. For
                // example, 40 ms at 0.5 gives 20 ms, and 1 ms at 0.3 gives 0, which is raised to 1
                // because createOneShot rejects non-positive durations.
                val adjustedDuration = (durationMs * intensity).toLong().coerceAtLeast(1L)
                val vibrationEffect = VibrationEffect.createOneShot(
                    adjustedDuration,
                    VibrationEffect.DEFAULT_AMPLITUDE
                )
                // API 33+ takes VibrationAttributes; older levels use the AudioAttributes
                // overload. Both tag the vibration as alarm usage so it behaves the same across
                // API levels.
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

    val playSound = remember(soundManager) {
        { sound: String, enabled: Boolean ->
            soundManager.playSound(sound, enabled)
        }
    }
    // Read from LocalConfiguration so the content recomposes when orientation changes.
    val isLandscape =
        LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    // Platform default width is disabled so the content can size itself wider than the standard
    // dialog width.
    Dialog(
        onDismissRequest = remember(viewModel) {
            { viewModel.toggleSettings(false) }
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        SettingsDialogContent(
            isLandscape,
            triggerHaptic,
            playSound,
            state,
            viewModel,
            calendarPermissionHandlers,
            notificationPermission,
            onRequestExportBackup,
            isBackgroundGalleryVisible,
            showImportConfirm,
            showResetConfirm
        )
    }

    // Composed after the settings Dialog so its window opens above it. The same applies to both
    // confirmations below.
    if (isBackgroundGalleryVisible.value) {
        val selectedBackground = state.selectedBackground
        val onSelectBackground = remember(viewModel) {
            { res: Int ->
                viewModel.selectBackground(res)
            }
        }
        val onDismissGallery = remember { { isBackgroundGalleryVisible.value = false } }

        // Keyed on state so gallery sounds honour the current sound settings.
        val onGalleryAction = remember(playSound, state) {
            { sound: String ->
                playBackgroundGallerySound(playSound, state, sound)
            }
        }

        BackgroundGalleryDialog(
            selectedBackground,
            onSelectBackground,
            onDismissGallery,
            triggerHaptic,
            onGalleryAction
        )
    }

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
                ImportDismissButton(
                    triggerHaptic,
                    playSound,
                    state,
                    showImportConfirm
                )
            },
            title = `ComposableSingletons$SettingsDialogKt`.INSTANCE.`getLambda$2007223346$app`(),
            text = `ComposableSingletons$SettingsDialogKt`.INSTANCE.`getLambda$_1360989197$app`()
        )
    }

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
                ResetDismissButton(
                    triggerHaptic,
                    playSound,
                    state,
                    showResetConfirm
                )
            },
            title = `ComposableSingletons$SettingsDialogKt`.INSTANCE.`getLambda$_1105511215$app`(),
            text = `ComposableSingletons$SettingsDialogKt`.INSTANCE.`getLambda$_178756462$app`()
        )
    }
}
