/*
 * Renders the rune block game screen with Jetpack Compose: first a start splash offering two run
 * modes, then a HUD, a play field, next and hold previews and control buttons, side by side in
 * landscape or stacked in portrait. State flows one way. RuneBlocksScreen collects the view
 * model's state and save status, overlays the falling piece on a copy of the board, and passes
 * both to child composables, which send every input back as view model calls. Line clears are
 * detected by comparing the line count with a remembered count; each gain pays XP through a
 * callback and stamps a time that drives the clear banner. The later helpers draw an image-based
 * board with per-cell clear animations, a particle burst and buttons with press feedback.
 */
package com.pelvevio.loitsio.ui.screens

import android.content.res.Configuration
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.R
import com.pelvevio.loitsio.domain.model.RuneBlockKind
import com.pelvevio.loitsio.domain.model.RuneBlocksState
import com.pelvevio.loitsio.domain.model.RuneCell
import com.pelvevio.loitsio.domain.model.RunePiece
import com.pelvevio.loitsio.domain.model.RunePoint
import com.pelvevio.loitsio.ui.components.GameIconButton
import com.pelvevio.loitsio.ui.components.GameTextButton
import com.pelvevio.loitsio.viewmodel.RuneBlocksViewModel
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * These colours are public, so code outside this file can use them. Here BOARD_STROKE borders the
 * play grid and the preview panels, and PANEL_BACKGROUND fills the preview panels.
 */
val BOARD_STROKE = Color(0xFF7A5CFF)
val PANEL_BACKGROUND = Color(0xFF0D1025)
/**
 * Fixed edge of every grid tile in RuneBlocksPlayField, including the tile's 1 dp padding. A
 * ten-cell row is therefore 200 dp wide, whatever space the board box gets.
 */
private val CELL_SIZE = 20.dp

/**
 * Board colour of a cell kind; null is an empty cell.
 */
private fun cellColor(kind: RuneBlockKind?): Color = when (kind) {
    // Empty cells get a colour of their own, so every slot of the grid is drawn as a tile rather
    // than left as a gap.
    null -> Color(0xFF0A0E20)
    RuneBlockKind.BLOCK_1 -> Color(0xFFFFD36A)
    RuneBlockKind.BLOCK_2 -> Color(0xFFFF5A5A)
    RuneBlockKind.BLOCK_3 -> Color(0xFFB05CFF)
    RuneBlockKind.BLOCK_4 -> Color(0xFF3D7BFF)
    RuneBlockKind.BLOCK_5 -> Color(0xFF5AE06A)
    RuneBlockKind.BLOCK_6 -> Color(0xFF8A93B8)
    RuneBlockKind.BLOCK_7 -> Color(0xFF63D9FF)
    RuneBlockKind.BLOCK_8 -> Color(0xFFFF9F43)
    RuneBlockKind.BOMB -> Color(0xFF2B2B2B)
    RuneBlockKind.WILDCARD -> Color(0xFFFF6BD5)
    RuneBlockKind.FROZEN -> Color(0xFFBFF4FF)
}

/**
 * Entry composable for the game. onXpEarned receives 10 XP for each newly counted line and
 * defaults to a no-op. The screen keeps only UI state of its own: the counted lines, the spark
 * stamp, the cleared count and the restart dialog flag. Everything else is read from
 * viewModel.state on each recomposition.
 */
