/*
 * Builds the settings screen, where each control reads its value straight from SettingsStore when
 * drawn and writes back through it when tapped. Every write is followed by changed(), which bumps
 * a revision counter read inside the column, so Compose recomposes and the controls pick up the
 * stored values. The account card keeps its own Compose state for the sign-in form.
 * DriverApi.signIn runs on a background thread, and its outcome is posted back to the main looper
 * before any of that state is touched.
 */
package com.garlarix.alarm

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.garlarix.alarm.net.DriverApi
import com.garlarix.alarm.ui.theme.muted
import com.garlarix.alarm.ui.theme.panelInk
import kotlin.concurrent.thread

@Composable
fun SettingsScreen() {
    // SettingsStore is not observed by Compose. Bump this to force the
    // controls to re-read after a change.
    var revision by remember { mutableIntStateOf(0) }
    // Any new control that writes to SettingsStore must call this after the write, or its row
    // keeps showing the old value until something else recomposes the screen.
    fun changed() = revision++

    val context = LocalContext.current

    // Read from DriverApi only on first composition; afterwards only the sign-in result and the
    // sign-out button change it, so a sign-in state change made elsewhere is not seen here.
    var signedIn by remember { mutableStateOf(DriverApi.isSignedIn()) }
    var signingIn by remember { mutableStateOf(false) }
    var signInError by remember { mutableStateOf<String?>(null) }
    var usernameField by remember { mutableStateOf("") }
    var passwordField by remember { mutableStateOf("") }

    // Remembered so that every recomposition and every sign-in attempt posts to the same
    // main-looper handler.
    val handler = remember { Handler(Looper.getMainLooper()) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        // Read here so that bumping the revision recomposes the column.
        revision

        SectionTitle("Timer offsets")
        SectionCard {
            Text(
                "Timers fire a few minutes past the mark, not on it. Use a negative " +
                    "offset to be woken early instead.",
                color = muted,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(12.dp))

            // Dividers go only between presets, so three presets get two dividers and a single
            // preset gets none.
            Presets.all.forEachIndexed { i, preset ->
                if (i > 0) HorizontalDivider(Modifier.padding(vertical = 10.dp))

                Text(
                    preset.name,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = panelInk,
                )
                // Each tap re-reads the stored delta at click time rather than using the value
                // shown, then writes it back one minute higher or lower. The label and the hint
                // both come from the same stored delta, so they always agree.
                StepperRow(
                    label = "Offset",
                    value = deltaLabel(SettingsStore.delta(preset)),
                    hint = "Fires at ${preset.short} ${deltaLabel(SettingsStore.delta(preset))}",
                    onMinus = { SettingsStore.setDelta(preset, SettingsStore.delta(preset) - 1); changed() },
                    onPlus = { SettingsStore.setDelta(preset, SettingsStore.delta(preset) + 1); changed() },
                )
                // Read once for the label, but the buttons re-read the store when pressed. A value
                // of 10 shows "10 min before", one minus makes it 5, and a second minus makes it
                // 0, which shows "None".
                val pre = SettingsStore.preAlert(preset)
                StepperRow(
                    label = "Heads-up",
                    value = if (pre == 0) "None" else "$pre min before",
                    hint = null,
                    onMinus = { SettingsStore.setPreAlert(preset, SettingsStore.preAlert(preset) - 5); changed() },
                    onPlus = { SettingsStore.setPreAlert(preset, SettingsStore.preAlert(preset) + 5); changed() },
                )
            }

            Spacer(Modifier.height(12.dp))
            // Resetting replaces every preset's stored values at once, and changed() makes the
            // steppers above show the restored numbers.
            OutlinedButton(
                onClick = { SettingsStore.resetPresetDefaults(); changed() },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Reset offsets") }
        }

        Spacer(Modifier.height(20.dp))
        SectionTitle("Start timers when I park")
        SectionCard {
            Text(
                "These start themselves once you have been parked a while, timed " +
                    "from when you actually stopped. Pull out before one lands and it " +
                    "is withdrawn - you will be told, and can keep it.",
                color = muted,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(12.dp))
            // One switch for each preset in dwellArmable, which can be a subset of the presets
            // listed in the offsets card above.
            for (preset in Presets.dwellArmable) {
                ToggleRow(
                    title = preset.name,
                    body = "Rings as \"${preset.observedTitle}\".",
                    checked = SettingsStore.autoArm(preset),
                    onChange = { SettingsStore.setAutoArm(preset, it); changed() },
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "A timer started this way says what it measured - \"10 hours stopped\" - not what it means for your hours.",
                color = muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Spacer(Modifier.height(20.dp))
        SectionTitle("Account")
        SectionCard {
            // While signed out, only the form is drawn, and the return at the end of this branch
            // skips the signed-in rows.
            if (!signedIn) {
                OutlinedTextField(
                    value = usernameField, onValueChange = { usernameField = it },
                    label = { Text("Username") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = passwordField, onValueChange = { passwordField = it },
                    label = { Text("Password") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                    visualTransformation = PasswordVisualTransformation(),
                )
                signInError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                Spacer(Modifier.height(12.dp))
                // The sign-in runs on its own thread; the handler brings its result back to the
                // main thread.
                Button(
                    enabled = !signingIn && usernameField.isNotBlank() && passwordField.isNotEmpty(),
                    onClick = {
                        signingIn = true
                        signInError = null
                        val username = usernameField.trim()
                        val password = passwordField
                        thread {
                            // The username was trimmed and the password copied before the thread
                            // started. The button stays disabled while signingIn is true, so a
                            // second tap cannot start a second attempt.
                            val ok = DriverApi.signIn(username, password)
                            // Read on the worker thread straight after signIn, so it is the error
                            // from this attempt, as long as no other call to DriverApi runs in
                            // between.
                            val error = DriverApi.lastError
                            // Compose state is only changed inside this posted block, which runs
                            // on the main thread.
                            handler.post {
                                signingIn = false
                                signedIn = ok
                                // On success the password is cleared and the username is kept. On
                                // failure the stored error is shown, and if lastError is null, no
                                // message appears.
                                if (ok) passwordField = "" else signInError = error
                                // Makes the signed-in branch read DriverApi.getUsername afresh for
                                // the row below.
                                changed()
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (signingIn) "Signing in…" else "Sign in") }
                // Leaves the card's content lambda early, so the signed-in rows below are never
                // drawn together with the form.
                return@SectionCard
            }
            // Falls back to a fixed label when DriverApi has no username stored.
            StatRow("Signed in", DriverApi.getUsername() ?: "OpenTrucker")
            Spacer(Modifier.height(8.dp))
            Text(
                "While you are parked you count toward how busy that truck stop is, so other drivers can see where there is likely room.",
                color = muted,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(12.dp))
            // The card switches back to the form at once, without waiting for any server reply,
            // because signedIn is cleared straight after signOut.
            OutlinedButton(
                onClick = { DriverApi.signOut(); signedIn = false; changed() },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Sign out") }
        }

        Spacer(Modifier.height(20.dp))
        SectionTitle("Ringing")
        SectionCard {
            // Each switch assigns the SettingsStore property directly, and changed() then redraws
            // the switch from the stored value.
            ToggleRow(
                title = "Play on Bluetooth too",
                body = "Some truck stereos and speakers ignore the alarm channel. " +
                    "This plays on the media channel as well.",
                checked = SettingsStore.duplicateToMedia,
                onChange = { SettingsStore.duplicateToMedia = it; changed() },
            )
            HorizontalDivider(Modifier.padding(vertical = 6.dp))
            ToggleRow(
                title = "Ring my watch",
                body = "Rings every paired device. Dismiss or snooze from your wrist.",
                checked = SettingsStore.ringConnectedDevices,
                onChange = { SettingsStore.ringConnectedDevices = it; changed() },
            )
            HorizontalDivider(Modifier.padding(vertical = 6.dp))
            ToggleRow(
                title = "Vibrate",
                body = null,
                checked = SettingsStore.vibrate,
                onChange = { SettingsStore.vibrate = it; changed() },
            )
            HorizontalDivider(Modifier.padding(vertical = 6.dp))
            ToggleRow(
                title = "Fade in",
                body = "Start quiet and build to full volume.",
                checked = SettingsStore.escalate,
                onChange = { SettingsStore.escalate = it; changed() },
            )
            // The two volume rows appear only while fade-in is on. Turning it off hides them but
            // does not clear their stored values.
            if (SettingsStore.escalate) {
                // Steps of 5 percent, so 20% goes to 15% or 25% per tap. This screen does not
                // check whether the value passes 0 or 100.
                StepperRow(
                    label = "Starting volume",
                    value = "${SettingsStore.startVolumePercent}%",
                    hint = null,
                    onMinus = { SettingsStore.startVolumePercent = SettingsStore.startVolumePercent - 5; changed() },
                    onPlus = { SettingsStore.startVolumePercent = SettingsStore.startVolumePercent + 5; changed() },
                )
                StepperRow(
                    label = "Reaches full in",
                    value = "${SettingsStore.escalateSeconds}s",
                    hint = null,
                    onMinus = { SettingsStore.escalateSeconds = SettingsStore.escalateSeconds - 5; changed() },
                    onPlus = { SettingsStore.escalateSeconds = SettingsStore.escalateSeconds + 5; changed() },
                )
            }
            HorizontalDivider(Modifier.padding(vertical = 6.dp))
            // Changes by one minute per tap, and so does the snooze length below.
            StepperRow(
                label = "Give up after",
                value = "${SettingsStore.autoSilenceMinutes} min",
                hint = "So a missed alarm doesn't flatten the battery.",
                onMinus = { SettingsStore.autoSilenceMinutes = SettingsStore.autoSilenceMinutes - 1; changed() },
                onPlus = { SettingsStore.autoSilenceMinutes = SettingsStore.autoSilenceMinutes + 1; changed() },
            )
            StepperRow(
                label = "Snooze length",
                value = "${SettingsStore.snoozeMinutes} min",
                hint = null,
                onMinus = { SettingsStore.snoozeMinutes = SettingsStore.snoozeMinutes - 1; changed() },
                onPlus = { SettingsStore.snoozeMinutes = SettingsStore.snoozeMinutes + 1; changed() },
            )
        }

        Spacer(Modifier.height(20.dp))
        SectionTitle("Waking up properly")
        SectionCard {
            Text(
                "Snoozing is one tap. Dismissing takes something deliberate, so you cannot do it in your sleep.",
                color = muted,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(12.dp))
            // Both buttons cycle through 0, 1 and 2 with modulo 3. Adding 2 steps back one place
            // without going negative, so minus goes 0 to 2, 2 to 1 and 1 to 0, while plus goes 0
            // to 1, 1 to 2 and 2 to 0.
            StepperRow(
                label = "To dismiss",
                value = when (SettingsStore.dismissChallenge) {
                    // 0 is a single tap, 2 is the number challenge, and everything else, including
                    // 1, shows press and hold. After one tap, any stored value outside 0 to 2
                    // lands back in range; for example, 5 plus 1 modulo 3 gives 0.
                    0 -> "Tap once"
                    2 -> "Tap the right number"
                    else -> "Press and hold"
                },
                hint = null,
                onMinus = {
                    SettingsStore.dismissChallenge =
                        (SettingsStore.dismissChallenge + 2) % 3
                    changed()
                },
                onPlus = {
                    SettingsStore.dismissChallenge =
                        (SettingsStore.dismissChallenge + 1) % 3
                    changed()
                },
            )
            // The hold duration only applies to press and hold, so this row appears only when the
            // challenge is exactly 1.
            if (SettingsStore.dismissChallenge == 1) {
                StepperRow(
                    label = "Hold for",
                    value = "${SettingsStore.holdSeconds}s",
                    hint = null,
                    onMinus = { SettingsStore.holdSeconds = SettingsStore.holdSeconds - 1; changed() },
                    onPlus = { SettingsStore.holdSeconds = SettingsStore.holdSeconds + 1; changed() },
                )
            }
        }

        Spacer(Modifier.height(20.dp))
        // This card passes its title to SectionCard instead of using a separate SectionTitle above
        // it like the other cards do.
        SectionCard("About") {
            Text(
                "A timer that knows driving hours runs reminders from the moment you " +
                    "stop. Most alarms aim to wake you at an exact time - which is why " +
                    "a nap can silently cost you the whole day.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Extra space at the bottom so the last card does not sit against the end of the scroll
        // area.
        Spacer(Modifier.height(24.dp))
    }
}
