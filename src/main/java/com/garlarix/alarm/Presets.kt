/*
 * Holds the fixed catalog of duty-limit presets and derives views of it: the headline and
 * secondary groups and the dwell-armable classes are filtered from `all`, so they keep its order.
 * Lookups by id and the card explanation both read the same catalog.
 */
package com.garlarix.alarm

object Presets {
    val BREAK = Preset("break30", "30-minute break", 30, "30 min", "Break complete — you can drive again.", 2, 0, headline = true, dwellArmable = true, observedTitle = "30 minutes stopped", observedExplain = "You have been parked for 30 minutes.")
    val RESET = Preset("reset10", "10-hour reset", 600, "10 hr", "10 hours off complete — your 11 and 14 are reset.", 5, 15, headline = true, dwellArmable = true, observedTitle = "10 hours stopped", observedExplain = "You have been parked for 10 hours.")
    val RESTART = Preset("restart34", "34-hour restart", 2040, "34 hr", "34-hour restart complete — your cycle is back to full.", 10, 30, headline = true, dwellArmable = true, observedTitle = "34 hours stopped", observedExplain = "You have been parked for 34 hours.")
    val SPLIT = Preset("split8", "8-hour split", 480, "8 hr", "Sleeper-berth period complete.", 5, 15)
    /**
     * A negative default offset puts the default 15 minutes before the 840-minute mark instead of
     * past it.
     */
    val WINDOW = Preset("window14", "14-hour window", 840, "14 hr", "Your 14-hour driving window is closed.", -15, 60)
    val DRIVE = Preset("drive11", "11-hour drive limit", 660, "11 hr", "You have driven 11 hours.", -15, 60)

    /**
     * The order here sets the order of every derived list: headline is BREAK, RESET, RESTART and
     * secondary is SPLIT, WINDOW, DRIVE.
     */
    val all: List<Preset> = listOf(BREAK, RESET, RESTART, SPLIT, WINDOW, DRIVE)

    /** The two-group split of the catalog. */
    val headline: List<Preset> = all.filter { it.headline }
    val secondary: List<Preset> = all.filterNot { it.headline }

    /** Classes a completed stop may arm an observed-entry alarm for. */
    val dwellArmable: List<Preset> = all.filter { it.dwellArmable }

    /**
     * Linear scan where the first match wins; an unknown id yields null.
     */
    fun byId(id: String): Preset? = all.firstOrNull { it.id == id }

    /**
     * The explanation an alarm card shows for its class: the observed-stop text for auto-armed
     * alarms, the regular text otherwise.
     */
    fun explanationFor(alarm: Alarm): String {
        // An alarm whose preset id is not in the catalog gets an empty explanation.
        val preset = byId(alarm.presetId) ?: return ""
        // observedExplain defaults to empty, so an auto-armed alarm on SPLIT, WINDOW or DRIVE
        // shows no text.
        return if (alarm.autoArmed) preset.observedExplain else preset.explain
    }
}
