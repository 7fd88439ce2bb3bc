/*
 * Follows an alarm from its AlarmManager entry through AlarmReceiver to RingService, then checks
 * sound, vibration, the ringing notification and the RingActivity screen it opens. Robolectric
 * starts no service by itself, so ring takes the intent the receiver asked to start and builds the
 * service from it. Later requests from the screen or the notification are handed to the same
 * controller by deliver. Assertions read the service's players, the shadow vibrator, AlarmStore
 * and RingService.ringingAlarmId.
 */
package com.garlarix.alarm

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.os.Vibrator
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration
import java.util.Calendar

@RunWith(AndroidJUnit4::class)
class RingTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var context: Context
    private val alarmManager get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val vibrator get() = shadowOf(context.getSystemService(Vibrator::class.java))

    @Before fun setUp() {
        context = freshApp()
        // Gives every media source a 60 s duration and no preparation delay, so the service's
        // players can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    }

    /** The alarm's time comes: AlarmManager fires, AlarmReceiver starts the ring service. */
    private fun ring(alarm: Alarm): ServiceController<RingService> {
        // Picks this alarm's fire entry by action and alarm_id extra; single fails if none or more
        // than one match.
        val fire = alarmManager.scheduledAlarms.single {
            shadowOf(it.operation).savedIntent.action == AlarmScheduler.ACTION_FIRE &&
                shadowOf(it.operation).savedIntent.getIntExtra("alarm_id", -1) == alarm.id
        }
        alarmManager.fireAlarm(fire)
        idle()
        val start = shadowOf(context as Application).nextStartedService
        assertEquals(RingService.ACTION_START, start.action)
        // Start id 1 is used here; deliver uses 2 for the request that follows.
        return Robolectric.buildService(RingService::class.java, start).create().startCommand(0, 1)
    }

    private fun fullScreen(): Intent {
        val n = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(Notifications.ID_RINGING)
        // The full-screen intent is what would open RingActivity over the lock screen, so
        // launching it opens the screen as the system would.
        return shadowOf(n.fullScreenIntent).savedIntent
    }

    /** What the ring screen or the notification asked of the service, handed to it. */
    private fun ServiceController<RingService>.deliver(intent: Intent) = withIntent(intent).startCommand(0, 2)

    @Test fun clockAlarmRingsAsSetAndDismissRetiresIt() {
        // Media duplication adds a second player with media usage, and a 10 s escalation starts
        // the alarm player at 0.2 volume; with challenge 0 the screen offers a Dismiss alarm
        // button that a single click triggers.
        SettingsStore.duplicateToMedia = true
        SettingsStore.escalateSeconds = 10
        SettingsStore.dismissChallenge = 0
        val alarm = AlarmScheduler.addClockAlarm(context, 6, 0, emptySet(), "Wake up")
        val service = ring(alarm)
        val players = service.get().players.toList()

        assertEquals(alarm.id, RingService.ringingAlarmId)
        assertEquals(listOf(AudioAttributes.USAGE_ALARM, AudioAttributes.USAGE_MEDIA), players.map { shadowOf(it).audioAttributes.usage })
        assertEquals(0.2f, shadowOf(players[0]).leftVolume, 0.01f)
        assertTrue(vibrator.isVibrating)
        // After the 10 s of escalation the alarm player is at full volume.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(1f, shadowOf(players[0]).leftVolume, 0.01f)

        val screen = ActivityScenario.launch<RingActivity>(fullScreen())
        rule.onNodeWithText("Wake up").assertExists()
        rule.onNodeWithText("Dismiss alarm").performClick()
        // The click only asks for a service start; the recorded intent is passed on to the running
        // service.
        service.deliver(shadowOf(context as Application).nextStartedService)
        assertNull(RingService.ringingAlarmId)
        assertFalse(vibrator.isVibrating)
        // A one-shot alarm, with no repeat days, is switched off once dismissed.
        assertFalse(AlarmStore.get(alarm.id)!!.enabled)
        // Advancing the Compose clock lets the screen see that the ring is over and finish.
        rule.mainClock.advanceTimeBy(1_000)
        screen.onActivity { assertTrue(it.isFinishing) }
    }

    @Test fun presetTimerRingsWithItsExplanationAndSnoozeAddsACountdown() {
        SettingsStore.snoozeMinutes = 7
        val timer = AlarmScheduler.startPreset(context, Presets.BREAK)
        val service = ring(timer)
        ActivityScenario.launch<RingActivity>(fullScreen())
        rule.onNodeWithText("30-minute break").assertExists()
        rule.onNodeWithText("Break complete — you can drive again.").assertExists()
        // This preset timer asks for a hold, unlike the clock alarm above.
        rule.onNodeWithText("Hold to dismiss").assertExists()

        rule.onNodeWithText("Snooze").performClick()
        service.deliver(shadowOf(context as Application).nextStartedService)
        // Snooze adds a separate countdown, so the original timer's id is excluded; the new
        // countdown's length is the snooze setting.
        val snoozed = AlarmStore.runningCountdowns().single { it.id != timer.id }
        assertEquals("30-minute break (snoozed)", snoozed.title())
        assertEquals(7, snoozed.baseMinutes)
        assertNull(RingService.ringingAlarmId)
    }

    @Test fun notificationDismissReschedulesARepeatingAlarm() {
        // Every day from SUNDAY through SATURDAY, so the alarm repeats daily.
        val everyDay = (Calendar.SUNDAY..Calendar.SATURDAY).toSet()
        val alarm = AlarmScheduler.addClockAlarm(context, 5, 0, everyDay, "")
        val service = ring(alarm)
        val n = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(Notifications.ID_RINGING)
        val dismiss = n.actions.single { it.title == "Dismiss" }
        service.deliver(shadowOf(dismiss.actionIntent).savedIntent)
        // Dismissing a repeating alarm keeps it enabled and replaces its entry with the next
        // occurrence.
        assertTrue(AlarmStore.get(alarm.id)!!.enabled)
        assertEquals(alarm.nextTrigger(), alarmManager.scheduledAlarms.single().triggerAtTime)
    }

    @Test fun ringingGivesUpByItselfAndTheScreenLeaves() {
        // With vibration and escalation off, a single alarm-usage player rings at full volume from
        // the start.
        SettingsStore.vibrate = false
        SettingsStore.escalate = false
        SettingsStore.autoSilenceMinutes = 2
        val alarm = AlarmScheduler.addClockAlarm(context, 6, 0, emptySet(), "")
        val service = ring(alarm)
        val player = service.get().players.single()
        assertEquals(AudioAttributes.USAGE_ALARM, shadowOf(player).audioAttributes.usage)
        assertEquals(1f, shadowOf(player).leftVolume, 0.01f)
        assertFalse(vibrator.isVibrating)
        val screen = ActivityScenario.launch<RingActivity>(fullScreen())

        // Lets the screen compose before two minutes pass on the main looper, which reaches the
        // auto-silence limit.
        rule.waitForIdle()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertNull(RingService.ringingAlarmId)
        assertTrue(service.get().players.isEmpty())
        // Auto-silencing retires a one-shot alarm just as a dismiss does.
        assertFalse(AlarmStore.get(alarm.id)!!.enabled)
        // The screen looks every half second.
        rule.mainClock.advanceTimeBy(1_000)
        screen.onActivity { assertTrue(it.isFinishing) }
    }
}
