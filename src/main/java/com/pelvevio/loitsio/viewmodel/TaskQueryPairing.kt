/*
 * Bundles a task list and a search query into a Pair unchanged, as a two-argument suspend
 * function.
 */
package com.pelvevio.loitsio.viewmodel

import com.pelvevio.loitsio.domain.model.Task

internal class TaskQueryPairing : suspend (List<Task>, String) -> Pair<List<Task>, String> {

    override suspend fun invoke(updatedTasks: List<Task>, query: String): Pair<List<Task>, String> = Pair(updatedTasks, query)
}