@Composable
fun RuneBlocksScreen(
    viewModel: RuneBlocksViewModel,
    onXpEarned: (Int) -> Unit = {}
) {
    // collectAsState recomposes the screen whenever the view model emits a new state or save
    // status. Every child receives the latest snapshot through its parameters.
    val state by viewModel.state.collectAsState()
    val saveStatus by viewModel.saveStatus.collectAsState()
    // Read from LocalConfiguration, so an orientation change seen by composition switches between
    // the Row and Column layouts below.
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    // Track line clear effects
    var lastLines by remember { mutableIntStateOf(state.lines) }
    // Wall-clock milliseconds of the last line gain; 0 means no gain yet, and both the banner
    // check and SparkOverlay-style triggers rely on that. lastClearedLines holds how many lines
    // that gain added and picks the banner label. Both are state holders, so writing them from the
    // effect recomposes the play field.
    val lastSparkTime = remember { mutableLongStateOf(0L) }
    val lastClearedLines = remember { mutableIntStateOf(0) }

    // Keyed on the line count, so this runs once per change. lastLines starts at the run's count
    // each time the screen enters composition, so lines a restored run already has are not paid again.
    LaunchedEffect(state.lines) {
        // Reset when the line count drops (e.g. after a restart)
        if (state.lines < lastLines) {
            // The count is reset to 0 rather than to the new value, so any lines the new value
            // already has are paid in the next step. Example: dropping from 12 lines to 3 resets
            // to 0, then pays 3 × 10 = 30 XP and shows a three-line banner. A restart to 0 pays
            // nothing, because 0 is not above 0.
            lastLines = 0
        }
        
        // Trigger XP and spark when lines increase
        if (state.lines > lastLines) {
            // Worked example: lines go from 8 to 10, so linesGained is 2, onXpEarned(20) runs,
            // lastLines becomes 10 and the banner shows the two-line label. All gains that arrive
            // in one emission are paid together, so the total XP matches however the view model
            // batches them.
            val linesGained = state.lines - lastLines
            val xpEarned = linesGained * 10
            onXpEarned(xpEarned)
            lastLines = state.lines
            // The stamp and count are written together with the XP, so the banner always describes
            // the gain just paid. The banner's fade is keyed on this stamp, so each new gain
            // restarts it.
            lastSparkTime.longValue = System.currentTimeMillis()
            lastClearedLines.intValue = linesGained
        }
    }

    // Handle challenge mode completion
    LaunchedEffect(state.challengeMode, state.lines) {
        // Keyed on mode and line count, so the check runs on each line change and when a challenge
        // starts. The challengeCompleted guard stops a repeat call once completion is marked.
        // Example: with a target of 40, reaching exactly 40 or jumping to 42 both mark completion
        // once.
        if (state.challengeMode && state.lines >= state.challengeTargetLines && !state.challengeCompleted) {
            viewModel.markChallengeComplete()
        }
    }

    // Restart confirmation dialog
    var showRestartDialog by remember { mutableStateOf(false) }
    // Only the restart button's callback sets this flag. Confirming calls restart before clearing
    // the flag; dismissing by back press or an outside tap only closes the dialog.
    if (showRestartDialog) {
        AlertDialog(
            onDismissRequest = { showRestartDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.restart()
                    showRestartDialog = false
                }) {
                    Text("Restart", color = Color.White, fontSize = 10.sp)
                }
            },
            dismissButton = {
                TextButton(onClick = { showRestartDialog = false }) {
                    Text("Cancel", color = Color.White, fontSize = 10.sp)
                }
            },
            title = {
                Text("Restart run?", color = Color.White, fontSize = 12.sp)
            },
            text = {
                Text("Your current progress will be lost.", color = Color.White, fontSize = 10.sp)
            }
        )
    }

    // Challenge completion dialog
    if (state.challengeCompleted) {
        // onDismissRequest does nothing, so back press and outside taps cannot close this dialog.
        // It stays up while state.challengeCompleted is true, and the only ways out are the two
        // buttons, which call exitRun or clearChallengeMode. The +100 in the text is only a label;
        // no bonus is paid on this screen.
        AlertDialog(
            onDismissRequest = { },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.exitRun()
                }) {
                    Text("Exit Run", color = Color(0xFFFFD369), fontSize = 9.sp)
                }
            },
            dismissButton = {
                TextButton(onClick = { 
                    viewModel.clearChallengeMode()
                }) {
                    Text("Keep Playing", color = Color(0xFFF3E5FF), fontSize = 9.sp)
                }
            },
            title = {
                Text(
                    "CHALLENGE COMPLETE!",
                    color = Color(0xFFFFD369),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
            },
            text = {
                Text(
                    "You cleared ${state.challengeTargetLines} lines!\n+100 Challenge Bonus",
                    color = Color(0xFFF3E5FF),
                    fontSize = 10.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        )
    }
    

    // Build display board with active piece
    val occupied = state.board.map { it.toMutableList() }.toMutableList()
    // The falling piece's cells are written into the copy, never into state.board, because map and
    // toMutableList build fresh row lists. Points outside 20 rows by 10 columns are skipped, so a
    // piece partly above the top (y = -1) draws only its visible cells instead of indexing out of
    // range. A special kind set on the piece takes precedence over its type's kind for colour.
    state.activePiece?.let { piece ->
        piece.positions().forEach { point ->
            if (point.y in 0 until 20 && point.x in 0 until 10) {
                val blockKind = piece.special ?: piece.type.kind
                occupied[point.y][point.x] = RuneCell(blockKind)
            }
        }
    }

    // Until the run has started, only the splash shows. Tapping anywhere on it calls start(), the
    // same as the Endless button.
    if (!state.started) {
        // SPLASH SCREEN: Tap to start
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .clickable { viewModel.start() },
            contentAlignment = Alignment.Center
        ) {
            // Display splash image
            Image(
                painter = painterResource(id = R.drawable.runeblocks_splash),
                contentDescription = "Rune Blocks Splash",
                modifier = Modifier
                    .fillMaxSize(),
                contentScale = androidx.compose.ui.layout.ContentScale.Fit
            )

            // "CHOOSE YOUR RUN" below splash image
            val infinite = rememberInfiniteTransition(label = "tapToStart")
            // Pulses the prompt's alpha between 0.3 and 1 with a 1000 ms linear ramp each way, so
            // a full fade out and back takes 2000 ms. The value is read inside graphicsLayer, so
            // only the layer redraws.
            val alpha by infinite.animateFloat(
                initialValue = 0.3f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(1000, easing = LinearEasing),
                    repeatMode = RepeatMode.Reverse
                ),
                label = "alpha"
            )
            val pressStartFont = FontFamily(Font(R.font.press_start_2p_regular))
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 48.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Instruction text
                Text(
                    text = "CHOOSE YOUR RUN",
                    color = Color(0xFFFFD36A),
                    fontSize = 20.sp,
                    fontFamily = pressStartFont,
                    modifier = Modifier.graphicsLayer { this.alpha = alpha }
                )
                
                // Run mode buttons
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Both buttons only call the view model, which decides the mode. The screen
                    // switches to the game view once state.started becomes true.
                    GameTextButton(text = "Endless", onClick = { viewModel.start() })
                    GameTextButton(text = "Challenge", onClick = { viewModel.startChallenge() })
                }
            }
        }
    } else {
        // GAME SCREEN: Gameplay interface
        if (isLandscape) {
            // LANDSCAPE: HUD | BOARD | CONTROLS side by side
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // HUD on the left
                RuneBlocksHUD(state = state, modifier = Modifier.width(160.dp), compact = true)
                // Only the exact string "SAVED" gets the first colour; every other status string
                // shares the second colour.
                Text(text = saveStatus, color = if (saveStatus == "SAVED") Color(0xFF8DFF8A) else Color(0xFFFFD36A), fontSize = 9.sp)
                Spacer(modifier = Modifier.width(8.dp))
                // weight(1f) gives the board whatever width remains after the 160 dp HUD, the 180
                // dp controls and the spacers. The play field then fills that height, derives its
                // width from the aspect ratio and is centred in the slot.
                Box(modifier = Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                    // Receives the same occupied copy and spark values as the portrait branch, so
                    // switching orientation keeps the board and banner identical.
                    RuneBlocksPlayField(
                        state = state,
                        viewModel = viewModel,
                        occupiedCells = occupied,
                        sparkTimestamp = lastSparkTime.longValue,
                        clearedLines = lastClearedLines.intValue,
                        modifier = Modifier.fillMaxHeight().aspectRatio(0.5722656f)
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
                // The callback passed here only raises the dialog flag; the restart itself runs
                // from the dialog's confirm button.
                RuneBlocksSecondaryControls(
                    state = state,
                    viewModel = viewModel,
                    showRestartDialog = { showRestartDialog = true },
                    modifier = Modifier.width(180.dp)
                )
            }
        } else {
            // PORTRAIT: STACKED vertically - HUD at top, Board center, Buttons/NextHold below
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // HUD at top
                RuneBlocksHUD(state = state, modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp), compact = false)
                Text(text = saveStatus, color = if (saveStatus == "SAVED") Color(0xFF8DFF8A) else Color(0xFFFFD36A), fontSize = 9.sp)
                
                // BOARD in middle (anchored, scales to width)
                RuneBlocksPlayField(
                    state = state,
                    viewModel = viewModel,
                    occupiedCells = occupied,
                    sparkTimestamp = lastSparkTime.longValue,
                    clearedLines = lastClearedLines.intValue,
                    modifier = Modifier.fillMaxWidth().aspectRatio(0.5722656f)
                )
                
                // CONTROLS at bottom
                Spacer(modifier = Modifier.height(16.dp))
                RuneBlocksSecondaryControls(
                    state = state,
                    viewModel = viewModel,
                    showRestartDialog = { showRestartDialog = true },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)
                )
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
    }
}

