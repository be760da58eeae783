/*
 * Draws the tasks tab as one lazy grid: a full-width stats header, a section label, then either a
 * single empty or no-results panel or one card per task followed by an optional add tile, and
 * finally a bottom spacer. Every value shown comes from MainState, and user actions are forwarded
 * to MainViewModel. Both add controls play the same 40 ms UI haptic and the gated click sound
 * before asking the view model to open the add-task dialog. The column count is the stored
 * setting, plus one in landscape.
 */
package com.pelvevio.loitsio.ui.screens

import android.content.res.Configuration
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.R
import com.pelvevio.loitsio.ui.components.DirectionalShadow
import com.pelvevio.loitsio.ui.components.StatRow
import com.pelvevio.loitsio.ui.components.TaskItem
import com.pelvevio.loitsio.ui.components.XPProgressBar
import com.pelvevio.loitsio.util.SoundManager
import com.pelvevio.loitsio.viewmodel.MainState
import com.pelvevio.loitsio.viewmodel.MainViewModel
import com.pelvevio.loitsio.viewmodel.TaskListItem
import com.pelvevio.loitsio.ui.components.HapticType

@Composable
internal fun TasksTabContent(
    state: MainState,
    viewModel: MainViewModel,
    soundManager: SoundManager,
    triggerHaptic: (ms: Long, type: HapticType) -> Unit
) {
    // Check orientation
    val configuration = LocalConfiguration.current
    // The orientation is read from LocalConfiguration, so rotating the device recomposes this
    // function and recalculates the column count below.
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    
    // Grid Customization: +1 column in landscape
    val currentColumnCount = state.taskColumnCount + (if (isLandscape) 1 else 0)

    // With taskColumnCount = 2 the grid has 2 columns in portrait and 3 in landscape.
    // GridCells.Fixed requires a positive count, so the stored setting must be at least 1 for
    // portrait.
    LazyVerticalGrid(
        columns = GridCells.Fixed(currentColumnCount),
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // --- FULL WIDTH HEADER ITEMS ---
        
        item(span = { GridItemSpan(maxLineSpan) }) {
            // Stats Row Surface
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                color = Color.Black.copy(alpha = 0.75f),
                shape = MaterialTheme.shapes.medium
            ) {
                // SpaceBetween pushes the XP stat to the left edge and the streak stat to the
                // right, with the 100 dp progress bar in the gap between them.
                Row(
                    modifier = Modifier.padding(12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The XP row passes a trailing positional false, while the streak row below
                    // leaves that parameter at its default.
                    StatRow(
                        iconRes = R.drawable.icon_xp,
                        label = "XP",
                        statValue = state.xp.toString(),
                        tint = Color(0xFF4DDCFF),
                        chaos = state.chaos,
                        animationsEnabled = state.isAnimationsEnabled,
                        isChaosVisualsEnabled = state.isAnimationsEnabled && state.isChaosVisualsEnabled,
                        false
                    )

                    // The lambda is keyed on state, so it is rebuilt whenever state changes and
                    // always reads the current isSoundEnabled. The bar's sound name is passed
                    // to playSound.
                    XPProgressBar(
                        progress = state.levelProgress,
                        level = state.level,
                        modifier = Modifier.width(100.dp),
                        animationsEnabled = state.isAnimationsEnabled,
                        onSoundEffect = remember(soundManager, state) { { sound -> soundManager.playSound(sound, state.isSoundEnabled) } }
                    )

                    // Chaos visuals are on only when both the animation flag and the chaos flag
                    // are set, the same combined check used for the XP row and for each task card.
                    StatRow(
                        iconRes = R.drawable.icon_complete_badge,
                        label = "Streak",
                        statValue = state.streak.toString(),
                        tint = Color(0xFF8DFF8A),
                        chaos = state.chaos,
                        animationsEnabled = state.isAnimationsEnabled,
                        isChaosVisualsEnabled = state.isAnimationsEnabled && state.isChaosVisualsEnabled
                    )
                }
            }
        }

        // This label sits on its own full-width row and reads "SEARCH RESULTS" only when the query
        // has some non-whitespace text.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp, bottom = 4.dp),
                color = Color.Black.copy(alpha = 0.5f),
                shape = MaterialTheme.shapes.small
            ) {
                Text(
                    text = if (state.searchQuery.isBlank()) "ACTIVE QUESTS" else "SEARCH RESULTS",
                    color = Color.Cyan,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(6.dp),
                    textAlign = TextAlign.Center
                )
            }
        }

        // --- TASK ITEMS ---
        
        if (state.tasks.isEmpty()) {
            // Only one full-width item is emitted for an empty list, so the panel is centred
            // across the whole row instead of sitting in the first column.
            item(span = { GridItemSpan(maxLineSpan) }) {
                // A whitespace-only query counts as no search here, matching the header above and
                // the add-button check below.
                if (state.searchQuery.isNotBlank()) {
                    // The query is shown exactly as typed, including any leading or trailing
                    // spaces, inside quotes.
                    NoSearchResultsState(state.searchQuery)
                } else {
                    // A lazy grid does not bound an item's height, so this fixed 300 dp height
                    // gives the box a definite area in which to centre its panel.
                    EmptyTasksState(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(300.dp),
                        onAddTask = {
                            triggerHaptic(40, HapticType.UI)
                            soundManager.playSound("click", state.isSoundEnabled)
                            viewModel.showAddTaskDialog(true)
                        }
                    )
                }
            }
        } else {
            // Keying each cell by task id keeps a card's remembered state with its task when the
            // list is filtered or reordered. Ids must be unique within state.tasks, because the
            // lazy grid rejects duplicate keys.
            items(
                state.tasks,
                key = { item: TaskListItem -> item.task.id }
            ) { taskListItem ->
                tasksTabItemContent(taskListItem, state, viewModel, triggerHaptic, soundManager)
            }
            
            // Add Task Button at the end of the grid
            if (state.isTaskGridAddButtonVisible && state.searchQuery.isBlank()) {
                // Without a span, this tile takes a single cell directly after the last task. It
                // is hidden while a search is active, even when the setting is on.
                item(key = "grid_add_button") {
                    // The steps run in order: a 40 ms UI haptic, then the click sound (silent when
                    // sound is off), then the dialog request. This matches the empty-state add
                    // button.
                    GridAddTaskButton(state) {
                        triggerHaptic(40, HapticType.UI)
                        soundManager.playSound("click", state.isSoundEnabled)
                        viewModel.showAddTaskDialog(true)
                    }
                }
            }
        }

        // Extra padding at the end of the grid
        item(span = { GridItemSpan(maxLineSpan) }) {
            Spacer(modifier = Modifier.height(72.dp))
        }
    }
}

