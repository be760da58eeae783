/*
 * Hooks the unified calendar widget into Android app-widget update broadcasts through Glance.
 */
package com.pelvevio.loitsio.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class UnifiedCalendarWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = UnifiedCalendarWidget()
}
