/*
 * Holds one clock alarm or countdown as an immutable record and converts it to and from JSON.
 * Clock entries use hour, minute and repeatDays, while countdowns use targetMillis. title() picks
 * a display name and looks up Presets by presetId when no label is set. toJson and fromJson use
 * the same keys, and every key missing on read falls back to the constructor's default, so a round
 * trip keeps all values.
 */
package com.garlarix.alarm

import org.json.JSONArray
import org.json.JSONObject

data class Alarm(
    val id: Int,
    val kind: AlarmKind,
    val label: String = "",
    val enabled: Boolean = true,
    // Clock-time for CLOCK alarms.
    val hour: Int = 6,
    val minute: Int = 0,
    // java.util.Calendar day-of-week values (SUNDAY=1 .. SATURDAY=7). Empty = fire once.
    val repeatDays: Set<Int> = emptySet(),
    // Id of the preset this entry belongs to; empty if none.
    val presetId: String = "",
    val targetMillis: Long = 0L,
    val baseMinutes: Int = 0,
    val deltaMinutes: Int = 0,
    val preAlertMinutes: Int = 0,
    val autoArmed: Boolean = false,
    val dwellSession: Long = 0L,
    val dwellLat: Double = 0.0,
    val dwellLon: Double = 0.0,
    val createdMillis: Long = 0L,
) {
    val isCountdown: Boolean get() = kind == AlarmKind.COUNTDOWN

    // Uses `label` if set; otherwise auto-armed entries take the preset's `observedTitle`,
    // other preset-linked entries the preset's name, and the rest a generic fallback.
    fun title(): String = when {
        label.isNotBlank() -> label
        // Checked before presetId, so an auto-armed entry shows the observed title instead of the
        // preset name. If the preset lookup or its title is null, it shows "Timer".
        autoArmed -> Presets.byId(presetId)?.observedTitle ?: "Timer"
        presetId.isNotBlank() -> Presets.byId(presetId)?.name ?: "Timer"
        // Countdowns with no label or preset read "Timer", and clock alarms read "Alarm".
        isCountdown -> "Timer"
        else -> "Alarm"
    }

    /**
     * repeatDays is written sorted, so equal sets always give the same array. kind is stored by
     * enum name, which fromJson reads back through valueOf.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("kind", kind.name)
        .put("label", label)
        .put("enabled", enabled)
        .put("hour", hour)
        .put("minute", minute)
        .put("repeatDays", JSONArray().apply { repeatDays.sorted().forEach { put(it) } })
        .put("presetId", presetId)
        .put("targetMillis", targetMillis)
        .put("baseMinutes", baseMinutes)
        .put("deltaMinutes", deltaMinutes)
        .put("preAlertMinutes", preAlertMinutes)
        .put("autoArmed", autoArmed)
        .put("dwellSession", dwellSession)
        .put("dwellLat", dwellLat)
        .put("dwellLon", dwellLon)
        .put("createdMillis", createdMillis)

    companion object {
        // An unknown or missing kind string makes valueOf throw, and runCatching turns that into
        // CLOCK. Missing id reads as 0.
        fun fromJson(o: JSONObject): Alarm = Alarm(
            id = o.optInt("id"),
            kind = runCatching { AlarmKind.valueOf(o.optString("kind")) }.getOrDefault(AlarmKind.CLOCK),
            label = o.optString("label"),
            enabled = o.optBoolean("enabled", true),
            hour = o.optInt("hour", 6),
            minute = o.optInt("minute", 0),
            repeatDays = buildSet {
                // A missing array gives an empty set, which means fire once. Duplicate entries
                // collapse. getInt throws on an element that can't be read as a number.
                o.optJSONArray("repeatDays")?.let { arr -> for (i in 0 until arr.length()) add(arr.getInt(i)) }
            },
            presetId = o.optString("presetId"),
            targetMillis = o.optLong("targetMillis"),
            baseMinutes = o.optInt("baseMinutes"),
            deltaMinutes = o.optInt("deltaMinutes"),
            preAlertMinutes = o.optInt("preAlertMinutes"),
            autoArmed = o.optBoolean("autoArmed"),
            dwellSession = o.optLong("dwellSession"),
            dwellLat = o.optDouble("dwellLat", 0.0),
            dwellLon = o.optDouble("dwellLon", 0.0),
            createdMillis = o.optLong("createdMillis"),
        )
    }
}
