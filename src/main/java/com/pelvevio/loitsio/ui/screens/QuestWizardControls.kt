/*
 * Draws the header, the step selector and the action row for a three-step quest wizard, all driven
 * by a step index that the caller owns. Each composable only reads step: WizardStepper reports
 * taps through onStepSelected, and WizardActions calls onBack, onNext or onCreate, but none of
 * them changes the step itself. WIZARD_STEP_TITLES and LAST_STEP must agree, because the list is
 * indexed by step and LAST_STEP decides when the create action appears.
 */
package com.pelvevio.loitsio.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvevio.loitsio.ui.components.PixelButton
import com.pelvevio.loitsio.viewmodel.MainState

/**
 * WizardHeader indexes this list by step, so step must be 0 to 2 or the lookup throws
 * IndexOutOfBoundsException.
 */
val WIZARD_STEP_TITLES = listOf("Identity", "Reward", "Checklist")
/**
 * This is the last valid index of WIZARD_STEP_TITLES. If a title is added without raising this
 * value, the final step shows Next instead of Create Quest.
 */
const val LAST_STEP = 2

@Composable
fun WizardHeader(step: Int, onDismiss: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            Text("Quest Wizard", color = Color.White, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            // Shows the current step's title, so step 1 gives "Reward".
            Text(WIZARD_STEP_TITLES[step], color = Color(0xFFFFD54F), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        IconButton(onClick = onDismiss) {
            Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
        }
    }
}

@Composable
fun WizardStepper(step: Int, onStepSelected: (Int) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each title gets one equal-width cell, and the cell whose index equals step is filled
        // yellow with black text. A tap passes that cell's index, so any step can be chosen
        // directly, not only a neighbouring one.
        WIZARD_STEP_TITLES.forEachIndexed { index, label ->
            Surface(
                modifier = Modifier.weight(1f).clickable { onStepSelected(index) },
                color = if (index == step) Color(0xFFFFD54F) else Color.Black.copy(alpha = 0.45f),
                contentColor = if (index == step) Color.Black else Color.White,
                border = BorderStroke(1.dp, Color(0xFFFFD54F).copy(alpha = 0.7f))
            ) {
                Text(
                    label,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 8.dp),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
            }
        }
    }
}

@Composable
fun WizardActions(
    step: Int,
    onBack: () -> Unit,
    onNext: () -> Unit,
    onCreate: () -> Unit,
    state: MainState,
    onSoundEffect: (String) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Step 0 has no Back button, so the forward button fills the whole row.
        if (step > 0) {
            PixelButton(
                text = "Back",
                onClick = onBack,
                state = state,
                color = Color(0xFF455A64),
                onSoundEffect = onSoundEffect
            )
            Spacer(Modifier.width(10.dp))
        }
        // On LAST_STEP this button is green and calls onCreate, and on earlier steps it is blue
        // and calls onNext. weight(1f) lets it take whatever width Back leaves.
        PixelButton(
            text = if (step == LAST_STEP) "Create Quest" else "Next",
            onClick = if (step == LAST_STEP) onCreate else onNext,
            modifier = Modifier.weight(1f),
            color = if (step == LAST_STEP) Color(0xFF00C853) else Color(0xFF1976D2),
            state = state,
            onSoundEffect = onSoundEffect
        )
    }
}
