/*
 * Shows the statistics tab: it derives totals from the task lists through StatsEngine, evaluates
 * achievements through AchievementEngine, and renders both as tiles, trend rows, category bars and
 * a history list. Both engine results are memoized with remember, so they are recomputed only when
 * one of their keys changes. Screen orientation picks the layout: portrait builds one LazyColumn
 * with every section, and landscape hands the same precomputed data to StatsLandscapeLayout, which
 * splits it into two columns with fewer tiles and capped lists. Tapping a history row in either
 * layout stores that task in shared local state, which opens CompletedTaskHistoryDialog until it
 * is dismissed or repeated.
 */
package com.pelvevio.loitsio.ui.screens

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.domain.achievement.Achievement
import com.pelvevio.loitsio.domain.achievement.AchievementEngine
import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.domain.stats.DerivedStats
import com.pelvevio.loitsio.domain.stats.StatsEngine
import com.pelvevio.loitsio.ui.components.HapticType
import com.pelvevio.loitsio.ui.components.DirectionalShadow
import com.pelvevio.loitsio.util.SoundManager
import com.pelvevio.loitsio.viewmodel.MainState
import kotlin.text.contains
import kotlin.text.isBlank

/**
 * Builds the whole stats tab from the current MainState and the completed-task list. Tapping a
 * history row, dismissing the dialog and repeating a task each call triggerHaptic and play the
 * "click" sound first. The Long passed to triggerHaptic is 30 for a row tap, 20 for dismiss and 40
 * for repeat. onRepeatTask is called only from the dialog's repeat action.
 */
