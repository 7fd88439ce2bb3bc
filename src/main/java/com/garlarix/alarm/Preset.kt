package com.garlarix.alarm

/**
 * An entry in the fixed catalog of duty limits.
 *
 * [defaultDelta] (the default offset) and [defaultPreAlert] (the default heads-up) are
 * catalog values. [headline] decides the catalog's two-group split.
 */
data class Preset(
    val id: String,
    val name: String,
    val minutes: Int,
    val short: String,
    val explain: String,
    /** Default offset (minutes) past the preset's mark. */
    val defaultDelta: Int,
    /** Default heads-up (minutes) before the timer fires. */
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
