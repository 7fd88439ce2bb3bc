package com.garlarix.alarm

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garlarix.alarm.ui.theme.muted
import com.garlarix.alarm.ui.theme.panelInk

/** The preset catalog, a custom countdown, and the countdowns that are running. */
@Composable
fun TimersScreen() {
    val context = LocalContext.current
    // Collected so that starting or cancelling a timer recomposes the running list.
    val alarms by AlarmStore.alarms.collectAsStateWithLifecycle()
    var minutes by remember { mutableIntStateOf(20) }
    var label by remember { mutableStateOf("") }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        SectionTitle("Running")
        SectionCard {
            val running = alarms.let { AlarmStore.runningCountdowns() }
            if (running.isEmpty()) EmptyNote("No timers running.")
            running.forEachIndexed { i, alarm ->
                if (i > 0) HorizontalDivider(Modifier.padding(vertical = 10.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(alarm.title(), fontWeight = FontWeight.SemiBold, color = panelInk)
                        Presets.explanationFor(alarm).takeIf { it.isNotBlank() }?.let {
                            Text(it, style = MaterialTheme.typography.bodySmall, color = muted)
                        }
                        Text("Fires ${clockTime(alarm.targetMillis)}", style = MaterialTheme.typography.labelSmall, color = muted)
                    }
                    TextButton(onClick = { AlarmScheduler.delete(context, alarm) }) { Text("Cancel") }
                }
            }
        }

        for ((title, presets) in listOf("Duty limits" to Presets.headline, "More limits" to Presets.secondary)) {
            Spacer(Modifier.height(20.dp))
            SectionTitle(title)
            SectionCard {
                presets.forEachIndexed { i, preset ->
                    if (i > 0) HorizontalDivider(Modifier.padding(vertical = 10.dp))
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(preset.name, fontWeight = FontWeight.SemiBold, color = panelInk)
                            Text(
                                "${preset.short} ${deltaLabel(SettingsStore.delta(preset))}",
                                style = MaterialTheme.typography.bodySmall,
                                color = muted,
                            )
                        }
                        Button(onClick = { AlarmScheduler.startPreset(context, preset) }) { Text("Start ${preset.short}") }
                    }
                }
            }
        }

        Spacer(Modifier.height(20.dp))
        SectionCard("Custom countdown") {
            StepperRow(
                "Minutes", "$minutes min",
                onMinus = { minutes = (minutes - 5).coerceAtLeast(5) }, onPlus = { minutes += 5 },
            )
            OutlinedTextField(
                value = label, onValueChange = { label = it },
                label = { Text("Label (optional)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = { AlarmScheduler.startCustomCountdown(context, minutes, label.trim()); label = "" },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Start countdown") }
        }
        Spacer(Modifier.height(24.dp))
    }
}
