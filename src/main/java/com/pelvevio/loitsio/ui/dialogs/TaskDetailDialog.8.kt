package com.pelvevio.loitsio.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Priority chips of the task detail dialog; a completed task keeps its priority locked.
@Composable
private fun LazyItemScope.PriorityItem(
  isCompleted: Boolean,
  priority: MutableIntState,
  triggerHaptic: (duration: Long) -> (Unit)
) {
  Column(
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.Start
  ) {
    Text(
      text = "Priority",
      color = Color.White,
      style = MaterialTheme.typography.titleMedium
    )

    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.Top
    ) {
      // Priorities run 1 to 3, labelled P1 to P3; a stored value outside that range leaves no chip
      // selected.
      for (i in 1..3) {
        // On a completed task every chip but the selected one is disabled, so the current priority
        // stays visible; onClick also checks isCompleted, so tapping it changes nothing.
        FilterChip(
          selected = priority.intValue == i,
          onClick = { if (!isCompleted) { triggerHaptic(25); priority.intValue = i } },
          label = { Text("P$i") },
          enabled = !isCompleted || priority.intValue == i
        )
      }
    }
  }
}
