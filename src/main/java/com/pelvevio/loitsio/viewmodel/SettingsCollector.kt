package com.pelvevio.loitsio.viewmodel

import com.pelvevio.loitsio.data.preferences.SettingsData
import com.pelvevio.loitsio.data.preferences.toMainState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class SettingsCollector(
    private val model: MainViewModel
) : FlowCollector<SettingsData> {
        
            /**
             * The first emission loads the settings into state before the loaded flag is set, so
             * challenge generation and reminder scheduling see the new values. Later emissions
             * echo the view model's own saves, which can be older than the state, so they are not
             * merged again. The starter tasks may be seeded before the first emission lands, so a
             * stale copy does not clear that flag (the next save would write it back as unset).
             */
            override suspend fun emit(value: SettingsData) = model._state.update {
                if (model.persistedSettingsLoaded) it
                else it.withPersistedSettings(value.toMainState()).copy(starterTasksSeeded = it.starterTasksSeeded || value.starterTasksSeeded)
            }.let {
                model.persistedSettingsLoaded = true
                model.generateDailyChallengesIfNecessary()
                model.notificationManager.scheduleDailyEngagementReminders(
                    value.dailyQuestReminderTime,
                    value.streakProtectionReminderTime
                )
            }
        
}
