/*
 * Exercises AlarmScheduler, AlarmStore and SettingsStore under Robolectric, checking side effects
 * through shadows of AlarmManager and NotificationManager rather than through the app's own state
 * alone. Each test starts from freshApp, so no alarms or settings carry over from an earlier test.
 * Scheduled entries, firing, reloads and notification contents are all observed on the shadows.
 * Each test drives the scheduler first, then asserts on the stores or shadows in the order a
 * user's actions would occur.
 */
package com.garlarix.alarm

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.util.Calendar

@RunWith(AndroidJUnit4::class)
class AlarmSchedulerTest {
    private lateinit var context: Context
    /**
     * These are getters, not stored values, so every access reads the shadow of the current test's
     * context, which setUp replaces.
     */
    private val alarmManager get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))
    private val weekdays = setOf(Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY)

    @Before fun setUp() { context = freshApp() }

    @Test fun clockAlarmIsStoredScheduledSwitchedAndDeleted() {
        val alarm = AlarmScheduler.addClockAlarm(context, 7, 30, weekdays, "Work")
        assertEquals(listOf(alarm), AlarmStore.clockAlarms())
        assertEquals(alarm.nextTrigger(), alarmManager.scheduledAlarms.single().triggerAtTime)

        AlarmScheduler.setEnabled(context, alarm, false)
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
        AlarmScheduler.setEnabled(context, AlarmStore.get(alarm.id)!!, true)
        assertEquals(1, alarmManager.scheduledAlarms.size)

        AlarmScheduler.delete(context, AlarmStore.get(alarm.id)!!)
        assertTrue(alarmManager.scheduledAlarms.isEmpty())
        assertTrue(AlarmStore.all().isEmpty())
    }

    @Test fun headsUpFiresThroughTheReceiverAndGoesWithItsAlarm() {
        SettingsStore.setPreAlert(Presets.RESET, 15)
        val timer = AlarmScheduler.startPreset(context, Presets.RESET)
        // A preset timer schedules more than one entry, so the heads-up is picked out by the
        // action on its PendingIntent's saved intent.
        val pre = alarmManager.scheduledAlarms.single {
            shadowOf(it.operation).savedIntent.action == AlarmScheduler.ACTION_PRE_ALERT
        }
        // With a 15-minute heads-up the pre-alert is due 15 × 60,000 = 900,000 ms before the
        // timer's target.
        assertEquals(timer.targetMillis - 15 * 60_000L, pre.triggerAtTime)

        // fireAlarm sends the PendingIntent; idle then runs the receiver and whatever it posts on
        // the main looper before the notification is read.
        alarmManager.fireAlarm(pre)
        idle()
        val shown = notifications.allNotifications.single { it.channelId == Notifications.CHANNEL_PRE_ALERT }
        assertTrue(shown.extras.getString("android.title")!!.startsWith("10-hour reset at "))

        AlarmScheduler.delete(context, timer)
        // Deleting the timer also cancels its heads-up notification, not only its scheduled
        // entries.
        assertTrue(notifications.allNotifications.none { it.channelId == Notifications.CHANNEL_PRE_ALERT })
    }

    @Test fun withoutExactPermissionTimerAndHeadsUpAreScheduledInexactly() {
        // Turning exact-alarm permission off in the shadow makes the scheduler schedule both the
        // timer and its heads-up inexactly.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        SettingsStore.setPreAlert(Presets.RESET, 15)
        AlarmScheduler.startPreset(context, Presets.RESET)
        // An exact call would throw SecurityException on a phone; the shadow records it with a zero window.
        assertEquals(2, alarmManager.scheduledAlarms.size)
        assertTrue(alarmManager.scheduledAlarms.all { it.windowLengthMs != 0L })
    }

    @Test fun runningNotificationListsTheCountdownsAndGoesWhenNoneRun() {
        val brk = AlarmScheduler.startPreset(context, Presets.BREAK)
        // With an empty label the custom countdown is shown as "Timer".
        val custom = AlarmScheduler.startCustomCountdown(context, 20, "")
        val running = notifications.getNotification(Notifications.ID_RUNNING)
        assertEquals("2 timers running", running.extras.getString("android.title"))
        // Soonest first.
        assertEquals("Timer — ${clockTime(custom.targetMillis)}", running.extras.getString("android.text"))

        AlarmScheduler.delete(context, brk)
        // The title's count follows the number of running countdowns, singular for one; with none
        // left the running notification is removed entirely.
        assertEquals("1 timer running", notifications.getNotification(Notifications.ID_RUNNING).extras.getString("android.title"))
        AlarmScheduler.delete(context, custom)
        assertNull(notifications.getNotification(Notifications.ID_RUNNING))
    }

    @Test fun settingsSurviveAFreshLoadWithinTheirBounds() {
        // Values outside the allowed ranges are written here: after reload and init, delta is
        // expected clamped to 60, the negative pre-alert raised to 0 and the zero snooze raised to
        // 1.
        SettingsStore.setDelta(Presets.BREAK, 99)
        SettingsStore.setPreAlert(Presets.BREAK, -5)
        SettingsStore.snoozeMinutes = 0
        SettingsStore.vibrate = false
        SettingsStore.setAutoArm(Presets.RESET, false)
        // Clearing the loaded state before init makes the asserts below read back what was
        // persisted, not what is still in memory.
        reload(SettingsStore)
        SettingsStore.init(context)
        assertEquals(60, SettingsStore.delta(Presets.BREAK))
        assertEquals(0, SettingsStore.preAlert(Presets.BREAK))
        assertEquals(1, SettingsStore.snoozeMinutes)
        assertFalse(SettingsStore.vibrate)

        // Reset restores each preset's delta and pre-alert defaults but leaves the auto-arm switch
        // as set, so RESET stays off.
        SettingsStore.resetPresetDefaults()
        assertEquals(Presets.BREAK.defaultDelta, SettingsStore.delta(Presets.BREAK))
        assertEquals(Presets.BREAK.defaultPreAlert, SettingsStore.preAlert(Presets.BREAK))
        assertFalse(SettingsStore.autoArm(Presets.RESET))
    }

    @Test fun nextTriggerWalksToTheNextRepeatDay() {
        // A fixed local time of 08:00, after that day's 07:30 slot has passed, so nextTrigger must
        // move on to a later day; the asserts expect Monday at 7.
        val friday = Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 18, 8, 0, 0); set(Calendar.MILLISECOND, 0) }
        val work = Alarm(1, AlarmKind.CLOCK, hour = 7, minute = 30, repeatDays = weekdays)
        val monday = Calendar.getInstance().apply { timeInMillis = work.nextTrigger(friday.timeInMillis)!! }
        assertEquals(Calendar.MONDAY, monday.get(Calendar.DAY_OF_WEEK))
        assertEquals(7, monday.get(Calendar.HOUR_OF_DAY))
        // Five weekdays collapse to "Weekdays"; other sets list short day names in Calendar order,
        // Sunday first, whatever the order they were given in.
        assertEquals("Weekdays", work.repeatSummary())
        assertEquals("Sun, Wed", work.copy(repeatDays = setOf(Calendar.WEDNESDAY, Calendar.SUNDAY)).repeatSummary())
        // A disabled alarm has no next trigger at all.
        assertNull(work.copy(enabled = false).nextTrigger(friday.timeInMillis))
    }

    @Test fun storeKeepsAlarmsAcrossALoadAndPrunesOldCountdowns() {
        val now = System.currentTimeMillis()
        // The first countdown ended 25 hours ago and the second 23; after rescheduling and
        // reloading only the older one is pruned, so the cutoff lies between 23 and 25 hours.
        AlarmStore.add(Alarm(0, AlarmKind.COUNTDOWN, targetMillis = now - 25 * 3_600_000L))
        val kept = AlarmStore.add(Alarm(0, AlarmKind.COUNTDOWN, label = "Fuel", targetMillis = now - 23 * 3_600_000L))
        val clock = AlarmStore.add(Alarm(0, AlarmKind.CLOCK, repeatDays = weekdays))
        AlarmScheduler.rescheduleAll(context)
        reload(AlarmStore)
        AlarmStore.init(context)
        assertEquals(listOf(kept, clock), AlarmStore.all())
        // Two alarms are kept, but only one entry ends up scheduled with AlarmManager.
        assertEquals(1, alarmManager.scheduledAlarms.size)
    }
}