@Composable
fun RuneBlocksHUD(
    state: RuneBlocksState,
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    // compact is true in landscape and false in portrait. Both branches currently build the same
    // cards in the same order, so a change to one layout has to be made in both.
    if (compact) {
        // LANDSCAPE: Single-column stacked layout
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            SilkCard(label = "RUN NAME", value = "RUNE BLOCKS", valueColor = Color(0xFF72D6FF))
            if (state.challengeMode) {
                SilkCard(
                    label = "CHALLENGE",
                    value = "LINES ${state.lines}/${state.challengeTargetLines}",
                    valueColor = Color(0xFFFFD369)
                )
            } else {
                SilkCard(
                    label = "ENDLESS",
                    value = "LINES ${state.lines}",
                    valueColor = Color(0xFFFFD369)
                )
            }
            SilkCard(
                label = "LVL/SCORE",
                value = "LVL ${state.level} SC ${state.score}",
                valueColor = Color(0xFFFFD369)
            )
            SilkCard(
                label = "STREAK",
                value = "COMBO x${state.combo} BEST ${state.bestCombo}",
                valueColor = Color(0xFFF3E5FF)
            )
            // The health row appears only for a positive warden value, so zero or a negative value
            // hides it entirely.
            if (state.warden > 0) {
                WardenCard(warden = state.warden)
            }
        }
    } else {
        // PORTRAIT: same single-column stacked layout
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            SilkCard(label = "RUN NAME", value = "RUNE BLOCKS", valueColor = Color(0xFF72D6FF))
            if (state.challengeMode) {
                SilkCard(
                    label = "CHALLENGE",
                    value = "LINES ${state.lines}/${state.challengeTargetLines}",
                    valueColor = Color(0xFFFFD369)
                )
            } else {
                SilkCard(
                    label = "ENDLESS",
                    value = "LINES ${state.lines}",
                    valueColor = Color(0xFFFFD369)
                )
            }
            SilkCard(
                label = "LVL/SCORE",
                value = "LVL ${state.level} SC ${state.score}",
                valueColor = Color(0xFFFFD369)
            )
            SilkCard(
                label = "STREAK",
                value = "COMBO x${state.combo} BEST ${state.bestCombo}",
                valueColor = Color(0xFFF3E5FF)
            )
            if (state.warden > 0) {
                WardenCard(warden = state.warden)
            }
        }
    }
}

