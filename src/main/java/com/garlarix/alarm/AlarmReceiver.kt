/*
 * Handles alarm broadcasts. It looks up the alarm by id, then either starts RingService in the
 * foreground to ring or shows a pre-alert notification.
 */
package com.garlarix.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getIntExtra(AlarmScheduler.EXTRA_ALARM_ID, -1)
        // A missing id extra reads as -1 and is ignored.
        if (id < 0) return
        // Both stores are initialised here before AlarmStore.get is called.
        AlarmStore.init(context)
        SettingsStore.init(context)
        // An id with no stored alarm, such as a deleted one, does nothing.
        val alarm = AlarmStore.get(id) ?: return
        when (intent.action) {
            AlarmScheduler.ACTION_FIRE ->
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, RingService::class.java)
                        .setAction(RingService.ACTION_START)
                        .putExtra(AlarmScheduler.EXTRA_ALARM_ID, id),
                )
            // Any other action is ignored.
            AlarmScheduler.ACTION_PRE_ALERT -> Notifications.showPreAlert(context, alarm)
            else -> return
        }
    }
}
