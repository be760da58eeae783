package com.pelvevio.loitsio.ui.screens

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.pelvevio.loitsio.MainViewModelFactory
import com.pelvevio.loitsio.data.local.LoitsioDatabaseTest
import com.pelvevio.loitsio.viewmodel.MainViewModel
import org.junit.After
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs the main looper until [until] holds, giving Room's and DataStore's threads time to answer. */
internal fun settle(until: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (until()) return
        Thread.sleep(10)
    }
    throw AssertionError("state never settled")
}

// What a test started, so closeApp can end it before the database is closed under it.
private val viewModels = ViewModelStore()
private val activities = mutableListOf<ActivityController<ComponentActivity>>()

/** The app as a launch finds it: a fresh database and the real MainViewModel with its settings loaded. */
internal fun startApp(): Pair<Application, MainViewModel> {
    closeApp()
    val app = ApplicationProvider.getApplicationContext<Application>()
    // The app's startup provider does this on a device.
    if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().setExecutor { it.run() }.build())
    val vm = ViewModelProvider(viewModels, MainViewModelFactory(app))[MainViewModel::class.java]
    settle { vm.state.value.dailyChallenges.isNotEmpty() }
    return app to vm
}

/** Shows [content] in an activity, as MainScreen hosts a tab. */
internal fun show(content: @Composable () -> Unit): ComponentActivity =
    Robolectric.buildActivity(ComponentActivity::class.java).setup().also { activities += it }.get().apply { setContent(content = content) }

/** Ends what the test started, as the system would, then closes the database. */
internal fun closeApp() {
    activities.onEach { it.pause().stop().destroy() }.clear()
    viewModels.clear()
    LoitsioDatabaseTest().closeDatabase()
}

/** A screen test: the rule that finds the composables, and the app closed after each test. */
abstract class ScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun close() = closeApp()
}
