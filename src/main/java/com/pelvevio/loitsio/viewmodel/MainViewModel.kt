/*
 * Holds the app's main screen state in one MutableStateFlow and routes user actions either to
 * helper action objects or to its own methods. TaskActions, ConfigurationActions, CalendarActions,
 * DataActions and InventoryStoreActions all get that same _state, and some also get the shared
 * completion undo stack and the saveSettings callback. On creation it starts collectors for stored
 * settings, owned items, notes, completed and open tasks, and a one-minute ticker. Reward methods
 * (addXp, addGems, checkAchievements, updateChallengeProgress) change xp, gems, level or streak
 * and then call saveSettings. saveSettings writes nothing until persistedSettingsLoaded is true;
 * after writing, it redraws the widgets. Notes are handled here, with images of deleted notes kept
 * in memory so restoreNote can put them back.
 */
package com.pelvevio.loitsio.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import android.app.Application
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.pelvevio.loitsio.data.local.LoitsioDatabase
import com.pelvevio.loitsio.data.local.entities.NoteImageEntity
import com.pelvevio.loitsio.data.local.entities.TaskImageEntity
import com.pelvevio.loitsio.data.local.entities.TaskTimerEntity
import com.pelvevio.loitsio.data.preferences.SettingsDataStore
import com.pelvevio.loitsio.data.preferences.toSettingsData
import com.pelvevio.loitsio.data.repository.AndroidCalendarEventRepository
import com.pelvevio.loitsio.data.repository.RoomInventoryRepository
import com.pelvevio.loitsio.data.repository.RoomNoteRepository
import com.pelvevio.loitsio.data.repository.RoomTaskRepository
import com.pelvevio.loitsio.domain.achievement.AchievementEngine
import com.pelvevio.loitsio.domain.calendar.CalendarEventDateMapper
import com.pelvevio.loitsio.domain.chaos.ChaosEngine
import com.pelvevio.loitsio.domain.inventory.InventoryRepository
import com.pelvevio.loitsio.domain.inventory.ItemBuff
import com.pelvevio.loitsio.domain.inventory.ItemCategory
import com.pelvevio.loitsio.domain.model.ChaosState
import com.pelvevio.loitsio.domain.model.DailyChallengeEngine
import com.pelvevio.loitsio.domain.model.DailyChallengeType
import com.pelvevio.loitsio.domain.model.ExternalCalendarEvent
import com.pelvevio.loitsio.domain.model.Note
import com.pelvevio.loitsio.domain.model.Reminder
import com.pelvevio.loitsio.domain.model.Subtask
import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.domain.model.TaskRespawnMode
import com.pelvevio.loitsio.domain.progress.LevelEngine
import com.pelvevio.loitsio.domain.repository.CalendarEventRepository
import com.pelvevio.loitsio.domain.repository.NoteRepository
import com.pelvevio.loitsio.domain.repository.TaskRepository
import com.pelvevio.loitsio.domain.reward.RewardEngine
import com.pelvevio.loitsio.domain.streak.StreakEngine
import com.pelvevio.loitsio.domain.task.TaskSorter
import com.pelvevio.loitsio.domain.task.TaskValidator
import com.pelvevio.loitsio.platform.LoitsioWidgetManager
import com.pelvevio.loitsio.service.LoitsioNotificationHelper
import com.pelvevio.loitsio.service.LoitsioNotificationManager
import com.pelvevio.loitsio.service.TaskRespawnActivationWorker
import com.pelvevio.loitsio.util.DateFormatter
import com.pelvevio.loitsio.util.security.EncryptedTaskImageStore
import java.time.LocalDateTime
import java.util.UUID
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONException

/**
 * The default arguments build Room-backed repositories from
 * LoitsioDatabase.getInstance(application). When the task repository creates a respawned task,
 * onRespawnCreated schedules that task's activation worker and its reminder. Tests or other
 * callers can pass their own repositories instead.
 */
