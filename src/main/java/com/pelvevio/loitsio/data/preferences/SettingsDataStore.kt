package com.pelvevio.loitsio.data.preferences

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

import com.pelvevio.loitsio.domain.progress.LevelEngine
import com.pelvevio.loitsio.viewmodel.MainState

/**
 * Top-level delegate so the process holds one DataStore for the "settings" file; DataStore fails
 * when two active instances use the same file, so no other delegate may use this name.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * Builds UI state from persisted settings. Every field is copied one to one except progress, which
 * is not stored and is recomputed from xp on each load.
 */
fun SettingsData.toMainState(): MainState {
    // Used only for progressForXp below.
    val levelEngine = LevelEngine()
    val xp = this.xp
    // level is taken as stored rather than recomputed from xp.
    val level = this.level
    // Named arguments, so field order need not match the constructor. A field added to both
    // classes must be listed here and in toSettingsData to survive a save and reload.
    return MainState(
        xp = xp,
        level = level,
        progress = levelEngine.progressForXp(xp),
        streak = this.streak,
        lastCompletionAt = this.lastCompletionAt,
        gems = this.gems,
        hasShownSplash = this.hasShownSplash,
        starterTasksSeeded = this.starterTasksSeeded,
        isSoundEnabled = this.isSoundEnabled,
        isVibrationEnabled = this.isVibrationEnabled,
        hapticIntensity = this.hapticIntensity,
        isHapticNavigationEnabled = this.isHapticNavigationEnabled,
        isHapticTasksEnabled = this.isHapticTasksEnabled,
        isHapticUIEnabled = this.isHapticUIEnabled,
        isHapticCelebrationsEnabled = this.isHapticCelebrationsEnabled,
        adventurerGender = this.adventurerGender,
        isAnimationsEnabled = this.isAnimationsEnabled,
        themeMode = this.themeMode,
        isChaosEnabled = this.isChaosEnabled,
        chaosIntensity = this.chaosIntensity,
        isChaosVisualsEnabled = this.isChaosVisualsEnabled,
        isChaosRewardScalingEnabled = this.isChaosRewardScalingEnabled,
        globalGlowIntensity = this.globalGlowIntensity,
        taskColumnCount = this.taskColumnCount,
        taskTitleTextSize = this.taskTitleTextSize,
        taskXPTextSize = this.taskXPTextSize,
        taskDueTextSize = this.taskDueTextSize,
        defaultSubtasksCount = this.defaultSubtasksCount,
        selectedBackground = this.selectedBackground,
        backgroundColor = this.backgroundColor,
        backgroundBrightness = this.backgroundBrightness,
        backgroundFitMode = this.backgroundFitMode,
        isTaskBackgroundOverlayEnabled = this.isTaskBackgroundOverlayEnabled,
        isStoreBackgroundOverlayEnabled = this.isStoreBackgroundOverlayEnabled,
        firstDayOfWeek = this.firstDayOfWeek,
        unlockedAchievementIds = this.unlockedAchievementIds,
        maxBatchCount = this.maxBatchCount,
        questWizardUses = this.questWizardUses,
        cleanSlateCount = this.cleanSlateCount,
        dailyChallenges = this.dailyChallenges,
        lastChallengesGeneratedAt = this.lastChallengesGeneratedAt,
        isTaskReminderEnabled = this.isTaskReminderEnabled,
        isDailyQuestReminderEnabled = this.isDailyQuestReminderEnabled,
        dailyQuestReminderTime = this.dailyQuestReminderTime,
        isStreakProtectionReminderEnabled = this.isStreakProtectionReminderEnabled,
        streakProtectionReminderTime = this.streakProtectionReminderTime,
        isTaskGridAddButtonVisible = this.isTaskGridAddButtonVisible,
        widgetGridEnabled = this.widgetGridEnabled,
        widgetOpacity = this.widgetOpacity,
        widgetDisplayMode = this.widgetDisplayMode,
        isBiometricLockEnabled = this.isBiometricLockEnabled,
        isTaskIdolEnabled = this.isTaskIdolEnabled,
        taskIdolMainSize = this.taskIdolMainSize,
        taskIdolExpandedSize = this.taskIdolExpandedSize,
        clipboardHistoryLimit = this.clipboardHistoryLimit,
        taskIdolBubbleIntervalMinutes = this.taskIdolBubbleIntervalMinutes,
        totalFocusMinutes = this.totalFocusMinutes
    )
}

