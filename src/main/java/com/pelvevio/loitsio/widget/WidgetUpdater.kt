package com.pelvevio.loitsio.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent

/**
 * Asks every home-screen widget of this app to redraw: each of the app's widget providers (the
 * Glance receivers) gets the standard update broadcast for the widget ids placed on the home screen.
 */
object WidgetUpdater {
    fun updateAllWidgets(context: Context) {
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
