/*
 * The start: the stand-ins come up, the launcher intent that the package manager resolves is
 * launched, and the screen that the app reaches has its visible texts printed and is drawn to
 * target/start.png. Without stored credentials that screen is the sign-in screen.
 */
package com.zalrevan.app.start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.zalrevan.app.testing.StandIns
import com.zalrevan.app.ui.login.LoginActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The qualifiers fix a 411×891 dp xxhdpi device, so layout and the saved image have the same size
 * on every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStartTest {
    @Test
    fun launcherReachesSignIn() {
        StandIns.ensureStarted()
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen: Activity? = null
        // Follows each activity that the last one started until none starts another. The last
        // activity built is the screen the app settles on.
        while (intent != null) {
            val name = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
            @Suppress("UNCHECKED_CAST")
            screen = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().get()
            // Idling the main looper runs work the activity posted, so a start it queued is
            // recorded before it is read below.
            shadowOf(android.os.Looper.getMainLooper()).idle()
            // nextStartedActivity removes the recorded intent, so each start is followed once.
            // null ends the loop.
            intent = shadowOf(app).nextStartedActivity
        }
        val shown = screen!!
        println("Screen: ${shown.javaClass.name}")
        texts(shown.window.decorView).forEach { println("  $it") }
        val root = shown.window.decorView
        // coerceAtLeast(1) keeps createBitmap from receiving a zero size if the decor view has no
        // measured size.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and the target directory must already
        // exist for the stream to open.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${File("target/start.png").absolutePath}")
        // The assertion comes last, so the texts and image are written even when the wrong screen
        // is reached.
        assertEquals(LoginActivity::class.java, shown.javaClass)
    }

    /**
     * Skips any view that is not VISIBLE, together with its whole subtree. Groups are walked
     * depth-first in child order.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        // EditText is tested before TextView because it is a TextView subclass. An empty field
        // shows its hint in brackets.
        view is EditText -> listOfNotNull(view.text?.toString()?.ifBlank { view.hint?.let { "[$it]" } })
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        else -> emptyList()
    }
}
