/*
 * Gathers the call recorder's entry points for the rest of the app: call-state syncing handed to
 * RecordService, screen routing, the in-call record button, the recorded-count row and the
 * recorder's settings rows. The composables collect shared flows (RecordService.recording,
 * Recordings.all, app.prefs.settings), so each one redraws when that state changes and keeps no
 * copy of its own. Settings taps write through app.prefs, and the settings flow then feeds the new
 * values back into the UI. Callers check handles before calling ScreenContent, because
 * ScreenContent draws nothing for other screens.
 */
package com.syvefen.readersphone.record

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.syvefen.readers.speech.whisper.Models
import com.syvefen.readers.speech.whisper.Prompts
import com.syvefen.readersphone.App
import com.syvefen.readersphone.R
import com.syvefen.readersphone.data.Settings
import com.syvefen.readersphone.phone.CallView
import com.syvefen.readersphone.phone.StateButton
import com.syvefen.readersphone.ui.LocalTypo
import com.syvefen.readersphone.ui.Nav
import com.syvefen.readersphone.ui.Rule
import com.syvefen.readersphone.ui.Screen
import com.syvefen.readersphone.ui.Small
import com.syvefen.readersphone.ui.TextRow
import com.syvefen.readersphone.ui.rowPadH

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The call-recorder feature, gathered behind one object so the rest of the
 * app reaches it through a single seam.
 */
object CallRecorder {
    /**
     * This is a compile-time constant that is always true here, so the compiler inlines its value
     * wherever it is read.
     */
    const val supported: Boolean = true

    /** Re-syncs background recording to the current call state. */
    fun sync(context: Context, calls: List<CallView>) =
        RecordService.sync(context, calls)

    /** True when [ScreenContent] can render [screen]. */
    fun handles(screen: Screen): Boolean =
        screen is Screen.Recordings || screen is Screen.Recording

    /**
     * Routes the recorder's screens: the list [Screen.Recordings] and
     * a recording's detail card [Screen.Recording].
     */
    @Composable
    fun ScreenContent(screen: Screen, nav: Nav) {
        // The else branch renders nothing, so only screens that handles accepts produce content.
        when (screen) {
            // Opening a recording pushes its detail screen keyed by id, so going back pops to this
            // list again.
            Screen.Recordings -> RecordingsScreen(
                onBack = { nav.pop() },
                onOpen = { nav.push(Screen.Recording(it.id)) },
            )

            is Screen.Recording -> RecordingScreen(
                id = screen.id,
                onBack = { nav.pop() },
            )

            else -> Unit
        }
    }

