/*
 * Builds the settings dialog's sections as stateless Compose columns. Each section reads its
 * current values from MainState and hands every change to a callback, so no setting is stored
 * here. Shared row helpers draw the switch, slider, step, chip and button controls. All sections
 * except BackupRestoreSection build one feedback lambda with clickFeedback and pass it to every
 * row, which calls it before forwarding the new value. Step rows emit only -1 or +1, and each
 * section either forwards that delta or turns it into an absolute value from the state it was
 * given. The only local state is each reminder row's open/closed picker flag.
 */
package com.pelvevio.loitsio.ui.dialogs

import androidx.compose.foundation.Image
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.ui.components.HapticType
import com.pelvevio.loitsio.ui.components.TimePickerDialog
import com.pelvevio.loitsio.ui.screens.CalendarPermissionHandlers
import com.pelvevio.loitsio.ui.screens.NotificationPermissionState
import com.pelvevio.loitsio.viewmodel.AdventurerGender
import com.pelvevio.loitsio.viewmodel.BackgroundFitMode
import com.pelvevio.loitsio.viewmodel.MainState
import com.pelvevio.loitsio.viewmodel.ThemeMode

// The settings sections. Each control gives a 30 ms UI haptic and a click before it hands the new
// value to its callback. The labels and icons are those of ComposableSingletons.kt, whose casts of
// the three-argument lambdas fail at run time, so they stand here as plain lambdas.

@Composable
private fun StepLabel(text: String, description: String) {
    // The semantics description replaces the bare "-" or "+" glyph, so a screen reader announces
    // "Decrease value" or "Increase value" instead.
    Text(text, Modifier.semantics { contentDescription = description }, style = MaterialTheme.typography.titleMedium)
}

@Composable
private fun CheckIcon() {
    // The icon has no description of its own, because it only repeats a selection the surrounding
    // chip or swatch already shows.
    Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(12.dp))
}

// Solid colours offered instead of a background image; "None" goes back to the image.
private val backgroundColorChoices = listOf(
    Color(0xFF101318), Color(0xFF1A237E), Color(0xFF1B5E20), Color(0xFF4A148C), Color(0xFF3E2723)
)

/**
 * The sound flag is captured when the section composes, so the click uses the setting as it was
 * before the change. For example, turning sound effects on calls playSound("click", false),
 * because feedback runs before onToggleSound.
 */
private fun clickFeedback(triggerHaptic: (Long, HapticType) -> Unit, playSound: (String, Boolean) -> Unit, isSoundEnabled: Boolean): () -> Unit = {
    triggerHaptic(30L, HapticType.UI)
    playSound("click", isSoundEnabled)
}

@Composable
private fun SectionTitle(text: String) {
    // Every section starts with this header in the shared header colour.
    Text(text, style = MaterialTheme.typography.titleMedium, color = SettingsColors.Header)
}

// The whole row toggles, so the label and the switch read as one control.
@Composable
private fun SwitchRow(label: String, checked: Boolean, feedback: () -> Unit, onChange: (Boolean) -> Unit) {
    // toggleable hands the callback the inverted value, so an unchecked row reports true.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch) { feedback(); onChange(it) },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, Modifier.weight(1f))
        // With a null onCheckedChange the switch only shows the state, so a tap reaches the row's
        // toggleable once and does not trigger feedback twice.
        Switch(checked = checked, onCheckedChange = null)
    }
}

// Drag updates go out on every change; the feedback plays once, when the drag ends.
@Composable
private fun SliderRow(label: String, value: Float, range: ClosedFloatingPointRange<Float>, feedback: () -> Unit, onChange: (Float) -> Unit) {
    // The value is shown to two decimals in the default locale, for example 1.5 as "1.50".
    Text("$label: ${"%.2f".format(value)}", style = MaterialTheme.typography.labelSmall)
    // The slider keeps the value inside range while dragging, so callers get only values between
    // its ends.
    Slider(value = value, onValueChange = onChange, valueRange = range, onValueChangeFinished = feedback)
}

