/*
 * Shows the settings screen as a modal dialog that holds a scrollable list of section cards, plus
 * two confirmation alerts, one for importing a backup and one for resetting every setting. Values
 * are read from MainState, and actions go out through MainViewModel and the caller's export and
 * import callbacks. Each tap handled directly here calls playSound and triggerHaptic before
 * acting. The import and reset buttons only raise local flags, so the real import or reset runs
 * only after the user confirms in the matching alert.
 */
package com.pelvevio.loitsio.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pelvevio.loitsio.ui.components.HapticType
import com.pelvevio.loitsio.viewmodel.MainState
import com.pelvevio.loitsio.viewmodel.MainViewModel

/**
 * playSound receives a sound name and the current sound-enabled flag. triggerHaptic receives a
 * Long strength or duration value and a HapticType; taps that matter more here pass larger values,
 * such as 50L for confirming a reset against 20L for cancel.
 */
@Composable
fun SettingsDialog(
        state: MainState,
        viewModel: MainViewModel,
        onRequestExportBackup: () -> Unit,
        onRequestImportBackup: () -> Unit,
        playSound: (String, Boolean) -> Unit,
        triggerHaptic: (Long, HapticType) -> Unit
) {
    // Because the key is Unit, this runs once when the dialog enters composition and is not
    // repeated on recomposition; nothing in this function passes false back to setDialogOpen.
    LaunchedEffect(Unit) { setDialogOpen(state, (true)) }

    // This flag is kept as the MutableState object rather than a delegated var, so BasicsSection
    // can both read and change it.
    val showThemeChooser = remember { mutableStateOf(false) }
    // Both confirm flags are remembered, so they survive recomposition but start false again
    // whenever the dialog leaves and re-enters composition.
    var showImportConfirm by remember { mutableStateOf(false) }
    var showResetConfirm by remember { mutableStateOf(false) }
    val dialogHorizontalPadding = if (state.isCompact) 14.dp else 20.dp
    // A back press or outside tap calls onDismissRequest, which closes settings through the view
    // model in the same way as the close button.
    Dialog(
            onDismissRequest = { viewModel.toggleSettings(false) },
            properties = DialogProperties(usePlatformDefaultWidth = true, dismissOnBackPress = true)
    ) {
        // Compact layouts pass 0.98 and others 0.96 as the fraction given to
        // setDialogSurfaceWidthFraction.
        Surface(
                modifier =
                        setDialogSurfaceWidthFraction(
                                Modifier,
                                if (state.isCompact) 0.98f else 0.96f
                        ),
                shape = RoundedCornerShape(28.dp),
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 8.dp,
                shadowElevation = 10.dp
        ) {
            Column {
                // On close, the haptic fires before the sound, which is the reverse of the backup
                // buttons below.
                TopBar(
                    onClose = {
                        triggerHaptic(30L, HapticType.UI)
                        playSound("click", state.isSoundEnabled)
                        viewModel.toggleSettings(false)
                    }
                )
                val listState = rememberLazyListState()
                // weight(1f) gives the list only the height left under TopBar inside the Column,
                // so long content scrolls instead of pushing the top bar off screen.
                LazyColumn(
                        modifier =
                                Modifier.fillMaxWidth()
                                        .weight(1f)
                                        .fillMaxHeight()
                                        .padding(horizontal = 16.dp, vertical = 8.dp),
                        state = listState,
                        flingBehavior = getSpringFlingBehavior(),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Each section is its own item, so LazyColumn composes it only when it scrolls
                    // into view. Only this first card omits showDivider = true.
                    item { SettingsSectionCard(title = getStringRes("settings_group_daily_use").get()) { BasicsSection(
                        state = state,
                        viewModel = viewModel,
                        playSound = playSound,
                        triggerHaptic = triggerHaptic,
                        showThemeChooser = showThemeChooser
                    ) } }

                    item { SettingsSectionCard(title = getStringRes("settings_group_accessibility").get(), showDivider = true) { TextAppearanceItem(
                        state = state,
                        viewModel = viewModel,
                        triggerHaptic = triggerHaptic,
                        playSound = playSound
                    ) } }

                    item { SettingsSectionCard(title = getStringRes("settings_group_audio_haptics").get(), showDivider = true) { FeedbackSection(
                        state = state,
                        viewModel = viewModel,
                        triggerHaptic = triggerHaptic,
                        playSound = playSound
                    ) } }

                    item { SettingsSectionCard(title = getStringRes("settings_group_security").get(), showDivider = true) { SecuritySettingsItem(
                        state = state,
                        viewModel = viewModel,
                        triggerHaptic = triggerHaptic,
                        playSound = playSound
                    ) } }

                    // Backup and restore gets a bare label instead of a SettingsSectionCard, so
                    // its controls are not wrapped in a card.
                    item { SettingsGroupLabel(getStringRes("settings_group_backup_restore").get()) }

                    item {
                        // The three lambdas are passed by position as export, import and reset, so
                        // reordering them would wire the buttons to the wrong actions. Export
                        // calls the caller straight away, while import and reset only open their
                        // confirm alerts; reset passes 40L against 30L for the other two.
                        BackupRestoreSection(
                            state,
                            {
                                playSound("click", state.isSoundEnabled)
                                triggerHaptic(30L, HapticType.UI)
                                onRequestExportBackup()
                            },
                            {
                                playSound("click", state.isSoundEnabled)
                                triggerHaptic(30L, HapticType.UI)
                                showImportConfirm = true
                            },
                            {
                                playSound("click", state.isSoundEnabled)
                                triggerHaptic(40L, HapticType.UI)
                                showResetConfirm = true
                            },
                            playSound
                        )
                    }
                }
            }
        }
    }

    // This alert is composed after the Dialog and outside it. Confirm clears the flag before
    // calling onRequestImportBackup, so the alert is gone even if that callback opens a file
    // picker or other screen.
    if (showImportConfirm) {
        AlertDialog(
                onDismissRequest = { showImportConfirm = false },
                title = { androidx.compose.material3.Text(getStringRes("dialog_import_title").get()) },
                text = { androidx.compose.material3.Text(getStringRes("dialog_import_warning_body").get()) },
                confirmButton = {
                    TextButton(
                        onClick = {
                            triggerHaptic(35L, HapticType.UI)
                            playSound("click", state.isSoundEnabled)
                            showImportConfirm = false
                            onRequestImportBackup()
                        }
                    ) { Text(getStringRes("action_import").get()) }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            triggerHaptic(20L, HapticType.UI)
                            playSound("click", state.isSoundEnabled)
                            showImportConfirm = false
                        }
                    ) { Text(getStringRes("action_cancel").get()) }
                }
        )
    }

    // Confirming here is the only path in this function to resetAllSettingsToDefaults, and it uses
    // the strongest haptic value in the file, 50L. Cancelling or dismissing only clears the flag.
    if (showResetConfirm) {
        AlertDialog(
                onDismissRequest = { showResetConfirm = false },
                title = {
                    androidx.compose.material3.Text(getStringRes("dialog_reset_title").get())
                },
                text = { androidx.compose.material3.Text(getStringRes("dialog_reset_body").get()) },
                confirmButton = {
                    TextButton(
                        onClick = {
                            triggerHaptic(50L, HapticType.UI)
                            playSound("click", state.isSoundEnabled)
                            showResetConfirm = false
                            viewModel.resetAllSettingsToDefaults()
                        }
                    ) { Text(getStringRes("action_reset").get()) }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            triggerHaptic(20L, HapticType.UI)
                            playSound("click", state.isSoundEnabled)
                            showResetConfirm = false
                        }
                    ) { Text(getStringRes("action_cancel").get()) }
                }
        )
    }

}

/**
 * Draws a full-width heading in the primary color with labelLarge style; its 4.dp top padding adds
 * to the list's 12.dp item spacing.
 */
@Composable
private fun SettingsGroupLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        textAlign = TextAlign.Start,
        style = MaterialTheme.typography.labelLarge
    )
}
