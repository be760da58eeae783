package com.pelvevio.loitsio.start

import android.Manifest
import android.content.Intent
import android.provider.CalendarContract
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.pelvevio.loitsio.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import com.android.providers.calendar.CalendarProvider
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README), not part of the test run: launches MainActivity in Robolectric
 * with an optional intent action and extras (-Dstart.action=..., -Dstart.extras=key=value,...),
 * the device calendar stand-in (-Dstart.calendar=true) and the overlay permission
 * (-Dstart.overlay=true),
 * lets it settle, writes target/start/screen.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // What the startup provider does on a device.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        // Host parts Robolectric lacks, when asked: the device calendar (stand-in provider from stubs/,
        // with the calendar permissions granted) and the overlay permission for Task Idol.
        if (System.getProperty("start.calendar") == "true") {
            Robolectric.buildContentProvider(CalendarProvider::class.java).create(CalendarContract.AUTHORITY)
            shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        }
        if (System.getProperty("start.overlay") == "true") ShadowSettings.setCanDrawOverlays(true)
        val intent = Intent(app, MainActivity::class.java)
        System.getProperty("start.action")?.takeIf { it.isNotBlank() }?.let { intent.action = it }
        System.getProperty("start.extras")?.split(',')?.filter { '=' in it }?.forEach {
            val (key, value) = it.split('=', limit = 2)
            intent.putExtra(key, value)
        }
        ActivityScenario.launch<MainActivity>(intent).use {
            settle()
            // A cold start shows the title screen until it is tapped, as a person would.
            compose.onAllNodesWithContentDescription("Tap to start").fetchSemanticsNodes().firstOrNull()?.let {
                compose.onAllNodesWithContentDescription("Tap to start")[0].performClick()
                settle()
            }
            val roots = compose.onAllNodes(isRoot())
            val rootNodes = roots.fetchSemanticsNodes()
            val main = roots[0].captureToImage().asAndroidBitmap()
            val bitmap = main.copy(Bitmap.Config.ARGB_8888, true)
            val canvas = Canvas(bitmap)
            for (i in 1 until rootNodes.size) {
                val position = rootNodes[i].positionOnScreen
                canvas.drawBitmap(roots[i].captureToImage().asAndroidBitmap(), position.x, position.y, null)
            }
            val out = File("target/start/screen.png").apply { parentFile?.mkdirs() }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen written to ${out.path}")
            println("Texts on screen:")
            compose.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
                val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
                texts.filter { it.isNotBlank() }.forEach { println("  $it") }
            }
        }
    }

    /** Lets the app run for two seconds of its own time, so loads finish and animations move on. */
    private fun settle() {
        repeat(20) {
            compose.mainClock.advanceTimeBy(100)
            Thread.sleep(20)
        }
        compose.waitForIdle()
    }
}
