package com.pelvevio.loitsio.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps a Preferences Flow to a SettingsData Flow using the SettingsDataStore keys. */
internal class SettingsMapFlow(
    private val flow: Flow<Preferences>,
    private val store: SettingsDataStore,
) : Flow<SettingsData>
{
    /**
     * Each collect starts its own collection of the Preferences flow; nothing is cached or shared
     * between collectors.
     */
    override suspend fun collect(collector: FlowCollector<SettingsData>) {
        flow.collect(SettingsMapCollector(collector, store))
    }
}
