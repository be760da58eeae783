package com.pelvevio.loitsio.ui.screens

import android.text.format.DateUtils
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.domain.model.ExternalCalendarEvent
import com.pelvevio.loitsio.domain.model.FocusRun
import com.pelvevio.loitsio.domain.model.FocusRunResult
import com.pelvevio.loitsio.domain.model.FocusRunType
import com.pelvevio.loitsio.domain.model.FocusTarget
import com.pelvevio.loitsio.domain.model.FocusUiState
import com.pelvevio.loitsio.domain.model.LinkedTaskInfo
import com.pelvevio.loitsio.ui.components.FocusRunCard
import com.pelvevio.loitsio.ui.components.PixelButton

private val focusAccent = Color(0xFF4DDCFF)

// Landscape keeps the focus panels to a readable width; portrait uses the full width.
private fun panelWidth(isLandscape: Boolean): Dp = if (isLandscape) 560.dp else Dp.Unspecified

/**
 * The run picker: the preset runs and a custom run, whose length is set in the setup screen.
 */
@Composable
internal fun FocusRunSelection(uiState: FocusUiState, isLandscape: Boolean, onRunSelected: (FocusRun) -> Unit) {
    val customRun = remember { FocusRun.customRun(30 * 60_000L) }
    Column {
        Text("FOCUS RUNS", color = focusAccent, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(bottom = 12.dp))
        LazyVerticalGrid(
            columns = GridCells.Fixed(if (isLandscape) 3 else 2),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            items(uiState.availableRuns + customRun) { run -> FocusRunCard(run, onClick = { onRunSelected(run) }) }
        }
    }
}

@Composable
private fun TargetOption(label: String, selected: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    Text(
        text = (if (selected) "▶ " else "  ") + label,
        color = if (!enabled) Color.Gray else if (selected) focusAccent else Color.White,
        fontSize = 14.sp,
        modifier = Modifier.fillMaxWidth().clickable(enabled = enabled, onClick = onClick).padding(vertical = 6.dp)
    )
}

/**
 * Setup of the chosen run: its length (custom runs only), its target (none with a description, a
 * task, or one of today's calendar events not yet completed) and start.
 */
