/*
 * Shows the watch's ringing screen. The activity hosts the WearRingScreen composable, which
 * observes WearRingRepo.ringing and redraws whenever that shared state changes. A null value shows
 * a placeholder. Otherwise it shows the alarm's text and two buttons, each passing an action
 * string to WearMesh.send before calling the finish callback the activity supplied.
 */
package com.garlarix.alarm.wear

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.wear.compose.material.ButtonDefaults
import androidx.wear.compose.material.Button
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text
import androidx.compose.foundation.layout.Spacer

/** The watch's ringing screen; it closes once snooze or dismiss is sent. */
class WearRingActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen gets finish() as a callback rather than ending the activity itself, so the
        // composable stays free of any activity reference.
        setContent { WearRingScreen(onFinish = { finish() }) }
    }
}

/**
 * The ringing screen on the watch.
 *
 * Buttons send "snooze" or "dismiss" to the phone through [WearMesh], then call [onFinish].
 */
@Composable
fun WearRingScreen(onFinish: () -> Unit) {
    // This is collected only while the lifecycle is at least STARTED. If WearRingRepo.clear() runs
    // while the screen is open, it recomposes into the placeholder branch.
    val ringing by WearRingRepo.ringing.collectAsStateWithLifecycle()

    MaterialTheme {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The delegated property cannot be smart-cast, so it is copied into a local val to let
            // the null check narrow it to RingingAlarm.
            val alarm = ringing
            if (alarm == null) {
                Text(
                    text = "No alarm ringing",
                    style = MaterialTheme.typography.body2,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "Timers are set on your phone.",
                    style = MaterialTheme.typography.caption2,
                    textAlign = TextAlign.Center,
                )
                // This leaves only the Column's content lambda, so the title and buttons are
                // skipped when nothing is ringing.
                return@Column
            }

            // Title + subtitle.
            Text(
                text = alarm.title,
                style = MaterialTheme.typography.title3,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // A blank explanation drops both the text and its spacer, so no 4.dp gap is left under
            // the title.
            if (alarm.explain.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = alarm.explain,
                    style = MaterialTheme.typography.caption2,
                    textAlign = TextAlign.Center,
                )
            }

            Spacer(Modifier.height(14.dp))

            // Buttons send the action to the phone, then close the screen.
            val ctx = LocalContext.current
            // The action is sent first and the screen then closes. The result of send is not
            // checked, so the screen closes either way.
            Button(
                onClick = {
                    WearMesh.send(ctx, "snooze")
                    onFinish()
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("snooze") }

            Spacer(Modifier.height(8.dp))

            // Secondary colours set dismiss apart from snooze, which keeps the default primary
            // style.
            Button(
                onClick = {
                    WearMesh.send(ctx, "dismiss")
                    onFinish()
                },
                colors = ButtonDefaults.secondaryButtonColors(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("dismiss") }
        }
    }
}
