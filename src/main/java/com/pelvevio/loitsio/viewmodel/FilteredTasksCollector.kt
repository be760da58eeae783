/*
 * Rebuilds the view model's visible task list each time a task list and search query arrive
 * together. It filters the tasks by the query, orders them with the sorter, maps them to list
 * items and refreshes level progress. It then asks the model to update the chaos level.
 */
package com.pelvevio.loitsio.viewmodel

import com.pelvevio.loitsio.domain.model.ChaosState
import com.pelvevio.loitsio.domain.model.StreakState
import com.pelvevio.loitsio.domain.model.Task
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class FilteredTasksCollector(
    private val model: MainViewModel
) : FlowCollector<Pair<List<Task>, String>> {
        
            override suspend fun emit(value: Pair<List<Task>, String>) {
                val (updatedTasks, query) = value
                // The clock reading and chaos state are taken inside the update lambda. If the
                // atomic update retries, they are recomputed against the state it actually
                // replaces.
                model._state.update { currentState ->
                    val now = System.currentTimeMillis()
                    val freshChaos = model.currentChaosState(now)
                    // A blank query, meaning empty or whitespace only, keeps every task. Otherwise
                    // a task stays if its title, description or category contains the query,
                    // ignoring case; query "gym" keeps a task titled "Gym session".
                    val filtered = if (query.isBlank()) {
                        updatedTasks
                    } else {
                        updatedTasks.filter { task ->
                            task.title.contains(query, ignoreCase = true) ||
                                task.description.contains(query, ignoreCase = true) ||
                                task.category.contains(query, ignoreCase = true)
                        }
                    }
                    // Sorting always uses the fresh chaos state. The item mapping gets a default
                    // ChaosState() unless chaos reward scaling is enabled in the current state.
                    val sorted = model.taskSorter.sortByDefaultValue(
                        tasks = filtered,
                        now = now,
                        chaosState = freshChaos,
                        streakState = StreakState(currentState.streak)
                    ).map { task ->
                        model.taskListItemMapper.map(
                            task = task,
                            now = now,
                            chaosState = if (currentState.isChaosRewardScalingEnabled) freshChaos else ChaosState(),
                            streakDays = currentState.streak
                        )
                    }
                    currentState.copy(
                        tasks = sorted,
                        levelProgress = model.levelEngine.progressForXp(currentState.xp)
                    )
                }
                // Runs once per emission, after the new list is already in state.
                model.updateChaosLevel()
            }
        
}
