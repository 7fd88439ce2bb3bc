/*
 * Runs the full-screen alarm that appears when an alarm rings. The activity looks up the alarm
 * from its intent and hands RingScreen three callbacks: snooze and dismiss only send actions to
 * RingService, while the screen closes itself by polling RingService.ringingAlarmId and calling
 * onGone once it becomes null. RingScreen ticks a wall clock once a second and places
 * DismissControl above the snooze button. DismissControl reads SettingsStore on each composition
 * to pick a plain button, a hold-to-dismiss bar or a number pad.
 */
package com.garlarix.alarm

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garlarix.alarm.ui.theme.AlarmTheme
import com.garlarix.alarm.ui.theme.paper
import com.garlarix.alarm.ui.theme.ringAccent
import com.garlarix.alarm.ui.theme.ringInk
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.delay
import kotlin.random.Random

/** Shows [RingScreen] for the alarm in its intent, over the lock screen (see the manifest). */
class RingActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both stores are initialised before the lookup below reads them.
        AlarmStore.init(this)
        SettingsStore.init(this)
        // A missing extra gives -1. If no alarm matches, finish() closes the activity and `return`
        // skips setContent, since finish() returns Unit.
        val alarm = AlarmStore.get(intent.getIntExtra(AlarmScheduler.EXTRA_ALARM_ID, -1))
            ?: return finish()
        setContent {
            AlarmTheme {
                RingScreen(
                    alarm,
                    onSnooze = { startService(RingService.intent(this, RingService.ACTION_SNOOZE)) },
                    onDismiss = { startService(RingService.intent(this, RingService.ACTION_DISMISS)) },
                    onGone = { finish() },
                )
            }
        }
    }
}

/**
 * Full-screen ringing surface (Compose).
 *
 * The screen shows a live wall clock, the alarm title and its explanation,
 * the dismiss control and a snooze button. Once RingService no longer has a
 * ringing alarm, [onGone] is called.
 */
