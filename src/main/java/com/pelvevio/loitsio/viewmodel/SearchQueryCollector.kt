/*
 * Adapts a collector of strings to take whole MainState values, forwarding only each state's
 * search query.
 */
package com.pelvevio.loitsio.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class SearchQueryCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<MainState> {
            override suspend fun emit(state: MainState) {
                collector.emit(state.searchQuery)
            }
        }
