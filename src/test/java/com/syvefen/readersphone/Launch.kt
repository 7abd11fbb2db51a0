/*
 * The start command (README): starts the app on Robolectric as Android does, App and then the
 * launcher activity from the manifest, and writes what its first screen shows to
 * target/start/screen.txt (its texts) and target/start/screen.png. Not a test: pom.xml leaves it
 * out of the test run, and `mvn -B test -Dtest=Launch` runs it alone.
 */
package com.syvefen.readersphone

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val app = ApplicationProvider.getApplicationContext<App>()
        val scenario = ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName))
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        val out = File("target/start").apply { mkdirs() }
        File(out, "screen.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        scenario.onActivity { a ->
            val view = a.window.decorView
            val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            File(out, "screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("First screen: ${texts.joinToString(" | ")}\nWritten: ${out.absolutePath}/screen.txt, screen.png")
    }
}
