/*
 * Keeps AlarmManager registrations in step with the alarm list held in AlarmStore. Entry points
 * first change the store through add, update or remove, then call schedule or cancel. schedule
 * always cancels before it registers, so calling it again for an alarm replaces its registrations
 * rather than adding to them. Each alarm id is the request code of its fire PendingIntent, and the
 * id plus PRE_ALERT_OFFSET is the request code of its pre-alert, so both can be rebuilt later for
 * cancelling. Several calls end by refreshing the running-alarms notification.
 */
package com.garlarix.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Schedules alarms with [AlarmManager.setAlarmClock] when exact alarms are
 * allowed, and with the inexact [AlarmManager.setAndAllowWhileIdle] otherwise, since the exact
 * calls need that same permission.
 */
object AlarmScheduler {

    const val ACTION_FIRE = "com.garlarix.alarm.FIRE"
    const val ACTION_PRE_ALERT = "com.garlarix.alarm.PRE_ALERT"
    const val EXTRA_ALARM_ID = "alarm_id"

    /**
     * Keeps pre-alert request codes apart from fire request codes: for id 7, fire uses 7 and
     * pre-alert uses 1,000,007. The two ranges stay distinct only while ids are below 1,000,000.
     */
    private const val PRE_ALERT_OFFSET = 1_000_000

