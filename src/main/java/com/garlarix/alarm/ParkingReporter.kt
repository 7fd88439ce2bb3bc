package com.garlarix.alarm

import android.content.Context
import android.content.SharedPreferences
import com.garlarix.alarm.net.DriverApi
import java.security.SecureRandom

/**
 * Stop-based parking / rest reporter. While stopped in a session, the coarsened current position
 * is posted at most once per [INTERVAL_MS]; [endSession] drops the probe id.
 */
object ParkingReporter {

    /** How often, at most, we POST a position while stopped. */
    const val INTERVAL_MS: Long = 10L * 60L * 1000L

    /**
     * Positions round to the nearest 1/2000 degree: 45.12345 × 2000 = 90246.9, rounds to 90247, so
     * 45.1235.
     */
    private const val GRID: Double = 2000.0

    private var prefs: SharedPreferences? = null
    private var probeId: String = ""
    private var currentSession: Long = 0L
    private var lastSentAt: Long = 0L
    private val random = SecureRandom()

    fun init(context: Context) {
        if (prefs == null) {
            prefs = context.applicationContext.getSharedPreferences("ota_parking", Context.MODE_PRIVATE)
        }
        DriverApi.init(context)
    }

    /** Coarsen to a 1/2000-degree grid. */
    fun coarse(value: Double): Double = Math.round(value * GRID) / GRID

    /**
     * A new stopped-session began (idempotent per id): mint a fresh random probe id, kept only
     * in memory, and reset the rate limiter.
     */
    fun beginSession(session: Long) {
        // Zero also means no session, so beginSession(0) changes nothing while no session is
        // active.
        if (session == currentSession) return
        currentSession = session
        probeId = newProbeId()
        lastSentAt = 0L
    }

    /** The session ended: drop the probe id and reset the rate limiter. */
    fun endSession() {
        currentSession = 0L
        probeId = ""
        lastSentAt = 0L
    }

    private fun newProbeId(): String {
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        // Sixteen random bytes give a 32-character lowercase hex id.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * A fix arrived while stopped in a session. Posts at most once per [INTERVAL_MS], and only
     * when signed in; failures are ignored.
     */
    fun onParkedFix(lat: Double, lon: Double, now: Long) {
        if (currentSession == 0L || probeId.isEmpty()) return
        if (!DriverApi.isSignedIn()) return
        // A zero lastSentAt means nothing was sent this session, so the first fix always posts;
        // later ones wait 600000 ms.
        if (lastSentAt != 0L && now - lastSentAt < INTERVAL_MS) return
        // This is stamped before posting, so a failing post still uses up the interval and is not
        // retried sooner.
        lastSentAt = now
        runCatching { DriverApi.postParking(probeId, coarse(lat), coarse(lon)) }
    }

    /**
     * Reports the coarsened dwell position of an auto-armed, dwell-armable alarm as a
     * parking/rest observation tagged with its preset id. Only when signed in and in a session.
     */
    fun reportCompletedRest(alarm: Alarm) {
        if (!alarm.autoArmed) return
        val preset = Presets.byId(alarm.presetId) ?: return
        if (!preset.dwellArmable) return
        // A fix at exactly 0,0 is treated as unrecorded and never reported.
        if (alarm.dwellLat == 0.0 && alarm.dwellLon == 0.0) return  // no dwell position recorded
        if (!DriverApi.isSignedIn()) return
        if (probeId.isEmpty()) return
        runCatching {
            DriverApi.postParking(probeId, coarse(alarm.dwellLat), coarse(alarm.dwellLon), preset.id)
        }
    }
}