@Composable
private fun SilkCard(label: String, value: String, valueColor: Color) {
    // The card is clipped before the background and border are applied, so both follow the 10 dp
    // rounded corners. The padding comes last and sits inside the border.
    Box(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF0A1230))
            .border(1.dp, Color(0xFF4E638C), RoundedCornerShape(10.dp))
            .padding(horizontal = 8.dp, vertical = 6.dp)
    ) {
        Column {
            Text(text = label, color = Color(0xFFA3B6D8), fontFamily = FontFamily(Font(R.font.silkscreen)), fontSize = 8.sp, fontWeight = FontWeight.Bold)
            Text(text = value, color = valueColor, fontFamily = FontFamily(Font(R.font.silkscreen)), fontSize = 8.sp, fontWeight = FontWeight.Black)
        }
    }
}

@Composable
private fun WardenCard(warden: Int) {
    // Always shows three slots. A value of 2 gives "♥ ♥ ·", and any value above 3 still shows only
    // three hearts.
    val hearts = (1..3).joinToString(" ") { if (it <= warden) "♥" else "·" }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = hearts, color = Color(0xFFFFB6D8), fontSize = 13.sp, fontWeight = FontWeight.Black)
        Text(text = "HEALTH", color = Color(0xFFF0DDFF), fontSize = 8.sp, fontWeight = FontWeight.Black)
    }
}

/**
 * Draws the board as a grid of fixed-size tiles and turns drag gestures into view model holds.
 * occupiedCells must already contain the active piece; this function only reads it. sparkTimestamp
 * and clearedLines come from the screen's remembered holders.
 */
