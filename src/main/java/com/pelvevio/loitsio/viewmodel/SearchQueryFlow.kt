/*
 * Exposes a flow of MainState as its search queries, emitting one query per source state, repeats
 * included.
 */
package com.pelvevio.loitsio.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SearchQueryFlow(
    private val source: Flow<MainState>
) : Flow<String> {
        override suspend fun collect(collector: FlowCollector<String>) {
            source.collect(SearchQueryCollector(collector))
        }
    }