// "-" steps by -1 and "+" by +1; the callback turns the step into its own unit or absolute value.
@Composable
private fun StepRow(label: String, value: Any, feedback: () -> Unit, onStep: (Int) -> Unit) {
    // The row merges its children's semantics, so the label and value are read as one node.
    Row(Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}, verticalAlignment = Alignment.CenterVertically) {
        Text("$label: $value", Modifier.weight(1f))
        // Each button runs feedback first, then passes its fixed step.
        TextButton(onClick = { feedback(); onStep(-1) }) { StepLabel("-", "Decrease value") }
        TextButton(onClick = { feedback(); onStep(1) }) { StepLabel("+", "Increase value") }
    }
}

/**
 * A row of filter chips for a closed set of options. name turns each option into its label.
 */
@Composable
private fun <T> ChipRow(label: String, options: List<T>, selected: T, name: (T) -> String, feedback: () -> Unit, onSelect: (T) -> Unit) {
    Text(label, style = MaterialTheme.typography.labelSmall)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // A chip is selected when its option equals selected, so at most one chip shows the check,
        // and none does if selected is not in options.
        options.forEach { option ->
            FilterChip(
                selected = option == selected,
                onClick = { feedback(); onSelect(option) },
                label = { Text(name(option), fontSize = 10.sp) },
                leadingIcon = if (option == selected) { { CheckIcon() } } else null
            )
        }
    }
}

@Composable
private fun ActionButton(text: String, color: Color, onClick: () -> Unit) {
    // The button spans the row and draws white content on the given colour.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.White)
    ) { Text(text) }
}

@Composable
internal fun AudioHapticSection(
    state: MainState,
    onToggleSound: (Boolean) -> Unit,
    onToggleVibration: (Boolean) -> Unit,
    onSetHapticIntensity: (Float) -> Unit,
    onToggleHapticNavigation: (Boolean) -> Unit,
    onToggleHapticTasks: (Boolean) -> Unit,
    onToggleHapticUI: (Boolean) -> Unit,
    onToggleHapticCelebrations: (Boolean) -> Unit,
    onToggleAnimations: (Boolean) -> Unit,
    onSetFirstDayOfWeek: (Int) -> Unit,
    onSetAdventurerGender: (AdventurerGender) -> Unit,
    onAdjustDefaultSubtasksCount: (Int) -> Unit,
    triggerHaptic: (Long, HapticType) -> Unit,
    playSound: (String, Boolean) -> Unit
) {
    // One feedback lambda serves every row in the section.
    val feedback = clickFeedback(triggerHaptic, playSound, state.isSoundEnabled)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SectionTitle("Audio & Haptics")
        // Sound on or off takes effect through state on the next composition; this row's own click
        // still uses the old flag.
        SwitchRow("Sound effects", state.isSoundEnabled, feedback, onToggleSound)
        SwitchRow("Vibration", state.isVibrationEnabled, feedback, onToggleVibration)
        // Haptic intensity runs from 0 to 2.
        SliderRow("Haptic intensity", state.hapticIntensity, 0f..2f, feedback, onSetHapticIntensity)
        SwitchRow("Navigation haptics", state.isHapticNavigationEnabled, feedback, onToggleHapticNavigation)
        SwitchRow("Task haptics", state.isHapticTasksEnabled, feedback, onToggleHapticTasks)
        SwitchRow("UI haptics", state.isHapticUIEnabled, feedback, onToggleHapticUI)
        SwitchRow("Celebration haptics", state.isHapticCelebrationsEnabled, feedback, onToggleHapticCelebrations)
        SwitchRow("Animations", state.isAnimationsEnabled, feedback, onToggleAnimations)
        // 0 is Sunday-first and 1 Monday-first, as the calendar grid reads it.
        ChipRow("First day of week", listOf(0, 1), state.firstDayOfWeek, { if (it == 0) "Sunday" else "Monday" }, feedback, onSetFirstDayOfWeek)
        // The chip labels are the enum constant names as declared.
        ChipRow("Adventurer", AdventurerGender.entries, state.adventurerGender, { it.name }, feedback, onSetAdventurerGender)
        // The raw -1 or +1 goes to the view model, which turns it into the new count.
        StepRow("Default subtasks", state.defaultSubtasksCount, feedback, onAdjustDefaultSubtasksCount)
    }
}

