/*
 * Connects the platform's widget broadcast receiver to WeekCalendarWidget, which renders the
 * widget content.
 */
package com.pelvevio.loitsio.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class WeekCalendarWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = WeekCalendarWidget()
}
