/*
 * Round-trips SettingsData through the SettingsDataStore singleton in five steps: a fresh read, a
 * save of a fully filled object, a mapping to main state and back, a save that clears nullable
 * fields, and a reset. Each saveSettings is a suspend call that finishes before
 * settingsFlow.first() reads, so every check sees the value just written.
 */
package com.pelvevio.loitsio.data.preferences

import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.pelvevio.loitsio.R
import com.pelvevio.loitsio.domain.model.DailyChallenge
import com.pelvevio.loitsio.domain.model.DailyChallengeType
import com.pelvevio.loitsio.viewmodel.AdventurerGender
import com.pelvevio.loitsio.viewmodel.BackgroundFitMode
import com.pelvevio.loitsio.viewmodel.ThemeMode
import com.pelvevio.loitsio.viewmodel.WidgetDisplayMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsDataStoreTest {
    @Test
    fun settingsSurviveSaveAndReadThroughDataStore() = runBlocking {
        val store = SettingsDataStore.getInstance(ApplicationProvider.getApplicationContext())
        val fresh = store.settingsFlow.first()
        // A fresh store is expected to read as sound off with Crop fit, while resetToDefaults
        // later gives plain SettingsData().
        assertEquals(SettingsData(isSoundEnabled = false, backgroundFitMode = BackgroundFitMode.Crop), fresh)

        val saved = SettingsData(
            xp = 1_500, level = 2, lastCompletionAt = 42L, gems = 7, adventurerGender = AdventurerGender.Male,
            themeMode = ThemeMode.Light, selectedBackground = R.drawable.bg3_hd, backgroundColor = Color(0x80FF0000),
            backgroundFitMode = BackgroundFitMode.Fit, unlockedAchievementIds = setOf("streak_3"),
            dailyChallenges = listOf(DailyChallenge("focus_20", "Focus", DailyChallengeType.FOCUS_MINUTES, 20, 5)),
            widgetDisplayMode = WidgetDisplayMode.Both, totalFocusMinutes = 55, clipboardHistoryLimit = 10,
        )
        store.saveSettings(saved)
        val read = store.settingsFlow.first()
        assertEquals(saved, read)
        // 1,500 XP at level 2 is expected to be exactly halfway through that level.
        assertEquals(0.5f, read.toMainState().levelProgress)
        assertEquals(saved, read.toMainState().toSettingsData())

        // Saving nulls must clear the earlier stored values rather than keep them.
        store.saveSettings(saved.copy(lastCompletionAt = null, backgroundColor = null))
        assertEquals(saved.copy(lastCompletionAt = null, backgroundColor = null), store.settingsFlow.first())
        store.resetToDefaults()
        assertEquals(SettingsData(), store.settingsFlow.first())
    }
}