@Composable
fun StatsTabContent(
    state: MainState,
    completedTasks: List<Task>,
    onRepeatTask: (Task) -> Unit,
    soundManager: SoundManager,
    triggerHaptic: (Long, HapticType) -> Unit
) {
    // Copied into locals so they can act as remember keys; a change to anything else in state does
    // not rerun StatsEngine.
    val tasks = state.tasks
    val firstDayOfWeek = state.firstDayOfWeek
    val stats = remember(tasks, completedTasks, firstDayOfWeek) {
        // Each entry of state.tasks is unwrapped to its Task before it is passed on, so the engine
        // receives plain Task lists for both the active and the completed sets.
        StatsEngine().calculate(tasks.map { it.task }, completedTasks, state.firstDayOfWeek)
    }

    val configuration = LocalConfiguration.current
    // Read from LocalConfiguration, so the composable recomposes and switches layout when the
    // orientation changes.
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    // Turns the category-count map into (category, count) pairs with the largest count first.
    // sortedByDescending is stable, so categories with equal counts keep the map's iteration
    // order.
    val sortedCategories = stats.categoryCounts.toList().sortedByDescending { it.second }
    // Not wrapped in remember, so the filter and sort run on every recomposition. A blank query,
    // meaning empty or only whitespace, keeps every completed task. Any other query keeps a task
    // when its title, description or category contains the query, ignoring case. For example,
    // "gym" matches a title of "Gym session".
    val historyTasks = run {
        val filtered = if (state.searchQuery.isBlank()) {
            completedTasks
        } else {
            completedTasks.filter { task ->
                task.title.contains(state.searchQuery, ignoreCase = true) ||
                    task.description.contains(state.searchQuery, ignoreCase = true) ||
                    task.category.contains(state.searchQuery, ignoreCase = true)
            }
        }
        // Newest completion first. A task with a null completedAt is ranked as if it were at 0, so
        // such tasks fall to the end.
        filtered.sortedByDescending { it.completedAt ?: 0L }
    }

    // ACHIEVEMENTS
    val achievements = remember(completedTasks, state.level, state.streak, state.maxBatchCount, state.questWizardUses, state.cleanSlateCount, state.totalFocusMinutes, state.notes.size) {
        // The remember keys match the evaluate arguments one for one. Notes are keyed only by
        // their count, so editing a note without adding or removing one does not re-evaluate
        // achievements.
        AchievementEngine().evaluate(
            completedTasks = completedTasks,
            level = state.level,
            streakDays = state.streak,
            maxBatchCount = state.maxBatchCount,
            questWizardUses = state.questWizardUses,
            cleanSlateCount = state.cleanSlateCount,
            totalFocusMinutes = state.totalFocusMinutes,
            noteCount = state.notes.size
        )
    }

    // Null means no dialog is shown. It is declared before the orientation branch, so both layouts
    // write to the same selection and the dialog below serves both.
    var selectedHistoryTask by remember { mutableStateOf<Task?>(null) }

    // Portrait and landscape both use the same stats, achievements, sorted categories and filtered
    // history computed above, so the two views never disagree on the numbers.
    if (isLandscape) {
        // The onInspectTask callback does exactly what a portrait history tap does: a haptic of
        // 30, a click sound, and setting the selected task.
        StatsLandscapeLayout(
            state = state,
            completedTasks = completedTasks,
            historyTasks = historyTasks,
            stats = stats,
            achievements = achievements,
            sortedCategories = sortedCategories,
            onInspectTask = { task ->
                triggerHaptic(30L, HapticType.UI)
                soundManager.playSound("click", state.isSoundEnabled)
                selectedHistoryTask = task
            }
        )
    } else {
        // Portrait layout as a single scrolling list; every section is its own item, spaced 16.dp
        // apart.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp),
            contentPadding = PaddingValues(top = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item {
                Text(
                    text = "STATISTICS",
                    color = state.themeColor,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.padding(bottom = 12.dp)
                )
            }

            // The same achievement list feeds both the skill tree here and AchievementSection
            // further down.
            item {
                // Skill Tree Visualizer
                SkillTreeVisualizer(achievements = achievements)
            }

            item {
                // Twelve tiles that mix raw state values (XP, level, streak, gems, chaos) with
                // engine-derived counts. CHAOS multiplies the fraction by 100 and truncates it, so
                // 0.756 shows as "75%". Its tint turns red only above 0.7. AVG P shows "-" while
                // nothing is completed, and otherwise uses "%.1f" in the default locale, so some
                // devices show a comma as the decimal separator. BEST DAY shows "-" when the
                // engine reports no count.
                StatsSummaryGrid(
                    listOf(
                        StatsSummary(
                            title = "XP",
                            value = state.xp.toString(),
                            tint = Color(0xFF4DDCFF)
                        ),
                        StatsSummary(
                            title = "LEVEL",
                            value = state.level.toString(),
                            tint = Color(0xFFE91E63)
                        ),
                        StatsSummary(
                            title = "STREAK",
                            value = "${state.streak}d",
                            tint = Color(0xFF8DFF8A)
                        ),
                        StatsSummary(
                            title = "TODAY",
                            value = stats.completedToday.toString(),
                            tint = Color(0xFFFFC107)
                        ),
                        StatsSummary(
                            title = "WEEK",
                            value = stats.completedThisWeek.toString(),
                            tint = Color(0xFF4DDCFF)
                        ),
                        StatsSummary(
                            title = "MONTH",
                            value = stats.completedThisMonth.toString(),
                            tint = Color(0xFF9C27B0)
                        ),
                        StatsSummary(
                            title = "TOTAL",
                            value = stats.totalCompleted.toString(),
                            tint = Color.White
                        ),
                        StatsSummary(
                            title = "GEMS",
                            value = state.gems.toString(),
                            tint = Color(0xFFFFD700)
                        ),
                        StatsSummary(
                            title = "CHAOS",
                            value = "${(state.chaos * 100).toInt()}%",
                            tint = if (state.chaos > 0.7f) Color.Red else state.themeColor
                        ),
                        StatsSummary(
                            title = "7 DAY",
                            value = stats.completedLast7Days.toString(),
                            tint = Color(0xFF8DFF8A)
                        ),
                        StatsSummary(
                            title = "AVG P",
                            value = if (stats.totalCompleted > 0) "%.1f".format(stats.averagePriority) else "-",
                            tint = Color(0xFFFFD700)
                        ),
                        StatsSummary(
                            title = "BEST DAY",
                            value = stats.bestDayCount?.toString() ?: "-",
                            tint = Color(0xFFFF8A65)
                        )
                    )
                )
            }

            item {
                AchievementSection(achievements = achievements)
            }

            item {
                // Secondary metrics card. OVERDUE is tinted red whenever at least one active task
                // is overdue, and uses the theme colour otherwise.
                DirectionalShadow(
                    shadowColor = Color.Black.copy(alpha = 0.5f)
                ) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = Color.Black.copy(alpha = 0.72f),
                        shape = MaterialTheme.shapes.medium
                    ) {
                        Column(modifier = Modifier.padding(18.dp)) {
                            Text(
                                text = "DEPTH REPORT",
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.height(10.dp))
                            StatsSummaryGrid(
                                listOf(
                                    StatsSummary(
                                        title = "XP WON",
                                        value = stats.earnedXpHarvest.toString(),
                                        tint = Color(0xFF4DDCFF)
                                    ),
                                    StatsSummary(
                                        title = "LONGEST",
                                        value = "${stats.longestRun}d",
                                        tint = Color(0xFF8DFF8A)
                                    ),
                                    StatsSummary(
                                        title = "OVERDUE",
                                        value = stats.activeOverdueCount.toString(),
                                        tint = if (stats.activeOverdueCount > 0) Color(0xFFFF5252) else state.themeColor
                                    ),
                                    StatsSummary(
                                        title = "RECOVERED",
                                        value = stats.overdueRecoveryCount.toString(),
                                        tint = Color(0xFFFF8A65)
                                    ),
                                    StatsSummary(
                                        title = "EARLY",
                                        value = stats.earlyCompletionCount.toString(),
                                        tint = Color(0xFF8DFF8A)
                                    )
                                )
                            )
                        }
                    }
                }
            }

            item {
                DirectionalShadow(
                    shadowColor = Color.Black.copy(alpha = 0.5f)
                ) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = Color.Black.copy(alpha = 0.72f),
                        shape = MaterialTheme.shapes.medium
                    ) {
                        Column(modifier = Modifier.padding(18.dp)) {
                            Text(
                                text = "COMPLETION TREND",
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.height(10.dp))
                            // Gets the full completed list, not historyTasks, so the search query
                            // never changes the trend.
                            CompletionBarRow(
                                completedTasks = completedTasks
                            )
                        }
                    }
                }
            }

            item {
                DirectionalShadow(
                    shadowColor = Color.Black.copy(alpha = 0.5f)
                ) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = Color.Black.copy(alpha = 0.72f),
                        shape = MaterialTheme.shapes.medium
                    ) {
                        Column(modifier = Modifier.padding(18.dp)) {
                            Text(
                                text = "REWARD HARVEST",
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(modifier = Modifier.height(10.dp))
                            // Both reward rows read the same completed list. Only the field picked
                            // by valueSelector, the bar colour and the unit suffix differ between
                            // the XP row and the gems row.
                            RewardTrendRow(
                                completedTasks = completedTasks,
                                valueSelector = { it.earnedXp },
                                barColor = Color(0xFF4DDCFF),
                                suffix = "XP"
                            )
                            Spacer(modifier = Modifier.height(14.dp))
                            RewardTrendRow(
                                completedTasks = completedTasks,
                                valueSelector = { it.earnedGems },
                                barColor = Color(0xFFFFD700),
                                suffix = "G"
                            )
                        }
                    }
                }
            }

            // With no completed tasks, the category and history sections are left out entirely and
            // only an empty item is added.
            if (completedTasks.isEmpty()) {
                item {
                }
            } else {
                item {
                    Text(
                        text = "CATEGORY MASTERY",
                        color = state.themeColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }

                // Rows follow sortedCategories, so the category with the most completions comes
                // first. maxCount is the largest count in the map, or 1 if the map is empty. For
                // counts {Work: 6, Home: 3}, the Home row gets count 3 against a maximum of 6.
                items(sortedCategories.size) { index ->
                    val entry = sortedCategories[index]
                    CategoryMasteryRow(
                        category = entry.first,
                        count = entry.second,
                        maxCount = stats.categoryCounts.maxOfOrNull { it.value } ?: 1
                    )
                }

                item {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = if (state.searchQuery.isBlank()) "COMPLETED HISTORY" else "MATCHING HISTORY",
                        color = state.themeColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                }

                // This branch is reached only when completedTasks is non-empty. A blank query then
                // always leaves historyTasks non-empty, so the no-match message can appear only
                // for a real search that matched nothing.
                if (historyTasks.isEmpty() && state.searchQuery.isNotBlank()) {
                    item {
                        Text(
                            text = "No history matches \"${state.searchQuery}\"",
                            color = Color.White.copy(alpha = 0.5f),
                            fontSize = 11.sp,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                            textAlign = TextAlign.Center
                        )
                    }
                } else {
                    // Items are addressed by index with no key, so rows are matched by position
                    // when the filtered list changes.
                    items(historyTasks.size) { index ->
                        HistoryRow(historyTasks[index]) { task ->
                            triggerHaptic(30L, HapticType.UI)
                            soundManager.playSound("click", state.isSoundEnabled)
                            selectedHistoryTask = task
                        }
                    }
                }
            }
        }
    }
    // Rendered after the layout branch, so the dialog works the same over either layout. The
    // lambdas use the task captured by let, so onRepeatTask receives that task before the
    // selection is cleared, and clearing the selection closes the dialog.
    selectedHistoryTask?.let { task ->
        CompletedTaskHistoryDialog(
            task = task,
            onDismiss = {
                triggerHaptic(20L, HapticType.UI)
                soundManager.playSound("click", state.isSoundEnabled)
                selectedHistoryTask = null
            },
            onRepeat = {
                triggerHaptic(40L, HapticType.Tasks)
                soundManager.playSound("click", state.isSoundEnabled)
                onRepeatTask(task)
                selectedHistoryTask = null
            }
        )
    }
}
/**
 * Landscape form of the stats tab. It holds no state and recomputes nothing; everything arrives
 * precomputed from StatsTabContent, and a history tap is reported through onInspectTask. It uses
 * two equal-weight scrolling columns: summary, skill tree and achievements on the left, and trend,
 * categories and history on the right.
 */
