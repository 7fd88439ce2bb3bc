/*
 * Robolectric tests that ring an alarm on the phone's RingService and carry its Wear messages to
 * the watch side and back. ShadowWearMesh takes over WearMesh.send and appends each message to one
 * shared list, with the path built as WearMesh.PREFIX plus the action. toWatch replays that list
 * into a new WearRingListener and then empties it. Messages from the watch go to
 * WearActionService, and the test feeds the service intent that it starts back into the same
 * RingService controller.
 */
package com.garlarix.alarm

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garlarix.alarm.wear.WearMesh
import com.garlarix.alarm.wear.WearRingActivity
import com.garlarix.alarm.wear.WearRingListener
import com.google.android.gms.wearable.MessageEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The Wear OS data layer can't run here: this stands in for it and keeps what was sent. */
@Implements(WearMesh::class, isInAndroidSdk = false)
class ShadowWearMesh {
    /**
     * Kept in the companion, so one list is shared by every test in the JVM; setUp clears it.
     */
    companion object { val sent = mutableListOf<MessageEvent>() }

    /**
     * The context is ignored; the path is PREFIX plus action, so the assertions compare against
     * WearMesh.PREFIX + "stop".
     */
    @Implementation
    fun send(context: Context, action: String, data: ByteArray) { sent += message(WearMesh.PREFIX + action, data) }
}

/**
 * The request id is fixed at 0 and the source node at "node"; data defaults to an empty array, as
 * the snooze message needs no payload.
 */
fun message(path: String, data: ByteArray = ByteArray(0)) = object : MessageEvent {
    override fun getData() = data
    override fun getPath() = path
    override fun getRequestId() = 0
    override fun getSourceNodeId() = "node"
}

/**
 * The wear package is instrumented so that the shadow is applied to WearMesh, which is marked as
 * outside the Android SDK.
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowWearMesh::class], instrumentedPackages = ["com.garlarix.alarm.wear"])
class WearTest {
    /**
     * The empty rule launches nothing itself; ActivityScenario opens WearRingActivity and the rule
     * then finds text nodes in it.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var context: Context

    @Before fun setUp() {
        context = freshApp()
        ShadowWearMesh.sent.clear()
    }

    /**
     * Start command with flags 0 and startId 1; later commands on the returned controller use
     * startId 2.
     */
    private fun ring(alarm: Alarm) = Robolectric.buildService(
        RingService::class.java,
        RingService.intent(context, RingService.ACTION_START).putExtra("alarm_id", alarm.id),
    ).create().startCommand(0, 1)

    /** Hands what the phone sent to the watch's listener, as the data layer would. */
    private fun toWatch() {
        // A new listener is built on each call, so nothing carries over between handoffs.
        val watch = Robolectric.buildService(WearRingListener::class.java).create().get()
        ShadowWearMesh.sent.forEach { watch.onMessageReceived(it) }
        // Cleared so that a later check, such as the "stop" assertion, sees only messages sent
        // after this handoff.
        ShadowWearMesh.sent.clear()
    }

    @Test fun aRingingAlarmReachesTheWatchScreenAndItsEndClearsIt() {
        // Without this setting nothing is sent, as the last test checks.
        SettingsStore.ringConnectedDevices = true
        val phone = ring(AlarmScheduler.startPreset(context, Presets.BREAK))
        toWatch()
        // The listener's reaction to the start message is read as the next activity Robolectric
        // recorded as started.
        val opened = shadowOf(context as Application).nextStartedActivity
        assertEquals(WearRingActivity::class.java.name, opened.component!!.className)
        ActivityScenario.launch<WearRingActivity>(opened)
        rule.onNodeWithText("30-minute break").assertExists()
        rule.onNodeWithText("Break complete — you can drive again.").assertExists()

        phone.withIntent(RingService.intent(context, RingService.ACTION_SNOOZE)).startCommand(0, 2)
        // Snoozing on the phone sends exactly one message, the stop.
        assertEquals(listOf(WearMesh.PREFIX + "stop"), ShadowWearMesh.sent.map { it.path })
        toWatch()
        // After the stop is replayed, the open screen switches to its idle text.
        rule.onNodeWithText("No alarm ringing").assertExists()
    }

    @Test fun theWatchDismissEndsThePhoneRingingAsDismissWould() {
        SettingsStore.ringConnectedDevices = true
        val alarm = AlarmScheduler.addClockAlarm(context, 6, 0, emptySet(), "Wake up")
        val phone = ring(alarm)
        toWatch()
        val screen = ActivityScenario.launch(WearRingActivity::class.java)
        rule.onNodeWithText("dismiss").performClick()
        // The click finishes the screen and leaves exactly one message in the list, which single()
        // requires.
        screen.onActivity { assertTrue(it.isFinishing) }

        Robolectric.buildService(WearActionService::class.java).create().get().onMessageReceived(ShadowWearMesh.sent.single())
        phone.withIntent(shadowOf(context as Application).nextStartedService).startCommand(0, 2)
        assertNull(RingService.ringingAlarmId)
        // Dismissing from the watch disables the one-off alarm, as a dismiss on the phone does.
        assertEquals(false, AlarmStore.get(alarm.id)!!.enabled)
    }

    @Test fun theWatchSnoozeSnoozesThePhoneAlarm() {
        val alarm = AlarmScheduler.addClockAlarm(context, 6, 0, emptySet(), "Wake up")
        val phone = ring(alarm)
        // No handoff here: the snooze message is built directly, so ringConnectedDevices is not
        // needed.
        Robolectric.buildService(WearActionService::class.java).create().get().onMessageReceived(message(WearMesh.PREFIX + "snooze"))
        phone.withIntent(shadowOf(context as Application).nextStartedService).startCommand(0, 2)
        assertNull(RingService.ringingAlarmId)
        // The snooze becomes the only running countdown, titled with " (snoozed)" appended.
        assertEquals("Wake up (snoozed)", AlarmStore.runningCountdowns().single().title())
    }

    @Test fun withNothingRingingTheWatchSaysSo() {
        ActivityScenario.launch(WearRingActivity::class.java)
        rule.onNodeWithText("No alarm ringing").assertExists()
    }

    @Test fun withTheSettingOffNothingIsSent() {
        // ringConnectedDevices is not set here, so this test relies on its value after setUp being
        // off.
        val phone = ring(AlarmScheduler.addClockAlarm(context, 6, 0, emptySet(), ""))
        phone.withIntent(RingService.intent(context, RingService.ACTION_DISMISS)).startCommand(0, 2)
        assertTrue(ShadowWearMesh.sent.isEmpty())
    }
}
