package com.pelvevio.loitsio.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelvevio.loitsio.ui.components.HapticType
import com.pelvevio.loitsio.ui.components.SaveImageButton
import com.pelvevio.loitsio.ui.screens.CalendarPermissionHandlers
import com.pelvevio.loitsio.ui.screens.NotificationPermissionState
import com.pelvevio.loitsio.viewmodel.MainState
import com.pelvevio.loitsio.viewmodel.MainViewModel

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
    item {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The remember keys include state so the lambda is rebuilt when state changes; with
            // fewer keys it would keep reading isSoundEnabled from an older state and play or mute
            // the click wrongly.
            TextButton(
                onClick = remember(triggerHaptic, playSound, state, viewModel) {
                    {
                        triggerHaptic(30, HapticType.UI)
                        // playSound gets the sound flag from state rather than checking it itself,
                        // so every caller must pass the current value.
                        playSound("click", state.isSoundEnabled)
                        viewModel.toggleSettings(false)
                    }
                }
            ) {
                Text(text = "Cancel", style = MaterialTheme.typography.titleMedium)
            }
            // weight(1f) lets the title fill the space left between the two buttons, so it is
            // centered in that gap. It is only centered on the row when both buttons have the same
            // width.
            Text(
                text = "Settings",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center
            )
            // Cancel, this button and the footer save button run the same three steps, all ending
            // in toggleSettings(false), so none of them does more than close the dialog.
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
        item {
            settingsDialogItem1(
                state,
                viewModel,
                triggerHaptic,
                playSound,
                calendarPermissionHandlers,
                notificationPermission,
                isBackgroundGalleryVisible
            )
        }
        item { Spacer(modifier = Modifier.height(8.dp)) }
        // Landscape packs the settings into two items. Portrait splits them into items 3 to 11,
        // and its last item takes the same arguments as this one.
        item { settingsDialogItem2(state, playSound, triggerHaptic, onRequestExportBackup, showImportConfirm, showResetConfirm) }
    } else {
        item { Spacer(modifier = Modifier.height(4.dp)) }
        item { settingsDialogItem3(state, viewModel, triggerHaptic, playSound) }
        item { Spacer(modifier = Modifier.height(8.dp)) }
        // Paired spacers add up between sections, for example 8 + 6 = 14dp here and 12 + 6 = 18dp
        // further down, against 8dp between closely related items.
        item { Spacer(modifier = Modifier.height(6.dp)) }
        item { settingsDialogItem4(state, viewModel, triggerHaptic, playSound) }
        item { Spacer(modifier = Modifier.height(12.dp)) }
        item { Spacer(modifier = Modifier.height(6.dp)) }
        item { settingsDialogItem5(state, viewModel, triggerHaptic, playSound, isBackgroundGalleryVisible) }
        item { Spacer(modifier = Modifier.height(8.dp)) }
        item { settingsDialogItem6(state, viewModel, triggerHaptic, playSound) }
        item { Spacer(modifier = Modifier.height(8.dp)) }
        item { settingsDialogItem7(state, viewModel, triggerHaptic, playSound) }
        item { Spacer(modifier = Modifier.height(12.dp)) }
        item { Spacer(modifier = Modifier.height(6.dp)) }
        item { settingsDialogItem8(state, viewModel, triggerHaptic, playSound) }
        item { Spacer(modifier = Modifier.height(12.dp)) }
        item { Spacer(modifier = Modifier.height(6.dp)) }
        item { settingsDialogItem9(state, calendarPermissionHandlers, notificationPermission, viewModel, triggerHaptic, playSound) }
        item { Spacer(modifier = Modifier.height(12.dp)) }
        item { Spacer(modifier = Modifier.height(6.dp)) }
        item { settingsDialogItem10(state, viewModel, triggerHaptic, playSound) }
        item { Spacer(modifier = Modifier.height(12.dp)) }
        item { Spacer(modifier = Modifier.height(6.dp)) }
        item { settingsDialogItem11(state, playSound, triggerHaptic, onRequestExportBackup, showImportConfirm, showResetConfirm) }
    }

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