@Composable
fun StatsLandscapeLayout(
    state: MainState,
    completedTasks: List<Task>,
    historyTasks: List<Task>,
    stats: DerivedStats,
    achievements: List<Achievement>,
    sortedCategories: List<Pair<String, Int>>,
    onInspectTask: (Task) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Left Column: Summary & Skill Tree
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item {
                SkillTreeVisualizer(achievements = achievements)
            }

            item {
                Text("KEY METRICS", color = state.themeColor, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
            }
            item {
                // A six-tile subset of the portrait grid. Week, month, chaos, 7-day, average
                // priority and best-day tiles are not shown in landscape.
                StatsSummaryGrid(
                    listOf(
                        StatsSummary("XP", state.xp.toString(), Color(0xFF4DDCFF)),
                        StatsSummary("LEVEL", state.level.toString(), Color(0xFFE91E63)),
                        StatsSummary("STREAK", "${state.streak}d", Color(0xFF8DFF8A)),
                        StatsSummary("TODAY", stats.completedToday.toString(), Color(0xFFFFC107)),
                        StatsSummary("TOTAL", stats.totalCompleted.toString(), Color.White),
                        StatsSummary("GEMS", state.gems.toString(), Color(0xFFFFD700))
                    )
                )
            }
            item {
                DirectionalShadow(
                    shadowColor = Color.Black.copy(alpha = 0.5f)
                ) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = Color.Black.copy(alpha = 0.72f),
                        shape = MaterialTheme.shapes.medium
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Text("DEPTH REPORT", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            Spacer(modifier = Modifier.height(10.dp))
                            // Only three of the five portrait depth tiles are shown; OVERDUE and
                            // EARLY are left out here.
                            StatsSummaryGrid(
                                listOf(
                                    StatsSummary("XP WON", stats.earnedXpHarvest.toString(), Color(0xFF4DDCFF)),
                                    StatsSummary("LONGEST", "${stats.longestRun}d", Color(0xFF8DFF8A)),
                                    StatsSummary("RECOVERED", stats.overdueRecoveryCount.toString(), Color(0xFFFF8A65))
                                )
                            )
                        }
                    }
                }
            }
            item {
                AchievementSection(achievements = achievements)
            }
        }

        // Right Column: Trends & History
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item {
                Text("PROGRESS & HISTORY", color = state.themeColor, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
            }
            item {
                DirectionalShadow(
                    shadowColor = Color.Black.copy(alpha = 0.5f)
                ) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = Color.Black.copy(alpha = 0.72f),
                        shape = MaterialTheme.shapes.medium
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Text("COMPLETION TREND", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                            Spacer(modifier = Modifier.height(10.dp))
                            CompletionBarRow(
                                completedTasks = completedTasks
                            )
                        }
                    }
                }
            }
            
            // Same empty-history rule as portrait. Unlike portrait, there is no no-match message
            // here: when a search matches nothing, the HISTORY header is shown with no rows
            // beneath it.
            if (completedTasks.isNotEmpty()) {
                item {
                    Text("CATEGORY MASTERY", color = state.themeColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
                // Only the top four categories are shown. maxCount still comes from the full map,
                // which equals the first row's count, so the leading bar always has the full
                // length.
                items(minOf(sortedCategories.size, 4)) { index ->
                    CategoryMasteryRow(sortedCategories[index].first, sortedCategories[index].second, stats.categoryCounts.maxOfOrNull { it.value } ?: 1)
                }
                
                item {
                    Text("HISTORY", color = state.themeColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
                // At most the ten newest matching tasks, because historyTasks is already sorted
                // newest first.
                items(minOf(historyTasks.size, 10)) { index ->
                    HistoryRow(historyTasks[index], onInspectTask)
                }
            } else {
                // Empty placeholder item when nothing is completed, matching the portrait layout.
                item {
                }
            }
        }
    }
}
