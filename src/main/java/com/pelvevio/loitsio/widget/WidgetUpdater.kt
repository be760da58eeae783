package com.pelvevio.loitsio.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Asks every home-screen widget of this app to redraw: each of the app's widget providers (the
 * Glance receivers) gets the standard update broadcast for the widget ids placed on the home screen.
 */
object WidgetUpdater {
    /** Counts the refreshes, so a widget whose Glance session still runs loads its data again. */
    internal val refreshes = MutableStateFlow(0)

    fun updateAllWidgets(context: Context) {
        refreshes.update { it + 1 }
        val manager = AppWidgetManager.getInstance(context) ?: return
        manager.getInstalledProvidersForPackage(context.packageName, null).forEach { info ->
            val ids = manager.getAppWidgetIds(info.provider)
            if (ids.isNotEmpty()) {
                context.sendBroadcast(
                    Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .setComponent(info.provider)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                )
            }
        }
    }
}

/**
 * [initial], loaded in provideGlance, until the next [WidgetUpdater] refresh, then [load] again:
 * Glance runs provideGlance once per session, and an update while the session runs only recomposes.
 */
@Composable
internal fun <T> refreshed(initial: T, load: suspend () -> T): T {
    val start = remember { WidgetUpdater.refreshes.value }
    val refresh by WidgetUpdater.refreshes.collectAsState()
    return produceState(initial, refresh) { if (refresh != start) value = load() }.value
}
