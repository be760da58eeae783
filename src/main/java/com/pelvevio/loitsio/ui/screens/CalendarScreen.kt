/*
 * Renders the calendar tab, combining active tasks, synced external calendar events and completed
 * tasks into per-date maps, per-month counts and lists for the selected day. The search query
 * filters external events and completed tasks before they are grouped. Only the displayed month
 * and the selected day are held as remembered local state; user actions change them through
 * callbacks, and task and event actions go straight to MainViewModel. A LaunchedEffect loads
 * external events for the visible month when calendar permission is granted. Screen orientation
 * decides between a stacked portrait column built here and CalendarLandscapeLayout, which receives
 * all derived data and callbacks and keeps no state of its own.
 */
package com.pelvevio.loitsio.ui.screens

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.domain.calendar.CalendarEventDateMapper
import com.pelvevio.loitsio.domain.calendar.TaskDateMapper
import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.ui.components.DirectionalShadow
import com.pelvevio.loitsio.ui.components.HapticType
import com.pelvevio.loitsio.util.DateFormatter
import com.pelvevio.loitsio.util.SoundManager
import com.pelvevio.loitsio.viewmodel.MainState
import com.pelvevio.loitsio.viewmodel.MainViewModel
import com.pelvevio.loitsio.viewmodel.TaskListItem

/**
 * Every derived map, count and day list is recomputed from state and completedTasks on each
 * recomposition; only currentMonth and selectedDate are kept across recompositions. Permission
 * status and the request callback come from the caller, so this composable never requests calendar
 * permission itself. triggerHaptic takes a duration value and a HapticType, and soundManager plays
 * named sounds gated by state.isSoundEnabled.
 */
