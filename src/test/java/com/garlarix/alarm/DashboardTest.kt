/*
 * Runs sign-in, session restore and parked-spot sharing against a separate Java stub process whose
 * printed lines the tests read. The stub is started once for the class, and a background thread
 * collects its output into a shared list that each test clears first. Sign-in goes through the
 * Settings tab of MainActivity, and sharing is driven by feeding location fixes to ParkingService.
 * Assertions cover both the Compose UI and the lines the stub printed.
 */
package com.garlarix.alarm

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garlarix.alarm.net.DriverApi
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Signing in and sharing the parked spot, against the dashboard stand-in in stubs/. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp")
class DashboardTest {
    companion object {
        private lateinit var stub: Process
        /**
         * The reader thread writes this list while the test thread reads it, hence the concurrent
         * list.
         */
        private val printed = CopyOnWriteArrayList<String>()

        @JvmStatic @BeforeClass fun startStub() {
            // The stub listens on the port of the URL given in the driver.url system property.
            val port = URI(System.getProperty("driver.url")).port.toString()
            val java = File(System.getProperty("java.home"), "bin/java").path
            // Runs the stub as a single Java source file with the current JVM; stderr is merged
            // into stdout so one reader sees both.
            stub = ProcessBuilder(java, "stubs/DashboardStub.java", port, "driver:secret").redirectErrorStream(true).start()
            val out = stub.inputStream.bufferedReader()
            // Reading the first line blocks until the stub has started, so no test connects too
            // early; any other first line fails the class setup.
            check(out.readLine().startsWith("dashboard stand-in"))
            thread(isDaemon = true) { out.forEachLine { printed += it } }
        }

        @JvmStatic @AfterClass fun stopStub() = stub.destroy()
    }

    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var context: Context

    @Before fun setUp() {
        context = freshApp()
        printed.clear()
    }

    private fun awaitPrinted(count: Int, prefix: String): List<String> {
        val end = System.currentTimeMillis() + 10_000
        // Polls every 50 ms for up to 10 s; on timeout it still returns whatever matched, so the
        // caller's assertion shows what arrived.
        while (printed.count { it.startsWith(prefix) } < count && System.currentTimeMillis() < end) Thread.sleep(50)
        return printed.filter { it.startsWith(prefix) }
    }

    private fun settings(): ActivityScenario<MainActivity> {
        // Marking the disclosure as seen lets the tab bar show at once; matching only clickable
        // nodes selects the tab itself.
        SettingsStore.disclosureSeen = true
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.onNode(hasText("Settings") and hasClickAction()).performClick()
        return scenario
    }

    private fun signIn(password: String) {
        rule.onNode(hasText("Username") and hasClickAction()).performScrollTo().performTextInput("driver")
        rule.onNode(hasText("Password") and hasClickAction()).performTextInput(password)
        rule.onNodeWithText("Sign in").performScrollTo().performClick()
        // Sign-in runs in the background; the wait ends, after at most 10 s, when the progress
        // text is gone, whether the user was signed in or rejected.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Signing in…").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun signInFromSettingsSurvivesARestartAndSignOutShowsTheForm() {
        val first = settings()
        signIn("secret")
        // The signed-in state shows the username.
        rule.onNodeWithText("driver").assertExists()
        first.close()

        // A restart: the session comes back from what DriverApi stored.
        reload(DriverApi)
        (DriverApi.javaClass.getDeclaredField("cookieStore").apply { isAccessible = true }.get(DriverApi) as MutableMap<*, *>).clear()
        DriverApi.init(context)
        settings()
        rule.onNodeWithText("driver").performScrollTo().assertExists()
        rule.onNodeWithText("Sign out").performScrollTo().performClick()
        rule.onNodeWithText("Sign in").assertExists()
        assertTrue(!DriverApi.isSignedIn())
    }

    @Test fun aWrongPasswordShowsTheRejection() {
        settings()
        signIn("wrong")
        // The stub was started with other credentials, so this sign-in is refused and the form
        // shows the rejection text.
        rule.onNodeWithText("Username or password not accepted.").assertExists()
    }

    @Test fun whileParkedTheRoundedSpotIsSharedAtMostEveryTenMinutesAndTheRest() {
        var signedIn = false
        // Signs in off the main thread; join makes the result visible to this thread before the
        // assertion.
        thread { signedIn = DriverApi.signIn("driver", "secret") }.join()
        assertTrue(signedIn)
        val service = Robolectric.buildService(ParkingService::class.java).create().startCommand(0, 1)
        val now = System.currentTimeMillis()
        // Four fixes at the same or nearly the same spot, from 31 to 14 minutes ago; the stop and
        // both dwell reports come from these.
        fix(45.12345, -93.20012, now - 31 * 60_000L)
        fix(45.12345, -93.20012, now - 25 * 60_000L)
        fix(45.12350, -93.20010, now - 20 * 60_000L)
        fix(45.12350, -93.20010, now - 14 * 60_000L)
        // Each report is compared only up to " probe", with the coordinates expected in rounded
        // form.
        assertEquals(listOf("dwell lat=45.1235 lon=-93.2", "dwell lat=45.1235 lon=-93.2"),
            awaitPrinted(2, "dwell").map { it.substringBefore(" probe") })

        // The auto-armed break (31 minutes parked, offset +2) rings, and its rest is reported.
        val brk = AlarmStore.all().single { it.presetId == "break30" }
        // The break is rung directly, by starting RingService with its id, instead of waiting for
        // AlarmManager.
        Robolectric.buildService(RingService::class.java, RingService.intent(context, RingService.ACTION_START).putExtra("alarm_id", brk.id))
            .create().startCommand(0, 1)
        assertEquals("rest break30 lat=45.1235 lon=-93.2", awaitPrinted(1, "rest").single().substringBefore(" probe"))
        service.destroy()
    }
}
