/*
 * A suspend extension on Application that delegates straight to WidgetUpdater.updateAllWidgets
 * with itself as the argument.
 */
package com.pelvevio.loitsio.viewmodel

import android.app.Application

import com.pelvevio.loitsio.widget.WidgetUpdater

private suspend fun Application.refreshTaskWidgets() {
    WidgetUpdater.updateAllWidgets(this)
}
