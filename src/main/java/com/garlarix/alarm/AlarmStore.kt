/*
 * Holds the alarm list in memory as a StateFlow and persists it as a JSON array string in
 * SharedPreferences. init loads the list once, and every change goes through write, which
 * publishes the new list before saving it. Readers get the current immutable snapshot, and new ids
 * are one above the largest existing id.
 */
package com.garlarix.alarm

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONArray

object AlarmStore {

    private const val KEY_ALARMS = "alarms"

    private lateinit var prefs: SharedPreferences

    private val _alarms = MutableStateFlow<List<Alarm>>(emptyList())
    val alarms: StateFlow<List<Alarm>> = _alarms.asStateFlow()

    fun init(context: Context) {
        // A later init returns early, so it cannot reload from disk over changes already made in
        // memory.
        if (::prefs.isInitialized) return
        prefs = context.applicationContext.getSharedPreferences("ota_alarms", Context.MODE_PRIVATE)
        _alarms.value = read()
    }

    private fun read(): List<Alarm> {
        val raw = prefs.getString(KEY_ALARMS, null) ?: return emptyList()
        // Unparseable stored JSON yields an empty list rather than an exception, and the next
        // write replaces the stored string.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { Alarm.fromJson(array.getJSONObject(it)) }
        }.getOrDefault(emptyList())
    }

    private fun write(list: List<Alarm>) {
        // The flow is updated even when prefs is not set up. In that case changes live only in
        // memory.
        _alarms.value = list
        val array = JSONArray()
        list.forEach { array.put(it.toJson()) }
        // apply saves asynchronously, so this call does not block on disk.
        if (::prefs.isInitialized) prefs.edit().putString(KEY_ALARMS, array.toString()).apply()
    }

    fun all(): List<Alarm> = _alarms.value

    fun get(id: Int): Alarm? = _alarms.value.firstOrNull { it.id == id }

    fun runningCountdowns(now: Long = System.currentTimeMillis()): List<Alarm> =
        _alarms.value
            .filter { it.isCountdown && it.enabled && it.targetMillis > now }
            .sortedBy { it.targetMillis }

    fun clockAlarms(): List<Alarm> =
        _alarms.value.filter { it.kind == AlarmKind.CLOCK }.sortedWith(
            compareBy({ it.hour }, { it.minute }),
        )

    /**
     * With ids 1 and 4 the next id is 5, and with an empty list it is 1. Removing the highest id
     * lets that id be reused.
     */
    private fun nextId(): Int = (_alarms.value.maxOfOrNull { it.id } ?: 0) + 1

    fun add(alarm: Alarm): Alarm {
        // A nonzero id is stored exactly as given.
        val stored = if (alarm.id == 0) alarm.copy(id = nextId()) else alarm
        write(_alarms.value + stored)
        return stored
    }

    fun update(alarm: Alarm) {
        // An id that matches nothing leaves the list unchanged, but the list is still written.
        write(_alarms.value.map { if (it.id == alarm.id) alarm else it })
    }

    fun remove(id: Int) {
        write(_alarms.value.filterNot { it.id == id })
    }

    /** Removes countdowns whose target passed over a day ago. */
    fun pruneExpired(now: Long = System.currentTimeMillis()) {
        // The cutoff is now minus 86,400,000 ms.
        val cutoff = now - 24 * 3_600_000L
        val kept = _alarms.value.filterNot {
            // Starting the range at 1 keeps countdowns whose targetMillis is 0 or negative.
            it.isCountdown && it.targetMillis in 1 until cutoff
        }
        // Writes only when something was actually removed.
        if (kept.size != _alarms.value.size) write(kept)
    }
}
