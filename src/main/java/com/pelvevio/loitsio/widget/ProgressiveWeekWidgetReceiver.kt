/*
 * Broadcast receiver that connects app-widget updates to a ProgressiveWeekWidget, which builds the
 * widget's content.
 */
package com.pelvevio.loitsio.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class ProgressiveWeekWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = ProgressiveWeekWidget()
}
