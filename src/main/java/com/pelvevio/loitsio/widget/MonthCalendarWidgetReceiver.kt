/*
 * Links the platform widget receiver to MonthCalendarWidget, which Glance uses to render updates.
 */
package com.pelvevio.loitsio.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class MonthCalendarWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = MonthCalendarWidget()
}