@Composable
private fun RuneBlocksPlayField(state: RuneBlocksState, viewModel: RuneBlocksViewModel, occupiedCells: List<MutableList<RuneCell?>>, sparkTimestamp: Long, clearedLines: Int, modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The clear banner is composed only while sparkTimestamp is set and is less than 1500 ms
        // old at the moment this function composes. The fade below runs over the same 1500 ms.
        Column(
            verticalArrangement = Arrangement.spacedBy(0.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.fillMaxHeight()
        ) {
            // Line clear text effect
            if (sparkTimestamp > 0L && System.currentTimeMillis() - sparkTimestamp < 1500) {
                val lineCount = clearedLines
                // Choosing the label: 1, 2 and 3 lines each get their own label, and 4 or more
                // share the top label. A count of 0 or below gives an empty string, which the
                // check below skips.
                val clearText = when {
                    lineCount >= 4 -> "TETRIS!"
                    lineCount == 3 -> "TRIPLE CLEAR"
                    lineCount == 2 -> "DOUBLE CLEAR"
                    lineCount >= 1 -> "LINE CLEAR"
                    else -> ""
                }
                if (clearText.isNotEmpty()) {
                    // Keyed on sparkTimestamp, so each new clear builds a fresh Animatable and
                    // restarts the effect. The effect snaps the alpha to fully opaque, then fades
                    // it to 0 over 1500 ms. The alpha is read inside graphicsLayer, so only the
                    // layer redraws each frame.
                    val textAlpha = remember(sparkTimestamp) { Animatable(1f) }
                    LaunchedEffect(sparkTimestamp) {
                        textAlpha.snapTo(1f)
                        textAlpha.animateTo(0f, animationSpec = tween(1500))
                    }
                    Text(
                        text = clearText,
                        color = Color(0xFFFFD369),
                        fontSize = 32.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily(Font(R.font.silkscreen)),
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .padding(vertical = 16.dp)
                            .graphicsLayer { alpha = textAlpha.value }
                    )
                }
            }
            
            // Takes 80% of the field width at a 1:2 ratio, matching ten columns by twenty rows.
            // The 3 dp border is drawn outside the 4 dp padding.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.8f)
                    .aspectRatio(10f / 20)
                    .border(3.dp, BOARD_STROKE)
                    .padding(4.dp)
                    .semantics { contentDescription = "Rune Blocks board" }
                    .pointerInput(state.gameOver, state.paused) {
                        // No detector is installed while paused or over, so drags do nothing then.
                        // The keys restart this block whenever gameOver or paused changes; keying
                        // on the held direction would drop the drag before its end released it.
                        if (!state.gameOver && !state.paused) {
                            // onDrag fires for each movement event with that event's delta, and
                            // the larger axis of each delta decides the action. Examples in
                            // pixels: (12, 3) holds right, (-7, 2) holds left, (2, 8) speeds the
                            // drop, while (1, 4) and any upward delta do nothing. A hold stays set
                            // until the drag ends or is cancelled. Both of those clear the hold
                            // and the fast drop, so neither stays active after the finger lifts.
                            detectDragGestures(
                                onDragStart = { },
                                onDrag = { change, dragAmount ->
                                    if (abs(dragAmount.x) > abs(dragAmount.y)) {
                                        // Horizontal drag
                                        if (dragAmount.x > 0) {
                                            viewModel.setMoveHold(1)
                                        } else {
                                            viewModel.setMoveHold(-1)
                                        }
                                    } else {
                                        // Vertical drag
                                        if (dragAmount.y > 5f) {  // Accelerate drop only on continuous drag, not single tap
                                            viewModel.accelerateDrop(true)
                                        }
                                    }
                                },
                                onDragEnd = {
                                    viewModel.setMoveHold(0)
                                    viewModel.accelerateDrop(false)
                                },
                                onDragCancel = {
                                    viewModel.setMoveHold(0)
                                    viewModel.accelerateDrop(false)
                                }
                            )
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // Tiles keep CELL_SIZE whatever the box size. The Box centres this column, and the
                // status texts composed after it draw on top.
                Column(verticalArrangement = Arrangement.SpaceEvenly) {
                    occupiedCells.forEach { row ->
                        Row(horizontalArrangement = Arrangement.SpaceBetween) {
                            // Tile modifiers apply in order: the padding shrinks the tile to 18
                            // dp, the clip rounds it, then the colour and a 1 dp border fill it.
                            // cell?.kind sends empty cells to the empty-cell colour.
                            row.forEach { cell -> Box(Modifier.size(CELL_SIZE).padding(1.dp).clip(RoundedCornerShape(3.dp)).background(cellColor(cell?.kind)).border(1.dp, Color(0xFF2A3250))) }
                        }
                    }
                }
                // The pause and game-over texts overlay the grid's centre. They are independent
                // checks, so both show at once when both flags are true.
                if (state.paused) Text("PAUSED", color = Color(0xFFFFF8C0), fontSize = 18.sp, fontWeight = FontWeight.Black)
                if (state.gameOver) Text("RUN OVER\n(Tap Restart)", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center, fontFamily = FontFamily(Font(R.font.silkscreen)))
            }
        }
    }
}

/**
 * Shows the next and hold previews above four buttons. Each button calls one view model method,
 * except restart, which runs the showRestartDialog callback from the screen.
 */
@Composable
private fun RuneBlocksSecondaryControls(
    state: RuneBlocksState,
    viewModel: RuneBlocksViewModel,
    showRestartDialog: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Preview pieces are wrapped in a RunePiece at (0, 0) only to carry their type to
    // PiecePreview. A null next or held piece passes null, which draws only dimmed slots.
    Column(verticalArrangement = Arrangement.spacedBy(16.dp), modifier = modifier) {
        // NEXT piece preview
        PiecePreview(label = "NEXT", piece = state.nextPiece?.let { RunePiece(it, RunePoint(0, 0)) }, modifier = Modifier.fillMaxWidth())

        // HOLD piece display
        PiecePreview(label = "HOLD", piece = state.heldPiece?.let { RunePiece(it, RunePoint(0, 0)) }, modifier = Modifier.fillMaxWidth())

        Spacer(modifier = Modifier.height(8.dp))

        // Rotate button (centered, pink/neon)
        GameIconButton(icon = R.drawable.ic_btn_rotate, onClick = { viewModel.rotate() }, modifier = Modifier.fillMaxWidth().height(44.dp), contentPadding = 0, color = "#E5354A")

        Spacer(modifier = Modifier.height(12.dp))

        // Hold button
        GameTextButton(text = "HOLD", onClick = { viewModel.hold() }, modifier = Modifier.fillMaxWidth().height(44.dp))

        Spacer(modifier = Modifier.height(12.dp))

        // Pause button
        GameTextButton(text = if (state.paused) "RESUME" else "PAUSE", onClick = { viewModel.togglePause() }, modifier = Modifier.fillMaxWidth().height(44.dp))

        Spacer(modifier = Modifier.height(12.dp))

        // Restart button
        GameTextButton(text = "RESTART", onClick = showRestartDialog, modifier = Modifier.fillMaxWidth().height(44.dp))
    }
}

/**
 * The preview does not read the piece's shape. It always lights the same PREVIEW_GRID cells, and
 * only the colour follows piece.type.kind, so a special kind on the piece is not shown here.
 */
@Composable
private fun PiecePreview(label: String, piece: RunePiece?, modifier: Modifier = Modifier) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = modifier) {
        Text(
            text = label,
            color = Color(0xFFE8DDFF),
            fontFamily = FontFamily(Font(R.font.silkscreen)),
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold
        )
        // The panel is 2.4 times as wide as it is tall. The 4 by 4 grid of 7 dp dots with 2 dp
        // gaps (34 dp square) sits centred inside it.
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(2.4f)
                .clip(RoundedCornerShape(8.dp))
                .background(PANEL_BACKGROUND)
                .border(2.dp, BOARD_STROKE, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                PREVIEW_GRID.forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                        // With no piece, every slot, lit or not, gets the dimmed colour at 60%
                        // alpha.
                        row.forEach { hit ->
                            Box(
                                modifier = Modifier.size(7.dp)
                                    .clip(RoundedCornerShape(1.5.dp))
                                    .background(if (hit && piece != null) cellColor(piece.type.kind) else Color(0xFF3B4666).copy(alpha = 0.6f))
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Four rows of four in which only the second column is true, so every preview lights the same
 * vertical line of four dots.
 */
private val PREVIEW_GRID = listOf(
    listOf(false, true, false, false),
    listOf(false, true, false, false),
    listOf(false, true, false, false),
    listOf(false, true, false, false)
)

// Accessors for the screen's delegated state holders.
private fun readState(state: State<RuneBlocksState>): RuneBlocksState = state.value
/**
 * Reading .value here, inside composition, subscribes the calling scope to changes, just as a
 * delegated read would.
 */
private fun readSaveStatus(saveStatus: State<String>): String = saveStatus.value
/**
 * Reads and writes intValue directly, with no checks or conversion.
 */
private var MutableIntState.rewardedLines: Int
    get() = intValue
    set(v) { intValue = v }

/**
 * Reads and writes longValue directly, with no checks or conversion.
 */
private var MutableLongState.sparkTrigger: Long
    get() = longValue
    set(v) { longValue = v }

/**
 * Reads and writes value directly. NewGameButton and CancelButton use this property to close the
 * dialog.
 */
private var MutableState<Boolean>.showRestartDialog: Boolean
    get() = value
    set(v) { value = v }

/**
 * The click lambda is remembered with viewModel as its only key, so it is rebuilt only when the
 * view model changes. It calls resetSession first, then writes false to the dialog flag.
 */
@Composable
private fun NewGameButton(
    viewModel: RuneBlocksViewModel,
    showRestartDialog: MutableState<Boolean>,
) {
    GameTextButton("New Game", remember(viewModel) {
        { viewModel.resetSession(); showRestartDialog.showRestartDialog = false }
    })
}

/**
 * remember has no keys, so the first lambda is kept for as long as this call stays in composition.
 * The lambda writes false into the given state.
 */
@Composable
private fun CancelButton(showRestartDialog: MutableState<Boolean>) {
    GameTextButton("Cancel", remember { { showRestartDialog.showRestartDialog = false } })
}

/**
 * Reads the line count during composition, so the message shows the count from the latest state it
 * was given.
 */
@Composable
private fun ClearedMessage(state: State<RuneBlocksState>) {
    val s = readState(state)
    Text("You cleared ${s.lines} lines and completed the Temple Trial.")
}

/**
 * The method reference is created once per view model, so this button and EndlessButton keep a
 * stable onClick across recompositions.
 */
@Composable
private fun NextTrialButton(viewModel: RuneBlocksViewModel) {
    GameTextButton("Next Trial", remember(viewModel) { viewModel::startChallenge })
}

@Composable
private fun EndlessButton(viewModel: RuneBlocksViewModel) {
    GameTextButton("Endless", remember(viewModel) { viewModel::clearChallengeMode })
}

private fun readAlpha(alpha: State<Float>): Float = alpha.value

// Play field content: the board laid over its frame, the control buttons and the status labels.
@Composable
private fun BoxWithConstraintsScope.RuneBlocksPlayFieldContent(
    state: RuneBlocksState,
    occupied: List<List<RuneCell>>,
    sparkTrigger: Long,
    viewModel: RuneBlocksViewModel
) {
    // maxWidth and maxHeight come from the BoxWithConstraints receiver, so every size and offset
    // below scales with the space the caller provides. Example: on a 300 by 500 dp area, the board
    // box is about 208.9 by 394.5 dp and is offset about 46.1 dp across and 48.8 dp down.
    val screenWidth = maxWidth
    val screenHeight = maxHeight

    // The frame image is stretched over the whole area with FillBounds, so the fractions below
    // stay aligned with it at any aspect ratio. It is composed first, so the board area and the
    // buttons draw over it.
    Image(
        painter = painterResource(id = R.drawable.runeblocks_board_front),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.FillBounds
    )

    // The board area is placed by fixed fractions of the frame image.
    Box(
        modifier = Modifier
            .size(
                width = screenWidth * 0.69624573f,
                height = screenHeight * 0.7890625f
            )
            .offset(
                x = screenWidth * 0.15358362f,
                y = screenHeight * 0.09765625f
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // Inside the board box, children stack in order: the back image, then the block grid, then
        // the spark burst on top.
        Image(
            painter = painterResource(id = R.drawable.runeblocks_board_back),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )

        // Rows listed in clearingRows animate out inside RuneBlocksBoard. occupied is typed
        // non-null here, and the board's nullable parameter accepts it.
        RuneBlocksBoard(
            occupied = occupied,
            clearingRows = state.clearingRows
        )

        // A trigger of 0 draws nothing. Each new nonzero trigger starts a one-second burst,
        // confined to the board area.
        SparkOverlay(trigger = sparkTrigger)
    }

    // The buttons sit 20 dp above the bottom edge, spread evenly across the width. Each click
    // lambda is remembered per view model.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = 20.dp),
        contentAlignment = Alignment.BottomCenter
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left, Rotate, Right and Drop call moveLeft, rotate, moveRight and dropOne. Drop is
            // 110 dp; the other three are 100 dp.
            GameButton(
                resId = R.drawable.runeblocks_btn_2,
                description = "Left",
                size = 100.dp,
                onClick = remember(viewModel) { { viewModel.moveLeft() } }
            )

            GameButton(
                resId = R.drawable.runeblocks_btn_1,
                description = "Rotate",
                size = 100.dp,
                onClick = remember(viewModel) { { viewModel.rotate() } }
            )

            GameButton(
                resId = R.drawable.runeblocks_btn_4,
                description = "Right",
                size = 100.dp,
                onClick = remember(viewModel) { { viewModel.moveRight() } }
            )

            GameButton(
                resId = R.drawable.runeblocks_btn_3,
                description = "Drop",
                size = 110.dp,
                onClick = remember(viewModel) { viewModel::dropOne }
            )
        }
    }

    // The game-over panel sits in the centre. The outer border, the 4 dp padding, the inner border
    // and the text padding apply in that order, which gives a double frame.
    if (state.gameOver) {
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .background(Color.Black.copy(alpha = 0.88f))
                .border(3.dp, Color(0xFFFFD36A))
                .padding(4.dp)
                .border(1.dp, Color(0xFF63D9FF))
                .padding(horizontal = 18.dp, vertical = 12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                text = "GAME OVER",
                color = Color(0xFFFF5A5A),
                fontSize = 20.sp
            )
        }
    }

    // PAUSED is hidden once the run is over, so only the game-over panel shows when both flags are
    // set.
    if (state.paused && !state.gameOver) {
        Text(
            text = "PAUSED",
            modifier = Modifier.align(Alignment.Center),
            color = Color.Yellow,
            fontSize = 20.sp
        )
    }
}

// The spark overlay that bursts when its trigger changes, and the game button with its press feedback.

@Composable
internal fun SparkOverlay(trigger: Long) {
    // Before any clear the trigger is 0 and nothing is composed, not even the effect, so no burst
    // plays on first display.
    if (trigger == 0L) return
    // Holds visibility across recompositions. The effect keyed on trigger shows the burst for 1000
    // ms; a new trigger cancels the running delay and starts a fresh second.
    var show = remember { mutableStateOf(false) }
    LaunchedEffect(trigger) {
        show.value = true
        delay(1000)
        show.value = false
    }
    // For each trigger, the first composition returns here, because show only becomes true once
    // the effect runs. The burst appears on the recomposition that this write causes.
    if (!show.value) return

    // Thirty particles are built once per trigger. Each starts within 0.4 of the centre on both
    // axes, as a fraction of the area. Each has a random direction and a speed between 200 and
    // 800. On average, half take each of the two colours.
    val particles = remember(trigger) {
        List(30) {
            val angle = Random.nextFloat() * 2 * PI
            val speed = 200 + Random.nextFloat() * 600
            Particle(
                x = 0.5f + (Random.nextFloat() - 0.5f) * 0.8f,
                y = 0.5f + (Random.nextFloat() - 0.5f) * 0.8f,
                vx = (speed * cos(angle)).toFloat(),
                vy = (speed * sin(angle)).toFloat(),
                color = if (Random.nextBoolean()) Color(0xFF63D9FF) else Color(0xFFFFD36A)
            )
        }
    }

    // progress runs from 0 to 1 over 1000 ms, slowing near the end, then restarts. The show window
    // is also 1000 ms, so roughly one sweep is seen per trigger.
    val infiniteTransition = rememberInfiniteTransition(label = "sparkAnim")
    val progress by infiniteTransition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1000, easing = LinearOutSlowInEasing),
            repeatMode = RepeatMode.Restart
        ), label = "sparkProgress"
    )

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val maxW = maxWidth.value
        val maxH = maxHeight.value
        // A particle's offset is its fraction times the area size plus its velocity times
        // progress, truncated to whole units. Example: a particle at x 0.6 in a 200-wide area with
        // vx 300 sits at 120 at the start and at 270 when progress is 0.5. Alpha falls as 1 -
        // progress, so particles fade as they fly out.
        for (p in particles) {
            val alpha = (1f - progress).coerceIn(0f, 1f)
            Box(
                modifier = Modifier
                    .offset {
                        IntOffset(
                            (p.x * maxW + p.vx * progress).toInt(),
                            (p.y * maxH + p.vy * progress).toInt()
                        )
                    }
                    .size((2 + Random.nextInt(4)).dp)
                    .background(p.color.copy(alpha = alpha), shape = CircleShape)
            )
        }
    }
}