@Composable
internal fun VisualSettingsSection(
    state: MainState,
    onSetThemeMode: (ThemeMode) -> Unit,
    onSetTaskColumnCount: (Int) -> Unit,
    onAdjustTaskTitleTextSize: (Int) -> Unit,
    onAdjustTaskXPTextSize: (Int) -> Unit,
    onAdjustTaskDueTextSize: (Int) -> Unit,
    onSetGlobalGlowIntensity: (Float) -> Unit,
    onToggleTaskGridAddButton: (Boolean) -> Unit,
    triggerHaptic: (Long, HapticType) -> Unit,
    playSound: (String, Boolean) -> Unit
) {
    // One feedback lambda serves every row in the section.
    val feedback = clickFeedback(triggerHaptic, playSound, state.isSoundEnabled)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SectionTitle("Visuals")
        // The chips use each ThemeMode's label, in declaration order.
        ChipRow("Theme", ThemeMode.entries, state.themeMode, { it.label }, feedback, onSetThemeMode)
        // The column step becomes an absolute count here: with 3 columns, "+" calls
        // onSetTaskColumnCount(4).
        StepRow("Task columns", state.taskColumnCount, feedback) { onSetTaskColumnCount(state.taskColumnCount + it) }
        // The three text-size rows forward the raw -1 or +1 delta, unlike the column row.
        StepRow("Title text size", state.taskTitleTextSize, feedback, onAdjustTaskTitleTextSize)
        StepRow("XP text size", state.taskXPTextSize, feedback, onAdjustTaskXPTextSize)
        StepRow("Due text size", state.taskDueTextSize, feedback, onAdjustTaskDueTextSize)
        // Glow intensity runs from 0 to 2.
        SliderRow("Glow intensity", state.globalGlowIntensity, 0f..2f, feedback, onSetGlobalGlowIntensity)
        SwitchRow("\"+ Add Task\" in task grid", state.isTaskGridAddButtonVisible, feedback, onToggleTaskGridAddButton)
    }
}

@Composable
internal fun ChaosSettingsSection(
    state: MainState,
    onToggleChaos: (Boolean) -> Unit,
    onToggleChaosVisuals: (Boolean) -> Unit,
    onToggleChaosRewardScaling: (Boolean) -> Unit,
    onSetChaosIntensity: (Float) -> Unit,
    triggerHaptic: (Long, HapticType) -> Unit,
    playSound: (String, Boolean) -> Unit
) {
    // One feedback lambda serves every row in the section.
    val feedback = clickFeedback(triggerHaptic, playSound, state.isSoundEnabled)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SectionTitle("Chaos")
        SwitchRow("Chaos effects", state.isChaosEnabled, feedback, onToggleChaos)
        SwitchRow("Chaos visuals", state.isChaosVisualsEnabled, feedback, onToggleChaosVisuals)
        SwitchRow("Chaos reward scaling", state.isChaosRewardScalingEnabled, feedback, onToggleChaosRewardScaling)
        // Chaos intensity has a floor of 0.5 rather than 0, so the slider cannot reach zero.
        SliderRow("Chaos intensity", state.chaosIntensity, 0.5f..2f, feedback, onSetChaosIntensity)
    }
}

