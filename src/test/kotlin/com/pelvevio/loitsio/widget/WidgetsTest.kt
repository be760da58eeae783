/*
 * Runs the app's six widget receivers under Robolectric and reads what each widget draws. setUp
 * resets app data and registers each receiver, binding it as widget ids 1 to 6. It also seeds
 * settings and one task due today, and serves OneEventCalendar under the calendar authority. Each
 * test calls LoitsioWidgetManager.updateAll, then uses shown and shownWhen to poll the shadow
 * manager's inflated view until the wanted text appears. endSessions drains WorkManager and the
 * main looper so that no widget work runs into the next test.
 */
package com.pelvevio.loitsio.widget

import android.Manifest
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.IntentFilter
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.CalendarContract.Instances
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.pelvevio.loitsio.MainViewModelFactory
import com.pelvevio.loitsio.data.local.LoitsioDatabase
import com.pelvevio.loitsio.resetAppData
import com.pelvevio.loitsio.settle
import com.pelvevio.loitsio.data.preferences.SettingsData
import com.pelvevio.loitsio.data.preferences.SettingsDataStore
import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.platform.LoitsioWidgetManager
import com.pelvevio.loitsio.util.DateFormatter
import com.pelvevio.loitsio.viewmodel.MainViewModel
import com.pelvevio.loitsio.viewmodel.WidgetDisplayMode
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Device calendar with one event: answers Instances queries for the range in the uri. */
class OneEventCalendar : ContentProvider() {
    override fun onCreate() = true
    /**
     * Ignores the projection, selection and order it is given and always returns these five
     * columns.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf(Instances.EVENT_ID, Instances.TITLE, Instances.BEGIN, Instances.END, Instances.EVENT_LOCATION)).apply {
            // The instances uri ends in the range's start and end millis, so the last two path
            // segments are taken as the range.
            val (from, to) = uri.pathSegments.takeLast(2).map { it.toLong() }
            // The range's start is inclusive and its end exclusive; the event lasts 3,600,000 ms.
            if (EVENT_START in from until to) addRow(arrayOf(7L, "Guild meeting", EVENT_START, EVENT_START + 3_600_000, "Hall"))
        }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    /**
     * 36,000,000 ms (ten hours) after today's start, as computed by DateFormatter, so any query
     * whose range covers all of today returns the event.
     */
    companion object { val EVENT_START = DateFormatter.toEpochMillis(DateFormatter.today()) + 36_000_000 }
}

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val manager = AppWidgetManager.getInstance(context)
    private val today = DateFormatter.today()
    /**
     * A getter, so each use fetches the database again instead of holding one instance across
     * resetAppData.
     */
    private val dao get() = LoitsioDatabase.getInstance(context).taskDao()
    /**
     * Position i here becomes widget id i + 1, so the tests address the next-tasks widget as 1,
     * the three grids as 2 to 4, the unified calendar as 5 and the badge as 6.
     */
    private val receivers = listOf(
        NextTasksWidgetReceiver::class.java, MonthCalendarWidgetReceiver::class.java, WeekCalendarWidgetReceiver::class.java,
        ProgressiveWeekWidgetReceiver::class.java, UnifiedCalendarWidgetReceiver::class.java, ProgressBadgeWidgetReceiver::class.java,
    )

    @Before
    fun setUp() = runBlocking {
        resetAppData()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // Robolectric hands an explicit broadcast to every receiver whose filter takes its action;
        // a device hands it to the named receiver alone, as these registrations do.
        shadowOf(context as Application).clearRegisteredReceivers()
        // The calendar permission is granted, so the unified widget and the day view query the
        // provider.
        shadowOf(context).grantPermissions(Manifest.permission.READ_CALENDAR)
        Robolectric.setupContentProvider(OneEventCalendar::class.java, "com.android.calendar")
        receivers.forEachIndexed { i, receiver ->
            context.registerReceiver(receiver.getDeclaredConstructor().newInstance(), IntentFilter(), Context.RECEIVER_EXPORTED)
            val info = AppWidgetProviderInfo().apply { provider = ComponentName(context, receiver); minWidth = 400; minHeight = 300 }
            shadowOf(manager).addInstalledProvidersForProfile(null, info)
            shadowOf(manager).addBoundWidget(i + 1, info)
        }
        // These values are what the badge is expected to show: level 4, XP 1234, 56 gems and a
        // streak of 7.
        SettingsDataStore.getInstance(context).saveSettings(
            SettingsData(level = 4, xp = 1234, gems = 56, streak = 7, widgetDisplayMode = WidgetDisplayMode.Text)
        )
        // Due 60,000 ms after the start of today, so every widget that shows today's tasks lists
        // it.
        dao.upsertTaskWithSubtasks(Task("a", "Brew potion", createdAt = 0, dueDate = DateFormatter.toEpochMillis(today) + 60_000, priority = 3))
    }

    /** Glance keeps its sessions in one process-wide map: they end here, not in the next test. */
    @After
    fun endSessions() {
        WorkManager.getInstance(context).cancelAllWork().result.get()
        // Twenty idle passes with short sleeps let callbacks still queued after the cancelled work
        // finish before the data is reset.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        resetAppData()
    }

    /**
     * Collects text depth-first in child order, which is the order the grid and badge checks rely
     * on.
     */
    private fun texts(v: View?): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Lets the broadcasts and Glance's sessions run until widget [id] shows [wanted] and not [gone]. */
    private fun shown(id: Int, wanted: List<String>, gone: String = "\u0000"): List<String> =
        shownWhen(id, "$wanted") { t -> wanted.all { it in t } && gone !in t }

    /**
     * Up to 1000 rounds, each advancing the main looper by 20 ms and then sleeping 10 ms. It
     * returns the first text list that passes the check; otherwise it fails with the last texts
     * read.
     */
    private fun shownWhen(id: Int, wanted: String, check: (List<String>) -> Boolean): List<String> {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            val t = texts(shadowOf(manager).getViewFor(id))
            if (check(t)) return t
            Thread.sleep(10)
        }
        throw AssertionError("widget $id shows ${texts(shadowOf(manager).getViewFor(id))}, not $wanted")
    }

    @Test
    fun sixWidgetsShowTheirDataAndRedrawAfterTaskChanges() = runBlocking<Unit> {
        LoitsioWidgetManager.updateAll(context)
        val day = today.dayOfMonth.toString()
        shown(1, listOf("NEXT TASKS", "Brew potion"))
        // The grids put the task under today's number.
        listOf(2, 3, 4).forEach { id -> shown(id, listOf("Brew potion")).let { assertEquals("Brew potion", it[it.indexOf(day) + 1]) } }
        // The event comes from OneEventCalendar, next to the task from the database.
        shown(5, listOf("UPCOMING", "Brew potion", "Guild meeting"))
        // The badge shows labels and values in this exact order.
        assertEquals(listOf("LVL", "4", "XP", "1234", "GEMS", "56", "STREAK", "7"), shown(6, listOf("1234")))

        dao.markCompleted("a", 1, 10, 1)
        dao.upsertTaskWithSubtasks(Task("b", "Feed cat", createdAt = 0, dueDate = DateFormatter.toEpochMillis(today) + 120_000, priority = 1))
        LoitsioWidgetManager.updateAll(context)
        (1..5).forEach { shown(it, listOf("Feed cat"), gone = "Brew potion") }

        // A completion in the app redraws the badge with the XP and gems it saved.
        val vm = MainViewModelFactory(context as Application).create(MainViewModel::class.java)
        // Waits until the new view model has loaded the saved XP and task b before completing it.
        settle { vm.state.value.xp >= 1234 && vm.taskRepository.tasks.value.any { it.id == "b" } }
        vm.completeTask("b", Offset.Zero)
        val paid = vm.state.value.xp
        // The badge must catch up to the XP the view model holds, which is at least the value read
        // right after the completion, along with its gems.
        shownWhen(6, "the XP and gems after the completion") { t -> vm.state.value.let { it.xp >= paid && "${it.xp}" in t && "${it.gems}" in t } }
    }

    @Test
    fun tappingADayOpensItsTasksAndEvents() = runBlocking {
        LoitsioWidgetManager.updateAll(context)
        shown(2, listOf("Brew potion"))
        // Finds the text that shows today's number in the month grid, then walks up its parents to
        // the first view with a click listener, which is the day cell.
        val cell = generateSequence(find(shadowOf(manager).getViewFor(2), today.dayOfMonth.toString())) { it.parent as? View }
            .first { it.hasOnClickListeners() }
        cell.performClick()
        val intent = shadowOf(context as Application).nextStartedActivity
        assertEquals(WidgetClickActivity::class.java.name, intent.component?.className)
        // Starts the activity the cell's intent names, so its screen renders under the compose
        // rule.
        Robolectric.buildActivity(WidgetClickActivity::class.java, intent).setup()
        // The event comes from the calendar query and may arrive late, hence the wait of up to 20
        // seconds.
        compose.waitUntil(20_000) { runCatching { compose.onNodeWithText("Guild meeting").assertExists() }.isSuccess }
        compose.onNodeWithText("Brew potion").assertExists()
        compose.onNodeWithText("Hall").assertExists()
        // The empty-day message must not show, since the day has both a task and an event.
        assertFalse(runCatching { compose.onNodeWithText("No items scheduled for this day.").assertExists() }.isSuccess)
    }

    /**
     * Returns the first TextView, in depth-first order, whose text equals text exactly, or null if
     * there is none.
     */
    private fun find(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }
}
