package com.pelvevio.loitsio.ui.dialogs

import androidx.compose.runtime.Composable
import com.pelvevio.loitsio.ui.components.HapticType
import com.pelvevio.loitsio.ui.screens.CalendarPermissionHandlers
import com.pelvevio.loitsio.ui.screens.NotificationPermissionState
import com.pelvevio.loitsio.util.SoundManager
import com.pelvevio.loitsio.viewmodel.MainState
import com.pelvevio.loitsio.viewmodel.MainViewModel
import com.pelvevio.loitsio.viewmodel.WidgetDisplayMode

// Handler for the widget grid toggle: haptic + click sound, then forwards the new value.
private fun widgetGridToggleClick(triggerHaptic: (Long, HapticType) -> Unit, playSound: (String, Boolean) -> Unit, state: MainState, onToggleWidgetGrid: (Boolean) -> Unit, enabled: Boolean) {
    // Committed changes use 30 ms, while tickClick uses 20 ms.
    triggerHaptic(30L, HapticType.UI)
    // The sound is always requested; whether it plays is left to playSound, using isSoundEnabled
    // from this state snapshot.
    playSound("click", state.isSoundEnabled)
    // Feedback fires before the new value is forwarded, so it runs even if the callback throws.
    onToggleWidgetGrid(enabled)
}

// Light feedback only: short haptic + tick sound.
private fun tickClick(triggerHaptic: (Long, HapticType) -> Unit, playSound: (String, Boolean) -> Unit, state: MainState) {
    triggerHaptic(20L, HapticType.UI)
    playSound("tick", state.isSoundEnabled)
}

// Handler for a widget display mode option: haptic + click sound, then selects the mode.
private fun displayModeClick(triggerHaptic: (Long, HapticType) -> Unit, playSound: (String, Boolean) -> Unit, state: MainState, onSetWidgetDisplayMode: (WidgetDisplayMode) -> Unit, mode: WidgetDisplayMode) {
    triggerHaptic(30L, HapticType.UI)
    playSound("click", state.isSoundEnabled)
    // The mode is forwarded as given; nothing here checks whether it is already selected.
    onSetWidgetDisplayMode(mode)
}

@Composable
internal fun settingsDialogScope(state: MainState, model: MainViewModel, manager: SoundManager, onDismiss: () -> Unit, onConfirm: () -> Unit, handlers: CalendarPermissionHandlers, notificationState: NotificationPermissionState) {
    // Forwards every argument to SettingsDialog unchanged and in the same order.
    SettingsDialog(state, model, manager, onDismiss, onConfirm, handlers, notificationState)
}

@Composable
internal fun settingsGroupLabelScope(text: String) {
    SettingsGroupLabel(text)
}

@Composable
internal fun widgetSettingsSectionScope(state: MainState, onToggleWidgetGrid: (Boolean) -> Unit, onSetWidgetDisplayMode: (WidgetDisplayMode) -> Unit, onWidgetRefresh: (Boolean) -> Unit, triggerHaptic: (Long, HapticType) -> Unit, playSound: (String, Boolean) -> Unit) {
    WidgetSettingsSection(state, onToggleWidgetGrid, onSetWidgetDisplayMode, onWidgetRefresh, triggerHaptic, playSound)
}
