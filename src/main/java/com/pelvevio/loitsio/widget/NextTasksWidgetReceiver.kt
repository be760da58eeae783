/*
 * Links the platform's app-widget broadcasts to a NextTasksWidget for rendering.
 */
package com.pelvevio.loitsio.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class NextTasksWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = NextTasksWidget()
}
