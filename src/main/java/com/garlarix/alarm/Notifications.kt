package com.garlarix.alarm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat

/** The heads-up and running-timers notifications, and the channels that every notification uses. */
object Notifications {

    const val CHANNEL_PRE_ALERT = "pre_alert"
    const val CHANNEL_RUNNING = "running"
    const val CHANNEL_RINGING = "ringing"
    const val CHANNEL_PARKING = "parking"

    const val ID_RUNNING = 1
    const val ID_RINGING = 2
    const val ID_PARKING = 3
    const val ID_WITHDRAWN = 4
    private const val PRE_ALERT_BASE = 10_000

    fun manager(context: Context): NotificationManager {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannels(
            listOf(
                NotificationChannel(CHANNEL_PRE_ALERT, "Heads-up", NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel(CHANNEL_RUNNING, "Running timers", NotificationManager.IMPORTANCE_LOW),
                // The ring service plays the sound itself.
                NotificationChannel(CHANNEL_RINGING, "Ringing", NotificationManager.IMPORTANCE_HIGH)
                    .apply { setSound(null, null) },
                NotificationChannel(CHANNEL_PARKING, "Parking", NotificationManager.IMPORTANCE_DEFAULT),
            ),
        )
        return nm
    }

    fun showPreAlert(context: Context, alarm: Alarm) {
        val at = alarm.nextTrigger() ?: return
        val n = NotificationCompat.Builder(context, CHANNEL_PRE_ALERT)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("${alarm.title()} at ${clockTime(at)}")
            .setContentText(Presets.explanationFor(alarm).ifBlank { "In ${alarm.preAlertMinutes} min." })
            .setContentIntent(AlarmScheduler.showPending(context))
            .setAutoCancel(true)
            .build()
        manager(context).notify(PRE_ALERT_BASE + alarm.id, n)
    }

    fun cancelPreAlert(context: Context, alarmId: Int) {
        manager(context).cancel(PRE_ALERT_BASE + alarmId)
    }

    /** Lists the running countdowns, soonest first; removed when none run. */
    fun refreshRunning(context: Context) {
        val running = AlarmStore.runningCountdowns()
        val nm = manager(context)
        if (running.isEmpty()) {
            nm.cancel(ID_RUNNING)
            return
        }
        val lines = running.map { "${it.title()} — ${clockTime(it.targetMillis)}" }
        val n = NotificationCompat.Builder(context, CHANNEL_RUNNING)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(if (running.size == 1) "1 timer running" else "${running.size} timers running")
            .setContentText(lines.first())
            .setStyle(NotificationCompat.InboxStyle().also { s -> lines.forEach { s.addLine(it) } })
            .setContentIntent(AlarmScheduler.showPending(context))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
        nm.notify(ID_RUNNING, n)
    }
}
