package com.garlarix.alarm.wear

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** What the watch shows of the phone's ringing alarm. */
data class RingingAlarm(val title: String, val explain: String)

/** Holds the currently ringing alarm as UI-observable state. */
object WearRingRepo {
    private val _ringing = MutableStateFlow<RingingAlarm?>(null)
    val ringing: StateFlow<RingingAlarm?> = _ringing.asStateFlow()

    /**
     * A second start replaces the current alarm, and StateFlow skips a value equal to the current
     * one.
     */
    fun start(alarm: RingingAlarm) { _ringing.value = alarm }
    fun clear() { _ringing.value = null }
}
