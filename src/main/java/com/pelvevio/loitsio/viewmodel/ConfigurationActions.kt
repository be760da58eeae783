/*
 * Applies each user settings change to the shared MainState flow and then persists it. Every
 * action replaces one field through MutableStateFlow.update with a copy, clamping numeric inputs
 * to fixed ranges, and then calls the injected saveSettings callback. Chaos actions also call
 * updateChaosLevel and refreshTasks before saving, and reward scaling calls refreshTasks. Widget
 * actions call triggerWidgetUpdate after saving. Because update finishes before any callback runs,
 * a callback that reads the same flow sees the new value.
 */
package com.pelvevio.loitsio.viewmodel

import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds no settings of its own; it works only through the passed flow and callbacks.
 * triggerWidgetUpdate defaults to a no-op, so callers without widgets can leave it out.
 */
class ConfigurationActions(
    private val state: MutableStateFlow<MainState>,
    private val saveSettings: () -> Unit,
    private val updateChaosLevel: () -> Unit,
    private val refreshTasks: () -> Unit,
    private val triggerWidgetUpdate: () -> Unit = {},
) {

  fun toggleSound(enabled: Boolean) {
    state.update { it.copy(isSoundEnabled = enabled) }
    saveSettings()
  }

  fun toggleVibration(enabled: Boolean) {
    state.update { it.copy(isVibrationEnabled = enabled) }
    saveSettings()
  }

  fun setHapticIntensity(intensity: Float) {
    // Clamped to 0..2, so 2.5 is stored as 2.0 and -0.3 as 0.0.
    state.update { it.copy(hapticIntensity = intensity.coerceIn(0f, 2f)) }
    saveSettings()
  }

  fun toggleHapticNavigation(enabled: Boolean) {
    state.update { it.copy(isHapticNavigationEnabled = enabled) }
    saveSettings()
  }

  fun toggleHapticTasks(enabled: Boolean) {
    state.update { it.copy(isHapticTasksEnabled = enabled) }
    saveSettings()
  }

  fun toggleHapticUI(enabled: Boolean) {
    state.update { it.copy(isHapticUIEnabled = enabled) }
    saveSettings()
  }

  fun toggleHapticCelebrations(enabled: Boolean) {
    state.update { it.copy(isHapticCelebrationsEnabled = enabled) }
    saveSettings()
  }

  fun setAdventurerGender(gender: AdventurerGender) {
    state.update { it.copy(adventurerGender = gender) }
    saveSettings()
  }

  fun toggleAnimations(enabled: Boolean) {
    state.update { it.copy(isAnimationsEnabled = enabled) }
    saveSettings()
  }

  fun setThemeMode(mode: ThemeMode) {
    state.update { it.copy(themeMode = mode) }
    saveSettings()
  }

  fun toggleChaos(enabled: Boolean) {
    // The flag is written first so updateChaosLevel and refreshTasks work from the new value;
    // saving comes last.
    state.update { it.copy(isChaosEnabled = enabled) }
    updateChaosLevel()
    refreshTasks()
    saveSettings()
  }

  fun setChaosIntensity(intensity: Float) {
    // Clamped to 0.5..2.0, so 0.2 becomes 0.5 and 3.0 becomes 2.0.
    state.update { it.copy(chaosIntensity = intensity.coerceIn(0.5f, 2.0f)) }
    updateChaosLevel()
    refreshTasks()
    saveSettings()
  }

  fun toggleChaosVisuals(enabled: Boolean) {
    state.update { it.copy(isChaosVisualsEnabled = enabled) }
    saveSettings()
  }

  fun toggleChaosRewardScaling(enabled: Boolean) {
    state.update { it.copy(isChaosRewardScalingEnabled = enabled) }
    // Only tasks are refreshed here, because this flag does not change the chaos level itself.
    refreshTasks()
    saveSettings()
  }

  fun setGlobalGlowIntensity(intensity: Float) {
    state.update { it.copy(globalGlowIntensity = intensity.coerceIn(0f, 2f)) }
    saveSettings()
  }

  // Customization actions
  fun setFirstDayOfWeek(day: Int) {
    // Only 0 or 1 can be stored: 5 becomes 1 and -1 becomes 0.
    state.update { it.copy(firstDayOfWeek = day.coerceIn(0, 1)) }
    saveSettings()
  }

  fun adjustTaskTitleTextSize(delta: Int) {
    // The delta is added to the current value inside the update lambda, so a concurrent change is
    // not lost. For example, 23 + 3 = 26 is clamped to 24.
    state.update { it.copy(taskTitleTextSize = (it.taskTitleTextSize + delta).coerceIn(10, 24)) }
    saveSettings()
  }

  fun adjustTaskXPTextSize(delta: Int) {
    // Same relative step as the title size, bounded to 6..16, so 15 + 4 is stored as 16.
    state.update { it.copy(taskXPTextSize = (it.taskXPTextSize + delta).coerceIn(6, 16)) }
    saveSettings()
  }

  fun adjustTaskDueTextSize(delta: Int) {
    state.update { it.copy(taskDueTextSize = (it.taskDueTextSize + delta).coerceIn(6, 16)) }
    saveSettings()
  }

  fun adjustDefaultSubtasksCount(delta: Int) {
    state.update {
      // The count stays within 0..10, so 9 + 2 is stored as 10.
      it.copy(defaultSubtasksCount = (it.defaultSubtasksCount + delta).coerceIn(0, 10))
    }
    saveSettings()
  }

  // Background actions
  fun selectBackground(backgroundRes: Int) {
    state.update { it.copy(selectedBackground = backgroundRes) }
    saveSettings()
  }

  fun selectBackgroundColor(color: Color?) {
    // A null color is stored as given.
    state.update { it.copy(backgroundColor = color) }
    saveSettings()
  }

  fun setBackgroundBrightness(brightness: Float) {
    // Clamped to 0..1, so 1.4 is stored as 1.0.
    state.update { it.copy(backgroundBrightness = brightness.coerceIn(0f, 1f)) }
    saveSettings()
  }

  fun setBackgroundFitMode(mode: BackgroundFitMode) {
    state.update { it.copy(backgroundFitMode = mode) }
    saveSettings()
  }

  fun toggleTaskBackgroundOverlay(enabled: Boolean) {
    state.update { it.copy(isTaskBackgroundOverlayEnabled = enabled) }
    saveSettings()
  }

  fun toggleStoreBackgroundOverlay(enabled: Boolean) {
    state.update { it.copy(isStoreBackgroundOverlayEnabled = enabled) }
    saveSettings()
  }

  // Task grid metrics and layout preferences
  fun setTaskColumnCount(count: Int) {
    // Clamped before update, so 0 becomes 1 and 5 becomes 3.
    val safe = count.coerceIn(1, 3)
    state.update { it.copy(taskColumnCount = safe) }
    saveSettings()
  }

  fun toggleTaskReminders(enabled: Boolean) {
    state.update { it.copy(isTaskReminderEnabled = enabled) }
    saveSettings()
  }

  fun toggleTaskIdol(enabled: Boolean) {
    state.update { it.copy(isTaskIdolEnabled = enabled) }
    saveSettings()
  }

  fun setTaskIdolMainSize(size: Int) {
    // Clamped to 50..256, so 40 is stored as 50.
    state.update { it.copy(taskIdolMainSize = size.coerceIn(50, 256)) }
    saveSettings()
  }

  fun setTaskIdolExpandedSize(size: Int) {
    // Clamped to 128..512, so 600 is stored as 512.
    state.update { it.copy(taskIdolExpandedSize = size.coerceIn(128, 512)) }
    saveSettings()
  }

  // Clipboard history limit
  fun setClipboardHistoryLimit(limit: Int) {
    // Clamped to 5..100, so 0 is stored as 5.
    state.update { it.copy(clipboardHistoryLimit = limit.coerceIn(5, 100)) }
    saveSettings()
  }

  // Task Idol bubble interval
  fun setTaskIdolBubbleIntervalMinutes(minutes: Int) {
    // Clamped to 15..240 minutes, so 10 becomes 15 and 300 becomes 240.
    state.update { it.copy(taskIdolBubbleIntervalMinutes = minutes.coerceIn(15, 240)) }
    saveSettings()
  }

  // Real-world habit reminders
  fun toggleDailyQuestReminders(enabled: Boolean) {
    state.update { it.copy(isDailyQuestReminderEnabled = enabled) }
    saveSettings()
  }

  fun setDailyQuestReminderTime(time: String) {
    // The time string is stored as given, with no parsing here.
    state.update { it.copy(dailyQuestReminderTime = time) }
    saveSettings()
  }

  fun toggleStreakProtectionReminders(enabled: Boolean) {
    state.update { it.copy(isStreakProtectionReminderEnabled = enabled) }
    saveSettings()
  }

  fun setStreakProtectionReminderTime(time: String) {
    state.update { it.copy(streakProtectionReminderTime = time) }
    saveSettings()
  }

  // Splash screen control
  fun setHasShownSplash(shown: Boolean) {
    state.update { it.copy(hasShownSplash = shown) }
    saveSettings()
  }

  // Task Grid "+ Add Task" button toggle
  fun toggleTaskGridAddButton(visible: Boolean) {
    state.update { it.copy(isTaskGridAddButtonVisible = visible) }
    saveSettings()
  }

  // Widget grid toggle, opacity and display mode
  fun toggleWidgetGrid(enabled: Boolean) {
    state.update { it.copy(widgetGridEnabled = enabled) }
    saveSettings()
    // The widget refresh runs after saving, unlike the chaos callbacks, which run before it.
    triggerWidgetUpdate()
  }

  fun setWidgetOpacity(opacity: Float) {
    // The floor is 0.1 rather than 0, so 0.0 is stored as 0.1.
    state.update { it.copy(widgetOpacity = opacity.coerceIn(0.1f, 1.0f)) }
    saveSettings()
    triggerWidgetUpdate()
  }

  fun setWidgetDisplayMode(mode: WidgetDisplayMode) {
    state.update { it.copy(widgetDisplayMode = mode) }
    saveSettings()
    triggerWidgetUpdate()
  }

  // Biometric lock toggle
  fun toggleBiometricLock(enabled: Boolean) {
    state.update { it.copy(isBiometricLockEnabled = enabled) }
    saveSettings()
  }
}
