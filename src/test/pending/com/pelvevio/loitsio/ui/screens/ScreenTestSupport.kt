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

/**
 * The app as a launch finds it: a fresh database and the real MainViewModel with its settings
 * loaded. [close] ends it as the system would, before the database is closed under it.
 */
internal class LaunchedApp {
    val app: Application = ApplicationProvider.getApplicationContext()
    private val store = ViewModelStore()
    private var activity: ActivityController<ComponentActivity>? = null
    val vm: MainViewModel

    init {
        LoitsioDatabaseTest().closeDatabase()
        // The app's startup provider does this on a device.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().setExecutor { it.run() }.build())
        vm = ViewModelProvider(store, MainViewModelFactory(app))[MainViewModel::class.java]
        settle { vm.state.value.dailyChallenges.isNotEmpty() }
    }

    /** Shows [content] in an activity, as MainScreen hosts a tab. */
    fun show(content: @Composable () -> Unit) {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { it.get().setContent(content = content) }
    }

    fun close() {
        activity?.pause()?.stop()?.destroy()
        store.clear()
        LoitsioDatabaseTest().closeDatabase()
    }
}

/** A screen test: the rule that finds the composables, and a launched app closed after each test. */
abstract class LaunchedAppTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    internal val launched by lazy { LaunchedApp() }
    internal val app get() = launched.app
    internal val vm get() = launched.vm

    @After
    fun close() = launched.close()
}
