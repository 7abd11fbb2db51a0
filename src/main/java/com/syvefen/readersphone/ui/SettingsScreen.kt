/*
 * Renders the settings page as a scrolling list of tappable rows. Each row shows the current value
 * read from app.prefs.settings and, when tapped, writes the following value back through a prefs
 * setter. The label updates once the settings state emits the new value. Enum options advance with
 * a generic wrap-around helper, while the theme row hands cycling to prefs itself. A local askKey
 * flag is raised by the directory rows and cleared by the prompt, and it decides whether the
 * directory key prompt is drawn over the page.
 */
package com.syvefen.readersphone.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readersphone.App
import com.syvefen.readersphone.BuildConfig
import com.syvefen.readersphone.R
import com.syvefen.readersphone.data.Align
import com.syvefen.readersphone.data.FontChoice
import com.syvefen.readersphone.data.TextSize
import com.syvefen.readersphone.data.ThemeMode
import com.syvefen.readersphone.phone.DirectoryKeyPrompt
import com.syvefen.readersphone.phone.DirectoryRows
import com.syvefen.readersphone.record.CallRecorder

const val PRIVACY_URL = "https://docs.example/privacy/readers-phone.html"

/**
 * Returns the next constant in declaration order and wraps at the end. With three constants,
 * ordinal 2 gives (2 + 1) % 3 = 0, which is the first. The function has to be reified so that
 * enumValues can see E.
 */
private inline fun <reified E : Enum<E>> E.next(): E {
    val all = enumValues<E>()
    return all[(ordinal + 1) % all.size]
}

/**
 * The when is used as an expression, so it must cover every ThemeMode, and a new constant will not
 * compile until it is given a label here.
 */
fun themeLabel(m: ThemeMode) = when (m) {
    ThemeMode.SYSTEM -> R.string.theme_system
    ThemeMode.DARK -> R.string.theme_dark
    ThemeMode.LIGHT -> R.string.theme_light
    ThemeMode.LAVANDE -> R.string.theme_lavande
    ThemeMode.SAUGE -> R.string.theme_sauge
    ThemeMode.NORDIQUE -> R.string.theme_nordique
    ThemeMode.TERRACOTTA -> R.string.theme_terracotta
    ThemeMode.COQUETTE -> R.string.theme_coquette
    ThemeMode.MILITANTE -> R.string.theme_militante
    ThemeMode.TORRIDE -> R.string.theme_torride
    ThemeMode.NATURE -> R.string.theme_nature
}

@Composable
fun SettingsScreen(nav: Nav, app: App) {
    // Reading through the delegate subscribes this composable, so every new settings value
    // recomposes all the rows.
    val settings by app.prefs.settings.collectAsState()
    val t = LocalTypo.current
    val ctx = LocalContext.current
    // Makes system back do the same as the title's back button while this screen is shown.
    BackHandler { nav.pop() }
    val onWord = stringResource(R.string.on)
    val offWord = stringResource(R.string.off)
    // Held with remember, so it survives recomposition but is reset when the screen leaves
    // composition.
    var askKey by remember { mutableStateOf(false) }

    Page {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            ScreenTitle(stringResource(R.string.settings_title), onBack = { nav.pop() })

            // The weight gives the list the height left under the title so it scrolls there, and
            // the bottom padding keeps the last row clear of the edge.
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 32.dp)) {
                item {
                    TextRow(stringResource(R.string.settings_theme, stringResource(themeLabel(settings.theme))), title = t.title) { app.prefs.nextTheme() }

                    val fontLabel = when (settings.font) {
                        FontChoice.SERIF -> stringResource(R.string.font_serif)
                        FontChoice.SANS -> stringResource(R.string.font_sans)
                        FontChoice.MONO -> stringResource(R.string.font_mono)
                    }
                    TextRow(stringResource(R.string.settings_font, fontLabel), title = t.title) {
                        app.prefs.setFont(settings.font.next())
                    }

                    val sizeLabel = when (settings.textSize) {
                        TextSize.SMALL -> stringResource(R.string.size_small)
                        TextSize.MEDIUM -> stringResource(R.string.size_medium)
                        TextSize.LARGE -> stringResource(R.string.size_large)
                    }
                    TextRow(stringResource(R.string.settings_text_size, sizeLabel), title = t.title) {
                        app.prefs.setTextSize(settings.textSize.next())
                    }

                    // Only LEFT gets the left label, and every other Align value is shown as
                    // centered, though tapping still steps through all constants.
                    val alignLabel = stringResource(if (settings.align == Align.LEFT) R.string.align_left else R.string.align_center)
                    TextRow(stringResource(R.string.settings_align, alignLabel), title = t.title) {
                        app.prefs.setAlign(settings.align.next())
                    }

                    TextRow(stringResource(R.string.settings_haptics, if (settings.haptics) onWord else offWord), title = t.title) {
                        app.prefs.setHaptics(!settings.haptics)
                    }
                    // Call recording rows.
                    CallRecorder.SettingsRows(app)

                    // The callback only opens the key prompt, which is drawn further down.
                    DirectoryRows(app.prefs) { askKey = true }

                    Rule()
                    // The tap handler is empty, so this row shows text up to four lines and does
                    // nothing when tapped.
                    TextRow(stringResource(R.string.settings_about, BuildConfig.VERSION_NAME), title = t.title, maxSubtitle = 4, subtitle = stringResource(R.string.about_text)) { }
                    TextRow(stringResource(R.string.settings_privacy), title = t.title, isLink = true) {
                        // runCatching swallows a failed start, for example when no app handles
                        // ACTION_VIEW, so the tap does nothing instead of crashing. NEW_TASK lets
                        // the intent start from a context that may not be an Activity.
                        runCatching {
                            ctx.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_URL))
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        }
                    }
                }
            }
        }
        // It is placed after the Column inside Page so it layers over the list, and its dismiss
        // callback clears askKey to remove it.
        if (askKey) DirectoryKeyPrompt(app.prefs) { askKey = false }
    }
}
