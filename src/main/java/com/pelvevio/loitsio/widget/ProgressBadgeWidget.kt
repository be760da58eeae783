/*
 * Shows a one-row badge of level, XP, gems and streak, read from the settings store. provideGlance
 * reads one settings snapshot before composing, then passes it and a re-read lambda to refreshed.
 * The four fields of the resulting state go to ProgressBadgeWidgetContent, which lays them out as
 * StatItem columns.
 */
package com.pelvevio.loitsio.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.pelvevio.loitsio.data.preferences.SettingsDataStore
import kotlinx.coroutines.flow.first

class ProgressBadgeWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // first() suspends until settingsFlow emits and then takes that one value; the flow is not
        // collected after that.
        val state = SettingsDataStore.getInstance(context).settingsFlow.first()
        provideContent {
            // This state shadows the outer one, so the content below reads only the value that
            // refreshed returns.
            val state = refreshed(state) { SettingsDataStore.getInstance(context).settingsFlow.first() }
            GlanceTheme {
                ProgressBadgeWidgetContent(
                    level = state.level,
                    xp = state.xp,
                    gems = state.gems,
                    streak = state.streak
                )
            }
        }
    }
}

@Composable
fun ProgressBadgeWidgetContent(level: Int, xp: Int, gems: Int, streak: Int) {
    // The background is black at 90% opacity and fills the widget with 8dp padding, so the row's
    // content is centred both ways.
    Row(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(fixedColorProvider(Color.Black.copy(alpha = 0.9f)))
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Four labelled columns are separated by 12dp spacers, and their colours are fixed rather
        // than taken from GlanceTheme.
        StatItem("LVL", level.toString(), Color.Cyan)
        Spacer(modifier = GlanceModifier.width(12.dp))
        // Colour literals are ARGB; the leading FF makes the colour fully opaque.
        StatItem("XP", xp.toString(), Color(0xFFB388FF))
        Spacer(modifier = GlanceModifier.width(12.dp))
        StatItem("GEMS", gems.toString(), Color.Yellow)
        Spacer(modifier = GlanceModifier.width(12.dp))
        StatItem("STREAK", streak.toString(), Color(0xFFFF5252))
    }
}

/**
 * Stacks a 9sp grey bold label above a 14sp bold value in the given colour, both centred.
 */
@Composable
private fun StatItem(label: String, value: String, color: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = label,
            style = TextStyle(
                color = fixedColorProvider(Color.Gray),
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold
            )
        )
        Text(
            text = value,
            style = TextStyle(
                color = fixedColorProvider(color),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        )
    }
}

/** Glance's provider for one colour in both light and dark themes. */
private fun fixedColorProvider(color: Color) = ColorProvider(color)
