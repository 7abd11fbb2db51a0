/*
 * Hosts one window and draws whichever screen is on top of the navigation stack held in nav. The
 * settings flow from the App's store is collected inside setContent, so a settings change redraws
 * everything under ReaderTheme. Intents from a missed-call notice, whether at launch or while
 * running, pop the stack to the root and raise the shared MissedNotice.showCalls flag.
 * Call-recorder screens are checked first, so any screen it handles never reaches the settings or
 * keypad branch.
 */
package com.syvefen.readersphone

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.syvefen.readersphone.phone.MissedNotice
import com.syvefen.readersphone.phone.PhoneScreen
import com.syvefen.readersphone.record.CallRecorder
import com.syvefen.readersphone.ui.LocalColors
import com.syvefen.readersphone.ui.Nav
import com.syvefen.readersphone.ui.ReaderTheme
import com.syvefen.readersphone.ui.Screen
import com.syvefen.readersphone.ui.SettingsScreen

/**
 * Hosts the phone's screens: the keypad, settings and the call
 * recorder's screens.
 */
class MainActivity : ComponentActivity() {

    private val nav = Nav()

    // Opening from a missed-call notice returns to the main screen and
    // shows the calls.
    private fun showCallsIfAsked(intent: Intent?) {
        if (!MissedNotice.asksForCalls(intent)) return
        // Back out of any sub-screen.
        while (nav.stack.size > 1) nav.pop()
        MissedNotice.showCalls.value = true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent pointing at the newest notice rather than
        // the one that first started the activity.
        setIntent(intent)
        showCallsIfAsked(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only on a fresh start, because after a rotation or restore the same launch intent
        // would pop the stack and reopen the calls again.
        if (savedInstanceState == null) showCallsIfAsked(intent)
        enableEdgeToEdge()
        // Content is drawn under the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // The first launch asks for the dialler role once.
        val flags = getSharedPreferences("phone", MODE_PRIVATE)
        // The flag is read before it is written, so askRole is true only on the first onCreate
        // ever; later creations, rotations included, get false.
        val askRole = !flags.getBoolean("roleAsked", false)
        flags.edit().putBoolean("roleAsked", true).apply()

        setContent {
            val settings by app.prefs.settings.collectAsState()
            ReaderTheme(settings) {
                SystemBars()
                // Screens owned by the call recorder draw themselves.
                if (CallRecorder.handles(nav.current)) {
                    CallRecorder.ScreenContent(nav.current, nav)
                } else when (nav.current) {
                    Screen.Settings -> SettingsScreen(nav, app)
                    else -> PhoneScreen(
                        askRole = askRole,
                        lastNumber = "",
                        version = null,
                        oneByOne = true,
                        onSettings = { nav.push(Screen.Settings) },
                        onRecordings = { nav.push(Screen.Recordings) },
                        hearClock = true,
                    )
                }
            }
        }
    }

    /**
     * The cast throws if the process Application is not App.
     */
    private val app get() = application as App
}

/**
 * Matches the system bar icons to the theme; LaunchedEffect re-applies
 * them whenever the theme turns dark or light.
 */
@Composable
fun SystemBars() {
    val colors = LocalColors.current
    val view = LocalView.current
    val dark = colors.isDark
    LaunchedEffect(dark) {
        // If the view's context is not a ComponentActivity, the cast yields null and the bars are
        // left unchanged.
        val window = (view.context as? ComponentActivity)?.window
            ?: return@LaunchedEffect
        val bars = WindowInsetsControllerCompat(window, view)
        // Light appearance means dark icons, so a light theme gets dark bar icons and a dark theme
        // gets light ones.
        bars.isAppearanceLightStatusBars = !colors.isDark
        bars.isAppearanceLightNavigationBars = !colors.isDark
        // Make sure the status bar is shown.
        bars.show(WindowInsetsCompat.Type.statusBars())
    }
}