    /** The Record / Recording+Stop button, shown while recording or when recording is enabled and allowed. */
    @Composable
    fun CallButton(settings: Settings, allowed: Boolean) {
        val context = LocalContext.current
        val recording by RecordService.recording.collectAsState()
        // A running recording keeps the button visible even when recordCalls is off or allowed is
        // false, so the user can always stop it. For example, recordCalls false with a non-null
        // recording still shows Recording plus Stop.
        if (recording != null || (settings.recordCalls && allowed)) {
            // This one flag chooses the label, the presence of the stop label, the active look and
            // whether the click starts or stops.
            val isRecording = recording != null
            StateButton(
                title = stringResource(
                    if (isRecording) R.string.call_recording else R.string.call_record
                ),
                subtitle = if (isRecording) stringResource(R.string.call_record_stop) else null,
                selected = isRecording,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    if (isRecording) RecordService.stop(context) else RecordService.start(context)
                },
            )
        }
    }

    /** Recorded-call count - loaded on composition. */
    @Composable
    fun rememberRecordedCount(settings: Settings, allowed: Boolean): Int? {
        // Without permission no count is shown and no load is started.
        if (!allowed) return null
        val context = LocalContext.current
        val recordings by Recordings.all.collectAsState()
        // Keyed on Unit, so it runs once when the composable enters composition. The load runs on
        // the IO dispatcher, and its result arrives through the Recordings.all flow rather than as
        // a return value.
        LaunchedEffect(Unit) {
            withContext(Dispatchers.IO) { Recordings.load(context) }
        }
        // A null list, meaning not yet loaded, counts as zero.
        val count = (recordings ?: emptyList()).size
        // With recording off and 0 recordings this gives null, so the row is hidden. With
        // recording off and 3 recordings it gives 3. With recording on and 0 recordings it gives
        // 0, so the row shows an empty count.
        return count.takeIf { settings.recordCalls || it > 0 }
    }

    /** A row showing the recorded-call count. */
    @Composable
    fun RecordedRow(count: Int?, onClick: () -> Unit) {
        // A null count (see rememberRecordedCount) hides the row.
        if (count != null) TextRow(stringResource(R.string.recorded_calls, count), title = LocalTypo.current.title, onClick = onClick)
    }

    /** The recorder's slice of Settings: enable toggle, consent, quality, language. */
    @Composable
    fun SettingsRows(app: App) {
        val settings by app.prefs.settings.collectAsState()
        val typo = LocalTypo.current
        val context = LocalContext.current
        // Turning recording on needs RECORD_AUDIO at runtime; it is asked only at
        // that opt-in so a non-recording user never sees the permission.
        val micLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->
            if (granted) app.prefs.setRecordCalls(true)
        }
        // Accessibility helper state, refreshed whenever the settings change.
        val accessibilityOn = remember { mutableStateOf(CaptureAccessibilityService.enabled(context)) }
        // The accessibility check is read again each time a new settings value is collected.
        LaunchedEffect(settings) {
            accessibilityOn.value = CaptureAccessibilityService.enabled(context)
        }
        val lang = Locale.getDefault().language
        // The choices are rebuilt only when the device language changes.
        val langChoices = remember(lang) { Prompts.choices(lang) }
        val on = stringResource(R.string.on)
        val off = stringResource(R.string.off)

        Rule()
        TextRow(
            stringResource(R.string.settings_record, if (settings.recordCalls) on else off),
            subtitle = stringResource(R.string.settings_record_desc),
            title = typo.title,
            maxTitle = 2,
            maxSubtitle = 3,
            onClick = {
                if (settings.recordCalls) {
                    // Turning recording off needs no permission check.
                    app.prefs.setRecordCalls(false)
                } else if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    // When the permission is already granted, recording is enabled at once without
                    // a dialog.
                    app.prefs.setRecordCalls(true)
                } else {
                    // The launcher callback enables recording only on grant, so a denial leaves
                    // the setting off.
                    micLauncher.launch(Manifest.permission.RECORD_AUDIO)
                }
            },
        )
        // The consent text, accessibility, quality and language rows appear only while recording
        // is enabled.
        if (settings.recordCalls) {
            Small(
                stringResource(R.string.settings_record_consent),
                Modifier
                    .padding(horizontal = rowPadH)
                    .padding(bottom = 8.dp),
                maxLines = 6,
            )
            // This row disappears once the capture service reports as enabled.
            if (!accessibilityOn.value) {
                TextRow(
                    stringResource(R.string.settings_record_allow),
                    accent = true,
                    subtitle = stringResource(R.string.settings_record_allow_desc),
                    title = typo.title,
                    maxTitle = 2,
                    maxSubtitle = 4,
                    onClick = {
                        // Opens the system Accessibility list so the user can
                        // enable the capture service.
                        try {
                            // FLAG_ACTIVITY_NEW_TASK allows the start from a context that may not
                            // be an Activity.
                            context.startActivity(
                                Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        } catch (_: Throwable) {
                            // Ignored when no activity handles the intent
                        }
                    },
                )
            }
            // Any model key that does not resolve to Models.HIGH is labelled normal, and the next
            // tap then writes "high".
            TextRow(
                stringResource(
                    R.string.settings_quality,
                    stringResource(
                        if (Models.byKey(settings.modelKey) == Models.HIGH) R.string.quality_high
                        else R.string.quality_normal
                    ),
                ),
                title = typo.title,
                maxTitle = 2,
                onClick = {
                    app.prefs.setModelKey(
                        if (Models.byKey(settings.modelKey) == Models.HIGH) "normal" else "high")
                },
            )
            // Each tap moves to the next entry in langChoices. indexOf returns -1 for a language
            // that is not in the list, and this is coerced to 0, so the next pick is index 1. With
            // 3 choices and the current one at index 2, (2+1)%3 wraps to index 0.
            TextRow(
                stringResource(R.string.settings_language, spokenName(context, settings.language)),
                title = typo.title,
                maxTitle = 2,
                onClick = {
                    val i = langChoices.indexOf(settings.language).coerceAtLeast(0)
                    app.prefs.setLanguage(langChoices[(i + 1) % langChoices.size])
                },
            )
        }
    }
}
