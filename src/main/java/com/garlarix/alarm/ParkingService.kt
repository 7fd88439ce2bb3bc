package com.garlarix.alarm

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import java.util.concurrent.Executors

/**
 * Watches location about once a minute, in the foreground, so that it goes on when the app is
 * closed. A stop arms the dwell timers timed from its first fix and begins a parking session;
 * pulling out withdraws the pending ones and offers to keep them.
 */
class ParkingService : Service(), LocationListener {

    companion object {
        const val ACTION_KEEP = "com.garlarix.alarm.KEEP_DWELL"
        const val EXTRA_SESSION = "session"

        /** Fixes within this many metres of the stop's first fix are the same stop (GPS drift, a lot). */
        const val RADIUS_M = 100f

        /** Stopped this long counts as parked; shorter is traffic, a light or a queue. */
        const val PARKED_AFTER_MS = 5 * 60_000L

        private const val FIX_INTERVAL_MS = 60_000L
    }

    // Parking reports go out on this thread, one at a time and in order.
    private val network = Executors.newSingleThreadExecutor()
    private var stop: Location? = null
    private var session = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        AlarmStore.init(this)
        SettingsStore.init(this)
        ParkingReporter.init(this)
        val n = NotificationCompat.Builder(this, Notifications.CHANNEL_PARKING)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Watching for stops")
            .setContentIntent(AlarmScheduler.showPending(this))
            .setOngoing(true)
            .build()
        Notifications.manager(this)
        ServiceCompat.startForeground(this, Notifications.ID_PARKING, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        runCatching {
            (getSystemService(LOCATION_SERVICE) as LocationManager)
                .requestLocationUpdates(LocationManager.GPS_PROVIDER, FIX_INTERVAL_MS, 0f, this, Looper.getMainLooper())
        }.onFailure { stopSelf() }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_KEEP) {
            AlarmScheduler.restoreDwellArmed(this, intent.getLongExtra(EXTRA_SESSION, 0L))
            Notifications.manager(this).cancel(Notifications.ID_WITHDRAWN)
        }
        return START_STICKY
    }

    override fun onLocationChanged(fix: Location) {
        val first = stop
        if (first == null || first.distanceTo(fix) > RADIUS_M) {
            if (session != 0L) pulledOut(session)
            stop = fix
            return
        }
        if (session == 0L && fix.time - first.time >= PARKED_AFTER_MS) {
            session = first.time
            val parked = session
            network.execute { ParkingReporter.beginSession(parked) }
            AlarmScheduler.armForDwell(this, parked, first.latitude, first.longitude)
        }
        if (session != 0L) network.execute { ParkingReporter.onParkedFix(fix.latitude, fix.longitude, fix.time) }
    }

    private fun pulledOut(parked: Long) {
        session = 0L
        val withdrawn = AlarmScheduler.cancelDwellArmed(this, parked)
        network.execute { ParkingReporter.endSession() }
        if (withdrawn.isEmpty()) return
        val keep = PendingIntent.getService(
            this, 0,
            Intent(this, ParkingService::class.java).setAction(ACTION_KEEP).putExtra(EXTRA_SESSION, parked),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val n = NotificationCompat.Builder(this, Notifications.CHANNEL_PARKING)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("You pulled out: timers withdrawn")
            .setContentText(withdrawn.joinToString(", ") { it.title() })
            .addAction(0, "Keep", keep)
            .setAutoCancel(true)
            .build()
        Notifications.manager(this).notify(Notifications.ID_WITHDRAWN, n)
    }

    override fun onDestroy() {
        (getSystemService(LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        network.shutdown()
        super.onDestroy()
    }
}
