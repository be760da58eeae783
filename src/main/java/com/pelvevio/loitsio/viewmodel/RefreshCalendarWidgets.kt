/*
 * A suspending Application extension, callable only from a coroutine, that hands the application
 * to WidgetUpdater.updateAllWidgets.
 */
package com.pelvevio.loitsio.viewmodel

import android.app.Application

import com.pelvevio.loitsio.widget.WidgetUpdater

private suspend fun Application.refreshCalendarWidgets() {
    WidgetUpdater.updateAllWidgets(this)
}
