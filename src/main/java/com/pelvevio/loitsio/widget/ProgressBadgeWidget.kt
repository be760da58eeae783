package com.pelvevio.loitsio.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.provideContent
import com.pelvevio.loitsio.data.preferences.SettingsDataStore
import kotlinx.coroutines.flow.first

class ProgressBadgeWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Only the first emitted settings value is read, so the badge keeps these numbers until
        // the widget is updated again.
        val state = SettingsDataStore.getInstance(context).settingsFlow.first()
        provideContent {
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
