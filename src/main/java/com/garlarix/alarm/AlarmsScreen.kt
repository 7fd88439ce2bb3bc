/*
 * Shows the clock alarms kept in AlarmStore, sorted by time, and lets the user add, toggle or
 * delete them. AlarmsScreen reads the store's flow and hands every change to AlarmScheduler, so
 * the list redraws only after the store emits. The adding flag switches between the "Add alarm"
 * button and NewAlarmCard. NewAlarmCard keeps the draft time, days and label in its own state and
 * passes them to AlarmsScreen only on Save.
 */
package com.garlarix.alarm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garlarix.alarm.ui.theme.muted
import com.garlarix.alarm.ui.theme.panelInk
import java.util.Calendar
import java.util.Locale

/**
 * Chip order follows this list, Sunday first. Letters repeat (two S, two T), so each chip is told
 * apart by its Calendar constant, not its letter.
 */
private val DAY_OPTIONS = listOf(
    Calendar.SUNDAY to "S", Calendar.MONDAY to "M", Calendar.TUESDAY to "T",
    Calendar.WEDNESDAY to "W", Calendar.THURSDAY to "T",
    Calendar.FRIDAY to "F", Calendar.SATURDAY to "S",
)

@Composable
fun AlarmsScreen() {
    val context = LocalContext.current
    // Recomposes whenever the store emits, and stops collecting while the lifecycle is below
    // STARTED.
    val alarms by AlarmStore.alarms.collectAsStateWithLifecycle()
    // Sorting by hour and then minute puts 06:30 before 07:05 before 07:10. This is worked out
    // again on every recomposition.
    val clock = alarms.filter { it.kind == AlarmKind.CLOCK }
        .sortedWith(compareBy({ it.hour }, { it.minute }))
    // Uses remember, not rememberSaveable, so an open editor closes after a configuration change.
    var adding by remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        SectionTitle("Alarms")

        if (adding) {
            // The editor closes after the scheduler call returns, and its draft state is dropped
            // with it.
            NewAlarmCard(
                onCancel = { adding = false },
                onSave = { hour, minute, dow, label ->
                    AlarmScheduler.addClockAlarm(context, hour, minute, dow, label)
                    adding = false
                },
            )
        } else {
            Button(
                onClick = { adding = true },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Add alarm") }
        }

        Spacer(Modifier.height(16.dp))
        SectionCard {
            if (clock.isEmpty()) {
                EmptyNote("No alarms set.")
            } else {
                // A divider goes before every row except the first, so dividers fall only between
                // alarms.
                clock.forEachIndexed { i, alarm ->
                    if (i > 0) HorizontalDivider(
                        Modifier.padding(vertical = 10.dp),
                    )
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                clockTimeLocalized(context, alarm.hour, alarm.minute),
                                style = MaterialTheme.typography.headlineSmall,
                                fontWeight = FontWeight.Bold,
                                color = panelInk,
                            )
                            // A blank label becomes null and is dropped by listOfNotNull, as is a
                            // null summary. For example "Wake" and "Weekdays" give "Wake ·
                            // Weekdays", and with no label only "Weekdays" shows.
                            Text(
                                listOfNotNull(
                                    alarm.label.ifBlank { null }, alarm.repeatSummary(),
                                ).joinToString(" · "),
                                style = MaterialTheme.typography.bodySmall,
                                color = muted,
                            )
                            // The "Next" line appears only when nextTrigger returns a value.
                            alarm.nextTrigger()?.let {
                                Text(
                                    "Next: ${clockTime(it)}",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = muted,
                                )
                            }
                        }
                        // checked is read from the stored alarm, not from local state, so the
                        // switch moves only once alarms carries the new enabled value.
                        Switch(
                            checked = alarm.enabled,
                            onCheckedChange = { AlarmScheduler.setEnabled(context, alarm, it) },
                        )
                        TextButton(onClick = { AlarmScheduler.delete(context, alarm) }) {
                            Text("Delete")
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Holds the draft in remembered state and reports it through onSave. It never writes to the store
 * itself.
 */
@Composable
private fun NewAlarmCard(
    onCancel: () -> Unit,
    onSave: (hour: Int, minute: Int, daysOfWeek: Set<Int>, label: String) -> Unit,
) {
    // A new draft starts at 06:00 with no days and an empty label.
    var hour by remember { mutableIntStateOf(6) }
    var minute by remember { mutableIntStateOf(0) }
    var label by remember { mutableStateOf("") }
    // A snapshot-state list makes each chip toggle recompose. The toggle adds a day only when it
    // is absent, so the list never holds duplicates.
    val days = remember { mutableSetOf<Int>().toMutableStateList() }
    // A fixed locale keeps the %02d digits the same whatever the device language.
    val locale = Locale.US

    SectionCard("New alarm") {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            Text(
                "%02d:%02d".format(locale, hour, minute),
                style = MaterialTheme.typography.displaySmall,
                fontWeight = FontWeight.Bold,
                color = panelInk,
            )
        }
        Spacer(Modifier.height(8.dp))
        // Adding 23 before taking the remainder steps back without a negative result: 0 goes to
        // 23, and 23 plus 1 goes to 0.
        StepperRow("Hour", "%02d".format(locale, hour),
            onMinus = { hour = (hour + 23) % 24 }, onPlus = { hour = (hour + 1) % 24 })
        // Minutes start at 0 and move only by 5 with wraparound, so they always stay a multiple of
        // five. 0 minus a step gives 55, and 55 plus a step gives 0.
        StepperRow("Minute", "%02d".format(locale, minute), hint = "Steps of five",
            onMinus = { minute = (minute + 55) % 60 }, onPlus = { minute = (minute + 5) % 60 })

        Spacer(Modifier.height(8.dp))
        Text("Repeat", style = MaterialTheme.typography.bodySmall, color = muted)
        Spacer(Modifier.height(6.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            DAY_OPTIONS.forEach { (dow, letter) ->
                FilterChip(
                    selected = dow in days,
                    onClick = { if (dow in days) days.remove(dow) else days.add(dow) },
                    label = { Text(letter, Modifier.fillMaxWidth(), textAlign = TextAlign.Center) },
                    modifier = Modifier.width(44.dp),
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        // The hint depends only on whether any day is selected.
        Text(
            if (days.isEmpty()) "Fires once, then switches itself off."
            else "Repeats every selected day.",
            style = MaterialTheme.typography.labelSmall,
            color = muted,
        )

        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = label, onValueChange = { label = it },
            label = { Text("Label (optional)") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(12.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // toSet copies the chosen days so the caller gets a fixed set. Trimming turns a label
            // of only spaces into an empty string.
            Button(
                onClick = { onSave(hour, minute, days.toSet(), label.trim()) },
                modifier = Modifier.weight(1f).height(48.dp),
            ) { Text("Save") }
            // Cancel calls onCancel with no arguments and passes on none of the draft.
            TextButton(onClick = onCancel, modifier = Modifier.weight(1f)) { Text("Cancel") }
        }
    }
}