    private fun manager(context: Context): AlarmManager =
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * cancel finds an earlier registration by rebuilding an equal PendingIntent with the same
     * receiver, action and request code. Extras play no part in that match, and
     * FLAG_UPDATE_CURRENT refreshes the id extra on a PendingIntent that already exists.
     */
    private fun firePending(context: Context, id: Int, action: String, requestCode: Int): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java)
            .setAction(action)
            .putExtra(EXTRA_ALARM_ID, id)
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** Tapping the system alarm indicator opens the app. */
    fun showPending(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 is shared by every alarm, so all alarm-clock entries point at the same
        // launch intent.
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Before Android 12 no runtime grant is needed for exact alarms, so exact scheduling is always
     * allowed there.
     */
    fun canScheduleExact(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            manager(context).canScheduleExactAlarms()
        } else {
            true
        }

    /** Schedules the main fire and (if configured) the pre-alert. */
    fun schedule(context: Context, alarm: Alarm) {
        // Cancelling first also drops a stale pre-alert when the new trigger no longer qualifies
        // for one.
        cancel(context, alarm.id)
        // When nextTrigger gives null, the cancel above has already run, so the alarm ends up
        // unregistered.
        val at = alarm.nextTrigger() ?: return
        val am = manager(context)
        val exact = canScheduleExact(context)

        val fire = firePending(context, alarm.id, ACTION_FIRE, alarm.id)
        if (exact) {
            am.setAlarmClock(AlarmManager.AlarmClockInfo(at, showPending(context)), fire)
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, fire)
        }

        // With a 10:00 trigger and 5 pre-alert minutes, preAt is 300,000 ms earlier, at 09:55.
        val preAt = at - alarm.preAlertMinutes * 60_000L
        // Skips a pre-alert whose time has already passed, for example a 3-minute countdown with a
        // 5-minute pre-alert.
        if (alarm.preAlertMinutes > 0 && preAt > System.currentTimeMillis()) {
            val pre = firePending(context, alarm.id, ACTION_PRE_ALERT, PRE_ALERT_OFFSET + alarm.id)
            // The pre-alert uses setExactAndAllowWhileIdle rather than setAlarmClock, so it is not
            // shown as the system's next alarm clock.
            if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, preAt, pre)
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, preAt, pre)
        }
    }

    fun cancel(context: Context, alarmId: Int) {
        val am = manager(context)
        am.cancel(firePending(context, alarmId, ACTION_FIRE, alarmId))
        am.cancel(firePending(context, alarmId, ACTION_PRE_ALERT, PRE_ALERT_OFFSET + alarmId))
        // Besides the two registrations, this clears any pre-alert notification, so callers can
        // use it as full teardown.
        Notifications.cancelPreAlert(context, alarmId)
    }

    /**
     * Re-registers every alarm. Also prunes countdowns that expired over a day
     * ago and refreshes the running-alarms notification.
     */
    fun rescheduleAll(context: Context) {
        // init returns at once if the store is already set up, so this call makes the store
        // readable even when nothing else has loaded it.
        AlarmStore.init(context)
        // Pruning runs before scheduling, so countdowns that expired long ago are not registered
        // again.
        AlarmStore.pruneExpired()
        AlarmStore.all().forEach { schedule(context, it) }
        Notifications.refreshRunning(context)
    }

    /** Starts a live preset timer. */
    fun startPreset(context: Context, preset: Preset): Alarm {
        val now = System.currentTimeMillis()
        val delta = SettingsStore.delta(preset)
        // A 30-minute preset with a delta of -5 gives now + 25 min, which is now + 1,500,000 ms.
        val target = now + preset.minutes * 60_000L + delta * 60_000L
        // An id of 0 makes AlarmStore.add assign a fresh id. The returned copy must be scheduled,
        // because its id becomes the request code.
        val stored = AlarmStore.add(
            Alarm(
                id = 0,
                kind = AlarmKind.COUNTDOWN,
                label = preset.name,
                presetId = preset.id,
                targetMillis = target,
                baseMinutes = preset.minutes,
                deltaMinutes = delta,
                preAlertMinutes = SettingsStore.preAlert(preset),
                createdMillis = now,
            ),
        )
        schedule(context, stored)
        Notifications.refreshRunning(context)
        return stored
    }

    /**
     * Auto-arms a timer for every dwell-armable preset with auto-arm on when we
     * park. Idempotent per dwell session.
     */
    fun armForDwell(context: Context, parkedSince: Long, lat: Double, lon: Double): List<Alarm> {
        val now = System.currentTimeMillis()
        val armed = mutableListOf<Alarm>()
        for (preset in Presets.dwellArmable) {
            if (!SettingsStore.autoArm(preset)) continue
            // Skips a preset already armed for this parkedSince, so repeated calls for one park
            // session add nothing.
            val dup = AlarmStore.all().any {
                it.dwellSession == parkedSince && it.presetId == preset.id
            }
            if (dup) continue

            val delta = SettingsStore.delta(preset)
            // Measured from parkedSince, not from now. If you parked at 12:00 with a 60-minute
            // preset and no delta, a call at 12:20 still targets 13:00.
            val target = parkedSince + preset.minutes * 60_000L + delta * 60_000L
            if (target <= now) continue // park session too old for this preset

            val stored = AlarmStore.add(
                Alarm(
                    id = 0,
                    kind = AlarmKind.COUNTDOWN,
                    presetId = preset.id,
                    targetMillis = target,
                    baseMinutes = preset.minutes,
                    deltaMinutes = delta,
                    preAlertMinutes = SettingsStore.preAlert(preset),
                    autoArmed = true,
                    dwellSession = parkedSince,
                    dwellLat = lat,
                    dwellLon = lon,
                    createdMillis = now,
                ),
            )
            schedule(context, stored)
            armed += stored
        }
        // The notification is refreshed only when at least one timer was armed.
        if (armed.isNotEmpty()) Notifications.refreshRunning(context)
        return armed
    }

    /**
     * Disables every pending auto-armed timer from this park session;
     * [restoreDwellArmed] can undo it.
     */
    fun cancelDwellArmed(context: Context, session: Long): List<Alarm> {
        val now = System.currentTimeMillis()
        // Selects only enabled, still-future auto-armed timers from this session. Manual timers
        // and timers that have already passed are left alone.
        val doomed = AlarmStore.all().filter {
            it.autoArmed && it.dwellSession == session && it.enabled && it.targetMillis > now
        }
        doomed.forEach {
            // The system registration is removed before the stored copy is disabled. The returned
            // list lets the caller offer an undo.
            cancel(context, it.id)
            AlarmStore.update(it.copy(enabled = false))
        }
        if (doomed.isNotEmpty()) Notifications.refreshRunning(context)
        return doomed
    }

    /** Undo of [cancelDwellArmed]. */
    fun restoreDwellArmed(context: Context, session: Long): List<Alarm> {
        val now = System.currentTimeMillis()
        // Mirrors the cancel filter for disabled timers. A timer whose target passed while it was
        // disabled is not revived.
        val restored = AlarmStore.all().filter {
            it.autoArmed && it.dwellSession == session && !it.enabled && it.targetMillis > now
        }
        restored.forEach {
            val on = it.copy(enabled = true)
            AlarmStore.update(on)
            schedule(context, on)
        }
        if (restored.isNotEmpty()) Notifications.refreshRunning(context)
        return restored
    }

    /**
     * The timer always fires at least 1 minute out: 0 minutes gives now + 60,000 ms. baseMinutes
     * still records the raw value, and a blank label becomes "Timer".
     */
    fun startCustomCountdown(context: Context, minutes: Int, label: String): Alarm {
        val now = System.currentTimeMillis()
        val stored = AlarmStore.add(
            Alarm(
                id = 0,
                kind = AlarmKind.COUNTDOWN,
                label = label.ifBlank { "Timer" },
                targetMillis = now + minutes.coerceAtLeast(1) * 60_000L,
                baseMinutes = minutes,
                createdMillis = now,
            ),
        )
        schedule(context, stored)
        Notifications.refreshRunning(context)
        return stored
    }

    fun addClockAlarm(context: Context, hour: Int, minute: Int, days: Set<Int>, label: String): Alarm {
        val stored = AlarmStore.add(
            Alarm(
                id = 0,
                kind = AlarmKind.CLOCK,
                label = label,
                hour = hour,
                minute = minute,
                repeatDays = days,
                createdMillis = System.currentTimeMillis(),
            ),
        )
        // schedule works out the clock time through nextTrigger from the stored hour, minute and
        // repeatDays.
        schedule(context, stored)
        return stored
    }

    fun setEnabled(context: Context, alarm: Alarm, enabled: Boolean) {
        val updated = alarm.copy(enabled = enabled)
        AlarmStore.update(updated)
        // The store is updated first, so the enabled state is persisted whether scheduling or
        // cancelling follows.
        if (enabled) schedule(context, updated) else cancel(context, updated.id)
        Notifications.refreshRunning(context)
    }

    /**
     * Cancelling needs only the id, so it can run before the alarm leaves the store.
     */
    fun delete(context: Context, alarm: Alarm) {
        cancel(context, alarm.id)
        AlarmStore.remove(alarm.id)
        Notifications.refreshRunning(context)
    }

    /**
     * Snoozing adds a new countdown rather than moving the original. A 9-minute snooze targets now
     * + 540,000 ms, and the original then goes through afterFiring.
     */
    fun snooze(context: Context, alarm: Alarm): Alarm {
        val offMinutes = SettingsStore.snoozeMinutes
        val now = System.currentTimeMillis()
        val stored = AlarmStore.add(
            Alarm(
                id = 0,
                kind = AlarmKind.COUNTDOWN,
                label = "${alarm.title()} (snoozed)",
                presetId = alarm.presetId,
                targetMillis = now + offMinutes * 60_000L,
                baseMinutes = offMinutes,
                createdMillis = now,
            ),
        )
        schedule(context, stored)
        afterFiring(context, alarm)
        Notifications.refreshRunning(context)
        return stored
    }

    /** Post-fire cleanup: reschedule repeating clock alarms, disable one-shot clock alarms. */
    fun afterFiring(context: Context, alarm: Alarm) {
        // A repeating clock alarm is scheduled again so nextTrigger picks its next occurrence. A
        // one-shot clock alarm is disabled and unregistered. Countdowns stay stored until
        // pruneExpired removes them a day after their target.
        when {
            alarm.kind == AlarmKind.CLOCK && alarm.repeatDays.isNotEmpty() ->
                schedule(context, alarm)
            alarm.kind == AlarmKind.CLOCK -> {
                val retired = alarm.copy(enabled = false)
                AlarmStore.update(retired)
                cancel(context, retired.id)
            }
            else -> Notifications.refreshRunning(context)
        }
    }
}
