/*
 * Converts between SettingsData and MainState and stores SettingsData in the Preferences DataStore
 * file named "settings", through one shared SettingsDataStore instance per process. Reads go
 * through settingsFlow, which hands dataStore.data and this instance to SettingsMapFlow; the keys
 * are internal so that reader can look up values with the same key objects used for writing.
 * Writes go through saveSettings, which rewrites every field in a single edit transaction. The
 * id-to-name and name-to-id tables for backgrounds must be kept in step, because the saved value
 * is the drawable's name and reading it back depends on the reverse table.
 */
package com.pelvevio.loitsio.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.pelvevio.loitsio.R
import com.pelvevio.loitsio.data.codec.DailyChallengeCodec
import com.pelvevio.loitsio.domain.progress.LevelEngine
import com.pelvevio.loitsio.viewmodel.MainState
import kotlinx.coroutines.flow.Flow

/**
 * The preferencesDataStore delegate on a top-level property gives one DataStore per process for
 * the "settings" file, whichever Context it is read from. DataStore does not allow two active
 * instances over the same file, so it must not be created anywhere else.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * Copies each stored field into MainState one to one. The only value it computes is levelProgress,
 * which comes from xp through a new LevelEngine on each call.
 */
fun SettingsData.toMainState(): MainState {
    // A fresh engine is built on every conversion, so progressForXp must give the same result for
    // the same xp on any engine.
    val levelEngine = LevelEngine()
    val xp = this.xp
    // level is copied as stored, not recomputed from xp. levelProgress is the only part of
    // MainState here that follows from xp.
    val level = this.level
    return MainState(
        xp = xp,
        level = level,
        levelProgress = levelEngine.progressForXp(xp),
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
 * Inverse of toMainState, field by field. levelProgress is not carried back because toMainState
 * derives it again from xp. isDarkMode is not passed, so its value comes from SettingsData itself.
 * That is the value saveSettings writes under dark_mode.
 */
fun MainState.toSettingsData(): SettingsData {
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

/**
 * The constructor is private, so getInstance is the only way to get an instance, and every caller
 * shares the same one.
 */
class SettingsDataStore private constructor(context: Context) {

    companion object {
        @Volatile
        private var INSTANCE: SettingsDataStore? = null

        fun getInstance(context: Context): SettingsDataStore =
            INSTANCE ?: synchronized(this) {
                // The application context is held instead of the caller's, so the singleton does
                // not keep an Activity alive.
                INSTANCE ?: SettingsDataStore(context.applicationContext).also { INSTANCE = it }
            }
    }

    /**
     * Every instance reads the same process-wide DataStore from the top-level delegate.
     */
    private val dataStore: DataStore<Preferences> = context.dataStore

    // --- Keys ---
    internal val xpKey                              = intPreferencesKey("xp")
    /**
     * The quoted strings are the names written into the settings file. If one is renamed, values
     * saved earlier stay under the old name and are no longer found by reads using the new key.
     */
    internal val levelKey                           = intPreferencesKey("level")
    internal val streakKey                          = intPreferencesKey("streak")
    /**
     * Stored as a Long. saveSettings removes this key when the value is null, so absence means no
     * completion.
     */
    internal val lastCompletionAtKey                = longPreferencesKey("last_completion_at")
    internal val gemsKey                            = intPreferencesKey("gems")
    internal val hasShownSplashKey                  = booleanPreferencesKey("has_shown_splash")
    internal val starterTasksSeededKey              = booleanPreferencesKey("starter_tasks_seeded")
    /**
     * The key objects are compared by name and type. Declaring the same name with another type
     * would make reads of the saved value fail.
     */
    internal val soundEnabledKey                    = booleanPreferencesKey("sound_enabled")
    internal val vibrationEnabledKey                = booleanPreferencesKey("vibration_enabled")
    internal val hapticIntensityKey                 = floatPreferencesKey("haptic_intensity")
    internal val hapticNavigationEnabledKey         = booleanPreferencesKey("haptic_navigation_enabled")
    internal val hapticTasksEnabledKey              = booleanPreferencesKey("haptic_tasks_enabled")
    internal val hapticUiEnabledKey                 = booleanPreferencesKey("haptic_ui_enabled")
    internal val hapticCelebrationsEnabledKey       = booleanPreferencesKey("haptic_celebrations_enabled")
    internal val adventurerGenderKey                = stringPreferencesKey("adventurer_gender")
    internal val animationsEnabledKey               = booleanPreferencesKey("animations_enabled")
    /**
     * Written alongside theme_mode on every save, from SettingsData.isDarkMode. No field of
     * MainState in this file maps to it.
     */
    internal val darkModeKey                        = booleanPreferencesKey("dark_mode")
    /**
     * Holds the enum constant's name. Renaming a ThemeMode constant changes the string that gets
     * stored.
     */
    internal val themeModeKey                       = stringPreferencesKey("theme_mode")
    internal val chaosEnabledKey                    = booleanPreferencesKey("chaos_enabled")
    internal val chaosIntensityKey                  = floatPreferencesKey("chaos_intensity")
    internal val chaosVisualsEnabledKey             = booleanPreferencesKey("chaos_visuals_enabled")
    internal val chaosRewardScalingEnabledKey       = booleanPreferencesKey("chaos_reward_scaling_enabled")
    internal val glowIntensityKey                   = floatPreferencesKey("glow_intensity")
    internal val taskColumnCountKey                 = intPreferencesKey("task_column_count")
    internal val taskTitleTextSizeKey               = intPreferencesKey("task_title_text_size")
    internal val taskXpTextSizeKey                  = intPreferencesKey("task_xp_text_size")
    internal val taskDueTextSizeKey                 = intPreferencesKey("task_due_text_size")
    internal val defaultSubtasksCountKey            = intPreferencesKey("default_subtasks_count")
    /**
     * Holds a drawable name such as "bg2", not a resource id. The name is turned back into an id
     * through nameToBackgroundId.
     */
    internal val selectedBackgroundNameKey          = stringPreferencesKey("selected_background_name")
    /**
     * Holds the color's value converted to Long. The key is removed when no color is set.
     */
    internal val backgroundColorKey                 = longPreferencesKey("background_color")
    internal val backgroundBrightnessKey            = floatPreferencesKey("background_brightness")
    internal val backgroundFitModeKey               = stringPreferencesKey("background_fit_mode")
    internal val taskBackgroundOverlayEnabledKey    = booleanPreferencesKey("task_background_overlay_enabled")
    internal val storeBackgroundOverlayEnabledKey   = booleanPreferencesKey("store_background_overlay_enabled")
    internal val firstDayOfWeekKey                  = intPreferencesKey("first_day_of_week")
    /**
     * A string set, written whole on each save, so removing an id from the set in SettingsData
     * removes it from storage too.
     */
    internal val unlockedAchievementIdsKey          = stringSetPreferencesKey("unlocked_achievement_ids")
    internal val maxBatchCountKey                   = intPreferencesKey("max_batch_count")
    internal val questWizardUsesKey                 = intPreferencesKey("quest_wizard_uses")
    internal val cleanSlateCountKey                 = intPreferencesKey("clean_slate_count")
    /**
     * A single JSON string produced by DailyChallengeCodec.toJson. Reading it back depends on the
     * matching decode in the codec.
     */
    internal val dailyChallengesKey                 = stringPreferencesKey("daily_challenges")
    internal val lastChallengesGeneratedAtKey       = longPreferencesKey("last_challenges_generated_at")
    internal val taskReminderEnabledKey             = booleanPreferencesKey("task_reminder_enabled")
    internal val dailyQuestReminderEnabledKey       = booleanPreferencesKey("daily_quest_reminder_enabled")
    /**
     * Stored as a plain string, with no format check in this file.
     */
    internal val dailyQuestReminderTimeKey          = stringPreferencesKey("daily_quest_reminder_time")
    internal val streakProtectionReminderEnabledKey =
        booleanPreferencesKey("streak_protection_reminder_enabled")
    /**
     * Stored as a string in the same way as the daily quest reminder time.
     */
    internal val streakProtectionReminderTimeKey    = stringPreferencesKey("streak_protection_reminder_time")
    internal val taskGridAddButtonVisibleKey        = booleanPreferencesKey("task_grid_add_button_visible")
    internal val widgetGridEnabledKey               = booleanPreferencesKey("widget_grid_enabled")
    internal val widgetOpacityKey                   = floatPreferencesKey("widget_opacity")
    /**
     * Holds the enum constant's name, like theme_mode and background_fit_mode.
     */
    internal val widgetDisplayModeKey               = stringPreferencesKey("widget_display_mode")
    internal val biometricLockEnabledKey            = booleanPreferencesKey("biometric_lock_enabled")
    internal val taskIdolEnabledKey                 = booleanPreferencesKey("task_idol_enabled")
    internal val taskIdolMainSizeKey                = intPreferencesKey("task_idol_main_size")
    internal val taskIdolExpandedSizeKey            = intPreferencesKey("task_idol_expanded_size")
    internal val clipboardHistoryLimitKey           = intPreferencesKey("clipboard_history_limit")
    internal val taskIdolBubbleIntervalMinutesKey   =
        intPreferencesKey("task_idol_bubble_interval_minutes")
    /**
     * Stored as an Int, so the running total is limited to Int range.
     */
    internal val totalFocusMinutesKey               = intPreferencesKey("total_focus_minutes")

    // --- Load ---
    val settingsFlow: Flow<SettingsData> =
        SettingsMapFlow(dataStore.data, this)

    // --- Save ---
    suspend fun saveSettings(settings: SettingsData) {
        // DataStore.edit applies the whole block as one atomic transaction and suspends until it
        // is written. Every key below is set from settings on each call, so the stored values
        // become those of the given snapshot. That includes keys such as starter_tasks_seeded that
        // markStarterTasksSeeded also writes.
        dataStore.edit {
            it[xpKey]                                = settings.xp
            it[levelKey]                             = settings.level
            it[streakKey]                            = settings.streak
            // Null is stored as the key's absence, not as a sentinel number. A reader sees a
            // missing key and can map it back to null.
            if (settings.lastCompletionAt != null)
                it[lastCompletionAtKey]              = settings.lastCompletionAt
            else
                it.remove(lastCompletionAtKey)
            it[gemsKey]                              = settings.gems
            it[hasShownSplashKey]                    = settings.hasShownSplash
            it[starterTasksSeededKey]                = settings.starterTasksSeeded
            it[soundEnabledKey]                      = settings.isSoundEnabled
            it[vibrationEnabledKey]                  = settings.isVibrationEnabled
            it[hapticIntensityKey]                   = settings.hapticIntensity
            it[hapticNavigationEnabledKey]           = settings.isHapticNavigationEnabled
            it[hapticTasksEnabledKey]                = settings.isHapticTasksEnabled
            it[hapticUiEnabledKey]                   = settings.isHapticUIEnabled
            it[hapticCelebrationsEnabledKey]         = settings.isHapticCelebrationsEnabled
            // Enums are stored by name. A stored name that no longer matches a constant is left
            // for the reader to handle.
            it[adventurerGenderKey]                  = settings.adventurerGender.name
            it[animationsEnabledKey]                 = settings.isAnimationsEnabled
            it[themeModeKey]                         = settings.themeMode.name
            // Both the theme_mode name and the dark_mode boolean are written, so the file holds
            // both forms on every save.
            it[darkModeKey]                          = settings.isDarkMode
            it[chaosEnabledKey]                      = settings.isChaosEnabled
            it[chaosIntensityKey]                    = settings.chaosIntensity
            it[chaosVisualsEnabledKey]               = settings.isChaosVisualsEnabled
            it[chaosRewardScalingEnabledKey]         = settings.isChaosRewardScalingEnabled
            it[glowIntensityKey]                     = settings.globalGlowIntensity
            it[taskColumnCountKey]                   = settings.taskColumnCount
            it[taskTitleTextSizeKey]                 = settings.taskTitleTextSize
            it[taskXpTextSizeKey]                    = settings.taskXPTextSize
            it[taskDueTextSizeKey]                   = settings.taskDueTextSize
            it[defaultSubtasksCountKey]              = settings.defaultSubtasksCount
            // When the id is not in the table, nothing is written and the previously stored name
            // stays. For example, an id of 0 maps to null, so the old "bg3" would remain.
            backgroundIdToName(settings.selectedBackground)?.let { name ->
                it[selectedBackgroundNameKey]        = name
            }
            // Same pattern as lastCompletionAt: a null color removes the key, so an earlier color
            // does not remain after it is cleared.
            if (settings.backgroundColor != null)
                it[backgroundColorKey]               = settings.backgroundColor.value.toLong()
            else
                it.remove(backgroundColorKey)
            it[backgroundBrightnessKey]              = settings.backgroundBrightness
            it[backgroundFitModeKey]                 = settings.backgroundFitMode.name
            it[taskBackgroundOverlayEnabledKey]      = settings.isTaskBackgroundOverlayEnabled
            it[storeBackgroundOverlayEnabledKey]     = settings.isStoreBackgroundOverlayEnabled
            it[firstDayOfWeekKey]                    = settings.firstDayOfWeek
            it[unlockedAchievementIdsKey]            = settings.unlockedAchievementIds
            it[maxBatchCountKey]                     = settings.maxBatchCount
            it[questWizardUsesKey]                   = settings.questWizardUses
            it[cleanSlateCountKey]                   = settings.cleanSlateCount
            // The challenge list is flattened to one JSON string, because Preferences has no list
            // type. An empty list is still written as whatever the codec produces for it.
            it[dailyChallengesKey]                   = DailyChallengeCodec.toJson(settings.dailyChallenges)
            it[lastChallengesGeneratedAtKey]         = settings.lastChallengesGeneratedAt
            it[taskReminderEnabledKey]               = settings.isTaskReminderEnabled
            it[dailyQuestReminderEnabledKey]         = settings.isDailyQuestReminderEnabled
            it[dailyQuestReminderTimeKey]            = settings.dailyQuestReminderTime
            it[streakProtectionReminderEnabledKey]   = settings.isStreakProtectionReminderEnabled
            it[streakProtectionReminderTimeKey]      = settings.streakProtectionReminderTime
            it[taskGridAddButtonVisibleKey]          = settings.isTaskGridAddButtonVisible
            it[widgetGridEnabledKey]                 = settings.widgetGridEnabled
            it[widgetOpacityKey]                     = settings.widgetOpacity
            // Stored by enum name like the other enum-valued settings.
            it[widgetDisplayModeKey]                 = settings.widgetDisplayMode.name
            it[biometricLockEnabledKey]              = settings.isBiometricLockEnabled
            it[taskIdolEnabledKey]                   = settings.isTaskIdolEnabled
            it[taskIdolMainSizeKey]                  = settings.taskIdolMainSize
            it[taskIdolExpandedSizeKey]              = settings.taskIdolExpandedSize
            it[clipboardHistoryLimitKey]             = settings.clipboardHistoryLimit
            it[taskIdolBubbleIntervalMinutesKey]     =
                settings.taskIdolBubbleIntervalMinutes
            // Written last, but order inside the edit block does not matter, because the whole
            // block commits together.
            it[totalFocusMinutesKey]                 = settings.totalFocusMinutes
        }
    }

    /**
     * Writes one key in its own transaction and leaves every other setting as stored. A later
     * saveSettings whose snapshot has starterTasksSeeded false would set it back.
     */
    suspend fun markStarterTasksSeeded() {
        dataStore.edit { it[starterTasksSeededKey] = true }
    }

    /**
     * Reuses saveSettings with a default-constructed SettingsData, so every key it writes gets the
     * default value. Keys for null defaults are removed. An unknown default background id leaves
     * the saved name in place.
     */
    suspend fun resetToDefaults() = saveSettings(SettingsData())

    // --- Background ID ↔ drawable name ---

    private fun backgroundIdToName(resId: Int): String? = when (resId) {
        // Maps each listed drawable id to its name, so the stored value does not depend on the
        // generated resource id number. Each pair must match a branch of nameToBackgroundId.
        // Otherwise a saved background cannot be read back.
        R.drawable.bg1 -> "bg1"
        R.drawable.bg1_hd -> "bg1_hd"
        R.drawable.bg2 -> "bg2"
        R.drawable.bg2_hd -> "bg2_hd"
        R.drawable.bg3 -> "bg3"
        R.drawable.bg3_hd -> "bg3_hd"
        R.drawable.bg4 -> "bg4"
        R.drawable.bg5 -> "bg5"
        R.drawable.bg_wide1 -> "bg_wide1"
        R.drawable.splash1 -> "splash1"
        R.drawable.splash2_2 -> "splash2_2"
        else -> null
    }

    /**
     * Reverse of backgroundIdToName, used when reading the name stored under
     * selected_background_name. Any name not listed gives null, including one saved for a drawable
     * later dropped from these tables.
     */
    internal fun nameToBackgroundId(name: String): Int? = when (name) {
        "bg1" -> R.drawable.bg1
        "bg1_hd" -> R.drawable.bg1_hd
        "bg2" -> R.drawable.bg2
        "bg2_hd" -> R.drawable.bg2_hd
        "bg3" -> R.drawable.bg3
        "bg3_hd" -> R.drawable.bg3_hd
        "bg4" -> R.drawable.bg4
        "bg5" -> R.drawable.bg5
        "bg_wide1" -> R.drawable.bg_wide1
        "splash1" -> R.drawable.splash1
        "splash2_2" -> R.drawable.splash2_2
        else -> null
    }
}
