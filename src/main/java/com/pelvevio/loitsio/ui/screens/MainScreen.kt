/*
 * Builds the app's root screen, which shows a splash layer first and then the tabbed main shell
 * with background, overlays, navigation and per-tab content. MainViewModel state is collected once
 * and passed down to every child, and user actions flow back as view-model calls. Those calls are
 * wrapped in shared haptic and sound feedback built here: the triggerHaptic lambda and the
 * remembered SoundManager. A produceState loop makes a shake and jitter offset that moves the
 * whole main layer. Dialogs are chosen by visibility flags in state, then drawn in the same Box
 * after the content, and the CRT overlays are drawn last, on top of everything.
 */
package com.pelvevio.loitsio.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.widget.Toast
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntOffset

import com.pelvevio.loitsio.data.local.LoitsioDatabase
import com.pelvevio.loitsio.ui.components.CRTVignetteOverlay
import com.pelvevio.loitsio.ui.components.DynamicVisualsOverlay
import com.pelvevio.loitsio.ui.components.HapticType
import com.pelvevio.loitsio.ui.components.LoitsioBackground
import com.pelvevio.loitsio.ui.components.MainBottomNavigation
import com.pelvevio.loitsio.ui.components.MainNavigationRail
import com.pelvevio.loitsio.ui.components.MainTopBar
import com.pelvevio.loitsio.ui.components.ScanlineOverlay
import com.pelvevio.loitsio.ui.dialogs.AddNoteDialog
import com.pelvevio.loitsio.ui.dialogs.AddTaskDialog
import com.pelvevio.loitsio.ui.dialogs.SettingsDialog
import com.pelvevio.loitsio.ui.dialogs.TaskDetailDialog
import com.pelvevio.loitsio.util.SoundManager
import com.pelvevio.loitsio.viewmodel.MainTab
import com.pelvevio.loitsio.viewmodel.MainViewModel
import com.pelvevio.loitsio.viewmodel.RuneBlocksViewModel
import com.pelvevio.loitsio.viewmodel.TimeOfDay

import kotlin.math.roundToInt
import kotlin.time.Duration.Companion.milliseconds

/**
 * Used as the splash Crossfade duration when animations are on; when they are off the fade uses 0
 * so the switch happens at once.
 */
private const val SPLASH_FADE_MILLIS = 500

/**
 * Displays the main app navigation shell, bottom navigation, and tab-specific screen content.
 */
