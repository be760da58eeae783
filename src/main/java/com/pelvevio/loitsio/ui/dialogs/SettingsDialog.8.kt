/*
 * Exposes three internal composable entry points, each holding no state of its own and passing its
 * arguments unchanged and in the same order to SettingsDialog, SettingsGroupLabel or
 * WidgetSettingsSection.
 */
package com.pelvevio.loitsio.ui.dialogs

import androidx.compose.runtime.Composable
import com.pelvevio.loitsio.ui.components.HapticType
import com.pelvevio.loitsio.ui.screens.CalendarPermissionHandlers
import com.pelvevio.loitsio.ui.screens.NotificationPermissionState
import com.pelvevio.loitsio.util.SoundManager
import com.pelvevio.loitsio.viewmodel.MainState
import com.pelvevio.loitsio.viewmodel.MainViewModel
import com.pelvevio.loitsio.viewmodel.WidgetDisplayMode

@Composable
internal fun settingsDialogScope(state: MainState, model: MainViewModel, manager: SoundManager, onDismiss: () -> Unit, onConfirm: () -> Unit, handlers: CalendarPermissionHandlers, notificationState: NotificationPermissionState) {
    SettingsDialog(state, model, manager, onDismiss, onConfirm, handlers, notificationState)
}

@Composable
internal fun settingsGroupLabelScope(text: String) {
    SettingsGroupLabel(text)
}

/**
 * Nothing is invoked here: the toggle, display-mode, refresh, haptic and sound lambdas reach
 * WidgetSettingsSection as given, so what they receive and when is decided there.
 */
@Composable
internal fun widgetSettingsSectionScope(state: MainState, onToggleWidgetGrid: (Boolean) -> Unit, onSetWidgetDisplayMode: (WidgetDisplayMode) -> Unit, onWidgetRefresh: (Boolean) -> Unit, triggerHaptic: (Long, HapticType) -> Unit, playSound: (String, Boolean) -> Unit) {
    WidgetSettingsSection(state, onToggleWidgetGrid, onSetWidgetDisplayMode, onWidgetRefresh, triggerHaptic, playSound)
}
