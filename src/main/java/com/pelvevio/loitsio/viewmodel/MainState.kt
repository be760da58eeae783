/*
 * MainState is an immutable snapshot of everything the main screen draws: tasks and notes,
 * progression counters (xp, level, streak, gems, chaos), overlay and animation flags, user
 * settings, calendar data, and inventory and achievement ownership. The constructor defaults
 * describe a fresh start. Because it is a data class of vals, any change means building a new
 * instance, for example with copy(). The derived getters find equipped cosmetics by matching
 * StaticCatalog entries against ownedItems, then read the chosen item's assetValue as a color
 * string, with a fallback when it cannot be parsed.
 */
package com.pelvevio.loitsio.viewmodel

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.pelvevio.loitsio.R
import com.pelvevio.loitsio.domain.achievement.Achievement
import com.pelvevio.loitsio.domain.inventory.CatalogItem
import com.pelvevio.loitsio.domain.inventory.ItemCategory
import com.pelvevio.loitsio.domain.inventory.ItemRarity
import com.pelvevio.loitsio.domain.inventory.OwnedItem
import com.pelvevio.loitsio.domain.inventory.StaticCatalog
import com.pelvevio.loitsio.domain.model.DailyChallenge
import com.pelvevio.loitsio.domain.model.ExternalCalendarEvent
import com.pelvevio.loitsio.domain.model.Note

/**
 * Transient UI fields such as explosionPosition, floatingXPAmount and newlyUnlockedAchievement are
 * nullable. Null means nothing is pending, so callers must clear them to stop a repeat display.
 */