@Composable
internal fun BackgroundSettingsSection(
    state: MainState,
    onSetBackgroundBrightness: (Float) -> Unit,
    onSetBackgroundFitMode: (BackgroundFitMode) -> Unit,
    onToggleTaskBackgroundOverlay: (Boolean) -> Unit,
    onToggleStoreBackgroundOverlay: (Boolean) -> Unit,
    onAddBackgroundImage: (Int) -> Unit,
    onOpenBackgroundGallery: () -> Unit,
    onSelectBackgroundColor: (Color?) -> Unit,
    triggerHaptic: (Long, HapticType) -> Unit,
    playSound: (String, Boolean) -> Unit
) {
    // One feedback lambda serves every row in the section.
    val feedback = clickFeedback(triggerHaptic, playSound, state.isSoundEnabled)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SectionTitle("Background")
        // A gold border marks the image in use; a tap applies it at once.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A thumbnail is marked by comparing its resId with state.selectedBackground, and a
            // tap passes that resId to onAddBackgroundImage.
            items(backgroundAssets) { asset ->
                Image(
                    painter = painterResource(asset.resId),
                    contentDescription = asset.name,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(48.dp)
                        .border(2.dp, if (asset.resId == state.selectedBackground) SettingsColors.Gems else Color.Transparent)
                        .clickable { feedback(); onAddBackgroundImage(asset.resId) }
                )
            }
        }
        // The gallery opens through the callback; this section does not track whether it is open.
        ActionButton("Background Gallery", SettingsColors.Info) { feedback(); onOpenBackgroundGallery() }
        // A colour is drawn instead of the image until "None" is chosen.
        Text("Solid colour", style = MaterialTheme.typography.labelSmall)
        // "None" is selected exactly when backgroundColor is null, and a swatch shows the check
        // only when its colour equals backgroundColor.
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Choosing None passes null, which clears the solid colour.
            FilterChip(
                selected = state.backgroundColor == null,
                onClick = { feedback(); onSelectBackgroundColor(null) },
                label = { Text("None") }
            )
            // Every swatch has the same content description, so a screen reader does not tell the
            // colours apart.
            backgroundColorChoices.forEach { color ->
                Box(
                    Modifier.size(28.dp).background(color).border(1.dp, Color.Gray)
                        .semantics { contentDescription = "Background colour" }
                        .clickable { feedback(); onSelectBackgroundColor(color) },
                    contentAlignment = Alignment.Center
                ) { if (state.backgroundColor == color) CheckIcon() }
            }
        }
        // Brightness runs from 0 to 1.
        SliderRow("Brightness", state.backgroundBrightness, 0f..1f, feedback, onSetBackgroundBrightness)
        // The fit chips use each BackgroundFitMode's label.
        ChipRow("Fit", BackgroundFitMode.entries, state.backgroundFitMode, { it.label }, feedback, onSetBackgroundFitMode)
        // The task and store overlays are toggled separately.
        SwitchRow("Overlay on tasks", state.isTaskBackgroundOverlayEnabled, feedback, onToggleTaskBackgroundOverlay)
        SwitchRow("Overlay in store", state.isStoreBackgroundOverlayEnabled, feedback, onToggleStoreBackgroundOverlay)
    }
}

// A reminder time as "HH:mm", changed through a 24-hour time picker.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReminderTimeRow(label: String, time: String, feedback: () -> Unit, onSetTime: (String) -> Unit) {
    // Each row keeps its own flag, so the two reminder rows open their pickers independently.
    var picking by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The stored text is shown as it is, without reformatting.
        Text("$label: $time", Modifier.weight(1f), style = MaterialTheme.typography.labelSmall)
        // Only opening the picker gives feedback; cancelling it is silent.
        TextButton(onClick = { feedback(); picking = true }) { Text("Change", fontSize = 11.sp) }
    }
    // The dialog is composed only while picking, so the picker state is rebuilt from the current
    // time each time it opens.
    if (picking) {
        // Two zeros are appended so destructuring never runs short, and a part that is not a
        // number reads as 0. "07:30" gives [7, 30, 0, 0], so 7:30. "9" gives [9, 0, 0], so 9:00.
        // An empty string gives [0, 0, 0], so 0:00.
        val (hour, minute) = time.split(":").map { it.toIntOrNull() ?: 0 } + listOf(0, 0)
        // The picker is fixed to 24-hour mode to match the stored "HH:mm" text.
        val pickerState = rememberTimePickerState(hour, minute, is24Hour = true)
        // Dismissing the dialog or pressing Cancel only closes it; onSetTime runs only on OK.
        TimePickerDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                TextButton(onClick = {
                    feedback()
                    picking = false
                    onSetTime("%02d:%02d".format(pickerState.hour, pickerState.minute))
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { picking = false }) { Text("Cancel") } }
        ) { TimePicker(state = pickerState) }
    }
}

