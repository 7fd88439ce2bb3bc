/*
 * Tells clock-time alarms apart from one-shot countdowns.
 */
package com.garlarix.alarm

enum class AlarmKind { CLOCK, COUNTDOWN }
