/*
 * Drives MainActivity through Compose semantics on a tall screen. It covers the first-run
 * disclosure, adding and managing a clock alarm, running countdowns, and keeping a setting across
 * recreation. Each test resets the app and sets whether the disclosure was seen before launching.
 * It then checks both what is shown and what AlarmStore or SettingsStore hold afterwards.
 */
package com.garlarix.alarm

import android.content.Context
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp")
class ScreensTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var context: Context

    @Before fun setUp() { context = freshApp() }

    /**
     * The flag is set before launch, since the activity picks its first screen from it.
     */
    private fun start(disclosed: Boolean = true): ActivityScenario<MainActivity> {
        SettingsStore.disclosureSeen = disclosed
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Limiting the match to clickable nodes selects the tab itself.
     */
    private fun tab(name: String) = rule.onNode(hasText(name) and hasClickAction()).performClick()

    @Test fun disclosureComesFirstAsksForLocationAndIsNotShownAgain() {
        val first = start(disclosed = false)
        rule.onNodeWithText("Timers that start themselves").assertExists()
        rule.onNodeWithText("Continue").performClick()
        first.onActivity {
            // Continue must ask for fine location; the shadow activity records the last permission
            // request.
            val asked = shadowOf(it).lastRequestedPermission.requestedPermissions
            assertTrue(android.Manifest.permission.ACCESS_FINE_LOCATION in asked)
        }
        rule.onNodeWithText("Duty limits").assertExists()
        first.close()

        // A second launch in the same process, with the flag as Continue left it, goes straight to
        // the main screen.
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("Duty limits").assertExists()
        rule.onNodeWithText("Timers that start themselves").assertDoesNotExist()
    }

    @Test fun clockAlarmIsAddedListedSwitchedOffAndDeleted() {
        start()
        tab("Alarms")
        rule.onNodeWithText("Add alarm").performClick()
        // The first + steps the hour and the second the minute; one and six presses are expected
        // to give 7:30.
        rule.onAllNodesWithText("+")[0].performClick()
        repeat(6) { rule.onAllNodesWithText("+")[1].performClick() }
        for (day in listOf("M", "W", "F")) rule.onNodeWithText(day).performClick()
        // Tuesday and Thursday both read T, so they are clicked by index; together with M, W and F
        // this selects all five weekdays.
        rule.onAllNodesWithText("T")[0].performClick()
        rule.onAllNodesWithText("T")[1].performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Work")
        rule.onNodeWithText("Save").performClick()

        rule.onNodeWithText("Work · Weekdays").assertExists()
        // An enabled alarm shows its next ring time; switching it off removes that line.
        rule.onNodeWithText("Next: ", substring = true).assertExists()
        val alarm = AlarmStore.clockAlarms().single()
        assertEquals(7 to 30, alarm.hour to alarm.minute)

        rule.onNode(isToggleable()).performClick()
        rule.onNodeWithText("Next: ", substring = true).assertDoesNotExist()
        assertFalse(AlarmStore.get(alarm.id)!!.enabled)
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("No alarms set.").assertExists()
    }

    @Test fun presetAndCustomCountdownRunAndOneIsCancelled() {
        start()
        rule.onNodeWithText("No timers running.").assertExists()
        rule.onNodeWithText("Start 30 min").performClick()
        rule.onNodeWithText("Start countdown").performClick()
        rule.onNodeWithText("Break complete — you can drive again.").assertExists()
        rule.onNodeWithText("Timer").assertExists()
        // The custom countdown starts at 20 minutes, and the list is ordered soonest first.
        assertEquals(listOf(20, 30), AlarmStore.runningCountdowns().map { it.baseMinutes })

        // Soonest first: the custom countdown's Cancel.
        rule.onAllNodesWithText("Cancel")[0].performClick()
        rule.onNodeWithText("Timer").assertDoesNotExist()
        assertEquals("break30", AlarmStore.runningCountdowns().single().presetId)
    }

    @Test fun aChangedSettingIsStillChangedAfterRecreation() {
        val scenario = start()
        tab("Settings")
        val vibrate = hasText("Vibrate") and isToggleable()
        rule.onNode(vibrate).performScrollTo().performClick()
        // Recreation rebuilds the activity, so the switch must read its state back from
        // SettingsStore.
        scenario.recreate()
        rule.onNode(vibrate).assertIsOff()
        assertFalse(SettingsStore.vibrate)
    }
}
