/*
 * Turns each DataStore Preferences snapshot into one SettingsData value, reading each setting by
 * its key and using a fixed default when the key is absent. SettingsMapFlow.collect wraps the
 * downstream collector in a new SettingsMapCollector and collects the upstream Preferences flow
 * into it. Each upstream snapshot therefore becomes one SettingsData emitted downstream, in the
 * same order. The keys come from the SettingsDataStore instance passed to both classes, and
 * nothing is kept between snapshots, so every emitted value depends only on the current snapshot.
 */
package com.pelvevio.loitsio.data.preferences

import androidx.compose.ui.graphics.Color
import androidx.datastore.preferences.core.Preferences
import com.pelvevio.loitsio.R
import com.pelvevio.loitsio.data.codec.DailyChallengeCodec
import com.pelvevio.loitsio.viewmodel.AdventurerGender
import com.pelvevio.loitsio.viewmodel.BackgroundFitMode
import com.pelvevio.loitsio.viewmodel.ThemeMode
import com.pelvevio.loitsio.viewmodel.WidgetDisplayMode
import kotlinx.coroutines.flow.FlowCollector

/**
 * Adapter from Preferences to SettingsData. It holds only the downstream collector and the store
 * that supplies the keys, so a fresh instance per collect call shares nothing with other
 * collections of the same flow.
 */