@Composable
internal fun FocusSetupScreen(
    setupRun: FocusRun,
    availableTasks: List<LinkedTaskInfo>,
    availableEvents: List<ExternalCalendarEvent>,
    completedEventIds: Set<String>,
    selectedTarget: FocusTarget,
    customDescription: String,
    onTargetSelected: (FocusTarget) -> Unit,
    onDescriptionChanged: (String) -> Unit,
    onSetupRunChanged: (FocusRun) -> Unit,
    onConfirm: (FocusRun) -> Unit,
    onCancel: () -> Unit,
    isHapticEnabled: Boolean,
    hapticIntensity: Float,
    isLandscape: Boolean
) {
    val minutes = setupRun.durationMillis / 60_000L
    Column(
        modifier = Modifier.widthIn(max = panelWidth(isLandscape)).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(setupRun.name.uppercase(), color = focusAccent, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        Text("$minutes min · ${setupRun.baseXpReward} XP", color = Color.White)
        if (setupRun.type == FocusRunType.CUSTOM) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(-5L, 5L).forEach { step ->
                    PixelButton(
                        text = if (step < 0) "-5 MIN" else "+5 MIN",
                        onClick = { onSetupRunChanged(FocusRun.customRun((minutes + step).coerceIn(5L, 180L) * 60_000L)) },
                        vibrationEnabled = isHapticEnabled,
                        hapticIntensity = hapticIntensity
                    )
                }
            }
        }
        Text("TARGET", color = Color.Gray, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        TargetOption("No target", selectedTarget == FocusTarget.None) { onTargetSelected(FocusTarget.None) }
        availableTasks.forEach { task ->
            val target = FocusTarget.Task(task.taskId, task.title)
            TargetOption("Task: ${task.title}", selectedTarget == target) { onTargetSelected(target) }
        }
        availableEvents.forEach { event ->
            val target = FocusTarget.CalendarEvent(event.id, event.title, event.startMillis, event.endMillis)
            val done = event.id in completedEventIds
            TargetOption("Event: ${event.title}" + if (done) " (done)" else "", selectedTarget == target, enabled = !done) {
                onTargetSelected(target)
            }
        }
        if (selectedTarget == FocusTarget.None) {
            OutlinedTextField(
                value = customDescription,
                onValueChange = onDescriptionChanged,
                label = { Text("What will you focus on?") },
                modifier = Modifier.fillMaxWidth()
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PixelButton(text = "START", onClick = { onConfirm(setupRun) }, backgroundColor = focusAccent, textColor = Color.Black, vibrationEnabled = isHapticEnabled, hapticIntensity = hapticIntensity)
            PixelButton(text = "BACK", onClick = onCancel, backgroundColor = Color.DarkGray, vibrationEnabled = isHapticEnabled, hapticIntensity = hapticIntensity)
        }
    }
}

/**
 * The running (or paused) run: its description, the time left with a bar that empties, and the
 * pause/resume and cancel buttons.
 */
@Composable
internal fun ActiveFocusRun(
    uiState: FocusUiState,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onCancel: () -> Unit,
    isHapticEnabled: Boolean,
    hapticIntensity: Float,
    progress: Float,
    isLandscape: Boolean
) {
    val run = uiState.activeRun ?: return
    Column(modifier = Modifier.widthIn(max = panelWidth(isLandscape)), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(run.name.uppercase() + if (uiState.isPaused) " (PAUSED)" else "", color = focusAccent, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        run.description?.takeIf { it.isNotBlank() }?.let { Text(it, color = Color.White) }
        Text(DateUtils.formatElapsedTime(uiState.remainingMillis / 1000), color = Color.White, fontSize = 48.sp, fontWeight = FontWeight.Bold)
        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth().height(6.dp), color = focusAccent)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PixelButton(
                text = if (uiState.isPaused) "RESUME" else "PAUSE",
                onClick = if (uiState.isPaused) onResume else onPause,
                vibrationEnabled = isHapticEnabled,
                hapticIntensity = hapticIntensity
            )
            PixelButton(text = "CANCEL", onClick = onCancel, backgroundColor = Color(0xFFB71C1C), vibrationEnabled = isHapticEnabled, hapticIntensity = hapticIntensity)
        }
    }
}

/**
 * The outcome of a finished or partly claimed run.
 */
@Composable
internal fun FocusResultScreen(
    result: FocusRunResult,
    isHapticEnabled: Boolean,
    hapticIntensity: Float,
    isLandscape: Boolean,
    onContinue: () -> Unit,
    onFinish: () -> Unit
) {
    Column(modifier = Modifier.widthIn(max = panelWidth(isLandscape)), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            if (result.wasCompleted) "RUN COMPLETE" else "RUN ENDED EARLY",
            color = if (result.wasCompleted) Color(0xFF8DFF8A) else Color(0xFFFFC107),
            fontSize = 20.sp,
            fontWeight = FontWeight.ExtraBold
        )
        Text(result.runName, color = Color.White, fontSize = 16.sp)
        result.targetTitle?.let { Text(it, color = Color.Gray) }
        Text("${(result.progress * 100).toInt()}% · ${result.runDurationMillis / 60_000L} min", color = Color.White)
        Text("+${result.earnedXp} XP", color = focusAccent, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PixelButton(text = "NEW RUN", onClick = onContinue, vibrationEnabled = isHapticEnabled, hapticIntensity = hapticIntensity)
            PixelButton(text = "DONE", onClick = onFinish, backgroundColor = Color.DarkGray, vibrationEnabled = isHapticEnabled, hapticIntensity = hapticIntensity)
        }
    }
}

/**
 * Asked when a run past 20% is cancelled: claim the partial XP, leave without it, or keep going.
 */
@Composable
internal fun FocusPartialCancelDialog(onConfirmPartial: () -> Unit, onConfirmNoPartial: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("End this run?") },
        text = { Text("You can claim XP for the part you have already focused.") },
        confirmButton = {
            Row {
                TextButton(onClick = onConfirmNoPartial) { Text("END WITHOUT XP") }
                TextButton(onClick = onConfirmPartial) { Text("CLAIM XP") }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("KEEP GOING") } }
    )
}
