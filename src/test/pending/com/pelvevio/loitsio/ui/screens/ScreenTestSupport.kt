package com.pelvevio.loitsio.ui.screens

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.pelvevio.loitsio.MainViewModelFactory
import com.pelvevio.loitsio.data.local.LoitsioDatabaseTest
import com.pelvevio.loitsio.viewmodel.MainViewModel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [until] holds, giving Room's and DataStore's threads time to answer. */
internal fun settle(until: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (until()) return
        Thread.sleep(10)
    }
    throw AssertionError("state never settled")
}

/** The app as a launch finds it: a fresh database and the real MainViewModel with its settings loaded. */
internal fun startApp(): Pair<Application, MainViewModel> {
    LoitsioDatabaseTest().closeDatabase()
    val app = ApplicationProvider.getApplicationContext<Application>()
    // The app's startup provider does this on a device.
    if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().setExecutor { it.run() }.build())
    val vm = MainViewModelFactory(app).create(MainViewModel::class.java)
    settle { vm.state.value.dailyChallenges.isNotEmpty() }
    return app to vm
}

/** Shows [content] in an activity, as MainScreen hosts a tab. */
internal fun show(content: @Composable () -> Unit): ComponentActivity =
    Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply { setContent(content = content) }
