/*
 * Shows one day picked on the widget as a card over the screen. onCreate reads the date from the
 * launching intent. Compose state starts as empty lists with a loading flag set, and a coroutine
 * fills it from WidgetDataLoader. The card then switches from a spinner to either an empty-day
 * message or a list with tasks first and events after. The close icon, the bottom button and taps
 * on the padded area around the card all call finish().
 */
package com.pelvevio.loitsio.widget

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.data.local.entities.TaskWithSubtasks
import com.pelvevio.loitsio.domain.model.ExternalCalendarEvent
import com.pelvevio.loitsio.util.DateFormatter
import kotlinx.coroutines.launch

/**
 * Activity shown when a user taps a date on the calendar widget.
 * Lists the tasks and calendar events for the selected date in a card.
 */
class WidgetClickActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the intent has no "selected_date" extra, the current time is used, so the card falls
        // back to today.
        val dateMillis = intent.getLongExtra("selected_date", System.currentTimeMillis())
        // If fromEpochMillis returns null, the !! throws before setContent runs, so no content is
        // ever shown.
        val selectedDate = DateFormatter.fromEpochMillis(dateMillis)!!

        setContent {
            // Both lists start empty and loading starts true, so the first frame shows the spinner
            // rather than the "No items" message.
            val tasks = remember { mutableStateOf<List<TaskWithSubtasks>>(emptyList()) }
            val calendarEvents = remember { mutableStateOf<List<ExternalCalendarEvent>>(emptyList()) }
            val loading = remember { mutableStateOf(true) }
            // This scope is tied to the composition, so work launched on it is cancelled when the
            // content leaves composition.
            val scope = rememberCoroutineScope()

            // selectedDate is a fixed val for this activity instance, so the effect runs when the
            // content first enters composition and is not restarted by recomposition. The loading
            // work is launched on the remembered scope rather than run in the effect's own
            // coroutine.
            LaunchedEffect(selectedDate) {
                scope.launch {
                    val context = this@WidgetClickActivity
                    // Both loaders get the raw dateMillis, not the converted selectedDate. The two
                    // loads run one after the other.
                    tasks.value = WidgetDataLoader.loadTasks(context, dateMillis)
                    calendarEvents.value = WidgetDataLoader.loadEvents(context, dateMillis)
                    // loading clears only after both loads return, so a task list never shows
                    // alone while events are still pending.
                    loading.value = false
                }
            }

            // The Box fills the screen and its 24dp padding is applied after clickable, so the
            // padded margin around the card also counts as an outside tap.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable { finish() } // tapping outside the card closes the activity
                    .padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The card takes the full width inside that padding but only the height of its
                // content. It is drawn as a 90%-opaque black surface with a half-transparent cyan
                // border.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight()
                        .clickable(enabled = false, onClick = {}),
                    shape = MaterialTheme.shapes.medium,
                    color = Color.Black.copy(alpha = 0.9f),
                    border = BorderStroke(2.dp, Color.Cyan.copy(alpha = 0.5f)),
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        // Header
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The header date comes from formatMedium on the converted date, not
                            // on the raw millis.
                            Text(
                                text = DateFormatter.formatMedium(selectedDate),
                                color = Color.Cyan,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            // This is the first of two explicit close controls. Both controls and
                            // the outside tap end the activity with finish().
                            IconButton(onClick = { finish() }) {
                                Icon(
                                    Icons.Default.Close,
                                    "Close",
                                    tint = Color.White,
                                    modifier = Modifier.size(20.dp),
                                )
                            }
                        }

                        Spacer(Modifier.height(12.dp))

                        // There are three cases. While loading, a spinner shows. When loading is
                        // done and both lists are empty, a message shows. Otherwise the list
                        // shows, and each section appears only if its list has entries. For
                        // example, zero tasks and two events give only the Events heading and two
                        // event rows.
                        if (loading.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.align(Alignment.CenterHorizontally),
                                color = Color.Cyan,
                            )
                        } else if (tasks.value.isEmpty() && calendarEvents.value.isEmpty()) {
                            Text(
                                "No items scheduled for this day.",
                                color = Color.Gray,
                                fontSize = 14.sp,
                            )
                        } else {
                            LazyColumn(
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // Tasks section
                                if (tasks.value.isNotEmpty()) {
                                    item {
                                        Text(
                                            "Tasks & Habits",
                                            color = Color.Cyan,
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.SemiBold,
                                        )
                                    }
                                    // No key is passed, so rows are identified by their position
                                    // in the list.
                                    items(tasks.value) { task ->
                                        TaskRow(task)
                                    }
                                }

                                // Events section
                                if (calendarEvents.value.isNotEmpty()) {
                                    item {
                                        // This 4dp spacer sits inside the heading item and adds to
                                        // the 8dp spacedBy gap. It appears even when there is no
                                        // task section above it.
                                        Spacer(Modifier.height(4.dp))
                                        Text(
                                            "Events",
                                            color = Color.Cyan,
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.SemiBold,
                                        )
                                    }
                                    items(calendarEvents.value) { event ->
                                        EventRow(event)
                                    }
                                }
                            }
                        }

                        // This gap separates the content from the Close button, and it is present
                        // in all three states.
                        Spacer(Modifier.height(16.dp))

                        // A full-width Close button at the bottom is the second explicit close
                        // control.
                        Button(
                            onClick = { finish() },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color.DarkGray,
                            ),
                        ) { Text("Close") }
                    }
                }
            }
        }
    }
}