/**
 * Image button with press feedback: while a press is held, it draws at 70% alpha and 95% scale. If
 * onPress is given, it runs inside the press scope after the pressed flag is set. onClick fires
 * only when tryAwaitRelease reports a release, so a cancelled press clears the feedback without
 * clicking.
 */
@Composable
internal fun GameButton(
    resId: Int,
    description: String,
    size: Dp = 64.dp,
    onPress: (suspend PressGestureScope.() -> Unit)? = null,
    onClick: () -> Unit
) {
    var pressed by remember { mutableStateOf(false) }
    Image(
        painter = painterResource(resId),
        contentDescription = description,
        modifier = Modifier
            .size(size)
            .graphicsLayer {
                alpha = if (pressed) 0.7f else 1f
                scaleX = if (pressed) 0.95f else 1f
                scaleY = if (pressed) 0.95f else 1f
            }
            .pointerInput(Unit) {
                detectTapGestures(
                    onPress = {
                        pressed = true
                        if (onPress != null) onPress()
                        val released = tryAwaitRelease()
                        pressed = false
                        if (released) onClick()
                    }
                )
            }
    )
}

// Animated rune board: lays out the occupied cells row by row and animates rows being cleared.
@Composable
internal fun RuneBlocksBoard(
    occupied: List<List<RuneCell?>>,
    clearingRows: Set<Int> = emptySet()
) {
    // Rows get equal weight, so the height is split evenly among however many rows occupied has.
    // Cells split each row's width evenly in the same way.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        occupied.forEachIndexed { row, rowCells ->
            val isClearing = row in clearingRows
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Every cell, empty or not, gets three animated values, so empty slots keep their
                // layout space and can animate too.
                for (cell in rowCells) {
                    // Animación de escala, opacidad y rotación al limpiar filas
                    val targetScale = when {
                        // Filled cells rest at full size and empty cells at 0.95. Every cell in a
                        // clearing row grows toward 1.5, empty ones included, but empty cells stay
                        // invisible because their alpha is 0.
                        cell != null && !isClearing -> 1f
                        isClearing -> 1.5f // Se agranda para dar efecto de "estallido"
                        else -> 0.95f
                    }

                    // Clearing uses a 600 ms linear tween; otherwise a stiff spring is used, so
                    // cells settle back to their resting size quickly once a row stops clearing.
                    val scale by animateFloatAsState(
                        targetValue = targetScale,
                        animationSpec = if (isClearing) {
                            tween(durationMillis = 600, easing = LinearEasing)
                        } else {
                            spring(stiffness = Spring.StiffnessHigh)
                        },
                        label = "blockScale"
                    )

                    // Outside clearing the alpha snaps, so new or moved blocks appear at once.
                    // Only clearing fades blocks, from 1 to 0 over 600 ms.
                    val alpha by animateFloatAsState(
                        targetValue = when {
                            cell == null -> 0f
                            isClearing -> 0f
                            else -> 1f
                        },
                        animationSpec = if (isClearing) tween(600) else snap(),
                        label = "blockAlpha"
                    )

                    // A clearing cell turns half a turn during the same 600 ms, and it rotates
                    // back over 600 ms once clearing ends.
                    val rotation by animateFloatAsState(
                        targetValue = if (isClearing) 180f else 0f,
                        animationSpec = tween(600),
                        label = "blockRotation"
                    )

                    // Each tile takes an equal share of its row, with 1 dp padding. The animated
                    // values apply in the graphics layer, around the tile's centre by default, so
                    // growth and rotation do not shift the layout.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .padding(1.dp)
                            .graphicsLayer {
                                scaleX = scale
                                scaleY = scale
                                this.alpha = alpha
                                rotationZ = rotation
                            },
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Only filled cells draw an image. Frozen blocks use Fit to keep their
                        // image's proportions; every other kind is stretched to fill the tile.
                        cell?.let {
                            Image(
                                painter = painterResource(id = blockResource(it.kind)),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = if (it.kind == RuneBlockKind.FROZEN) {
                                    ContentScale.Fit
                                } else {
                                    ContentScale.FillBounds
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Splits milliseconds into whole minutes and seconds, dropping any remainder: 125000 ms is 125 s,
 * giving "02:05". Minutes are not capped, so 6000000 ms prints "100:00". String.format uses the
 * default locale.
 */
private fun formatTime(milliseconds: Long): String {
    val totalSeconds = milliseconds / 1000
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return String.format("%02d:%02d", minutes, seconds)
}

// Maps a rune block kind to its drawable resource; a missing kind falls back to block 6.
internal fun blockResource(kind: RuneBlockKind?): Int = when (kind) {
    // The when has no else branch and covers every kind plus null, so adding a kind needs a new
    // branch here and in cellColor before the code compiles.
    RuneBlockKind.BLOCK_1 -> R.drawable.runeblocks_block_1
    RuneBlockKind.BLOCK_2 -> R.drawable.runeblocks_block_2
    RuneBlockKind.BLOCK_3 -> R.drawable.runeblocks_block_3
    RuneBlockKind.BLOCK_4 -> R.drawable.runeblocks_block_4
    RuneBlockKind.BLOCK_5 -> R.drawable.runeblocks_block_5
    RuneBlockKind.BLOCK_6 -> R.drawable.runeblocks_block_6
    RuneBlockKind.BLOCK_7 -> R.drawable.runeblocks_block_7
    RuneBlockKind.BLOCK_8 -> R.drawable.runeblocks_block_8
    RuneBlockKind.WILDCARD -> R.drawable.runeblocks_block_wild
    RuneBlockKind.FROZEN -> R.drawable.runeblocks_block_frozen
    RuneBlockKind.BOMB -> R.drawable.runeblocks_block_bomb
    null -> R.drawable.runeblocks_block_6
}
