package com.garlarix.alarm

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.garlarix.alarm.ui.theme.AlarmTheme
import com.garlarix.alarm.ui.theme.NavBar
import com.garlarix.alarm.ui.theme.navBarItemColors
import com.garlarix.alarm.ui.theme.paper

private val TABS = listOf("Timers", "Alarms", "Settings")

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AlarmStore.init(this)
        SettingsStore.init(this)
        ParkingReporter.init(this)
        AlarmScheduler.rescheduleAll(this)
        if (SettingsStore.disclosureSeen) startParkingWatch(this)
        setContent { AlarmTheme { AppScreen() } }
    }
}

/** Starts the location watch once location may be read. */
fun startParkingWatch(context: Context) {
    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
    if (granted) ContextCompat.startForegroundService(context, Intent(context, ParkingService::class.java))
}

@Composable
private fun AppScreen() {
    val context = LocalContext.current
    var disclosed by rememberSaveable { mutableStateOf(SettingsStore.disclosureSeen) }
    var tab by rememberSaveable { mutableStateOf(0) }
    // Android asks for background location in a prompt of its own, after location is allowed.
    val background = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        startParkingWatch(context)
    }
    val foreground = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            background.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            startParkingWatch(context)
        }
    }
    if (!disclosed) {
        ParkingDisclosureScreen(onContinue = {
            SettingsStore.disclosureSeen = true
            disclosed = true
            val asked = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION) +
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList()
            foreground.launch(asked.toTypedArray())
        })
        return
    }
    Scaffold(
        containerColor = paper,
        bottomBar = {
            NavigationBar(containerColor = NavBar) {
                TABS.forEachIndexed { i, name ->
                    NavigationBarItem(
                        selected = tab == i,
                        onClick = { tab = i },
                        icon = { Box(Modifier.size(10.dp).background(LocalContentColor.current, CircleShape)) },
                        label = { Text(name) },
                        colors = navBarItemColors(),
                    )
                }
            }
        },
    ) { inner ->
        Box(Modifier.padding(inner)) {
            when (tab) {
                0 -> TimersScreen()
                1 -> AlarmsScreen()
                else -> SettingsScreen()
            }
        }
    }
}