/**
 * One grid cell: the task's card. A swipe completes it from the card's centre, a tap opens its
 * details (or toggles it while selecting), and the checkbox selects it.
 */
@Composable
private fun tasksTabItemContent(
    item: TaskListItem,
    state: MainState,
    viewModel: MainViewModel,
    triggerHaptic: (ms: Long, type: HapticType) -> Unit,
    soundManager: SoundManager
) {
    // The id is captured once here, so the completion and selection callbacks below always act on
    // this item's task.
    val taskId = item.task.id
    // isSelected is computed at composition time and captured by onToggleSelect. A tap on a
    // selected card calls deselectTask, and a tap on any other card calls selectTask.
    val isSelected = taskId in state.selectedTaskIds
    // onComplete passes along whatever position TaskItem reports, together with the captured id.
    // onShowDetail is a direct method reference, so TaskItem supplies its own argument.
    TaskItem(
        item = item,
        onComplete = { position -> viewModel.completeTask(taskId, position) },
        animationsEnabled = state.isAnimationsEnabled,
        glowIntensity = state.globalGlowIntensity,
        state = state,
        titleTextSize = state.taskTitleTextSize,
        xpTextSize = state.taskXPTextSize,
        dueTextSize = state.taskDueTextSize,
        chaos = state.chaos,
        isChaosVisualsEnabled = state.isAnimationsEnabled && state.isChaosVisualsEnabled,
        onShowDetail = viewModel::showTaskDetail,
        isSelectionMode = state.isSelectionMode,
        isSelected = isSelected,
        onToggleSelect = { if (isSelected) viewModel.deselectTask(taskId) else viewModel.selectTask(taskId) },
        onSoundEffect = { sound -> soundManager.playSound(sound, state.isSoundEnabled) }
    )
}

/**
 * The add tile is 100 dp tall and fills its cell's width. Its border and icon use the theme colour
 * at 0.3 and 0.6 alpha.
 */
@Composable
private fun GridAddTaskButton(state: MainState, onClick: () -> Unit) {
    DirectionalShadow(
        modifier = Modifier
            .fillMaxWidth()
            .height(100.dp),
        shadowColor = Color.Black.copy(alpha = 0.5f)
    ) {
        // The click handler is on the Surface, which fills the shadow box, so the whole tile area
        // responds to a tap.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .clickable { onClick() },
            color = Color.Black.copy(alpha = 0.45f),
            shape = MaterialTheme.shapes.medium,
            border = BorderStroke(2.dp, state.themeColor.copy(alpha = 0.3f))
        ) {
            // Because the Box has no size modifier, it wraps the icon, so the centring only
            // applies within the Surface's own layout.
            Box(
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Default.Add,
                    contentDescription = "Add Task",
                    tint = state.themeColor.copy(alpha = 0.6f),
                    modifier = Modifier.size(32.dp)
                )
            }
        }
    }
}

/**
 * The panel shows an icon and two lines of text with no action. The query is given only as display
 * text.
 */
@Composable
private fun NoSearchResultsState(query: String) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null contentDescription leaves the icon out of accessibility output, and the text
        // below carries the message.
        Icon(
            Icons.Default.SearchOff,
            contentDescription = null,
            tint = Color.Gray.copy(alpha = 0.5f),
            modifier = Modifier.size(64.dp)
        )
        Spacer(Modifier.height(16.dp))
        Text(
            text = "NO RESULTS FOUND",
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold
        )
        Text(
            text = "FOR \"$query\"",
            color = Color.White.copy(alpha = 0.4f),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * The caller's modifier sets the outer box size; here it is full width and 300 dp high. The dark
 * panel is centred inside that box.
 */
@Composable
private fun EmptyTasksState(
    modifier: Modifier = Modifier,
    onAddTask: () -> Unit
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        Surface(
            modifier = Modifier.padding(24.dp),
            color = Color.Black.copy(alpha = 0.8f),
            shape = MaterialTheme.shapes.large
        ) {
            Column(
                modifier = Modifier.padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Only this 64 dp icon calls onAddTask. The surrounding panel and its text have no
                // click handler.
                Icon(
                    Icons.Default.Add,
                    contentDescription = null,
                    tint = Color.Cyan.copy(alpha = 0.9f),
                    modifier = Modifier
                        .size(64.dp)
                        .clickable { onAddTask() }
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    text = "NO QUESTS ACTIVE",
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                // The hint text is a fixed string and is not tied to any handler in this function
                // apart from the icon above.
                Text(
                    text = "TAP LOGO OR ICON TO START",
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
