package com.garlarix.alarm

import android.content.Context
import android.content.SharedPreferences

/**
 * The user's settings, kept in shared preferences. The screens pass raw sums (value plus or minus
 * a step), so each bound is applied here, on write.
 */
object SettingsStore {

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        if (::prefs.isInitialized) return
        prefs = context.applicationContext.getSharedPreferences("ota_settings", Context.MODE_PRIVATE)
    }

    private fun int(key: String, default: Int) = prefs.getInt(key, default)
    private fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
    private fun bool(key: String, default: Boolean) = prefs.getBoolean(key, default)
    private fun putBool(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    /** Minutes past (or, negative, before) the preset's mark that its timer fires. */
    fun delta(preset: Preset): Int = int("delta_${preset.id}", preset.defaultDelta)
    fun setDelta(preset: Preset, minutes: Int) = putInt("delta_${preset.id}", minutes.coerceIn(-60, 60))

    /** Minutes of heads-up before the preset's timer fires; 0 is none. */
    fun preAlert(preset: Preset): Int = int("prealert_${preset.id}", preset.defaultPreAlert)
    fun setPreAlert(preset: Preset, minutes: Int) = putInt("prealert_${preset.id}", minutes.coerceIn(0, 120))

    /** Puts every preset's offset and heads-up back to the catalog values. */
    fun resetPresetDefaults() {
        prefs.edit().apply {
            Presets.all.forEach { remove("delta_${it.id}"); remove("prealert_${it.id}") }
        }.apply()
    }

    /** Whether the preset starts by itself once the truck is parked. */
    fun autoArm(preset: Preset): Boolean = bool("autoarm_${preset.id}", true)
    fun setAutoArm(preset: Preset, on: Boolean) = putBool("autoarm_${preset.id}", on)

    var duplicateToMedia: Boolean
        get() = bool("duplicate_to_media", false)
        set(v) = putBool("duplicate_to_media", v)

    var ringConnectedDevices: Boolean
        get() = bool("ring_connected_devices", false)
        set(v) = putBool("ring_connected_devices", v)

    var vibrate: Boolean
        get() = bool("vibrate", true)
        set(v) = putBool("vibrate", v)

    var escalate: Boolean
        get() = bool("escalate", true)
        set(v) = putBool("escalate", v)

    var startVolumePercent: Int
        get() = int("start_volume_percent", 20)
        set(v) = putInt("start_volume_percent", v.coerceIn(0, 100))

    var escalateSeconds: Int
        get() = int("escalate_seconds", 30)
        set(v) = putInt("escalate_seconds", v.coerceIn(5, 300))

    var autoSilenceMinutes: Int
        get() = int("auto_silence_minutes", 10)
        set(v) = putInt("auto_silence_minutes", v.coerceIn(1, 60))

    var snoozeMinutes: Int
        get() = int("snooze_minutes", 10)
        set(v) = putInt("snooze_minutes", v.coerceIn(1, 60))

    /** 0 a single tap, 1 press and hold, 2 tap the right number. */
    var dismissChallenge: Int
        get() = int("dismiss_challenge", 1)
        set(v) = putInt("dismiss_challenge", v)

    var holdSeconds: Int
        get() = int("hold_seconds", 3)
        set(v) = putInt("hold_seconds", v.coerceIn(1, 10))

    /** Set once the parking disclosure has been passed; it is not shown again. */
    var disclosureSeen: Boolean
        get() = bool("disclosure_seen", false)
        set(v) = putBool("disclosure_seen", v)
}
