/*
 * Shows a full-screen, scrollable disclosure that explains, before the user moves on, that
 * location is read in the background and how it is used and shared. The screen keeps no state of
 * its own. It has two ways out: a privacy link that starts a view intent from the current context,
 * and a Continue button that hands control back to the caller through onContinue. What happens
 * after Continue is up to the caller.
 */
package com.garlarix.alarm

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garlarix.alarm.ui.theme.ink
import com.garlarix.alarm.ui.theme.muted
import com.garlarix.alarm.ui.theme.panelInk

/** The privacy policy opened from the disclosure screen. */
const val PRIVACY_URL = "https://haulstop.example/privacy/"

/**
 * Explains what the app does in the background with the location it collects,
 * before the user continues.
 */
@Composable
fun ParkingDisclosureScreen(onContinue: () -> Unit) {
    // The context is read during composition and captured by the click lambda below, because
    // startActivity needs a Context and the onClick callback runs outside composition, where
    // LocalContext cannot be read.
    val context = LocalContext.current

    // Surface paints the whole screen in the theme's background colour, so the column is drawn on
    // the app's background rather than on whatever lies beneath.
    Surface(color = MaterialTheme.colorScheme.background, modifier = Modifier.fillMaxSize()) {
        // The 24 dp padding comes before verticalScroll, so the inset stays fixed while the
        // content scrolls inside it, and rememberScrollState keeps the scroll position across
        // recompositions.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Timers that start themselves", color = ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            // Fixed spacers set the vertical rhythm: 8 dp under the title, 20 dp between major
            // blocks, 6 dp under each section heading and 16 dp between sections.
            Spacer(Modifier.height(8.dp))
            Text(
                "This app can start your 30-minute, 10-hour and 34-hour timers on its own, from the moment you actually stopped.",
                color = muted,
                style = MaterialTheme.typography.bodyMedium,
            )

            Spacer(Modifier.height(20.dp))
            // The location explanation, the usage text and the policy link are grouped in one
            // block, and every Text inside it uses panelInk rather than ink or muted.
            SectionCard {
                Text(
                    "To do that it collects your location",
                    color = panelInk,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "It checks where the phone is about once a minute, including when the app is closed and the screen is off, so it can tell when you have parked and when you leave. " +
                        "Android will ask you for location twice: once to allow it, and once to allow it all the time. It needs the second one to notice a shutdown at 3am.",
                    color = panelInk,
                    style = MaterialTheme.typography.bodyMedium,
                )

                Spacer(Modifier.height(16.dp))
                Text("How it is used and shared", color = panelInk, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(6.dp))
                // The two newlines inside the string split it into two paragraphs within a single
                // Text, so the sharing details read as a separate block without another
                // composable.
                Text(
                    "On this phone, it starts and withdraws your rest timers.\n\n" +
                        "If you sign in, the spot where you are parked is also shared with HaulStop while you are there, so other " +
                        "drivers can see which truck stops are full. That is sent as a rounded position \u2014 about the size of a lot, not a parking space \u2014 " +
                        "under a code that changes every time you park, and it is not linked to your account. Your route is " +
                        "never sent, and nothing is sent while you are moving.",
                    color = panelInk,
                    style = MaterialTheme.typography.bodyMedium,
                )

                Spacer(Modifier.height(16.dp))
                // ACTION_VIEW with the parsed link lets the system choose which installed app
                // opens it, and the result of runCatching is discarded, so the user sees no error
                // and stays on this screen.
                TextButton(
                    onClick = {
                        // Ignore failures, e.g. when no app can open the link.
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_URL))) }
                    },
                ) { Text("Privacy policy", fontWeight = FontWeight.SemiBold) }
            }

            Spacer(Modifier.height(20.dp))
            // Taps go straight to onContinue with no other work, and full width at 52 dp tall
            // makes this the primary action below the scrolling text.
            Button(
                onClick = onContinue,
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) { Text("Continue") }
        }
    }
}
