package com.garlarix.alarm

/**
 * An entry in the fixed catalog of duty limits.
 *
 * [defaultDelta] (the seed pre-alert delta) and [defaultPreAlert] (the fallback pre-alert) are
 * catalog values. [headline] decides the catalog's two-group split.
 */
data class Preset(
    val id: String,
    val name: String,
    val minutes: Int,
    val short: String,
    val explain: String,
    /** Seed pre-alert delta (minutes). */
    val defaultDelta: Int,
    /** Fallback pre-alert threshold. */
    val defaultPreAlert: Int,
    /** Shown in the headline group of the catalog. */
    val headline: Boolean = false,
    /** Completed stops may arm this class's observed-entry alarm. */
    val dwellArmable: Boolean = false,
    /** Title for a completed-stop alarm ("30 minutes stopped"). */
    val observedTitle: String = "",
    /** Explanation for a completed-stop alarm. */
    val observedExplain: String = "",
)
