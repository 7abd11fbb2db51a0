/*
 * Drives MainActivity's settings screen with native graphics, so real pixels are drawn. It steps
 * the theme and text size, checks that the dark theme paints black in a corner and that both
 * choices are stored as enum names. It also checks the privacy link's intent, that back leaves
 * settings, and that the choices come back after the activity is recreated.
 */
package com.syvefen.readersphone.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvefen.readersphone.MainActivity
import com.syvefen.readersphone.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    private fun s(id: Int, vararg args: Any): String = compose.activity.getString(id, *args)
    /**
     * row finds a setting by its label with the current value filled in and scrolls to it.
     * performScrollTo fails when no such node exists, so calling row without a click also asserts
     * that value is shown.
     */
    private fun row(id: Int, value: Int) = compose.onNodeWithText(s(id, s(value))).performScrollTo()

    @Test fun settingsStepRedrawAndStay() {
        compose.onNodeWithText(s(R.string.settings_title)).performClick()
        // From SYSTEM the theme steps to DARK, as ThemeRulesTest also expects of Palettes.next.
        row(R.string.settings_theme, R.string.theme_system).performClick()
        row(R.string.settings_theme, R.string.theme_dark)
        val view = compose.activity.window.decorView
        // The whole decor view is drawn into an ARGB bitmap. Pixel (2, 2) is near the top-left
        // corner, where the dark theme's background should be black.
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        assertEquals(android.graphics.Color.BLACK, screen.getPixel(2, 2))
        row(R.string.settings_text_size, R.string.size_medium).performClick()
        row(R.string.settings_text_size, R.string.size_large)
        val stored = compose.activity.getSharedPreferences("settings", 0)
        assertEquals("DARK", stored.getString("theme_mode", null))
        assertEquals("LARGE", stored.getString("text_size", null))

        compose.onNodeWithText(s(R.string.about_text)).performScrollTo()
        compose.onNodeWithText(s(R.string.settings_privacy)).performScrollTo().performClick()
        val privacy = shadowOf(compose.activity.application).nextStartedActivity
        // Tapping the privacy row starts a plain ACTION_VIEW on PRIVACY_URL, read back from the
        // application's started activities.
        assertEquals(Intent.ACTION_VIEW to PRIVACY_URL, privacy.action to privacy.dataString)

        compose.activity.onBackPressedDispatcher.onBackPressed()
        // Back closes settings, so no theme row is left on screen.
        compose.onNodeWithText(s(R.string.settings_theme, s(R.string.theme_dark))).assertDoesNotExist()

        // After recreation the screen is built again from the stored preferences. Reopening
        // settings must show dark and large once more.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText(s(R.string.settings_title)).performClick()
        row(R.string.settings_theme, R.string.theme_dark)
        row(R.string.settings_text_size, R.string.size_large)
    }
}
