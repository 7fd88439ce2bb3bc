/*
 * Renders MainActivity and WearRingActivity under native graphics, prints MainActivity's semantics
 * tree and saves both screens as PNGs. WearRingRepo is filled first so that the watch screen has
 * an alarm to show.
 */
package com.garlarix.alarm

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.garlarix.alarm.wear.RingingAlarm
import com.garlarix.alarm.wear.WearRingActivity
import com.garlarix.alarm.wear.WearRingRepo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app under Robolectric as a phone would (README: `mvn -B test -Dtest=StartExample`):
 * prints what MainActivity shows and writes target/start.png, then the same for the watch screen.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitForIdle()
        println(rule.onRoot(useUnmergedTree = false).printToString(maxDepth = 30))
        png(rule.activity.window.decorView, "target/start.png")

        WearRingRepo.start(RingingAlarm("30-minute break", "Break complete — you can drive again."))
        // setup moves the activity through create, start, resume and visible, so its views are
        // laid out before drawing.
        val watch = Robolectric.buildActivity(WearRingActivity::class.java).setup().get()
        rule.waitForIdle()
        png(watch.window.decorView, "target/watch.png")
        println("Wrote target/start.png and target/watch.png")
    }

    private fun png(view: android.view.View, path: String) {
        // Uses the view's laid-out size; a view not yet measured has zero width, and bitmap
        // creation would then throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value 100 has no effect.
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
