package com.pelvevio.loitsio

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.pelvevio.loitsio.data.local.LoitsioDatabase
import com.pelvevio.loitsio.data.preferences.SettingsDataStore
import com.pelvevio.loitsio.viewmodel.MainViewModel
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Forgets the app's single database and settings store, which outlive a test's application in
 * Robolectric, so a test starts on fresh ones in its own files.
 */
fun resetAppData() {
    // Lets database writes that a finished test started land before the database closes.
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(150)
    val holder = LoitsioDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (holder.get(null) as LoitsioDatabase?)?.close()
    holder.set(null, null)
    SettingsDataStore::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    val delegate = Class.forName("com.pelvevio.loitsio.data.preferences.SettingsDataStoreKt")
        .getDeclaredField("dataStore\$delegate").apply { isAccessible = true }.get(null)
    delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
    // FileProvider keeps each authority's roots, which name an earlier test's data folder.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/** Runs the main looper and waits, up to twenty seconds, until [until] holds. */
fun settle(until: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (until()) return
        Thread.sleep(10)
    }
    throw AssertionError("state never settled")
}

/**
 * A fresh install launched through MainActivity: clean data and a test WorkManager before the test,
 * every launched activity closed after it. Declare it after [compose] with a higher rule order.
 */
class FreshApp(private val compose: ComposeTestRule) : ExternalResource() {
    val app: Application = ApplicationProvider.getApplicationContext()
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    override fun before() {
        resetAppData()
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    override fun after() {
        // Database writes still in flight would otherwise hit the closed database in the next test.
        letItRun()
        scenarios.forEach { it.close() }
        Thread.sleep(200)
        resetAppData()
    }

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { scenarios += it; letItRun() }

    fun letItRun() {
        repeat(10) { compose.mainClock.advanceTimeBy(100); Thread.sleep(20) }
        compose.waitForIdle()
    }

    /** Taps the first node that shows [text], as a user would, and lets the app answer. */
    fun click(text: String) {
        compose.onAllNodesWithText(text).onFirst().performClick()
        letItRun()
    }

    fun tapToStart() {
        compose.onNodeWithContentDescription("Tap to start").performClick()
        letItRun()
    }
}

fun ActivityScenario<MainActivity>.viewModel(): MainViewModel {
    lateinit var vm: MainViewModel
    onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
    return vm
}

/** Answers the camera intent the app just started with an 8x6 picture written where it asked. */
fun ActivityScenario<MainActivity>.answerCamera() = onActivity { activity ->
    val camera = shadowOf(activity).nextStartedActivityForResult.intent
    check(camera.action == MediaStore.ACTION_IMAGE_CAPTURE)
    activity.contentResolver.openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!)!!.use {
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }
    shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
}