/**
 * Inverse of toMainState, used for saving. progress has no counterpart here; it is rebuilt from xp
 * when loaded, so a round trip keeps every other field unchanged.
 */
fun MainState.toSettingsData(): SettingsData {
    // If SettingsData gives a field a default value, leaving it out here still compiles and saves
    // that default instead of the current value.
    return SettingsData(
        xp = this.xp,
        level = this.level,
        streak = this.streak,
        lastCompletionAt = this.lastCompletionAt,
        gems = this.gems,
        hasShownSplash = this.hasShownSplash,
        starterTasksSeeded = this.starterTasksSeeded,
        isSoundEnabled = this.isSoundEnabled,
        isVibrationEnabled = this.isVibrationEnabled,
        hapticIntensity = this.hapticIntensity,
        isHapticNavigationEnabled = this.isHapticNavigationEnabled,
        isHapticTasksEnabled = this.isHapticTasksEnabled,
        isHapticUIEnabled = this.isHapticUIEnabled,
        isHapticCelebrationsEnabled = this.isHapticCelebrationsEnabled,
        adventurerGender = this.adventurerGender,
        isAnimationsEnabled = this.isAnimationsEnabled,
        themeMode = this.themeMode,
        isChaosEnabled = this.isChaosEnabled,
        chaosIntensity = this.chaosIntensity,
        isChaosVisualsEnabled = this.isChaosVisualsEnabled,
        isChaosRewardScalingEnabled = this.isChaosRewardScalingEnabled,
        globalGlowIntensity = this.globalGlowIntensity,
        taskColumnCount = this.taskColumnCount,
        taskTitleTextSize = this.taskTitleTextSize,
        taskXPTextSize = this.taskXPTextSize,
        taskDueTextSize = this.taskDueTextSize,
        defaultSubtasksCount = this.defaultSubtasksCount,
        selectedBackground = this.selectedBackground,
        backgroundColor = this.backgroundColor,
        backgroundBrightness = this.backgroundBrightness,
        backgroundFitMode = this.backgroundFitMode,
        isTaskBackgroundOverlayEnabled = this.isTaskBackgroundOverlayEnabled,
        isStoreBackgroundOverlayEnabled = this.isStoreBackgroundOverlayEnabled,
        firstDayOfWeek = this.firstDayOfWeek,
        unlockedAchievementIds = this.unlockedAchievementIds,
        maxBatchCount = this.maxBatchCount,
        questWizardUses = this.questWizardUses,
        cleanSlateCount = this.cleanSlateCount,
        dailyChallenges = this.dailyChallenges,
        lastChallengesGeneratedAt = this.lastChallengesGeneratedAt,
        isTaskReminderEnabled = this.isTaskReminderEnabled,
        isDailyQuestReminderEnabled = this.isDailyQuestReminderEnabled,
        dailyQuestReminderTime = this.dailyQuestReminderTime,
        isStreakProtectionReminderEnabled = this.isStreakProtectionReminderEnabled,
        streakProtectionReminderTime = this.streakProtectionReminderTime,
        isTaskGridAddButtonVisible = this.isTaskGridAddButtonVisible,
        widgetGridEnabled = this.widgetGridEnabled,
        widgetOpacity = this.widgetOpacity,
        widgetDisplayMode = this.widgetDisplayMode,
        isBiometricLockEnabled = this.isBiometricLockEnabled,
        isTaskIdolEnabled = this.isTaskIdolEnabled,
        taskIdolMainSize = this.taskIdolMainSize,
        taskIdolExpandedSize = this.taskIdolExpandedSize,
        clipboardHistoryLimit = this.clipboardHistoryLimit,
        taskIdolBubbleIntervalMinutes = this.taskIdolBubbleIntervalMinutes,
        totalFocusMinutes = this.totalFocusMinutes
    )
}