/**
 * Draws the switches, time rows and step rows for reminders and the Task Idol overlay.
 */
@Composable
internal fun NotificationSettingsSection(
    state: MainState,
    onToggleTaskReminders: (Boolean) -> Unit,
    onToggleDailyQuestReminders: (Boolean) -> Unit,
    onSetDailyQuestReminderTime: (String) -> Unit,
    onToggleStreakProtectionReminders: (Boolean) -> Unit,
    onSetStreakProtectionReminderTime: (String) -> Unit,
    onToggleTaskIdol: (Boolean) -> Unit,
    onSetTaskIdolMainSize: (Int) -> Unit,
    onSetTaskIdolExpandedSize: (Int) -> Unit,
    onSetClipboardHistoryLimit: (Int) -> Unit,
    onSetTaskIdolBubbleIntervalMinutes: (Int) -> Unit,
    triggerHaptic: (Long, HapticType) -> Unit,
    playSound: (String, Boolean) -> Unit
) {
    // One feedback lambda serves every row in the section.
    val feedback = clickFeedback(triggerHaptic, playSound, state.isSoundEnabled)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SectionTitle("Reminders & Task Idol")
        SwitchRow("Task reminders", state.isTaskReminderEnabled, feedback, onToggleTaskReminders)
        SwitchRow("Daily quest reminder", state.isDailyQuestReminderEnabled, feedback, onToggleDailyQuestReminders)
        ReminderTimeRow("Daily quest time", state.dailyQuestReminderTime, feedback, onSetDailyQuestReminderTime)
        SwitchRow("Streak protection reminder", state.isStreakProtectionReminderEnabled, feedback, onToggleStreakProtectionReminders)
        ReminderTimeRow("Streak protection time", state.streakProtectionReminderTime, feedback, onSetStreakProtectionReminderTime)
        // This switch only forwards the flag. The size and interval rows below stay shown whatever
        // it says.
        SwitchRow("Task Idol overlay", state.isTaskIdolEnabled, feedback, onToggleTaskIdol)
        // The view model clamps each value to its own range.
        StepRow("Idol size", state.taskIdolMainSize, feedback) { onSetTaskIdolMainSize(state.taskIdolMainSize + it * 8) }
        // Each step is scaled to its own unit: 8 for idol size, 16 for expanded size, 5 for
        // clipboard entries and 15 for bubble minutes.
        StepRow("Expanded size", state.taskIdolExpandedSize, feedback) { onSetTaskIdolExpandedSize(state.taskIdolExpandedSize + it * 16) }
        // For example, a limit of 20 becomes 25 with "+".
        StepRow("Clipboard history", state.clipboardHistoryLimit, feedback) { onSetClipboardHistoryLimit(state.clipboardHistoryLimit + it * 5) }
        // For example, an interval of 60 becomes 45 with "-".
        StepRow("Bubble every (min)", state.taskIdolBubbleIntervalMinutes, feedback) {
            onSetTaskIdolBubbleIntervalMinutes(state.taskIdolBubbleIntervalMinutes + it * 15)
        }
    }
}

/**
 * Shows each permission's status, offers a request button only while access is missing, and
 * toggles the biometric lock.
 */