class MainViewModel(
    application: Application,
    val taskRepository: TaskRepository = RoomTaskRepository(
        LoitsioDatabase.getInstance(application).taskDao(),
        LoitsioDatabase.getInstance(application).taskTimerDao(),
        onRespawnCreated = { task ->
            TaskRespawnActivationWorker.schedule(application, task)
            LoitsioNotificationManager(application).scheduleTaskReminder(task)
        }
    ),
    val calendarEventRepository: CalendarEventRepository = AndroidCalendarEventRepository(application.contentResolver),
    private val inventoryRepository: InventoryRepository = RoomInventoryRepository(LoitsioDatabase.getInstance(application).inventoryDao()),
    internal val noteRepository: NoteRepository = RoomNoteRepository(LoitsioDatabase.getInstance(application).noteDao()),
) : AndroidViewModel(application) {

    // --- Core persistence ---
    val completedTasks: StateFlow<List<Task>> = taskRepository.completedTasks
    // Internal so the settings collector and the action classes can reach the same store that
    // saveSettings writes to.
    internal val settingsDataStore = SettingsDataStore.getInstance(application)

    // Used by the clipboard image import and handed to DataActions, which also gets
    // taskImageStore.
    private val taskImageDao = LoitsioDatabase.getInstance(application).taskImageDao()
    // Turns a content Uri into an encrypted stored file; addTaskFromClipboardImage records its
    // file name and mime type in taskImageDao.
    private val taskImageStore = EncryptedTaskImageStore(application)
    private val taskTimerDao = LoitsioDatabase.getInstance(application).taskTimerDao()
    // Written by saveNote and restoreNote and read by deleteNote. DataActions is given its own
    // noteImageDao() call rather than this field.
    internal val noteImageDao = LoitsioDatabase.getInstance(application).noteImageDao()

    // Thin wrappers over the timer DAO, used by the task screens to list, add, edit and remove the
    // named timers of one task.
    suspend fun loadTaskTimers(taskId: String) = taskTimerDao.forTask(taskId)
    // Each new timer gets a random UUID as its id, so adding the same name twice makes two timers.
    suspend fun addTaskTimer(taskId: String, name: String) = taskTimerDao.insert(
        TaskTimerEntity(UUID.randomUUID().toString(), taskId, name)
    )

    suspend fun updateTaskTimer(timer: TaskTimerEntity) = taskTimerDao.update(timer)
    suspend fun deleteTaskTimer(timerId: String) = taskTimerDao.delete(timerId)

    // Creates the task first, because the image row needs the new task id. If addTask returns
    // null, nothing is stored. If importUri returns null, the task stays but has no image. The new
    // row gets a fresh UUID and the current time in milliseconds.
    fun addTaskFromClipboardImage(uriString: String, title: String = "Pasted image task") {
        viewModelScope.launch {
            // Priority 1 with no due date, the same as importExternalEventAsTasks uses for a timed
            // event.
            val taskId = taskActions.addTask(title, 1, null) ?: return@launch
            val uri = Uri.parse(uriString)
            val stored = taskImageStore.importUri(uri) ?: return@launch
            taskImageDao.insert(
                TaskImageEntity(
                    UUID.randomUUID().toString(),
                    taskId,
                    stored.fileName,
                    stored.mimeType,
                    null,
                    null,
                    System.currentTimeMillis()
                )
            )
        }
    }

    private val noteDao = LoitsioDatabase.getInstance(application).noteDao()

    // Note id to the image rows that note had when deleteNote ran. restoreNote reads and removes
    // the entry, and saving a new note with that id drops it. It lives only in memory, so it is
    // lost when the view model is cleared.
    private val deletedNoteImages = mutableMapOf<String, List<NoteImageEntity>>()

    private val rewardEngine = RewardEngine()
    private val chaosEngine = ChaosEngine()
    private val achievementEngine = AchievementEngine()
    internal val levelEngine = LevelEngine()
    private val streakEngine = StreakEngine()
    private val dailyChallengeEngine = DailyChallengeEngine()
    // The sorter and the list mapper share rewardEngine with TaskActions, so sorting, display and
    // completion rewards all work from one engine instance.
    internal val taskSorter: TaskSorter = TaskSorter(rewardEngine)
    internal val taskListItemMapper: TaskListItemMapper = TaskListItemMapper(rewardEngine)
    private val taskValidator = TaskValidator()
    internal val notificationManager = LoitsioNotificationManager(application)

    // Internal and mutable so the collector classes and action objects can update it. Use update {
    // } for changes, so that concurrent edits of different fields are not lost.
    internal val _state = MutableStateFlow(MainState())
    val state: StateFlow<MainState> = _state.asStateFlow()

    // Written inside the settings collector and read by every saveSettings caller; snapshot state,
    // so the write is visible across threads and MainActivity's lock check observes it.
    internal var persistedSettingsLoaded by mutableStateOf(false)
    // Shared by reference with TaskActions, which pushes and pops completions, and with
    // DataActions.
    private val completionUndoStack = mutableListOf<CompletionUndo>()

    // The function references let TaskActions save settings, check achievements, count challenge
    // progress and read the scaled chaos state without holding this view model. The trailing
    // lambda redraws all widgets after task changes.
    private val taskActions = TaskActions(
        viewModelScope,
        _state,
        taskRepository,
        rewardEngine,
        streakEngine,
        levelEngine,
        taskValidator,
        notificationManager,
        completionUndoStack,
        ::saveSettings,
        ::checkAchievements,
        ::updateChallengeProgress,
        ::currentChaosState,
    ) {
        viewModelScope.launch { LoitsioWidgetManager.updateAll(application) }
    }

    // Gets updateChaosLevel so chaos setting changes show at once, and a repository refresh for
    // settings that change how tasks are computed.
    private val configurationActions = ConfigurationActions(
        _state,
        ::saveSettings,
        ::updateChaosLevel,
        { taskRepository.refresh() },
    ) {
        viewModelScope.launch { LoitsioWidgetManager.updateAll(application) }
    }

    private val calendarActions = CalendarActions(viewModelScope, _state, calendarEventRepository) {
        viewModelScope.launch { LoitsioWidgetManager.updateAll(application) }
    }

    // Backup, import and reset work here. They need the repositories, the settings store, the
    // image tables and the undo stack, because a restore replaces all of them.
    private val dataActions = DataActions(
        viewModelScope,
        _state,
        taskRepository,
        noteRepository,
        inventoryRepository,
        settingsDataStore,
        levelEngine,
        completionUndoStack,
        taskImageDao,
        LoitsioDatabase.getInstance(application).noteImageDao(),
        taskImageStore,
        ::saveSettings,
    )

    // The completed tasks are read through a lambda, so each purchase sees the list as it is at
    // call time, not as it was at construction.
    private val inventoryStoreActions = InventoryStoreActions(
        viewModelScope,
        _state,
        inventoryRepository,
        achievementEngine,
        { taskRepository.completedTasks.value },
        ::saveSettings,
    )

    // Each collector runs in its own coroutine on viewModelScope, so they all stop when the view
    // model is cleared. The ticker starts last and runs once right away.
    init {
        // Load persisted settings on startup
        viewModelScope.launch {
            // This collector loads the stored settings into _state and sets
            // persistedSettingsLoaded. Until it does, saveSettings writes nothing.
            settingsDataStore.settingsFlow.collect(SettingsCollector(this@MainViewModel))
        }

        viewModelScope.launch {
            // The inventory table's ownership and equip flags are the source of the owned items.
            inventoryRepository.getOwnedItems().collect(OwnedItemsCollector(this@MainViewModel))
        }

        // A one-time fetch so notes appear before the first emission of the observing collector
        // below.
        loadNotes()
        viewModelScope.launch {
            noteDao.observeAllNotes().collect(NotesCollector(this@MainViewModel))
        }

        // A completion reaches the completed list only once Room has written it, after the check
        // that completeTask starts, so achievements are checked again when the list changes.
        viewModelScope.launch {
            // Skipped until settings have loaded, so no check runs against the default MainState,
            // which has no stored unlocked ids or level yet.
            taskRepository.completedTasks.collect { if (persistedSettingsLoaded) checkAchievements() }
        }

        // Keep the chaos level in sync with task changes
        viewModelScope.launch {
            taskRepository.tasks.collect {
                // Every task list change re-derives the chaos value shown by the visuals, for
                // example when a task becomes overdue or is completed.
                updateChaosLevel()
            }
        }

        viewModelScope.launch {
            // distinctUntilChanged keeps unrelated state updates, including the one the collector
            // makes itself, from re-sorting and re-mapping every task.
            // Task list changes and search query changes both rebuild the sorted, mapped items.
            combine(taskRepository.tasks, SearchQueryFlow(_state).distinctUntilChanged(), TaskQueryPairing())
                .collect(FilteredTasksCollector(this@MainViewModel))
        }

        // The first-run starter tasks are added once, when the task list is empty.
        viewModelScope.launch {
            taskRepository.tasks.collect(StarterTasksSeeder(this@MainViewModel))
        }

        // Start the 1-minute ticker that removes expired tasks and refreshes time of day and weather
        startTicker()
    }

    // Loops until viewModelScope is cancelled. Expired tasks are deleted before refresh, so the
    // refreshed lists already leave them out.
    private fun startTicker() {
        viewModelScope.launch {
            while (true) {
                checkExpiredTasks()
                // Let repository recalculate
                taskRepository.refresh()
                // Refresh current local time and weather
                updateWeatherAndTime()
                // The delay comes after the work, so the first pass runs right away and each later
                // pass starts one minute after the previous one finished.
                delay(1.minutes)
            }
        }
    }

    // The time of day follows the local clock hour: 5–9 Morning, 10–17 Day, 18–20 Sunset, and 21–4
    // Night. For example, 04:30 is Night and 18:00 is Sunset.
    private fun updateWeatherAndTime() {
        val now = LocalDateTime.now()
        val hour = now.hour
        // Time of day calculation
        val timeOfDay = when (hour) {
            in 5..9 -> TimeOfDay.Morning
            in 10..17 -> TimeOfDay.Day
            in 18..20 -> TimeOfDay.Sunset
            else -> TimeOfDay.Night
        }
        // Weather seed based on the current 30-min window (so conditions don't change every minute)
        val seedTime = System.currentTimeMillis() / (1000 * 60 * 30) // round to 30 mins
        // A fixed seed makes nextInt repeat the same first value, so the result changes only when
        // the window changes.
        val random = Random(seedTime)
        val weatherValue = random.nextInt(100)
        // Out of 100 values, 0–4 give precipitation, 5–11 give Mist and 12–99 give Clear. For
        // example, a value of 3 at hour 12 gives Snow, and the same value at hour 8 gives Rain.
        val weather = when {
            weatherValue < 5 -> if (hour in 11..14 || hour in 0 until 5) Weather.Snow else Weather.Rain
            weatherValue < 12 -> Weather.Mist
            else -> Weather.Clear
        }
        _state.update { it.copy(timeOfDay = timeOfDay, weather = weather) }
    }

    // Works from a snapshot of the open tasks. A task expires only when expiresAt is strictly
    // earlier than now; tasks with a null expiresAt never expire.
    private fun checkExpiredTasks() {
        val now = System.currentTimeMillis()
        val activeTasks = taskRepository.tasks.value
        val expiredTasks = activeTasks.filter { it.expiresAt != null && it.expiresAt < now }
        if (expiredTasks.isNotEmpty()) {
            expiredTasks.forEach { taskRepository.deleteTask(it.id) }
        }
    }

    // Gives 0 while chaos is off. Otherwise it passes the intensity-scaled and doubler-adjusted
    // state from currentChaosState to the engine's visual mapping.
    internal fun updateChaosLevel() {
        val now = System.currentTimeMillis()
        val chaosLevel = if (_state.value.isChaosEnabled) {
            chaosEngine.visualIntensity(currentChaosState(now))
        } else {
            0f
        }
        _state.update { it.copy(chaos = chaosLevel) }
    }

    fun setTab(tab: MainTab) {
        _state.update { it.copy(selectedTab = tab) }
    }

    // The task list rebuilds through the combine in init, since the search query flow passes only
    // changed values.
    fun setSearchQuery(query: String) {
        _state.update { it.copy(searchQuery = query) }
    }

    // --- Task actions ---

    fun completeTask(taskId: String, position: Offset) {
        // The position is passed on to TaskActions. toggleTaskStatus uses Offset.Zero when no
        // touch point is known.
        taskActions.completeTask(taskId, position)
    }

    fun undoLastCompletion() {
        taskActions.undoLastCompletion()
    }

    fun addTask(
        title: String,
        priority: Int,
        dueDate: Long?,
        expiresAt: Long? = null,
        description: String = "",
        category: String = "General",
        subtaskTitles: List<String>? = null,
        reminders: List<Reminder> = emptyList(),
        reminderOffsetMillis: Long? = null,
        isAlarmEnabled: Boolean = false,
        respawn: Boolean = false,
        respawnMode: TaskRespawnMode = TaskRespawnMode.IMMEDIATE,
        respawnIntervalDays: Int = 1
    ): String? {
        // Returns the new task's id, or null when TaskActions does not add the task. Callers such
        // as addTaskFromClipboardImage rely on that null.
        return taskActions.addTask(
            title, priority, dueDate, expiresAt, description, category, subtaskTitles, reminders,
            reminderOffsetMillis, isAlarmEnabled, respawn, respawnMode, respawnIntervalDays
        )
    }

    fun addQuickTask() {
        taskActions.addQuickTask()
    }

    fun repeatCompletedTask(task: Task) {
        taskActions.repeatCompletedTask(task)
    }

    fun cloneTask(task: Task) {
        taskActions.cloneTask(task)
    }

    fun toggleSubtask(taskId: String, subtaskIndex: Int, completed: Boolean) {
        taskActions.toggleSubtask(taskId, subtaskIndex, completed)
    }

    fun updateSubtaskTitle(taskId: String, subtaskIndex: Int, title: String) {
        taskActions.updateSubtaskTitle(taskId, subtaskIndex, title)
    }

    fun addSubtask(taskId: String) {
        taskActions.addSubtask(taskId)
    }

    fun removeSubtask(taskId: String, subtaskIndex: Int) {
        taskActions.removeSubtask(taskId, subtaskIndex)
    }

    fun updateTaskDetails(
        taskId: String,
        title: String,
        description: String,
        priority: Int,
        dueDate: Long?,
        category: String,
        expiresAt: Long?,
        reminders: List<Reminder>,
        reminderOffsetMillis: Long?,
        isAlarmEnabled: Boolean,
        respawn: Boolean,
        respawnMode: TaskRespawnMode,
        respawnIntervalDays: Int
    ) {
        taskActions.updateTaskDetails(
            taskId, title, description, priority, dueDate, category, expiresAt, reminders,
            reminderOffsetMillis, isAlarmEnabled, respawn, respawnMode, respawnIntervalDays
        )
    }

    fun deleteTask(taskId: String) {
        taskActions.deleteTask(taskId)
    }

    /** Edits an open task's title, description and due date, keeping its other details. */
    fun editTask(taskId: String, title: String, description: String, dueDate: Long?) {
        // Only open tasks are looked up here, so an id from the completed list is ignored without
        // any change.
        val t = taskRepository.tasks.value.firstOrNull { it.id == taskId } ?: return
        updateTaskDetails(
            taskId, title, description, t.priority, dueDate, t.category, t.expiresAt, t.reminders,
            t.reminderOffsetMillis, t.isAlarmEnabled, t.respawn, t.respawnMode, t.respawnIntervalDays
        )
    }

    /** Takes the task off the calendar by clearing its due date. */
    fun removeTaskFromCalendar(task: Task) = editTask(task.id, task.title, task.description, null)

    /** Completes an open task, or reopens a completed one; onHaptic gets a vibration length. */
    fun toggleTaskStatus(taskId: String, onHaptic: (Long) -> Unit = {}) {
        // An id among the open tasks is completed; any other id is passed to reopenTask. The 40 ms
        // haptic fires in both cases.
        if (taskRepository.tasks.value.any { it.id == taskId }) completeTask(taskId, Offset.Zero) else taskActions.reopenTask(taskId)
        onHaptic(40)
    }

    fun completeSelectedTasks() {
        taskActions.completeSelectedTasks()
    }

    // Reads the current grant state of both calendar permissions and stores it. Call it again
    // after the user answers a permission prompt.
    fun refreshPermissions() {
        val hasReadPermission = androidx.core.content.ContextCompat.checkSelfPermission(
            getApplication<Application>(),
            android.Manifest.permission.READ_CALENDAR
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        val hasWritePermission = androidx.core.content.ContextCompat.checkSelfPermission(
            getApplication<Application>(),
            android.Manifest.permission.WRITE_CALENDAR
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        setCalendarPermissionGranted(hasReadPermission)
        setCalendarWritePermissionGranted(hasWritePermission)
    }

    fun toggleSelectionMode() {
        // Leaving selection mode keeps selectedTaskIds; clearSelection empties them.
        _state.update { it.copy(isSelectionMode = !it.isSelectionMode) }
    }

    fun selectTask(taskId: String) {
        // A set, so selecting twice or deselecting an id that is not selected changes nothing.
        _state.update { it.copy(selectedTaskIds = it.selectedTaskIds + taskId) }
    }

    fun deselectTask(taskId: String) {
        _state.update { it.copy(selectedTaskIds = it.selectedTaskIds - taskId) }
    }

    fun clearSelection() {
        _state.update { it.copy(selectedTaskIds = emptySet()) }
    }

    fun toggleTaskSelection(taskId: String) {
        if (taskId in _state.value.selectedTaskIds) deselectTask(taskId) else selectTask(taskId)
    }

    // --- Calendar ---

    fun setCalendarPermissionGranted(granted: Boolean) {
        calendarActions.setCalendarPermissionGranted(granted)
    }

    fun setCalendarWritePermissionGranted(granted: Boolean) {
        calendarActions.setCalendarWritePermissionGranted(granted)
    }

    fun refreshCalendar() {
        calendarActions.refreshCalendar()
    }

    fun loadExternalCalendarEvents(start: Long, end: Long) {
        calendarActions.loadExternalCalendarEvents(start, end)
    }

    fun updateCalendarEvent(title: String, desc: String, loc: String) {
        calendarActions.updateCalendarEvent(title, desc, loc)
    }

    fun showEditCalendarEvent(event: ExternalCalendarEvent) {
        calendarActions.showEditCalendarEvent(event)
    }

    fun hideEditCalendarEvent() {
        calendarActions.hideEditCalendarEvent()
    }

    /** Adds the device event as a task due when it starts (an all-day event: its first day). */
    fun importExternalEventAsTasks(event: ExternalCalendarEvent) {
        // For an all-day event, the first date from CalendarEventDateMapper is turned into epoch
        // millis. A timed event uses its start time directly.
        val due = if (event.allDay) DateFormatter.toEpochMillis(CalendarEventDateMapper.datesForEvent(event).first()) else event.startMillis
        // Priority 1 and the "Calendar" category. The returned id is ignored, so a refused title
        // just adds nothing.
        addTask(event.title, 1, due, description = event.description, category = "Calendar")
    }

    // --- Settings ---

    fun toggleSound(enabled: Boolean) {
        configurationActions.toggleSound(enabled)
    }

    fun toggleVibration(enabled: Boolean) {
        configurationActions.toggleVibration(enabled)
    }

    fun setHapticIntensity(intensity: Float) {
        configurationActions.setHapticIntensity(intensity)
    }

    fun toggleHapticNavigation(enabled: Boolean) {
        configurationActions.toggleHapticNavigation(enabled)
    }

    fun toggleHapticTasks(enabled: Boolean) {
        configurationActions.toggleHapticTasks(enabled)
    }

    fun toggleHapticUI(enabled: Boolean) {
        configurationActions.toggleHapticUI(enabled)
    }

    fun toggleHapticCelebrations(enabled: Boolean) {
        configurationActions.toggleHapticCelebrations(enabled)
    }

    fun setAdventurerGender(gender: AdventurerGender) {
        configurationActions.setAdventurerGender(gender)
    }

    fun toggleAnimations(enabled: Boolean) {
        configurationActions.toggleAnimations(enabled)
    }

    fun setThemeMode(mode: ThemeMode) {
        configurationActions.setThemeMode(mode)
    }

    fun toggleChaos(enabled: Boolean) {
        configurationActions.toggleChaos(enabled)
    }

    fun setChaosIntensity(intensity: Float) {
        configurationActions.setChaosIntensity(intensity)
    }

    fun toggleChaosVisuals(enabled: Boolean) {
        configurationActions.toggleChaosVisuals(enabled)
    }

    fun toggleChaosRewardScaling(enabled: Boolean) {
        configurationActions.toggleChaosRewardScaling(enabled)
    }

    fun setGlobalGlowIntensity(intensity: Float) {
        configurationActions.setGlobalGlowIntensity(intensity)
    }

    fun setFirstDayOfWeek(day: Int) {
        configurationActions.setFirstDayOfWeek(day)
    }

    fun adjustTaskTitleTextSize(delta: Int) {
        configurationActions.adjustTaskTitleTextSize(delta)
    }

    fun adjustTaskXPTextSize(delta: Int) {
        configurationActions.adjustTaskXPTextSize(delta)
    }

    fun adjustTaskDueTextSize(delta: Int) {
        configurationActions.adjustTaskDueTextSize(delta)
    }

    fun adjustDefaultSubtasksCount(delta: Int) {
        configurationActions.adjustDefaultSubtasksCount(delta)
    }

    fun selectBackground(res: Int) {
        configurationActions.selectBackground(res)
    }

    fun selectBackgroundColor(color: Color?) {
        configurationActions.selectBackgroundColor(color)
    }

    fun setBackgroundBrightness(brightness: Float) {
        configurationActions.setBackgroundBrightness(brightness)
    }

    fun setBackgroundFitMode(mode: BackgroundFitMode) {
        configurationActions.setBackgroundFitMode(mode)
    }

    fun toggleTaskBackgroundOverlay(enabled: Boolean) {
        configurationActions.toggleTaskBackgroundOverlay(enabled)
    }

    fun toggleStoreBackgroundOverlay(enabled: Boolean) {
        configurationActions.toggleStoreBackgroundOverlay(enabled)
    }

    fun setTaskColumnCount(count: Int) {
        configurationActions.setTaskColumnCount(count)
    }

    fun toggleTaskReminders(enabled: Boolean) {
        configurationActions.toggleTaskReminders(enabled)
    }

    fun toggleDailyQuestReminders(enabled: Boolean) {
        configurationActions.toggleDailyQuestReminders(enabled)
    }

    fun setDailyQuestReminderTime(time: String) {
        configurationActions.setDailyQuestReminderTime(time)
    }

    fun toggleStreakProtectionReminders(enabled: Boolean) {
        configurationActions.toggleStreakProtectionReminders(enabled)
    }

    fun setStreakProtectionReminderTime(time: String) {
        configurationActions.setStreakProtectionReminderTime(time)
    }

    fun setHasShownSplash(shown: Boolean) {
        configurationActions.setHasShownSplash(shown)
    }

    fun toggleTaskGridAddButton(visible: Boolean) {
        configurationActions.toggleTaskGridAddButton(visible)
    }

    fun toggleWidgetGrid(enabled: Boolean) {
        configurationActions.toggleWidgetGrid(enabled)
    }

    fun setWidgetOpacity(opacity: Float) {
        configurationActions.setWidgetOpacity(opacity)
    }

    fun setWidgetDisplayMode(mode: WidgetDisplayMode) {
        configurationActions.setWidgetDisplayMode(mode)
    }

    fun toggleTaskIdol(enabled: Boolean) {
        configurationActions.toggleTaskIdol(enabled)
    }

    fun setTaskIdolMainSize(size: Int) {
        configurationActions.setTaskIdolMainSize(size)
    }

    fun setTaskIdolExpandedSize(size: Int) {
        configurationActions.setTaskIdolExpandedSize(size)
    }

    fun setClipboardHistoryLimit(limit: Int) {
        configurationActions.setClipboardHistoryLimit(limit)
    }

    fun setTaskIdolBubbleIntervalMinutes(minutes: Int) {
        configurationActions.setTaskIdolBubbleIntervalMinutes(minutes)
    }

    fun toggleBiometricLock(enabled: Boolean) {
        configurationActions.toggleBiometricLock(enabled)
    }

    // Passes on a JSONException from DataActions, so callers must catch it when writing a backup.
    @Throws(JSONException::class)
    fun buildBackupJson(): String = dataActions.buildBackupJson()

    fun importBackupJson(json: String) {
        dataActions.importBackupJson(json)
    }

    fun resetAllSettingsToDefaults() {
        dataActions.resetAllSettingsToDefaults()
    }

    // --- Store / Inventory ---

    fun purchaseItem(itemId: String) {
        inventoryStoreActions.purchaseItem(itemId)
    }

    fun equipItem(itemId: String) {
        inventoryStoreActions.equipItem(itemId)
    }

    fun unequipItem(itemId: String) {
        inventoryStoreActions.unequipItem(itemId)
    }

    fun addXp(amount: Int) {
        // Zero and negative amounts are ignored. Only addGems and adjustLevel can lower values.
        if (amount <= 0) return
        var rawXp = amount.toFloat()
        
        // Utility item buff scaling
        val equippedUtility = state.value.getEquippedItem(ItemCategory.UTILITY)
        // Only the equipped utility item counts. For example, 10 XP with an XpBoost of 1.5 or with
        // a ChaosDoubler becomes 15, and 7 becomes 10.5, which rounds to 11.
        when (val buff = equippedUtility?.buff) {
            is ItemBuff.XpBoost -> {
                rawXp *= buff.multiplier
            }
            is ItemBuff.ChaosDoubler -> {
                rawXp *= 1.5f
            }
            else -> Unit
        }
        val finalXp = rawXp.roundToInt()
        // The level-up test compares against the level before this update, so only a gain that
        // crosses a level threshold shows the level-up.
        val newXp = (_state.value.xp + finalXp).coerceAtLeast(0)
        val newLevel = levelEngine.levelForXp(newXp)
        val leveledUp = newLevel > _state.value.level
        
        _state.update {
            it.copy(
                xp = newXp,
                level = newLevel,
                levelProgress = levelEngine.progressForXp(newXp),
                isLevelUpVisible = leveledUp,
                leveledUpTo = if (leveledUp) newLevel else it.leveledUpTo,
                shakeIntensity = if (leveledUp) 12f else 0f
            )
        }
        if (leveledUp) {
            // Ends the 12f shake after 300 ms even if the screen never clears it.
            viewModelScope.launch {
                delay(300.milliseconds)
                _state.update { it.copy(shakeIntensity = 0f) }
            }
        }
        saveSettings()
    }

    fun addGems(amount: Int) {
        // Negative amounts spend gems, but the total never drops below 0. For example, 5 gems plus
        // −8 leaves 0.
        if (amount == 0) return
        _state.update {
            it.copy(
                gems = (it.gems + amount).coerceAtLeast(0)
            )
        }
        saveSettings()
    }

    fun recordFocusMinutes(minutes: Int) {
        // Minutes are not checked, so a negative value lowers the total and is also passed to
        // challenge progress.
        _state.update { it.copy(totalFocusMinutes = it.totalFocusMinutes + minutes) }
        updateChallengeProgress(DailyChallengeType.FOCUS_MINUTES, minutes)
        saveSettings()
        // Focus minutes unlock the focus achievements.
        checkAchievements()
    }

    fun incrementLevel() {
        adjustLevel(1)
    }

    fun adjustLevel(delta: Int) {
        if (delta == 0) return
        // The level never goes below 1. XP is set to 100 below the level engine's threshold for
        // the next level, floored at 0. For example, if xpForLevel(4) were 600, moving to level 3
        // would set xp to 500.
        val newLevel = (_state.value.level + delta).coerceAtLeast(1)
        val normalizedXp = (levelEngine.xpForLevel(newLevel + 1) - 100).coerceAtLeast(0)
        _state.update {
            it.copy(
                level = newLevel,
                xp = normalizedXp,
                levelProgress = levelEngine.progressForXp(normalizedXp)
            )
        }
        saveSettings()
    }

    fun clearAllTasks() {
        viewModelScope.launch {
            // Replaces the stored open tasks with an empty list. No undo entry is recorded here.
            taskRepository.replaceAllTasks(emptyList())
        }
    }

    // Runs in a coroutine so it can pause for the shake reset. It evaluates against one snapshot
    // of the completed tasks and state, so it can be called from many places.
    internal fun checkAchievements() {
        viewModelScope.launch {
            val completedTasks = taskRepository.completedTasks.value
            val currentState = _state.value

            val evaluatedAchievements = achievementEngine.evaluate(
                completedTasks,
                currentState.level,
                currentState.streak,
                currentState.maxBatchCount,
                currentState.questWizardUses,
                currentState.cleanSlateCount,
                currentState.totalFocusMinutes,
                currentState.notes.size
            )

            // An achievement counts as new only if it is unlocked now and its id was not in the
            // snapshot's unlocked set. This prevents paying for the same achievement twice.
            val newlyUnlocked = evaluatedAchievements.filter {
                it.unlocked && !currentState.unlockedAchievementIds.contains(it.id)
            }

            if (newlyUnlocked.isNotEmpty()) {
                var totalAwardedXp = 0
                var totalAwardedGems = 0
                val updatedUnlockedIds = currentState.unlockedAchievementIds.toMutableSet()

                // Rewards are summed across all new achievements. For example, a 50 XP/10 gem
                // achievement and a 20 XP/0 gem one give +70 XP and +10 gems in a single update.
                newlyUnlocked.forEach { achievement ->
                    totalAwardedXp += achievement.xpReward
                    totalAwardedGems += achievement.gemsReward
                    updatedUnlockedIds.add(achievement.id)
                }

                // The sums are added to the latest state inside update. Level and progress are
                // recomputed from the new XP.
                _state.update { state ->
                    val newXp = state.xp + totalAwardedXp
                    val newGems = state.gems + totalAwardedGems
                    val newLevel = levelEngine.levelForXp(newXp)
                    val newProgress = levelEngine.progressForXp(newXp)

                    // Only the last new achievement is set as the notification when several unlock
                    // at once.
                    state.copy(
                        xp = newXp,
                        gems = newGems,
                        level = newLevel,
                        levelProgress = newProgress,
                        unlockedAchievementIds = updatedUnlockedIds,
                        newlyUnlockedAchievement = newlyUnlocked.last(),
                        shakeIntensity = if (totalAwardedXp > 0) 10f else state.shakeIntensity
                    )
                }
                saveSettings()

                // Stop the shake shortly after an XP reward
                if (totalAwardedXp > 0) {
                    // The delay runs in this same coroutine after the save, so the shake ends 300
                    // ms after the reward is applied.
                    delay(300.milliseconds)
                    _state.update { it.copy(shakeIntensity = 0f) }
                }
            }
        }
    }

    fun clearAchievementNotification() {
        _state.update { it.copy(newlyUnlockedAchievement = null) }
    }

    fun clearFloatingXP() {
        _state.update { it.copy(floatingXPAmount = null, floatingXPPosition = null) }
    }

    fun clearFloatingGem() {
        _state.update { it.copy(floatingGemAmount = null, floatingGemPosition = null) }
    }

    fun clearLevelUp() {
        _state.update { it.copy(isLevelUpVisible = false) }
    }

    fun clearStreak() {
        _state.update { it.copy(isStreakVisible = false) }
    }

    fun clearExplosion() {
        _state.update { it.copy(explosionPosition = null, activeExplosionId = null) }
    }

    fun showAddTaskDialog(visible: Boolean) {
        // A refused title's message belongs to that attempt, not to the next time the dialog opens.
        _state.update { it.copy(isAddTaskVisible = visible, taskInputError = null) }
    }

    fun showQuestWizard(visible: Boolean) {
        _state.update { it.copy(isQuestWizardVisible = visible, taskInputError = null) }
    }

    fun toggleSettings(visible: Boolean) {
        _state.update { it.copy(isSettingsVisible = visible) }
    }

    fun showTaskDetail(taskId: String) {
        _state.update { it.copy(isTaskDetailVisible = true, selectedTaskId = taskId) }
    }

    fun hideTaskDetail() {
        // A refused title's message belongs to that attempt, not to the next task's details.
        _state.update { it.copy(isTaskDetailVisible = false, selectedTaskId = null, taskInputError = null) }
    }

    fun clearImportExportMessage() {
        _state.update { it.copy(importExportMessage = null) }
    }

    fun handleNotificationNavigation(screen: String?, taskId: String?) {
        // A null screen or an unknown key does nothing. The task detail route also needs a
        // non-null taskId.
        screen?.let { key ->
            when (key) {
                LoitsioNotificationHelper.SCREEN_TASK_DETAIL -> if (taskId != null) {
                    setTab(MainTab.Tasks)
                    showTaskDetail(taskId)
                }
                LoitsioNotificationHelper.SCREEN_QUEST_WIZARD -> {
                    setTab(MainTab.Home)
                    showQuestWizard(true)
                }
                LoitsioNotificationHelper.SCREEN_RUNE_BLOCKS -> setTab(MainTab.Games)
                LoitsioNotificationHelper.SCREEN_FOCUS -> setTab(MainTab.Focus)
                LoitsioNotificationHelper.SCREEN_STATS -> setTab(MainTab.Stats)
            }
        }
    }

    // Returning before the stored settings load keeps the default MainState from overwriting them.
    internal fun saveSettings() {
        if (!persistedSettingsLoaded) return
        viewModelScope.launch {
            // The state is read when the coroutine runs, not when saveSettings was called, so
            // several quick calls write the latest state.
            settingsDataStore.saveSettings(_state.value.toSettingsData())
            // The widgets read the stored settings, so they redraw once the write has landed.
            LoitsioWidgetManager.updateAll(getApplication<Application>())
        }
    }

    // Returns an empty ChaosState while chaos is off. Otherwise it scales the engine's counts by
    // chaosIntensity. For example, with 3 overdue tasks, 10 overdue days, an intensity of 0.5 and
    // a doubler, the count is 1.5 truncated to 1, and the days are 10 × 0.5 × 2 = 10.
    internal fun currentChaosState(now: Long): ChaosState {
        val userState = _state.value
        if (!userState.isChaosEnabled) {
            return ChaosState()
        }

        val baseChaos = chaosEngine.calculateChaosState(taskRepository.tasks.value, now)
        
        // An equipped chaos doubler doubles the overdue days
        val equippedUtility = userState.getEquippedItem(ItemCategory.UTILITY)
        val doubleFactor = if (equippedUtility?.buff is ItemBuff.ChaosDoubler) 2.0 else 1.0
        
        return ChaosState(
            overdueTaskCount = (baseChaos.overdueTaskCount * userState.chaosIntensity).toInt(),
            totalOverdueDays = baseChaos.totalOverdueDays * userState.chaosIntensity * doubleFactor
        )
    }

    // DailyChallengeEngine decides from the last generation time whether a new set is due. A new
    // set replaces the old list and its progress completely.
    internal fun generateDailyChallengesIfNecessary() {
        val current = _state.value
        if (dailyChallengeEngine.shouldGenerate(current.lastChallengesGeneratedAt)) {
            val newChallenges = dailyChallengeEngine.generate()
            _state.update {
                it.copy(
                    dailyChallenges = newChallenges,
                    lastChallengesGeneratedAt = System.currentTimeMillis()
                )
            }
            saveSettings()
        }
    }

    // A challenge counts as newly completed only if it was not completed in the list from before
    // this update. This makes the gem reward pay once per challenge.
    internal fun updateChallengeProgress(type: DailyChallengeType, amount: Int = 1) {
        val currentChallenges = _state.value.dailyChallenges
        // Nothing happens when no challenges exist or all are already done, so further progress
        // after the bonus cannot grant it again.
        if (currentChallenges.isEmpty()) return
        
        // Skip if all are already completed
        if (currentChallenges.all { it.isCompleted }) return

        val updatedChallenges = dailyChallengeEngine.updateProgress(currentChallenges, type, amount)
        
        // Find newly completed challenges to grant gems
        val newlyCompleted = updatedChallenges.filter { it.isCompleted }
            .filter { challenge ->
                val original = currentChallenges.find { it.id == challenge.id }
                original?.isCompleted == false
            }

        if (newlyCompleted.isNotEmpty()) {
            val earnedGems = newlyCompleted.sumOf { it.gemReward }
            // For example, if a 15-gem challenge finishes the set, the player gets 15 gems, then
            // the 25-gem bonus and a streak increase of 1.
            addGems(earnedGems)
            
            // Bonus for completing all challenges
            if (updatedChallenges.all { it.isCompleted }) {
                addGems(25)
                _state.update {
                    it.copy(
                        streak = it.streak + 1,
                        isStreakVisible = true,
                        newStreakValue = it.streak + 1
                    )
                }
            }
        }

        // The new challenge list is stored after the gem grants, and saveSettings is called again
        // so the stored settings include it.
        _state.update { it.copy(dailyChallenges = updatedChallenges) }
        saveSettings()
    }

    // Replaces the notes in state with a one-time repository fetch. saveNote, deleteNote and
    // restoreNote call it after their writes finish.
    fun loadNotes() {
        viewModelScope.launch {
            val fetchedNotes = noteRepository.getAllNotes()
            _state.update { it.copy(notes = fetchedNotes) }
        }
    }

    // --- Note actions ---

    fun showAddNoteDialog(visible: Boolean) {
        _state.update {
            it.copy(
                isAddNoteVisible = visible,
                editingNote = if (visible) Note(UUID.randomUUID().toString(), "", "", System.currentTimeMillis()) else null
            )
        }
    }

    fun showEditNoteDialog(noteId: String) {
        // If the id is not in state, editingNote becomes null and the dialog opens empty, so
        // saving creates a new note.
        val note = _state.value.notes.find { it.id == noteId }
        _state.update { it.copy(isAddNoteVisible = true, editingNote = note) }
    }

    fun createNewNoteLinkedToTask(taskId: String) {
        _state.update {
            it.copy(
                isAddNoteVisible = true,
                editingNote = Note(UUID.randomUUID().toString(), "", "", System.currentTimeMillis(), linkedTaskId = taskId)
            )
        }
    }

    fun saveNote(title: String, contentBlocks: List<String>, linkedTaskId: String?, noteId: String? = null, images: List<NoteImageEntity> = emptyList()) {
        // An empty block list becomes one empty block, and content mirrors the first block. For
        // example, ["a", "b"] stores content "a".
        val normalizedContentBlocks = contentBlocks.ifEmpty { listOf("") }
        val currentState = _state.value
        val noteToSave = if (currentState.editingNote != null) {
            // An edited note keeps its id and creation time. Only a blank id is replaced, by
            // noteId or a new UUID.
            currentState.editingNote.copy(
                id = currentState.editingNote.id.ifBlank { noteId ?: UUID.randomUUID().toString() },
                title = title,
                contentBlocks = normalizedContentBlocks,
                content = normalizedContentBlocks.firstOrNull().orEmpty(),
                linkedTaskId = linkedTaskId
            )
        } else {
            Note(
                id = noteId ?: UUID.randomUUID().toString(),
                title = title,
                content = normalizedContentBlocks.firstOrNull().orEmpty(),
                createdAt = System.currentTimeMillis(),
                linkedTaskId = linkedTaskId,
                contentBlocks = normalizedContentBlocks
            )
        }
        // Uses the state snapshot taken above, so reopening the dialog during the save does not
        // change which note or images are written.
        viewModelScope.launch {
            noteRepository.saveNote(noteToSave)
            if (currentState.editingNote == null) {
                // Images are inserted only when no note was being edited at call time. Each image
                // row is pointed at the saved note's id.
                images.forEach { image -> noteImageDao.insert(image.copy(noteId = noteToSave.id)) }
                deletedNoteImages.remove(noteToSave.id)
            }
            loadNotes()
        }
        // The dialog closes right away, before the repository write finishes.
        _state.update { it.copy(isAddNoteVisible = false, editingNote = null) }
    }

    fun deleteNote(noteId: String) {
        viewModelScope.launch {
            // The image rows are read before the note is deleted, so restoreNote can insert them
            // again.
            deletedNoteImages[noteId] = noteImageDao.forNote(noteId)
            noteRepository.deleteNote(noteId)
            loadNotes() // Refresh state
        }
    }

    fun getNotesForTask(taskId: String): List<Note> {
        // Filters the notes already in state; nothing is read from the database here.
        return _state.value.notes.filter { it.linkedTaskId == taskId }
    }

    fun addDefaultTasks() {
        // Each call goes through addTask, so each title passes the same checks as a user's task.
        // The returned ids are ignored.
        addTask(title = "Welcome to Loitsio", priority = 1, dueDate = null)
        addTask(title = "Tap settings to customize", priority = 2, dueDate = null)
        addTask(title = "Swipe checked tasks to complete", priority = 3, dueDate = System.currentTimeMillis() + 24 * 60 * 60 * 1000L)
    }

    fun restoreNote(note: Note) {
        viewModelScope.launch {
            noteRepository.saveNote(note)
            // Removing the entry while reinserting means a second restore of the same note does
            // not insert the images twice.
            deletedNoteImages.remove(note.id)?.forEach { image -> noteImageDao.insert(image) }
            loadNotes()
        }
    }


    fun addStarterSampleTasks() {
        addDefaultTasks()
    }

    // At most count tasks are made, fewer if sampleTaskSeeds is shorter. They go straight to the
    // repository, bypassing TaskActions and its validator, and refresh runs once at the end.
    fun addSampleTasks(count: Int = 50) {
        val now = System.currentTimeMillis()
        val tasksToCreate = sampleTaskSeeds.take(count).mapIndexed { index, seed ->
            val dueDate = when (index % 10) {
                // Only indexes divisible by 10 reach this branch, and each of them gives index % 5
                // = 0. So every such task is due one day in the past, for example at index 0, 10
                // or 20.
                0 -> now - ((index % 5) + 1) * 24 * 60 * 60 * 1000L
                // The other remainders spread the due dates from 3 hours to 30 days ahead.
                // Remainder 9 has no due date.
                1 -> now + 3 * 60 * 60 * 1000L
                2 -> now + 12 * 60 * 60 * 1000L
                3 -> now + 24 * 60 * 60 * 1000L
                4 -> now + 2 * 24 * 60 * 60 * 1000L
                5 -> now + 4 * 24 * 60 * 60 * 1000L
                6 -> now + 7 * 24 * 60 * 60 * 1000L
                7 -> now + 14 * 24 * 60 * 60 * 1000L
                8 -> now + 30 * 24 * 60 * 60 * 1000L
                else -> null
            }
            // Each index is dated 90 minutes further back: index 0 was created 90 minutes ago,
            // index 2 270 minutes ago. Every task gets a fresh UUID.
            Task(
                id = UUID.randomUUID().toString(),
                title = seed.title,
                description = seed.description,
                createdAt = now - (index + 1) * 90 * 60 * 1000L,
                dueDate = dueDate,
                priority = seed.priority,
                category = seed.category,
                subtasks = seed.subtasks.map { title -> Subtask(title = title) }
            )
        }
        tasksToCreate.forEach { task ->
            taskRepository.addTask(task)
        }
        // Called after all inserts so the lists recompute once instead of after every task.
        taskRepository.refresh()
    }
}
