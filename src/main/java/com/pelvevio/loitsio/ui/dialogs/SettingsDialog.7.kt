package com.pelvevio.loitsio.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.ui.components.HapticType
import com.pelvevio.loitsio.viewmodel.MainState
import com.pelvevio.loitsio.viewmodel.WidgetDisplayMode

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
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Grid Toggle
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text = "Show Day Borders", modifier = Modifier.weight(1f))
            // The switch reflects only state.widgetGridEnabled, so it does not flip until
            // onToggleWidgetGrid updates state. Feedback runs before that callback. The sound id
            // is sent only when audio cues are on.
            Switch(checked = state.widgetGridEnabled, onCheckedChange = {
                triggerHaptic(state.hapticMaskToggle, HapticType.TOGGLE_TICK)
                playSound(if (state.audioCuesEnabled) "mask_toggle" else "", false)
                onToggleWidgetGrid(it)
            })
        }

        // Opacity Slider
        Text(
                text = "Widget Opacity: ${(state.widgetOpacity * 100).toInt()}%",
                style = MaterialTheme.typography.labelSmall
        )
        // Range starts at 0.1, so the slider cannot set opacity below 10%. The label truncates:
        // 0.356 shows as 35%. Drag updates go out on every change, but haptic and sound fire only
        // once, when the drag ends.
        Slider(
                value = state.widgetOpacity,
                onValueChange = { onSetWidgetOpacity(it) },
                valueRange = 0.1f..1f,
                onValueChangeFinished = {
                    triggerHaptic(state.hapticConfirm, HapticType.SUCCESS_COMPLETE)
                    playSound(if (state.audioCuesEnabled) "confirm_sync" else "", false)
                }
        )

        // Display Mode Selector
        Text(text = "Display Content", style = MaterialTheme.typography.labelSmall)
        Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
        ) {
            // One chip per enum entry, in declaration order, each given equal width. Adding
            // entries narrows every chip. Only the chip equal to state.widgetDisplayMode shows as
            // selected.
            WidgetDisplayMode.entries.forEach { mode ->
                FilterChip(
                        selected = state.widgetDisplayMode == mode,
                        onClick = {
                            triggerHaptic(state.hapticToggleUI, HapticType.TOGGLE_TICK)
                            playSound(
                                    if (state.audioCuesEnabled) "toggle_tick" else "",
                                    false
                            )
                            onSetWidgetDisplayMode(mode)
                        },
                        label = { Text(text = mode.label, fontSize = 10.sp) },
                        modifier = Modifier.weight(1f)
                )
            }
        }
    }
}
