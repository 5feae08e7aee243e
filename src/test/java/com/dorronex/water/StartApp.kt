/*
 * Starts the app from the package's own launcher intent rather than from a named activity class,
 * so a manifest without a launcher entry fails here. After the sign-in text appears and the UI
 * goes idle, a recursive walk over every semantics root collects label and field texts in tree
 * order. The texts go to screen.txt and stdout, and the decor view is drawn into a bitmap only
 * when the graphics-mode property equals NATIVE.
 */
package com.dorronex.water

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorronex.water.testing.Host
import com.dorronex.water.testing.waitForText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): opens the app as the launcher does — the manifest's Application and its
 * MAIN/LAUNCHER activity — against the API stand-in, and saves what the screen shows under
 * target/start: its texts, and a PNG where Robolectric's native graphics load. Not a test: run
 * with `mvn -B test -Pstart`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        Host.prepare()
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // getLaunchIntentForPackage returns null when no activity matches MAIN/LAUNCHER, and
        // checkNotNull turns that into an IllegalStateException carrying this message.
        val launch = checkNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName)) {
            "the manifest declares no MAIN/LAUNCHER activity"
        }
        // The typed launch<MainActivity> assumes the launcher intent resolves to MainActivity.
        ActivityScenario.launch<MainActivity>(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).use { scenario ->
            compose.waitForText("Continue")
            // Waiting for idle after the text appears lets pending recompositions settle, so the
            // dump reflects a finished screen.
            compose.waitForIdle()
            val out = File("target/start").apply { mkdirs() }
            val texts = mutableListOf<String>()
            // Depth first: a node's own texts come before its children's. Field contents are
            // wrapped in brackets to set them apart from labels, so an empty field prints as "[]".
            fun walk(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
                node.children.forEach(::walk)
            }
            // Dialogs and popups have roots of their own, so every root is walked, not just the
            // activity's.
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach(::walk)
            // The postfix gives the file one trailing newline; an empty screen writes just "\n".
            File(out, "screen.txt").writeText(texts.joinToString("\n", postfix = "\n"))
            println("Start: the screen shows\n" + texts.joinToString("\n") { "  $it" })
            // The property is compared with the enum name "NATIVE"; a missing property or any
            // other mode skips the picture.
            if (System.getProperty("robolectric.graphicsMode") == GraphicsMode.Mode.NATIVE.name) {
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    // The bitmap matches the decor view's laid-out size; a zero width or height
                    // would make createBitmap throw.
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    // For PNG the quality value 100 is ignored, since the format is lossless.
                    File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                println("Start: screenshot in target/start/screen.png")
            } else {
                println("Start: no screenshot (Robolectric's native graphics do not load on this machine)")
            }
        }
    }
}
