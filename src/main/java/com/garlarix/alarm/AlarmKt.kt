@file:JvmName("AlarmKt")

package com.garlarix.alarm

import java.util.Calendar

// Next time this alarm should fire, or null if it's disabled / a one-shot countdown that's
// already passed.
fun Alarm.nextTrigger(now: Long = System.currentTimeMillis()): Long? {
    if (!enabled) return null
    // Countdowns ignore repeatDays. A target at or before now gives null.
    if (kind == AlarmKind.COUNTDOWN) return targetMillis.takeIf { it > now }
    // Uses the default time zone, so the fields below mean local wall-clock time today.
    val cal = Calendar.getInstance().apply {
        timeInMillis = now
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    if (repeatDays.isEmpty()) {
        // The time must be strictly later. An alarm set for 06:00 and checked at exactly 06:00
        // goes to tomorrow.
        if (cal.timeInMillis <= now) cal.add(Calendar.DAY_OF_YEAR, 1)
        return cal.timeInMillis
    }
    // First matching day covers the "later today" case (cal.timeInMillis > now) if today
    // is in repeatDays; otherwise walks forward up to a week for the next scheduled day.
    repeat(8) {
        if (cal.timeInMillis > now && cal.get(Calendar.DAY_OF_WEEK) in repeatDays) return cal.timeInMillis
        cal.add(Calendar.DAY_OF_YEAR, 1)
    }
    return null
}

fun Alarm.repeatSummary(): String {
    if (isCountdown || repeatDays.isEmpty()) return "Once"
    if (repeatDays.size == 7) return "Every day"
    if (repeatDays == setOf(Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY)) return "Weekdays"
    if (repeatDays == setOf(Calendar.SATURDAY, Calendar.SUNDAY)) return "Weekends"
    val names = mapOf(
        Calendar.MONDAY to "Mon",
        Calendar.TUESDAY to "Tue",
        Calendar.WEDNESDAY to "Wed",
        Calendar.THURSDAY to "Thu",
        Calendar.FRIDAY to "Fri",
        Calendar.SATURDAY to "Sat",
        Calendar.SUNDAY to "Sun",
    )
    // Values outside 1..7 are dropped. Calendar order puts Sun first.
    return repeatDays.sorted().mapNotNull { names[it] }.joinToString(", ")
}