@Composable
fun RingScreen(alarm: Alarm, onSnooze: () -> Unit, onDismiss: () -> Unit, onGone: () -> Unit) {
	// leave once the service no longer reports a ringing alarm
	LaunchedEffect(Unit) {
		// Polls every 500 ms. The Unit key starts this loop once per composition entry, so it does
		// not restart on recomposition.
		while (RingService.ringingAlarmId != null) delay(500)
		onGone()
	}
    val now = remember { mutableStateOf(System.currentTimeMillis()) }
    // Updates the clock each second. The display shows minutes only, so a minute change appears at
    // most about a second late.
    LaunchedEffect(Unit) {
        while (true) { now.value = System.currentTimeMillis(); delay(1000) }
    }

    // A blank explanation becomes null, so both its spacer and its text are skipped below.
    val explain = Presets.explanationFor(alarm).takeIf { it.isNotBlank() }

    Box(
        Modifier.fillMaxSize().background(paper).padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // SpaceBetween pins the top spacer, the clock and title block, and the controls block
        // apart over the full height.
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(24.dp))
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                Text(
                    text = wallClock(now.value),
                    style = MaterialTheme.typography.displayLarge,
                    fontWeight = FontWeight.Bold,
                    color = ringInk,
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    text = alarm.title(),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = ringAccent,
                    textAlign = TextAlign.Center,
                )
                if (explain != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = explain,
                        style = MaterialTheme.typography.bodyLarge,
                        color = ringInk,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                DismissControl(onDismiss)
                Spacer(Modifier.height(12.dp))
                OutlinedButton(
                    onClick = onSnooze, modifier = Modifier.fillMaxWidth().height(56.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = ringInk),
                ) { Text("Snooze") }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * The dismiss control. Behaviour follows the user's choice in Settings:
 * a single tap, hold-to-confirm, or a confirm-the-number pad.
 */
@Composable
private fun DismissControl(onDismiss: () -> Unit) {
    // Exactly 0 shows a single-tap button and exactly 2 shows the number pad. Every other value,
    // including unexpected ones, falls back to hold-to-dismiss.
    when (SettingsStore.dismissChallenge) {
        0 -> Button(
            onClick = onDismiss, modifier = Modifier.fillMaxWidth().height(64.dp),
        ) { Text("Dismiss alarm") }
        2 -> ConfirmNumberDismiss(onDismiss)
        else -> HoldToDismiss(onDismiss)
    }
}

/** Press and hold for the configured number of seconds to dismiss. */
@Composable
private fun HoldToDismiss(onDismiss: () -> Unit) {
	// For example, holdSeconds = 3 gives 3000 ms.
	val holdMillis = SettingsStore.holdSeconds * 1000L
	val holding = remember { mutableStateOf(false) }
	val progress = remember { mutableFloatStateOf(0f) }
	// measure the current press; dismiss once it lasts the configured hold time
	LaunchedEffect(holding.value) {
		// Keying the effect on holding.value restarts it when a press begins or ends. On release,
		// the running loop is cancelled and this branch resets progress to 0.
		if (!holding.value) { progress.floatValue = 0f; return@LaunchedEffect }
		val start = System.currentTimeMillis()
		while (holding.value) {
			val elapsed = System.currentTimeMillis() - start
			// Progress is the fraction of the hold time elapsed, capped at 1. With 3000 ms, a
			// press held for 1500 ms gives 0.5.
			progress.floatValue = (elapsed.toFloat() / holdMillis).coerceIn(0f, 1f)
			// Reaching the full hold time calls onDismiss once and ends the loop. A release before
			// then cancels the loop first, so nothing is dismissed.
			if (progress.floatValue >= 1f) { onDismiss(); return@LaunchedEffect }
			// Progress is sampled about every 30 ms while the press lasts.
			delay(30)
		}
	}
	// Animates toward the sampled progress so the bar moves smoothly, including its slide back to
	// empty after an early release.
	val shown by animateFloatAsState(targetValue = progress.floatValue, label = "hold")
	Box(
		Modifier
			.fillMaxWidth()
			.height(64.dp)
			.clip(RoundedCornerShape(32.dp))
			.background(ringAccent.copy(alpha = 0.18f))
			.pointerInput(Unit) {
				// The Unit key installs the gesture detector once. The holding state is passed in
				// so holdToDismissPress can drive it from the press.
				detectTapGestures(onPress = { holdToDismissPress(holding, it) })
			},
		contentAlignment = Alignment.Center,
	) {
		// The fill bar covers the animated fraction of the width behind the label.
		Box(Modifier.fillMaxHeight().fillMaxWidth(shown).background(ringAccent.copy(alpha = 0.55f)))
		Text(
			if (holding.value) "Keep holding…" else "Hold to dismiss",
			color = ringInk, fontWeight = FontWeight.SemiBold,
		)
	}
}

/**
 * Tap the shown two-digit number among three options. A wrong tap picks a
 * new random target, which also rebuilds the options.
 */
@Composable
private fun ConfirmNumberDismiss(onDismiss: () -> Unit) {
	// nextInt(10, 100) yields 10 through 99, so the target always has two digits.
	var target by remember { mutableIntStateOf(Random.nextInt(10, 100)) }
	val options = remember(target) {
		// Draws random numbers until two distinct values other than the target are found. This
		// always finishes, because 89 other values exist.
		val wrong = generateSequence { Random.nextInt(10, 100) }
			.filter { it != target }.distinct().take(2).toList()
		(wrong + target).shuffled()
	}
	Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
		Text("Tap $target to dismiss", style = MaterialTheme.typography.titleMedium, color = ringInk, fontWeight = FontWeight.SemiBold)
		Spacer(Modifier.height(12.dp))
		Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
			for (n in options) {
				Button(
					onClick = { if (n == target) onDismiss() else target = Random.nextInt(10, 100) },
					modifier = Modifier.weight(1f).height(64.dp),
					colors = ButtonDefaults.buttonColors(containerColor = ringAccent),
				) { Text("$n", fontWeight = FontWeight.Bold) }
			}
		}
	}
}

private fun wallClock(millis: Long): String {
    // Uses the device's default time zone. With Locale.US, 7:05 in the evening formats as "19:05",
    // in 24-hour time with ASCII digits.
    val c = Calendar.getInstance().apply { timeInMillis = millis }
    return String.format(Locale.US, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
}
