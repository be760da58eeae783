/*
 * Holds the app's progress counters and every user preference (audio, haptics, visuals, grid,
 * backgrounds, notifications, widgets, security and focus) as one immutable value. A fresh default
 * instance starts at level 1 with zero XP, gems and streak, and with most toggles on. Because it
 * is a data class, a change is made with copy() carrying the altered fields, and equality compares
 * every constructor field. lastCompletionAt and backgroundColor are nullable and default to null.
 * Reminder times are kept as strings such as "09:00", not as time objects.
 */
package com.pelvevio.loitsio.data.preferences

import androidx.compose.ui.graphics.Color
import com.pelvevio.loitsio.R
import com.pelvevio.loitsio.domain.model.DailyChallenge
import com.pelvevio.loitsio.viewmodel.AdventurerGender
import com.pelvevio.loitsio.viewmodel.BackgroundFitMode
import com.pelvevio.loitsio.viewmodel.ThemeMode
import com.pelvevio.loitsio.viewmodel.WidgetDisplayMode

/**
 * Data class for all application settings.
 */
data class SettingsData(
    // Progress
    val xp: Int = 0,
    val level: Int = 1,
    val streak: Int = 0,
    val lastCompletionAt: Long? = null,
    val gems: Int = 0,
    val hasShownSplash: Boolean = false,
    val starterTasksSeeded: Boolean = false,
    
    // Audio & Haptics
    val isSoundEnabled: Boolean = true,
    val isVibrationEnabled: Boolean = true,
    val hapticIntensity: Float = 1.0f,
    val isHapticNavigationEnabled: Boolean = true,
    val isHapticTasksEnabled: Boolean = true,
    val isHapticUIEnabled: Boolean = true,
    val isHapticCelebrationsEnabled: Boolean = true,
    
    // Visuals
    val adventurerGender: AdventurerGender = AdventurerGender.Female,
    val isAnimationsEnabled: Boolean = true,
    val themeMode: ThemeMode = ThemeMode.SystemDefault,
    
    // Chaos
    val isChaosEnabled: Boolean = false,
    val chaosIntensity: Float = 1.0f,
    val isChaosVisualsEnabled: Boolean = true,
    val isChaosRewardScalingEnabled: Boolean = true,
    
    // Aesthetics
    val globalGlowIntensity: Float = 1.0f,
    
    // UI / Grid
    val taskColumnCount: Int = 2,
    val taskTitleTextSize: Int = 14,
    val taskXPTextSize: Int = 9,
    val taskDueTextSize: Int = 8,
    val defaultSubtasksCount: Int = 3,
    val selectedBackground: Int = R.drawable.bg5,
    
    // Background Aesthetics
    val backgroundColor: Color? = null,
    val backgroundBrightness: Float = 1.0f,
    val backgroundFitMode: BackgroundFitMode = BackgroundFitMode.ShortEdge,
    val isTaskBackgroundOverlayEnabled: Boolean = true,
    val isStoreBackgroundOverlayEnabled: Boolean = true,
    
    // Calendar
    val firstDayOfWeek: Int = 1,
    
    // Trophy Room / Achievements
    val unlockedAchievementIds: Set<String> = emptySet(),
    
    // Meta Stats
    val maxBatchCount: Int = 0,
    val questWizardUses: Int = 0,
    val cleanSlateCount: Int = 0,

    // Daily Challenges
    val dailyChallenges: List<DailyChallenge> = emptyList(),
    val lastChallengesGeneratedAt: Long = 0L,

    // Notifications
    val isTaskReminderEnabled: Boolean = true,
    val isDailyQuestReminderEnabled: Boolean = true,
    val dailyQuestReminderTime: String = "09:00",
    val isStreakProtectionReminderEnabled: Boolean = true,
    val streakProtectionReminderTime: String = "20:00",

    // UI Customization
    val isTaskGridAddButtonVisible: Boolean = true,
    
    // Widgets
    val widgetGridEnabled: Boolean = true,
    val widgetOpacity: Float = 0.9f,
    val widgetDisplayMode: WidgetDisplayMode = WidgetDisplayMode.Dots,

    // Security
    val isBiometricLockEnabled: Boolean = false,

    // Task Idol & Clipboard
    val isTaskIdolEnabled: Boolean = false,
    val taskIdolMainSize: Int = 132,
    val taskIdolExpandedSize: Int = 272,
    val clipboardHistoryLimit: Int = 25,
    val taskIdolBubbleIntervalMinutes: Int = 60,

    // Focus
    val totalFocusMinutes: Int = 0
) {
    // Derived on each read rather than stored, so it is not a constructor field and is left out of
    // equals, hashCode, copy and toString. It is true only for an explicit ThemeMode.Dark. With
    // the default ThemeMode.SystemDefault it returns false even when the device is in dark mode,
    // so callers that must follow the system setting have to check that themselves.
    val isDarkMode: Boolean get() = themeMode == ThemeMode.Dark
}
