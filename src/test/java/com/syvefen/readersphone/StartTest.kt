/*
 * The app's start, as Android does it on Robolectric: App, then the launcher activity from the
 * manifest, which shows the phone screen in the theme stored in the settings.
 */
package com.syvefen.readersphone

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvefen.readersphone.data.Palettes
import com.syvefen.readersphone.data.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes view.draw paint real pixels into the bitmap, which the colour check
 * below reads back.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    /**
     * The empty rule launches nothing itself; it finds the Compose content of whatever activity
     * the scenario starts.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun startsOnThePhoneScreenInTheStoredTheme() {
        val app = ApplicationProvider.getApplicationContext<App>()
        // Stored before the launch, so the activity's first screen is already drawn in this theme.
        app.prefs.setTheme(ThemeMode.NORDIQUE)
        // The launcher intent comes from the package manager, as the home screen would get it; use
        // closes the scenario when the block ends.
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)).use { scenario ->
            compose.onNodeWithText(app.getString(R.string.phone_keypad)).assertExists()
            scenario.onActivity { a ->
                val view = a.window.decorView
                val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
                // A pixel near the top-left corner must be the page background, so it has to match
                // the stored theme's palette bg converted to the int form getPixel returns.
                assertEquals(Palettes.of(ThemeMode.NORDIQUE, false).bg.toInt(), screen.getPixel(1, 1))
            }
        }
    }
}
