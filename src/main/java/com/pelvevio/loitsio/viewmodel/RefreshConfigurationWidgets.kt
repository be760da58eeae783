/*
 * Passes the receiving Application to WidgetUpdater.updateAllWidgets and suspends until that call
 * returns.
 */
package com.pelvevio.loitsio.viewmodel

import android.app.Application

import com.pelvevio.loitsio.widget.WidgetUpdater

private suspend fun Application.refreshConfigurationWidgets() {
    WidgetUpdater.updateAllWidgets(this)
}
