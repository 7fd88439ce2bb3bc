/*
 * Tests stop detection in ParkingService by feeding simulated GPS fixes through the shadow
 * LocationManager. It then checks which preset countdowns AlarmStore holds and what the
 * withdrawn-timers notification offers. The shared fix helper advances the main looper a minute
 * before each fix, so the service sees time pass, while each fix's own time field carries the
 * wall-clock value given. Each test gets a fresh app and a newly created, started service.
 */
package com.garlarix.alarm

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Feeds a fix to the location service as LocationManager would. */
fun fix(lat: Double, lon: Double, time: Long) {
    val context = androidx.test.core.app.ApplicationProvider.getApplicationContext<Context>()
    // Fixes come about once a minute.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1))
    val location = Location(LocationManager.GPS_PROVIDER).apply {
        // Both the wall-clock time and an elapsed-realtime stamp are set, as a real fix carries
        // both.
        latitude = lat; longitude = lon; this.time = time; elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
    }
    shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(location)
    // Runs the work that the delivered fix posts to the main looper before the caller asserts.
    idle()
}

@RunWith(AndroidJUnit4::class)
class ParkingTest {
    private lateinit var context: Context
    private lateinit var service: ServiceController<ParkingService>
    /**
     * Taken once per instance; JUnit builds a new instance for each test, so each test has its own
     * now, with the stop beginning 6 minutes earlier.
     */
    private val now = System.currentTimeMillis()
    private val stopped = now - 6 * 60_000L

    @Before fun setUp() {
        context = freshApp()
        service = Robolectric.buildService(ParkingService::class.java).create().startCommand(0, 1)
    }

    /** A stop, six minutes long by now, with drift inside the lot. */
    private fun park() {
        fix(45.12345, -93.20010, stopped)
        fix(45.12360, -93.20000, stopped + 3 * 60_000L)
        fix(45.12350, -93.20020, now)
    }

    @Test fun mainActivityStartsTheWatchOnceLocationIsAllowed() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        SettingsStore.disclosureSeen = true
        ActivityScenario.launch(MainActivity::class.java)
        val started = shadowOf(context as Application).nextStartedService
        assertEquals(ParkingService::class.java.name, started.component!!.className)
    }

    @Test fun aStopArmsTheEnabledPresetsFromItsFirstFixOnce() {
        // RESTART auto-arm is off here, so only the break and 10-hour presets arm.
        SettingsStore.setAutoArm(Presets.RESTART, false)
        park()
        // A later fix within the same stop must not arm the presets again, so the list stays at
        // two.
        fix(45.12352, -93.20005, now + 60_000L)
        val armed = AlarmStore.all()
        assertEquals(listOf("break30", "reset10"), armed.map { it.presetId })
        // dwellSession and dwellLat come from the stop's first fix, not from the latest drifted
        // one.
        assertTrue(armed.all { it.autoArmed && it.dwellSession == stopped && it.dwellLat == 45.12345 })
        // The break target counts from the first fix: stopped + (30 + 2) × 60,000 ms.
        assertEquals(stopped + (30 + 2) * 60_000L, armed[0].targetMillis)
        assertEquals("30 minutes stopped", armed[0].title())
    }

    @Test fun aShortHaltIsNoStop() {
        // Two minutes at one spot, shorter than the six minutes in park, arms nothing.
        fix(45.12345, -93.20010, now - 2 * 60_000L)
        fix(45.12350, -93.20000, now)
        assertTrue(AlarmStore.all().isEmpty())
    }

    @Test fun pullingOutWithdrawsThePendingTimersAndKeepBringsThemBack() {
        park()
        // A fix well outside the lot ends the stop; every armed timer is disabled and listed in
        // the notification, titles joined by commas.
        fix(45.20000, -93.30000, now + 60_000L)
        assertTrue(AlarmStore.all().none { it.enabled })
        val n = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(Notifications.ID_WITHDRAWN)
        assertEquals("30 minutes stopped, 10 hours stopped, 34 hours stopped", n.extras.getString("android.text"))

        val keep = n.actions.single { it.title == "Keep" }
        // The Keep action's intent is handed back to the same service with a new start id, which
        // re-enables all three countdowns.
        service.withIntent(shadowOf(keep.actionIntent).savedIntent).startCommand(0, 2)
        assertEquals(3, AlarmStore.runningCountdowns().size)
    }
}
