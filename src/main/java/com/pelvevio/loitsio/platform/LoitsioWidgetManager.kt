package com.pelvevio.loitsio.platform

import android.content.Context
import com.pelvevio.loitsio.widget.WidgetUpdater

/**
 * The view model's name for the widget refresh; the work is done by [WidgetUpdater].
 */
object LoitsioWidgetManager {
    fun updateAll(context: Context) = WidgetUpdater.updateAllWidgets(context)
}