@Composable
fun MainScreen(viewModel: MainViewModel) {
    // Every new state emitted by the view model recomposes this screen, and every lambda below
    // reads `state` through the delegate, so it sees the value current when it runs.
    val state by viewModel.state.collectAsState()
    // Got from the nearest ViewModelStoreOwner rather than created here, so the game view model
    // and its progress outlive switching away from the Games tab.
    val runeBlocksViewModel: RuneBlocksViewModel = androidx.lifecycle.viewmodel.compose.viewModel()
    val context = androidx.compose.ui.platform.LocalContext.current
    // Remembered so the SharedPreferences lookup happens once per composition lifetime, not on
    // each recomposition.
    val gamePreferences = remember { context.getSharedPreferences("loitsio_game_navigation", Context.MODE_PRIVATE) }
    var selectedGameTab by rememberSaveable {
        // The stored index is clamped to the three valid game tabs, so a stored 5 becomes 2 and -1
        // becomes 0; rememberSaveable keeps the in-memory value across configuration changes, and
        // the preference only seeds it the first time.
        mutableIntStateOf(gamePreferences.getInt("selected_game_tab", 0).coerceIn(0, 2))
    }
    val completedTasks by viewModel.completedTasks.collectAsState(emptyList())
    // The initial value is taken from state only on first composition; after that, only the
    // splash's onFinished clears this flag, and rememberSaveable stops a rotation from showing the
    // splash again.
    var showFullSplashScreen by rememberSaveable { mutableStateOf(!state.hasShownSplash) }

    val soundManager = remember { SoundManager(context) }
    val backupLaunchers = rememberBackupLaunchers(viewModel)
    val calendarPermissionHandlers = rememberCalendarPermissionHandlers(viewModel)
    val notificationPermission = rememberNotificationPermissionState()

    // Resolved once: API 31 (S) and newer go through VibratorManager's default vibrator, and older
    // releases use the deprecated VIBRATOR_SERVICE.
    val vibrator = remember {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            val vibratorManager =
                context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibratorManager.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }

    // Fires only when the master vibration switch and the switch for the given category are both
    // on. Duration is scaled by hapticIntensity; for example 40 ms at intensity 0.5 gives 20 ms.
    val triggerHaptic: (Long, HapticType) -> Unit = { durationMs, type ->
        val isEnabled = state.isVibrationEnabled && when(type) {
            HapticType.Navigation -> state.isHapticNavigationEnabled
            HapticType.Tasks -> state.isHapticTasksEnabled
            HapticType.UI -> state.isHapticUIEnabled
            HapticType.Celebrations -> state.isHapticCelebrationsEnabled
        }
        if (isEnabled) {
            // coerceAtLeast(1) keeps the one-shot duration positive even at intensity 0 (40 × 0 =
            // 0 becomes 1 ms), because createOneShot rejects non-positive durations.
            val duration = (durationMs * state.hapticIntensity).toLong().coerceAtLeast(1L)
            val effect = VibrationEffect.createOneShot(
                duration,
                VibrationEffect.DEFAULT_AMPLITUDE
            )

            // API 33 (TIRAMISU) and newer take VibrationAttributes, older releases take
            // AudioAttributes; both branches mark the vibration with alarm usage.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                val vibrationAttributes = android.os.VibrationAttributes.Builder()
                    .setUsage(android.os.VibrationAttributes.USAGE_ALARM)
                    .build()
                vibrator.vibrate(effect, vibrationAttributes)
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(
                    effect,
                    android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_ALARM)
                        .build()
                )
            }
        }
    }

    // Keyed on Unit, so it is set up once and stops any running sweep sound when MainScreen leaves
    // composition.
    DisposableEffect(Unit) {
        onDispose { soundManager.stopSweepSound() }
    }

    // Shows the pending import/export message and then calls back so the view model clears it,
    // which stops it being shown again.
    ImportExportMessageEffect(
        message = state.importExportMessage,
        onMessageShown = viewModel::clearImportExportMessage
    )

    // Restarts only when the explosion id changes, so each new non-null id plays "complete" once;
    // going back to null plays nothing.
    LaunchedEffect(state.activeExplosionId) {
        if (state.activeExplosionId != null) {
            soundManager.playSound("complete", state.isSoundEnabled)
        }
    }

    // Keyed on the amount itself: a new non-null amount plays "gem", and amounts above 1 also play
    // "combo" (3 plays both, 1 plays only "gem"); the same amount twice in a row does not replay,
    // since the key is unchanged.
    LaunchedEffect(state.floatingGemAmount) {
        state.floatingGemAmount?.let { amount ->
            soundManager.playSound("gem", state.isSoundEnabled)
            if (amount > 1) {
                soundManager.playSound("combo", state.isSoundEnabled)
            }
        }
    }

    // CRT Screen Shake & Chaos Jitter
    val combinedOffset by androidx.compose.runtime.produceState(
        initialValue = androidx.compose.ui.geometry.Offset.Zero,
        state.chaos,
        state.shakeIntensity,
        state.isAnimationsEnabled
    ) {
        // The producer restarts whenever chaos, shakeIntensity or the animations flag changes;
        // with animations off it pins the offset to zero and ends, so the loop below runs only
        // while animations are on.
        if (!state.isAnimationsEnabled) {
            value = androidx.compose.ui.geometry.Offset.Zero
            return@produceState
        }
        // Loops until the keys change or the screen leaves composition, which cancels the
        // coroutine while it waits in delay.
        while (true) {
            // Jitter needs chaos visuals enabled and chaos above 0.85; nextInt's upper bound is
            // exclusive, so x takes whole pixels from -3 to 3 and y from -1 to 1.
            val chaosJitter = if (state.isChaosVisualsEnabled && state.chaos > 0.85f) {
                val jX = kotlin.random.Random.nextInt(-3, 4).toFloat()
                val jY = kotlin.random.Random.nextInt(-1, 2).toFloat()
                androidx.compose.ui.geometry.Offset(jX, jY)
            } else {
                androidx.compose.ui.geometry.Offset.Zero
            }
            // (nextFloat() − 0.5) × 2 spans [-1, 1), so each axis moves by up to ±shakeIntensity;
            // at intensity 6, x falls in [-6, 6).
            val shake = if (state.shakeIntensity > 0f) {
                androidx.compose.ui.geometry.Offset(
                    x = (kotlin.random.Random.nextFloat() - 0.5f) * state.shakeIntensity * 2f,
                    y = (kotlin.random.Random.nextFloat() - 0.5f) * state.shakeIntensity * 2f
                )
            } else {
                androidx.compose.ui.geometry.Offset.Zero
            }
            // Jitter and shake add up, so during high chaos a shake is nudged by up to 3 more
            // pixels horizontally.
            value = chaosJitter + shake
            // Updates every 30 ms while shaking and every 60 ms when only jitter is possible.
            if (state.shakeIntensity > 0f) {
                kotlinx.coroutines.delay(30.milliseconds)
            } else {
                kotlinx.coroutines.delay(60.milliseconds)
            }
        }
    }

    // Children of this Box are drawn in order: the splash or main content first, then any visible
    // dialogs, the effects, and finally the scanline and vignette overlays.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Swaps between splash and main layer. Within the main layer, the offset lambda applies
        // combinedOffset rounded to whole pixels during placement, so the shaking moves the
        // background, bars and tab content together.
        Crossfade(
            targetState = showFullSplashScreen,
            animationSpec = tween(durationMillis = if (state.isAnimationsEnabled) SPLASH_FADE_MILLIS else 0),
            label = "splashFade"
        ) { isSplashVisible ->
            if (isSplashVisible) {
                // 1. SPLASH SCREEN LAYER (Fade fully out)
                SplashScreenContent(
                    state = state, 
                    onFinished = { 
                        triggerHaptic(60L, HapticType.UI)
                        soundManager.playSound("click", state.isSoundEnabled)
                        showFullSplashScreen = false
                        viewModel.setHasShownSplash(true)
                    }
                )
            } else {
                // 2. MAIN APPLICATION LAYER
                Box(modifier = Modifier.fillMaxSize().offset { IntOffset(combinedOffset.x.roundToInt(), combinedOffset.y.roundToInt()) }) {
                    // Only the Home tab ties background brightness to time of day: Morning 0.7,
                    // Sunset 0.8, Night 0.4, and any other value falls back to the user's
                    // backgroundBrightness, which every other tab uses as is.
                    val brightness = if (state.selectedTab == MainTab.Home) {
                        when (state.timeOfDay) {
                            TimeOfDay.Morning -> 0.7f
                            TimeOfDay.Sunset -> 0.8f
                            TimeOfDay.Night -> 0.4f
                            else -> state.backgroundBrightness
                        }
                    } else {
                        state.backgroundBrightness
                    }
                    LoitsioBackground(
                        backgroundColor = state.backgroundColor,
                        backgroundResId = state.selectedBackground,
                        brightness = brightness,
                        fitMode = state.backgroundFitMode,
                        modifier = Modifier.fillMaxSize()
                    )
                    
                    // Weather and time-of-day visuals are drawn on the Home tab only, between the
                    // background and the Scaffold.
                    if (state.selectedTab == MainTab.Home) {
                        DynamicVisualsOverlay(
                            timeOfDay = state.timeOfDay,
                            weather = state.weather,
                            isAnimationsEnabled = state.isAnimationsEnabled
                        )
                    }
                    
                    // Orientation decides the navigation layout: portrait uses the top bar and
                    // bottom navigation, while landscape drops both and shows a navigation rail at
                    // the start of the content Row.
                    val configuration = androidx.compose.ui.platform.LocalConfiguration.current
                    val isLandscape = configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE

                    // The transparent container color lets the LoitsioBackground and the dynamic
                    // overlay behind the Scaffold show through.
                    Scaffold(
                        modifier = Modifier.fillMaxSize(),
                        topBar = {
                            if (!isLandscape) {
                                // onEditSelected opens detail only when exactly one task is
                                // selected; singleOrNull gives null for zero or several, so then
                                // nothing happens.
                                MainTopBar(
                                    state = state,
                                    onUndo = UndoLastCompletionAction(viewModel),
                                    onToggleSettings = { viewModel.toggleSettings(true) },
                                    onCompleteSelected = CompleteSelectedTasksAction(viewModel),
                                    onEditSelected = { state.selectedTaskIds.singleOrNull()?.let(viewModel::showTaskDetail) },
                                    onClearSelection = ClearSelectionAction(viewModel),
                                    onToggleSelectionMode = ToggleSelectionModeAction(viewModel),
                                    onSearchQueryChange = SetSearchQueryAction(viewModel),
                                    onAddTask = { viewModel.showAddTaskDialog(true) }
                                )
                            }
                        },
                        bottomBar = {
                            if (!isLandscape) {
                                // Tab changes give a 30 ms navigation haptic and a click before
                                // setTab; the landscape rail below uses the same steps, so both
                                // layouts give the same feedback.
                                MainBottomNavigation(
                                    selectedTab = state.selectedTab,
                                    themeColor = state.themeColor,
                                    onTabSelected = {
                                        triggerHaptic(30L, HapticType.Navigation)
                                        soundManager.playSound("click", state.isSoundEnabled)
                                        viewModel.setTab(it)
                                    }
                                )
                            }
                        },
                        containerColor = Color.Transparent
                    ) { paddingValues ->
                        Row(
                            modifier = Modifier
                                .padding(paddingValues)
                                .fillMaxSize(),
                            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
                            verticalAlignment = androidx.compose.ui.Alignment.Top
                        ) {
                            if (isLandscape) {
                                MainNavigationRail(
                                    selectedTab = state.selectedTab,
                                    themeColor = state.themeColor,
                                    onTabSelected = {
                                        triggerHaptic(30L, HapticType.Navigation)
                                        soundManager.playSound("click", state.isSoundEnabled)
                                        viewModel.setTab(it)
                                    }
                                )
                            }
                            
                            // weight(1f) gives the tab content all the width left beside the rail,
                            // or the full width in portrait.
                            Box(modifier = Modifier.weight(1f).fillMaxSize()) {
                                // Fades between tab contents on every selectedTab change, using
                                // Crossfade's default animation spec.
                                Crossfade(targetState = state.selectedTab, label = "tabTransition") { tab ->
                                    when (tab) {
                                        MainTab.Stats -> StatsTabContent(
                                            state,
                                            completedTasks,
                                            RepeatCompletedTaskAction(viewModel),
                                            soundManager,
                                            triggerHaptic
                                        )
                                        // The arguments are positional: the first opens the quest
                                        // wizard with a 40 ms haptic, the second adds a quick task
                                        // with a stronger 80 ms haptic, and the third plays a
                                        // named sound under the sound setting.
                                        MainTab.Home -> HomeTabContent(
                                            state,
                                            {
                                                triggerHaptic(40L, HapticType.UI)
                                                soundManager.playSound("click", state.isSoundEnabled)
                                                viewModel.showQuestWizard(true)
                                            },
                                            {
                                                triggerHaptic(80L, HapticType.UI)
                                                soundManager.playSound("click", state.isSoundEnabled)
                                                viewModel.addQuickTask()
                                            },
                                            { soundName -> soundManager.playSound(soundName, state.isSoundEnabled) }
                                        )
                                        MainTab.Tasks -> TasksTabContent(state, viewModel, soundManager, triggerHaptic)
                                        MainTab.Notes -> NotesTabContent(
                                            state = state,
                                            viewModel = viewModel,
                                            soundManager = soundManager,
                                            triggerHaptic = triggerHaptic,
                                            notes = state.notes,
                                            onAddNote = {
                                                triggerHaptic(40L, HapticType.UI)
                                                soundManager.playSound("click", state.isSoundEnabled)
                                                viewModel.showAddNoteDialog(true)
                                            },
                                            onEditNote = { note ->
                                                triggerHaptic(35L, HapticType.UI)
                                                soundManager.playSound("click", state.isSoundEnabled)
                                                viewModel.showEditNoteDialog(note.id)
                                            },
                                            onDeleteNote = { note ->
                                                triggerHaptic(30L, HapticType.UI)
                                                soundManager.playSound("click", state.isSoundEnabled)
                                                viewModel.deleteNote(note.id)
                                            },
                                            onUndoDeleteNote = { note -> viewModel.restoreNote(note) },
                                            onCopyNote = { note ->
                                                val text = buildString {
                                                    // The title comes first, then each non-blank block
                                                    // after a blank line; title "A" with blocks ["x", "
                                                    // ", "y"] gives "A\n\nx\n\ny".
                                                    append(note.title)
                                                    note.contentBlocks.filter { it.isNotBlank() }.forEach { append("\n\n"); append(it) }
                                                }
                                                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                                clipboard.setPrimaryClip(ClipData.newPlainText(note.title, text))
                                                Toast.makeText(context, "Note copied", Toast.LENGTH_SHORT).show()
                                            },
                                            onShareNote = { note ->
                                                val text = buildString {
                                                    // Builds the same text as the copy action, so copied
                                                    // and shared notes match.
                                                    append(note.title)
                                                    note.contentBlocks.filter { it.isNotBlank() }.forEach { append("\n\n"); append(it) }
                                                }
                                                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                                                    // Plain-text ACTION_SEND carries the title as
                                                    // subject and the full text as body, and is shown
                                                    // through a chooser titled "Share note".
                                                    type = "text/plain"
                                                    putExtra(Intent.EXTRA_SUBJECT, note.title)
                                                    putExtra(Intent.EXTRA_TEXT, text)
                                                }
                                                context.startActivity(Intent.createChooser(shareIntent, "Share note"))
                                            },
                                            onConvertToTask = { note ->
                                                val details = note.contentBlocks.filter { it.isNotBlank() }
                                                viewModel.addTask(
                                                    title = note.title.ifBlank { "Note task" },
                                                    priority = 1,
                                                    dueDate = null,
                                                    description = details.joinToString("\n\n"),
                                                    category = "Notes",
                                                    subtaskTitles = emptyList()
                                                )
                                            }
                                        )
                                        // The last lambda gives a 30 ms haptic and a click, then
                                        // asks for calendar permissions through the handlers
                                        // remembered at the top of the screen.
                                        MainTab.Calendar -> CalendarTabContent(
                                            state,
                                            completedTasks,
                                            viewModel,
                                            soundManager,
                                            triggerHaptic,
                                            state.isCalendarPermissionGranted,
                                            {
                                                triggerHaptic(30L, HapticType.UI)
                                                soundManager.playSound("click", state.isSoundEnabled)
                                                calendarPermissionHandlers.requestBoth()
                                            }
                                        )
                                        // Focus takes repositories from the view model, plus a DAO
                                        // looked up from LoitsioDatabase.getInstance each time
                                        // this branch composes; earned XP and focus minutes are
                                        // reported back to MainViewModel.
                                        MainTab.Focus -> FocusScreen(
                                            taskRepository = viewModel.taskRepository,
                                            calendarEventRepository = viewModel.calendarEventRepository,
                                            completedEventDao = LoitsioDatabase.getInstance(context).completedEventDao(),
                                            isCalendarPermissionGranted = state.isCalendarPermissionGranted,
                                            state = state,
                                            triggerHaptic = triggerHaptic,
                                            onXpEarned = { viewModel.addXp(it) },
                                            onFocusCompleted = { viewModel.recordFocusMinutes(it) }
                                        )
                                        // The game tab change updates the saveable state and
                                        // writes the preference with apply(), which returns at
                                        // once; the next launch reads it back as the initial
                                        // selectedGameTab.
                                        MainTab.Games -> GamesScreen(
                                            viewModel = runeBlocksViewModel,
                                            onAwardXp = { viewModel.addXp(it) },
                                            onAwardGems = { viewModel.addGems(it) },
                                            soundManager = soundManager,
                                            isSoundEnabled = state.isSoundEnabled,
                                            onTriggerHaptic = triggerHaptic,
                                            onBackToHome = { viewModel.setTab(MainTab.Home) },
                                            isAnimationsEnabled = state.isAnimationsEnabled,
                                            selectedTab = selectedGameTab,
                                            onSelectedTabChange = {
                                                selectedGameTab = it
                                                gamePreferences.edit().putInt("selected_game_tab", it).apply()
                                            }
                                        )
                                        // Purchase, equip and unequip are each passed as a
                                        // callback built from the view model.
                                        MainTab.Store -> StoreTabContent(
                                            state,
                                            PurchaseItemAction(viewModel),
                                            EquipItemAction(viewModel),
                                            UnequipItemAction(viewModel),
                                            soundManager,
                                            triggerHaptic
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Each dialog is composed only while its flag in state is set; dismissing plays a click
        // and clears the flag through the view model.
        if (state.isAddTaskVisible) {
            // onConfirm forwards all thirteen fields in the same order to addTask, and does not
            // close the dialog itself here.
            AddTaskDialog(
                state = state,
                completedTasks = completedTasks,
                onDismiss = {
                    soundManager.playSound("click", state.isSoundEnabled)
                    viewModel.showAddTaskDialog(false)
                },
                onConfirm = { title, priority, dueDate, expiresAt, description, category, subtaskTitles, reminders, reminderOffset, isAlarm, respawn, respawnMode, respawnIntervalDays ->
                    viewModel.addTask(title, priority, dueDate, expiresAt, description, category, subtaskTitles, reminders, reminderOffset, isAlarm, respawn, respawnMode, respawnIntervalDays)
                }
            )
        }

        // onSave passes noteId on to saveNote along with the content and images.
        if (state.isAddNoteVisible) {
            AddNoteDialog(
                state = state,
                onDismiss = {
                    soundManager.playSound("click", state.isSoundEnabled)
                    viewModel.showAddNoteDialog(false)
                },
                onSave = { title, contentBlocks, linkedTaskId, noteId, images ->
                    viewModel.saveNote(title, contentBlocks, linkedTaskId, noteId, images)
                }
            )
        }

        // Unlike the add-task dialog, creating a quest here also closes the wizard right after
        // addTask, which gets the first ten task fields.
        if (state.isQuestWizardVisible) {
            QuestWizardDialog(
                state = state,
                onDismiss = {
                    soundManager.playSound("click", state.isSoundEnabled)
                    viewModel.showQuestWizard(false)
                },
                onCreateQuest = { title, priority, dueDate, expiresAt, description, category, subtasks, reminders, offset, isAlarm ->
                    viewModel.addTask(title, priority, dueDate, expiresAt, description, category, subtasks, reminders, offset, isAlarm)
                    viewModel.showQuestWizard(false)
                },
                onSoundEffect = { soundName -> soundManager.playSound(soundName, state.isSoundEnabled) }
            )
        }

        // Settings receives the backup launchers and permission helpers remembered at the top of
        // the screen, so export, import and permission results come back through those same
        // objects.
        if (state.isSettingsVisible) {
            SettingsDialog(
                state = state,
                viewModel = viewModel,
                soundManager = soundManager,
                onRequestExportBackup = backupLaunchers.requestExport,
                onRequestImportBackup = backupLaunchers.requestImport,
                calendarPermissionHandlers = calendarPermissionHandlers,
                notificationPermission = notificationPermission
            )
        }

        if (state.isTaskDetailVisible) {
            TaskDetailDialog(
                state = state,
                completedTasks = completedTasks,
                viewModel = viewModel,
                soundManager = soundManager
            )
        }

        // Takes only state and the view model, and gets no sound manager.
        if (state.isEditCalendarEventVisible) {
            com.pelvevio.loitsio.ui.dialogs.EditCalendarEventDialog(
                state = state,
                viewModel = viewModel
            )
        }

        // Composed after the dialogs in every state, whether the splash or the main layer is
        // showing.
        MainScreenEffects(state = state, viewModel = viewModel, soundManager = soundManager)

        // CRT PROPERTIES Scanlines responding to setting preference
        ScanlineOverlay(opacity = 0.08f, isAnimationsEnabled = state.isAnimationsEnabled)
        // CRT PROPERTIES Vignette overlay
        CRTVignetteOverlay()
    }
}