@Composable
internal fun PermissionsSection(
    state: MainState,
    calendarPermissionHandlers: CalendarPermissionHandlers,
    notificationPermission: NotificationPermissionState,
    onToggleBiometricLock: (Boolean) -> Unit,
    triggerHaptic: (Long, HapticType) -> Unit,
    playSound: (String, Boolean) -> Unit,
    isSoundEnabled: Boolean
) {
    // Sound for feedback comes from the isSoundEnabled parameter rather than from state.
    val feedback = clickFeedback(triggerHaptic, playSound, isSoundEnabled)
    // Calendar access counts as allowed only when both read and write are granted, so either one
    // missing shows the button.
    val calendarGranted = state.isCalendarPermissionGranted && state.isCalendarWritePermissionGranted
    // The request buttons call straight into the permission holders; the new status arrives
    // through state and notificationPermission on a later composition.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SectionTitle("Permissions & Security")
        // The label reads the current grant state each composition.
        Text("Notifications: " + if (notificationPermission.isGranted) "allowed" else "not allowed", color = SettingsColors.Muted)
        if (!notificationPermission.isGranted) {
            // Shown only while notifications are not allowed.
            ActionButton("Allow notifications", SettingsColors.Info) { feedback(); notificationPermission.requestPermission() }
        }
        // Uses the combined read-and-write result computed above.
        Text("Calendar: " + if (calendarGranted) "allowed" else "not allowed", color = SettingsColors.Muted)
        if (!calendarGranted) {
            // requestBoth asks for read and write together, matching the combined check.
            ActionButton("Allow calendar access", SettingsColors.Info) { feedback(); calendarPermissionHandlers.requestBoth() }
        }
        // Biometric lock toggles like any other setting, through the view model callback.
        SwitchRow("Biometric lock", state.isBiometricLockEnabled, feedback, onToggleBiometricLock)
    }
}

/**
 * A section of test actions that add sample tasks, XP, gems or levels, or clear all tasks.
 */
@Composable
internal fun SampleDataSection(
    state: MainState,
    onAddStarterSampleTasks: () -> Unit,
    onAddSampleTasks: () -> Unit,
    onAddXp: (Int) -> Unit,
    onAddGems: (Int) -> Unit,
    onAdjustLevel: (Int) -> Unit,
    onClearAllTasks: () -> Unit,
    triggerHaptic: (Long, HapticType) -> Unit,
    playSound: (String, Boolean) -> Unit
) {
    // One feedback lambda serves every row in the section.
    val feedback = clickFeedback(triggerHaptic, playSound, state.isSoundEnabled)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SectionTitle("Sample Data")
        // The starter and sample task buttons call different callbacks.
        ActionButton("Add starter tasks", SettingsColors.Success) { feedback(); onAddStarterSampleTasks() }
        ActionButton("Add sample tasks", SettingsColors.Action) { feedback(); onAddSampleTasks() }
        // The XP and gem amounts are fixed at 100 and 10.
        ActionButton("+100 XP", SettingsColors.XP) { feedback(); onAddXp(100) }
        ActionButton("+10 Gems", SettingsColors.Gems) { feedback(); onAddGems(10) }
        // The raw -1 or +1 goes to onAdjustLevel.
        StepRow("Level", state.level, feedback, onAdjustLevel)
        // Clearing is a single tap; no confirmation is asked here.
        ActionButton("Clear all tasks", SettingsColors.Danger) { feedback(); onClearAllTasks() }
    }
}

// The callbacks give their own feedback; import and reset only open their confirmations.
@Composable
internal fun BackupRestoreSection(
    state: MainState,
    onExport: () -> Unit,
    onImport: () -> Unit,
    onReset: () -> Unit,
    playSound: (String, Boolean) -> Unit
) {
    // No feedback lambda is built here; the buttons take the callbacks directly.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        SectionTitle("Backup & Restore")
        ActionButton("Export backup", SettingsColors.Export, onExport)
        ActionButton("Import backup", SettingsColors.SecondaryAction, onImport)
        ActionButton("Reset settings", SettingsColors.Reset, onReset)
    }
}