@Composable
fun CalendarTabContent(
    state: MainState,
    completedTasks: List<Task>,
    viewModel: MainViewModel,
    soundManager: SoundManager,
    triggerHaptic: (duration: Long, type: HapticType) -> Unit,
    isCalendarPermissionGranted: Boolean,
    onRequestCalendarPermission: () -> Unit
) {
    val configuration = LocalConfiguration.current
    // Any orientation other than landscape, including an undefined one, takes the portrait branch.
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    // Holds a full date, starting at today rather than the first of the month; the counts and the
    // loader read only its year and month. Month navigation moves it to the first day of the
    // adjacent month.
    var currentMonth by remember { mutableStateOf(DateFormatter.today()) }
    // Null means no day is chosen and hides the day log. It starts at today, so the log for today
    // is open on first display.
    var selectedDate by remember { mutableStateOf<java.time.LocalDate?>(DateFormatter.today()) }

    // Map tasks to calendar dates
    val tasksByDate = TaskDateMapper.groupTasksByDate(state.tasks)
    // External events are filtered by the search query before grouping, so the grid markers, the
    // month event count and the day list all reflect the query.
    val filteredExternalEvents = CalendarEventDateMapper.filterEvents(state.externalCalendarEvents, state.searchQuery)
    val externalEventsByDate = CalendarEventDateMapper.groupEventsByDate(filteredExternalEvents)
    // A blank query, including one of only whitespace, keeps every completed task. Otherwise a
    // task stays if its title, description or category contains the query, ignoring case; for
    // example, the query "gym" keeps a task titled "Gym session".
    val filteredCompleted = if (state.searchQuery.isBlank()) completedTasks else completedTasks.filter { task ->
        val query = state.searchQuery
        task.title.contains(query, ignoreCase = true) ||
                task.description.contains(query, ignoreCase = true) ||
                task.category.contains(query, ignoreCase = true)
    }
    // Completed tasks are keyed by completion date, feeding the grid markers and the monthly
    // completed count.
    val completedByDate = TaskDateMapper.groupCompletedTasksByDate(filteredCompleted)

    // Sums list sizes for keys in the displayed year and month, ignoring the day of currentMonth.
    // For example, three dates in the month holding 2, 0 and 3 tasks give 5.
    val activeCountForMonth = tasksByDate.filterKeys { it.year == currentMonth.year && it.monthValue == currentMonth.monthValue }.values.sumOf { it.size }
    val completedCountForMonth = completedByDate.filterKeys { it.year == currentMonth.year && it.monthValue == currentMonth.monthValue }.values.sumOf { it.size }
    // Lists for the month are flattened and then deduplicated by id, so an event grouped under
    // three days of this month counts once. An event grouped only under dates outside the month is
    // not counted.
    val eventCountForMonth = externalEventsByDate.filterKeys { it.year == currentMonth.year && it.monthValue == currentMonth.monthValue }.values.flatten().distinctBy { it.id }.size

    // The effect restarts whenever the month, the permission flag or calendarRefreshTrigger
    // changes, cancelling any run still in progress. The trigger lets the view model force a
    // reload without a month change.
    LaunchedEffect(currentMonth, isCalendarPermissionGranted, state.calendarRefreshTrigger) {
        // Without permission nothing is loaded, and whatever external events are already in state
        // stay as they are.
        if (isCalendarPermissionGranted) {
            val monthStart = DateFormatter.toEpochMillis(DateFormatter.startOfMonth(currentMonth))
            // The window runs from the month's first day to the day after its last day, so events
            // on the final day fall inside. For a 30-day month, the end is day 30 plus one, the
            // first day of the next month.
            val monthEnd = DateFormatter.toEpochMillis(DateFormatter.endOfMonth(currentMonth).plusDays(1))
            viewModel.loadExternalCalendarEvents(monthStart, monthEnd)
        }
    }

    // Tasks are matched by calendar day through isSameDay, not by equality, because due dates are
    // epoch millis and may carry a time of day. Tasks without a due date never appear. The list is
    // built from state.tasks directly and does not go through tasksByDate.
    val tasksOnSelectedDate = if (selectedDate == null) emptyList() else {
        state.tasks.filter { item ->
            val dueDate = item.task.dueDate
            // The non-null assertion relies on the surrounding null check. selectedDate is a
            // delegated var, so Kotlin does not smart-cast it.
            dueDate != null && DateFormatter.isSameDay(dueDate, DateFormatter.toEpochMillis(selectedDate!!))
        }
    }

    val completedOnSelectedDate = if (selectedDate == null) emptyList() else {
        // completedAt is converted to a LocalDate. A null completedAt gives null, which never
        // equals the non-null selected date, so such tasks are dropped.
        filteredCompleted.filter { task ->
            val completedDate = task.completedAt?.let { DateFormatter.fromEpochMillis(it) }
            completedDate == selectedDate
        }
    }

    // The lookup uses the exact LocalDate key, and a missing key gives an empty list.
    // Deduplicating by id keeps one card when the same event is listed twice under a date.
    val externalEventsOnSelectedDate =
        if (selectedDate == null) emptyList() else externalEventsByDate[selectedDate]?.distinctBy { it.id } ?: emptyList()

    // The landscape branch hands its precomputed lists and callbacks to a separate composable. The
    // portrait branch below builds the same pieces inline, with sound and haptics on its task
    // actions.
    if (isLandscape) {
        // LANDSCAPE LAYOUT: Side-by-Side Split
        CalendarLandscapeLayout(
            state = state,
            currentMonth = currentMonth,
            selectedDate = selectedDate,
            tasksByDate = tasksByDate,
            externalEventsByDate = externalEventsByDate,
            completedByDate = completedByDate,
            tasksOnSelectedDate = tasksOnSelectedDate,
            completedOnSelectedDate = completedOnSelectedDate,
            externalEventsOnSelectedDate = externalEventsOnSelectedDate,
            monthTaskCount = activeCountForMonth,
            monthCompletedCount = completedCountForMonth,
            monthEventCount = eventCountForMonth,
            onPrevMonth = {
                triggerHaptic(20, HapticType.UI)
                soundManager.playSound("click", state.isSoundEnabled)
                currentMonth = DateFormatter.startOfPrevMonth(currentMonth)
            },
            onNextMonth = {
                triggerHaptic(20, HapticType.UI)
                soundManager.playSound("click", state.isSoundEnabled)
                currentMonth = DateFormatter.startOfNextMonth(currentMonth)
            },
            onRefresh = {
                triggerHaptic(40, HapticType.UI)
                soundManager.playSound("click", state.isSoundEnabled)
                viewModel.refreshCalendar()
                val monthStart = DateFormatter.toEpochMillis(DateFormatter.startOfMonth(currentMonth))
                val monthEnd = DateFormatter.toEpochMillis(DateFormatter.endOfMonth(currentMonth).plusDays(1))
                viewModel.loadExternalCalendarEvents(monthStart, monthEnd)
            },
            isRefreshing = state.isCalendarEventsLoading,
            onDateSelected = { date ->
                triggerHaptic(30, HapticType.UI)
                soundManager.playSound("click", state.isSoundEnabled)
                selectedDate = if (selectedDate == date) null else date
            },
            isCalendarPermissionGranted = isCalendarPermissionGranted,
            onRequestCalendarPermission = onRequestCalendarPermission,
            viewModel = viewModel
        )
    } else {
        // PORTRAIT LAYOUT: Stacked Vertical
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Calendar View Controls
            CalendarHeader(
                currentMonth = currentMonth,
                taskCount = activeCountForMonth,
                eventCount = eventCountForMonth,
                completedCount = completedCountForMonth,
                onPrev = {
                    triggerHaptic(20, HapticType.UI)
                    soundManager.playSound("click", state.isSoundEnabled)
                    currentMonth = DateFormatter.startOfPrevMonth(currentMonth)
                },
                onNext = {
                    triggerHaptic(20, HapticType.UI)
                    soundManager.playSound("click", state.isSoundEnabled)
                    currentMonth = DateFormatter.startOfNextMonth(currentMonth)
                },
                onRefresh = {
                    triggerHaptic(40, HapticType.UI)
                    soundManager.playSound("click", state.isSoundEnabled)
                    viewModel.refreshCalendar()
                    val monthStart = DateFormatter.toEpochMillis(DateFormatter.startOfMonth(currentMonth))
                    val monthEnd = DateFormatter.toEpochMillis(DateFormatter.endOfMonth(currentMonth).plusDays(1))
                    viewModel.loadExternalCalendarEvents(monthStart, monthEnd)
                },
                isRefreshing = state.isCalendarEventsLoading
            )

            Spacer(modifier = Modifier.height(12.dp))

            // Calendar Month Grid Overlay
            DirectionalShadow(
                shadowColor = Color.Black.copy(alpha = 0.5f)
            ) {
                // The translucent fill and the cyan border share MaterialTheme.shapes.medium, so
                // their corners match. Padding is applied after both, so the grid sits inside the
                // border.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.85f), MaterialTheme.shapes.medium)
                        .border(2.dp, Color.Cyan.copy(alpha = 0.3f), MaterialTheme.shapes.medium)
                        .padding(12.dp)
                ) {
                    Column {
                        // The headers and the grid both take state.firstDayOfWeek, so the weekday
                        // columns line up with the day cells.
                        CalendarWeekdayHeaders(firstDayOfWeek = state.firstDayOfWeek)
                        Spacer(modifier = Modifier.height(4.dp))
                        // Tapping the date that is already selected sets selectedDate to null and
                        // closes the day log. Tapping any other date selects it.
                        CalendarGrid(
                            month = currentMonth,
                            selectedDate = selectedDate,
                            tasksByDate = tasksByDate,
                            externalEventsByDate = externalEventsByDate,
                            completedByDate = completedByDate,
                            onDateSelected = { date ->
                                triggerHaptic(30, HapticType.UI)
                                soundManager.playSound("click", state.isSoundEnabled)
                                selectedDate = if (selectedDate == date) null else date
                            },
                            firstDayOfWeek = state.firstDayOfWeek
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // The chain shows at most one status line: the permission prompt first, then the
            // loading text, then the error text. Nothing appears when permission is granted,
            // loading is done and there is no error.
            if (!isCalendarPermissionGranted) {
                CalendarPermissionPrompt(
                    onRequestCalendarPermission = onRequestCalendarPermission
                )
            } else if (state.isCalendarEventsLoading) {
                Text(
                    text = "Loading synced calendar events...",
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = 11.sp
                )
            } else if (state.calendarEventsLoadError != null) {
                Text(
                    text = state.calendarEventsLoadError,
                    color = Color(0xFFFF8A65),
                    fontSize = 11.sp
                )
            }

            // The divider, heading and day log are composed only while a date is selected.
            if (selectedDate != null) {
                Spacer(modifier = Modifier.height(12.dp))
                HorizontalDivider(color = Color.Cyan.copy(alpha = 0.3f))
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "Day Log: ${DateFormatter.formatMedium(selectedDate!!)}",
                    color = Color.Cyan,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(8.dp))

                // A placeholder replaces the list only when all three day lists are empty. Its
                // wording depends on whether a search is active and whether permission is granted.
                if (tasksOnSelectedDate.isEmpty() && externalEventsOnSelectedDate.isEmpty() && completedOnSelectedDate.isEmpty()) {
                    Text(
                        text = if (state.searchQuery.isBlank()) {
                            // Without permission, no external events can be loaded, so the message
                            // mentions only quests.
                            if (isCalendarPermissionGranted) "No quests or events due or completed this day." else "No quests due or completed this day."
                        } else {
                            "No quests or events matching \"${state.searchQuery}\" on this day."
                        },
                        color = Color.White.copy(alpha = 0.5f),
                        fontSize = 12.sp
                    )
                } else {
                    // Inside the parent Column, weight(1f, fill = false) caps the list at the
                    // remaining height so it scrolls. A short list is not stretched to fill that
                    // space.
                    LazyColumn(
                        modifier = Modifier.weight(1f, fill = false),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // ── Synced Events section ──
                        if (externalEventsOnSelectedDate.isNotEmpty()) {
                            // Each header is added only when its section has entries. Sections
                            // appear in a fixed order: synced events, then due tasks, then
                            // completed tasks.
                            item {
                                Text(
                                    text = "SYNCED EVENTS",
                                    color = Color.Cyan.copy(alpha = 0.6f),
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Black,
                                    modifier = Modifier.padding(top = 4.dp, bottom = 2.dp)
                                )
                            }
                            // Import and edit both pass the whole event to the view model.
                            items(externalEventsOnSelectedDate) { event ->
                                ExternalEventLogCard(
                                    event = event,
                                    onImport = { evt -> viewModel.importExternalEventAsTasks(evt) },
                                    onEdit = { evt -> viewModel.showEditCalendarEvent(evt) }
                                )
                            }
                        }

                        // ── Active Quests section ──
                        if (tasksOnSelectedDate.isNotEmpty()) {
                            item {
                                Text(
                                    text = "LOITS DUE",
                                    color = Color.Cyan.copy(alpha = 0.6f),
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Black,
                                    modifier = Modifier.padding(top = 2.dp, bottom = 2.dp)
                                )
                            }
                            // The portrait cards pass haptic feedback into the view-model calls.
                            items(tasksOnSelectedDate) { item ->
                                TaskCardV2(
                                    task = item.task,
                                    onToggleComplete = { id ->
                                        viewModel.toggleTaskStatus(id) { triggerHaptic(it, HapticType.Tasks) }
                                    },
                                    onRemoveFromCalendar = { viewModel.removeTaskFromCalendar(it) },
                                    onDeleteTask = {
                                        triggerHaptic(40, HapticType.Tasks)
                                        soundManager.playSound("delete", state.isSoundEnabled)
                                        viewModel.deleteTask(it.id)
                                    },
                                    onSaveTask = { id, title, desc, due ->
                                        viewModel.editTask(id, title, desc, due)
                                    },
                                    isMultiSelectionEnabled = state.isSelectionMode,
                                    selectedTaskIds = state.selectedTaskIds,
                                    onSelectTask = viewModel::toggleTaskSelection
                                )
                            }
                        }

                        // ── Completed Quests section ──
                        if (completedOnSelectedDate.isNotEmpty()) {
                            // The completed section is styled green rather than cyan to set it
                            // apart from due tasks.
                            item {
                                Text(
                                    text = "QUESTS COMPLETED",
                                    color = Color(0xFF4CAF50).copy(alpha = 0.8f),
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Black,
                                    modifier = Modifier.padding(top = 2.dp, bottom = 2.dp)
                                )
                            }
                            // Uncompleting plays the "complete" sound and toggles the task's
                            // status back. This card's delete callback receives a task id, while
                            // TaskCardV2's delete callback receives an object whose id is read.
                            items(completedOnSelectedDate) { task ->
                                CompletedTaskCard(
                                    task = task,
                                    onUncomplete = { 
                                        triggerHaptic(40, HapticType.Tasks)
                                        soundManager.playSound("complete", state.isSoundEnabled)
                                        viewModel.toggleTaskStatus(it)
                                    },
                                    onDeleteTask = { 
                                        triggerHaptic(40, HapticType.Tasks)
                                        soundManager.playSound("delete", state.isSoundEnabled)
                                        viewModel.deleteTask(it)
                                    },
                                    isSelected = state.selectedTaskIds.contains(task.id),
                                    onSelect = { viewModel.toggleTaskSelection(it) }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Stateless companion to the portrait branch: the month, the selection, every derived list and the
 * month counts come from the caller. Navigation, refresh and date taps go out through callbacks,
 * while task and event actions call viewModel directly.
 */
@Composable
fun CalendarLandscapeLayout(
    state: MainState,
    currentMonth: java.time.LocalDate,
    selectedDate: java.time.LocalDate?,
    tasksByDate: Map<java.time.LocalDate, List<TaskListItem>>,
    externalEventsByDate: Map<java.time.LocalDate, List<com.pelvevio.loitsio.domain.model.ExternalCalendarEvent>>,
    completedByDate: Map<java.time.LocalDate, List<Task>>,
    tasksOnSelectedDate: List<TaskListItem>,
    completedOnSelectedDate: List<Task>,
    externalEventsOnSelectedDate: List<com.pelvevio.loitsio.domain.model.ExternalCalendarEvent>,
    monthTaskCount: Int,
    monthCompletedCount: Int,
    monthEventCount: Int,
    onPrevMonth: () -> Unit,
    onNextMonth: () -> Unit,
    onRefresh: () -> Unit,
    isRefreshing: Boolean = false,
    onDateSelected: (java.time.LocalDate) -> Unit,
    isCalendarPermissionGranted: Boolean,
    onRequestCalendarPermission: () -> Unit,
    viewModel: MainViewModel
) {
    // After the 12dp gap, the 1.3 and 0.7 weights give the grid column 65% of the remaining width
    // and the day log 35%.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 8.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // LEFT COLUMN: Calendar Grid (wider)
        Column(
            modifier = Modifier.weight(1.3f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header controls row (compact)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The previous-month and refresh buttons are grouped on the left, with the title
                // in the middle and next-month on the right through SpaceBetween.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = onPrevMonth, modifier = Modifier.size(24.dp)) {
                        Text("◀", color = Color.Cyan, fontSize = 10.sp)
                    }
                    // The refresh icon turns grey while events are loading. The button keeps its
                    // onClick throughout.
                    IconButton(onClick = onRefresh, modifier = Modifier.size(20.dp)) {
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = null,
                            tint = if (isRefreshing) Color.Gray else Color.Cyan.copy(alpha = 0.6f)
                        )
                    }
                }

                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = DateFormatter.formatMonthYear(currentMonth),
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Shows active, event and completed counts in that order. For example, "5 / 2
                    // / 3" means five tasks due, two synced events and three completions this
                    // month.
                    Text(
                        text = "$monthTaskCount / $monthEventCount / $monthCompletedCount",
                        color = Color.Cyan.copy(alpha = 0.6f),
                        fontSize = 9.sp
                    )
                }

                IconButton(onClick = onNextMonth, modifier = Modifier.size(24.dp)) {
                    Text("▶", color = Color.Cyan, fontSize = 10.sp)
                }
            }

            Spacer(modifier = Modifier.height(1.dp))

            // Calendar Grid
            DirectionalShadow(
                shadowColor = Color.Black.copy(alpha = 0.5f)
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.85f), MaterialTheme.shapes.medium)
                        .border(1.dp, Color.Cyan.copy(alpha = 0.3f), MaterialTheme.shapes.medium)
                        .padding(6.dp)
                ) {
                    Column {
                        CalendarWeekdayHeaders(firstDayOfWeek = state.firstDayOfWeek)
                        Spacer(modifier = Modifier.height(2.dp))
                        // isLandscape = true shrinks the grid cells to fit the narrower landscape
                        // column.
                        CalendarGrid(
                            month = currentMonth,
                            selectedDate = selectedDate,
                            tasksByDate = tasksByDate,
                            externalEventsByDate = externalEventsByDate,
                            completedByDate = completedByDate,
                            onDateSelected = onDateSelected,
                            firstDayOfWeek = state.firstDayOfWeek,
                            isLandscape = true
                        )
                    }
                }
            }

            // Landscape shows only the permission prompt here. There is no loading or error line
            // in this layout.
            if (!isCalendarPermissionGranted) {
                Spacer(modifier = Modifier.height(4.dp))
                CalendarPermissionPrompt(onRequestCalendarPermission = onRequestCalendarPermission)
            }
        }

        // RIGHT COLUMN: Day Log (narrower)
        Column(
            modifier = Modifier.weight(0.7f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // With no date selected, the right column is filled with a centred hint instead of a
            // list.
            if (selectedDate == null) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text("Select a date", color = Color.White.copy(alpha = 0.3f), fontSize = 11.sp)
                }
            } else {
                Text(
                    text = DateFormatter.formatMedium(selectedDate),
                    color = Color.Cyan,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(2.dp))

                // fillMaxSize gives the list the column's full height so it scrolls there. The
                // bottom padding keeps the last card off the edge.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    contentPadding = PaddingValues(bottom = 8.dp)
                ) {
                    // The empty state is a single item inside the list, unlike portrait, which
                    // replaces the list with plain text.
                    if (tasksOnSelectedDate.isEmpty() && externalEventsOnSelectedDate.isEmpty() && completedOnSelectedDate.isEmpty()) {
                        item {
                            Text(
                                text = "No entries",
                                color = Color.White.copy(alpha = 0.3f),
                                fontSize = 10.sp
                            )
                        }
                    } else {
                        // Synced Events
                        if (externalEventsOnSelectedDate.isNotEmpty()) {
                            // The shorter headers are used here because of the narrow right
                            // column.
                            item {
                                Text("SYNCED", color = Color.Cyan.copy(alpha = 0.6f), fontSize = 9.sp, fontWeight = FontWeight.Black)
                            }
                            items(externalEventsOnSelectedDate) { event ->
                                ExternalEventLogCard(event = event, onImport = { viewModel.importExternalEventAsTasks(it) }, onEdit = { viewModel.showEditCalendarEvent(it) })
                            }
                        }

                        // Active Quests
                        if (tasksOnSelectedDate.isNotEmpty()) {
                            // Headers and sections follow the same order as in portrait: synced,
                            // due, then done.
                            item {
                                Text("LOITS", color = Color.Cyan.copy(alpha = 0.6f), fontSize = 9.sp, fontWeight = FontWeight.Black)
                            }
                            // Unlike portrait, these callbacks pass no haptic handlers.
                            items(tasksOnSelectedDate) { item ->
                                TaskCardV2(
                                    task = item.task,
                                    onToggleComplete = { id -> viewModel.toggleTaskStatus(id) },
                                    onRemoveFromCalendar = { viewModel.removeTaskFromCalendar(it) },
                                    onDeleteTask = { viewModel.deleteTask(it.id) },
                                    onSaveTask = { id, title, desc, due -> viewModel.editTask(id, title, desc, due) },
                                    isMultiSelectionEnabled = state.isSelectionMode,
                                    selectedTaskIds = state.selectedTaskIds,
                                    onSelectTask = viewModel::toggleTaskSelection
                                )
                            }
                        }

                        // Completed Quests
                        if (completedOnSelectedDate.isNotEmpty()) {
                            item {
                                Text("DONE", color = Color(0xFF4CAF50).copy(alpha = 0.8f), fontSize = 9.sp, fontWeight = FontWeight.Black)
                            }
                            // Uncompleting and deleting here call the view model with no sound or
                            // haptic feedback.
                            items(completedOnSelectedDate) { task ->
                                CompletedTaskCard(
                                    task = task,
                                    onUncomplete = { viewModel.toggleTaskStatus(it) },
                                    onDeleteTask = { viewModel.deleteTask(it) },
                                    isSelected = state.selectedTaskIds.contains(task.id),
                                    onSelect = { viewModel.toggleTaskSelection(it) }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