internal class SettingsMapCollector(
    private val collector: FlowCollector<SettingsData>,
    private val store: SettingsDataStore,
) : FlowCollector<Preferences> {
    /**
     * Runs once per upstream snapshot and suspends in collector.emit until the downstream
     * collector returns, so a slow consumer holds back the upstream flow. For a plain key the
     * elvis default applies when the key is absent: an empty Preferences gives xp 0, level 1,
     * streak 0, taskColumnCount 2, widgetOpacity 0.90 and dailyQuestReminderTime "09:00". The fit
     * mode is matched with find, which yields null for an unknown name. AdventurerGender.valueOf
     * instead throws IllegalArgumentException for a stored name that is not an entry, and that
     * exception leaves emit and reaches the collecting coroutine. Only an absent gender key falls
     * back to Female.
     */
    override suspend fun emit(value: Preferences) {
        // A plain alias for the snapshot, so every key lookup below reads from this one immutable
        // Preferences value.
        val prefs = value
        // The with block makes the key names, and nameToBackgroundId, resolve against store. A
        // lookup therefore finds a value only when the key stored in Preferences has the same name
        // and type as the one store defines. A mismatch reads as absent and yields the default.
        with(store) {
            // Unusable or absent values fall back as follows. An unknown background name becomes
            // bg5 and an unmatched fit mode name becomes Crop. A missing widget display mode
            // reaches WidgetDisplayMode.fromName as "", giving Dots. lastCompletionAt and backgroundColor
            // stay null when their keys were removed on save.
            collector.emit(
                SettingsData(
                    xp                              = prefs[xpKey]                              ?: 0,
                    level                           = prefs[levelKey]                           ?: 1,
                    streak                          = prefs[streakKey]                          ?: 0,
                    lastCompletionAt                = prefs[lastCompletionAtKey],
                    gems                            = prefs[gemsKey]                            ?: 0,
                    hasShownSplash                  = prefs[hasShownSplashKey]                  ?: false,
                    starterTasksSeeded              = prefs[starterTasksSeededKey]              ?: false,
                    isSoundEnabled                  = prefs[soundEnabledKey]                    ?: false,
                    isVibrationEnabled              = prefs[vibrationEnabledKey]                ?: true,
                    hapticIntensity                 = prefs[hapticIntensityKey]                 ?: 1.0f,
                    isHapticNavigationEnabled       = prefs[hapticNavigationEnabledKey]         ?: true,
                    isHapticTasksEnabled            = prefs[hapticTasksEnabledKey]              ?: true,
                    isHapticUIEnabled               = prefs[hapticUiEnabledKey]                 ?: true,
                    isHapticCelebrationsEnabled     = prefs[hapticCelebrationsEnabledKey]       ?: true,
                    adventurerGender                = AdventurerGender.valueOf(
                        prefs[adventurerGenderKey] ?: AdventurerGender.Female.name),
                    isAnimationsEnabled             = prefs[animationsEnabledKey]               ?: true,
                    themeMode                       = prefs[themeModeKey]?.let { pref -> ThemeMode.fromName(pref) }
                        ?: prefs[darkModeKey]?.let {
                            // The themeModeKey string takes precedence whenever it is present, and
                            // darkModeKey is read only when that key is absent. For example, a
                            // snapshot with no theme mode and darkModeKey true gives Dark, one
                            // with false gives Light, and one with neither key gives
                            // SystemDefault. A stored theme mode name wins over any darkModeKey
                            // value. The darkModeKey fallback is also reached when
                            // ThemeMode.fromName returns null for the stored name.
                            if (it) ThemeMode.Dark else ThemeMode.Light
                        }
                        ?: ThemeMode.SystemDefault,
                    isChaosEnabled                  = prefs[chaosEnabledKey]                    ?: false,
                    chaosIntensity                  = prefs[chaosIntensityKey]                  ?: 1.0f,
                    isChaosVisualsEnabled           = prefs[chaosVisualsEnabledKey]             ?: true,
                    isChaosRewardScalingEnabled     = prefs[chaosRewardScalingEnabledKey]       ?: true,
                    globalGlowIntensity             = prefs[glowIntensityKey]                  ?: 1f,
                    taskColumnCount                 = prefs[taskColumnCountKey]                 ?: 2,
                    taskTitleTextSize               = prefs[taskTitleTextSizeKey]               ?: 14,
                    taskXPTextSize                  = prefs[taskXpTextSizeKey]                  ?: 9,
                    taskDueTextSize                 = prefs[taskDueTextSizeKey]                 ?: 8,
                    selectedBackground              = prefs[selectedBackgroundNameKey]
                        ?.let { nameToBackgroundId(it) }
                        ?: R.drawable.bg5,
                    defaultSubtasksCount            = prefs[defaultSubtasksCountKey]            ?: 3,
                    // Stored as the packed Color value, so it is restored the same way
                    backgroundColor                 = prefs[backgroundColorKey]?.let { Color(it.toULong()) },
                    backgroundBrightness            = prefs[backgroundBrightnessKey]            ?: 1.0f,
                    backgroundFitMode               = prefs[backgroundFitModeKey]
                        ?.let { name -> BackgroundFitMode.entries.find { it.name == name } }
                        ?: BackgroundFitMode.Crop,
                    isTaskBackgroundOverlayEnabled  = prefs[taskBackgroundOverlayEnabledKey]    ?: true,
                    isStoreBackgroundOverlayEnabled = prefs[storeBackgroundOverlayEnabledKey]   ?: true,
                    firstDayOfWeek                  = prefs[firstDayOfWeekKey]                  ?: 1,
                    unlockedAchievementIds          = prefs[unlockedAchievementIdsKey]          ?: emptySet(),
                    maxBatchCount                   = prefs[maxBatchCountKey]                   ?: 0,
                    questWizardUses                 = prefs[questWizardUsesKey]                 ?: 0,
                    cleanSlateCount                 = prefs[cleanSlateCountKey]                 ?: 0,
                    dailyChallenges                 = DailyChallengeCodec.fromJson(prefs[dailyChallengesKey] ?: ""),
                    lastChallengesGeneratedAt       = prefs[lastChallengesGeneratedAtKey]       ?: 0L,
                    isTaskReminderEnabled           = prefs[taskReminderEnabledKey]             ?: true,
                    isDailyQuestReminderEnabled     = prefs[dailyQuestReminderEnabledKey]       ?: true,
                    dailyQuestReminderTime          = prefs[dailyQuestReminderTimeKey]          ?: "09:00",
                    isStreakProtectionReminderEnabled = prefs[streakProtectionReminderEnabledKey] ?: true,
                    streakProtectionReminderTime    = prefs[streakProtectionReminderTimeKey]    ?: "20:00",
                    isTaskGridAddButtonVisible      = prefs[taskGridAddButtonVisibleKey]        ?: true,
                    widgetGridEnabled               = prefs[widgetGridEnabledKey]               ?: true,
                    widgetOpacity                   = prefs[widgetOpacityKey]                   ?: 0.90f,
                    widgetDisplayMode               = WidgetDisplayMode.fromName(prefs[widgetDisplayModeKey] ?: ""),
                    isBiometricLockEnabled          = prefs[biometricLockEnabledKey]            ?: false,
                    isTaskIdolEnabled               = prefs[taskIdolEnabledKey]                 ?: false,
                    taskIdolMainSize                = prefs[taskIdolMainSizeKey]                ?: 132,
                    taskIdolExpandedSize            = prefs[taskIdolExpandedSizeKey]            ?: 272,
                    clipboardHistoryLimit           = prefs[clipboardHistoryLimitKey]           ?: 25,
                    taskIdolBubbleIntervalMinutes   = prefs[taskIdolBubbleIntervalMinutesKey]   ?: 60,
                    totalFocusMinutes               = prefs[totalFocusMinutesKey]                ?: 0,
                )
            )
        }
    }
}