data class MainState(
    val selectedTab: MainTab = MainTab.Home,
    val tasks: List<TaskListItem> = emptyList(),
    val searchQuery: String = "",
    val notes: List<Note> = emptyList(),
    val isAddNoteVisible: Boolean = false,
    val editingNote: Note? = null,
    val xp: Int = 0,
    val level: Int = 1,
    val levelProgress: Float = 0f,
    val streak: Int = 0,
    val lastCompletionAt: Long? = null,
    val gems: Int = 0,
    val chaos: Float = 0f,
    val selectedTaskIds: Set<String> = emptySet(),
    val isSelectionMode: Boolean = false,
    val activeExplosionId: String? = null,
    val explosionPosition: Offset? = null,
    val lastEarnedXP: Int? = null,
    val canUndoLastCompletion: Boolean = false,
    val isAddTaskVisible: Boolean = false,
    val isQuestWizardVisible: Boolean = false,
    val taskInputError: String? = null,
    val isSettingsVisible: Boolean = false,
    val isTaskDetailVisible: Boolean = false,
    val selectedTaskId: String? = null,
    val isEditCalendarEventVisible: Boolean = false,
    val selectedCalendarEvent: ExternalCalendarEvent? = null,
    val selectedBackground: Int = R.drawable.bg5,
    val backgroundColor: Color? = null,
    val backgroundBrightness: Float = 1.0f,
    val backgroundFitMode: BackgroundFitMode = BackgroundFitMode.Crop,
    val isTaskBackgroundOverlayEnabled: Boolean = true,
    val isStoreBackgroundOverlayEnabled: Boolean = true,
    val taskColumnCount: Int = 2,
    val taskTitleTextSize: Int = 14,
    val taskXPTextSize: Int = 9,
    val taskDueTextSize: Int = 8,
    val defaultSubtasksCount: Int = 3,
    val hasShownSplash: Boolean = false,
    val starterTasksSeeded: Boolean = false,
    val externalCalendarEvents: List<ExternalCalendarEvent> = emptyList(),
    val isCalendarPermissionGranted: Boolean = false,
    val isCalendarWritePermissionGranted: Boolean = false,
    val isCalendarEventsLoading: Boolean = false,
    val calendarEventsLoadError: String? = null,
    val calendarRefreshTrigger: Long = 0,
    val isLevelUpVisible: Boolean = false,
    val leveledUpTo: Int = 0,
    val floatingXPAmount: Int? = null,
    val floatingXPPosition: Offset? = null,
    val floatingGemAmount: Int? = null,
    val floatingGemPosition: Offset? = null,
    val isStreakVisible: Boolean = false,
    val newStreakValue: Int = 0,
    val shakeIntensity: Float = 0f,
    val isSoundEnabled: Boolean = true,
    val isVibrationEnabled: Boolean = true,
    val hapticIntensity: Float = 1.0f,
    val isHapticNavigationEnabled: Boolean = true,
    val isHapticTasksEnabled: Boolean = true,
    val isHapticUIEnabled: Boolean = true,
    val isHapticCelebrationsEnabled: Boolean = true,
    val adventurerGender: AdventurerGender = AdventurerGender.Female,
    val isAnimationsEnabled: Boolean = true,
    val themeMode: ThemeMode = ThemeMode.SystemDefault,
    val firstDayOfWeek: Int = java.util.Calendar.SUNDAY,
    val isChaosEnabled: Boolean = false,
    val chaosIntensity: Float = 1.0f,
    val isChaosVisualsEnabled: Boolean = true,
    val isChaosRewardScalingEnabled: Boolean = true,
    val globalGlowIntensity: Float = 1.0f,
    val importExportMessage: String? = null,
    val ownedItems: Map<String, OwnedItem> = emptyMap(),
    val unlockedAchievementIds: Set<String> = emptySet(),
    val newlyUnlockedAchievement: Achievement? = null,
    val maxBatchCount: Int = 0,
    val questWizardUses: Int = 0,
    val cleanSlateCount: Int = 0,
    val dailyChallenges: List<DailyChallenge> = emptyList(),
    val lastChallengesGeneratedAt: Long = 0,
    val isTaskReminderEnabled: Boolean = true,
    val isDailyQuestReminderEnabled: Boolean = true,
    val dailyQuestReminderTime: String = "09:00",
    val isStreakProtectionReminderEnabled: Boolean = true,
    val streakProtectionReminderTime: String = "20:00",
    val isTaskGridAddButtonVisible: Boolean = true,
    val widgetGridEnabled: Boolean = true,
    val widgetOpacity: Float = 0.8f,
    val widgetDisplayMode: WidgetDisplayMode = WidgetDisplayMode.Dots,
    val isBiometricLockEnabled: Boolean = false,
    val isTaskIdolEnabled: Boolean = false,
    val taskIdolMainSize: Int = 132,
    val taskIdolExpandedSize: Int = 272,
    val clipboardHistoryLimit: Int = 25,
    val taskIdolBubbleIntervalMinutes: Int = 60,
    val totalFocusMinutes: Int = 0,
    val timeOfDay: TimeOfDay = TimeOfDay.Day,
    val weather: Weather = Weather.Clear
) {
    fun getEquippedItem(category: ItemCategory): CatalogItem? {
        // Scans the catalog in its own order and returns the first match, so if two items of one
        // category are marked equipped, catalog order decides. An item missing from ownedItems
        // gives null for isEquipped, which is not equal to true and counts as unequipped.
        return StaticCatalog.items.find { it.category == category && ownedItems[it.id]?.isEquipped == true }
    }

    // An item with no achievement gate is always unlocked; a gated one once its achievement is.
    fun isItemUnlocked(item: CatalogItem): Boolean =
        item.unlockAchievementId == null || item.unlockAchievementId in unlockedAchievementIds

    // This is a getter, not a stored field, so every read rescans the catalog and parses the color
    // again.
    val themeColor: Color
        get() {
            val equippedTheme = getEquippedItem(ItemCategory.THEME)
            if (equippedTheme != null) {
                try {
                    // parseColor takes strings such as "#FF00FF" (giving opaque magenta) and
                    // throws IllegalArgumentException for text it cannot read. That exception is
                    // caught below.
                    return Color(android.graphics.Color.parseColor(equippedTheme.assetValue))
                } catch (e: Exception) {
                    // Fallback to default CYAN if parsing fails
                }
            }
            // Reached both when no theme is equipped and when the equipped theme's assetValue
            // fails to parse.
            return Color.Cyan
        }

    // The rarity of the equipped theme, or COMMON when no theme is equipped.
    val themeRarity: ItemRarity
        get() = getEquippedItem(ItemCategory.THEME)?.rarity ?: ItemRarity.COMMON

    val auraColor: Color?
        get() {
            // An equipped cosmetic takes priority over the theme. The theme is used only when no
            // cosmetic is equipped, not when the cosmetic's color is unreadable.
            val equippedCosmetic = getEquippedItem(ItemCategory.COSMETIC) ?: getEquippedItem(ItemCategory.THEME)
            return try {
                // Gives null when neither a cosmetic nor a theme is equipped.
                equippedCosmetic?.let { Color(android.graphics.Color.parseColor(it.assetValue)) }
            } catch (e: Exception) {
                // A parse failure gives null here, unlike themeColor, which falls back to Cyan. So
                // callers must handle a missing aura.
                null
            }
        }

    // Follows the cosmetic whenever one is equipped, even if its color failed to parse and
    // auraColor is null. Otherwise it falls through to themeRarity, which ends at COMMON.
    val auraRarity: ItemRarity
        get() = getEquippedItem(ItemCategory.COSMETIC)?.rarity ?: themeRarity
}
