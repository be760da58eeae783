/*
 * Adds the default tasks once, on an empty task list emission, then records that seeding happened
 * in both the state and the settings store.
 */
package com.pelvevio.loitsio.viewmodel

import com.pelvevio.loitsio.domain.model.Task
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

internal class StarterTasksSeeder(
    private val model: MainViewModel
) : FlowCollector<List<Task>> {
        
            override suspend fun emit(currentTasks: List<Task>) {
                val persistedSettings = model.settingsDataStore.settingsFlow.first()
                // Seeding is skipped if any task exists or the stored flag is set, so later
                // deleting every task does not reseed.
                if (currentTasks.isNotEmpty() || persistedSettings.starterTasksSeeded) {
                    return
                }
                model.addDefaultTasks()
                model._state.update { it.copy(starterTasksSeeded = true) }
                model.settingsDataStore.markStarterTasksSeeded()
            }
}
