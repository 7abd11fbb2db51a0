/*
 * Compose screens list call recordings and show one recording's transcript with playback, and
 * helpers turn durations and language codes into display text. Both screens collect the shared
 * Recordings.all state and call TranscribeService.kick so waiting recordings get processed. A
 * recording's transcript field drives its status: "done", a value starting with "error", or empty
 * for waiting. The retry and re-run actions clear it to empty before kicking the service. The
 * detail screen owns one MediaPlayer, which is released when the screen leaves composition.
 */
package com.syvefen.readersphone.record

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readersphone.R
import com.syvefen.readersphone.phone.CallLogRepo
import com.syvefen.readersphone.ui.MenuItem
import com.syvefen.readersphone.ui.Page
import com.syvefen.readersphone.ui.ScreenTitle
import com.syvefen.readersphone.ui.Small
import com.syvefen.readersphone.ui.TextMenu
import com.syvefen.readersphone.ui.LocalColors
import com.syvefen.readersphone.ui.LocalTypo
import com.syvefen.readersphone.ui.rowPadH
import kotlinx.coroutines.delay
import java.util.Locale

/** "1:40:35" or "25:05", from milliseconds. */
fun durationText(ms: Long): String {
    // Integer division drops the leftover milliseconds, so anything under 1000 ms gives "0:00".
    val s = ms / 1000
    // Hours appear only from 3600 s up. For example, 6035000 ms is 6035 s, which gives 1:40:35,
    // and 1505000 ms is 1505 s, which gives 25:05.
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/** A language code as its name in the device language, e.g. "Afrikaans"; blank means detection. */
fun spokenName(ctx: Context, code: String): String {
    if (code.isBlank()) return ctx.getString(R.string.language_detect)
    val name = Locale.forLanguageTag(code).getDisplayLanguage(Locale.getDefault())
    // Falls back to the raw code when the locale has no display name for it.
    return name.ifBlank { code }
}

/** "Heard as Afrikaans · Setting English" — the heard language, and the setting when it differs. */
fun languageLine(ctx: Context, language: String, setting: String): String = when {
    // Checked first, so a blank setting never reaches the comparison below.
    setting.isBlank() ->          // on auto, and a language was heard
        ctx.getString(R.string.language_heard, spokenName(ctx, language))
    setting != language ->        // a language other than the setting was heard
        ctx.getString(R.string.language_heard_setting, spokenName(ctx, language), spokenName(ctx, setting))
    else ->                       // the setting was it all along
        ctx.getString(R.string.settings_language, spokenName(ctx, language))
}

/** True when the heard language differs from the language that was set. */
private val Recording.overridden: Boolean
    get() = transcript == "done" && setting != null && setting.isNotBlank() && language.isNotBlank() && language != setting

/** The status line shown for a recording. */
@Composable
fun statusText(r: Recording): String {
    val ctx = LocalContext.current
    // Only the recording whose id matches the service's live id shows progress.
    val live = TranscribeService.Live.id == r.id
    return when {
        // Silence is checked first, so a silent recording never shows progress or a result.
        r.silent -> stringResource(R.string.recording_silent)
        // The speech model is still being fetched.
        live && TranscribeService.Live.phase == "model"
            -> stringResource(R.string.recording_model, TranscribeService.Live.percent)
        live && TranscribeService.Live.phase == "language"
            -> stringResource(R.string.recording_language)
        live -> stringResource(R.string.recording_writing, TranscribeService.Live.percent)
        // Done, with the heard language and the setting.
        r.transcript == "done" && r.setting != null && r.language.isNotBlank()
            -> stringResource(R.string.recording_transcribed) + " · " + languageLine(ctx, r.language, r.setting)
        // This is the finished case where the setting is null or no language was recorded, so only
        // the bare label is shown.
        r.transcript == "done" -> stringResource(R.string.recording_transcribed)
        // Any other transcript value, including the empty string, falls through to waiting.
        r.transcript.startsWith("error") -> stringResource(R.string.recording_failed)
        else -> stringResource(R.string.recording_waiting)
    }
}

/** The recordings, each "who · when" with how it is doing, open one to read it. */
@Composable
fun RecordingsScreen(onBack: () -> Unit, onOpen: (Recording) -> Unit) {
    val ctx = LocalContext.current; val typo = LocalTypo.current
    val all by Recordings.all.collectAsState()
    // Load them, then start transcribing whatever is waiting.
    LaunchedEffect(Unit) { Recordings.load(ctx); TranscribeService.kick(ctx) }
    BackHandler(onBack = onBack)
    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(stringResource(R.string.recorded_calls_title), onBack)
            // A null list before loading counts as empty, so the "none" message shows until the
            // data arrives.
            val list = all ?: emptyList()
            if (list.isEmpty()) {
                Small(stringResource(R.string.recordings_none), Modifier.padding(rowPadH))
                return@Column
            }
            LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
                // Keying by id keeps each card's state tied to its recording as the list changes.
                val item = RecordingItem(list, onOpen, typo, ctx)
                items(list.size, RecordingItemKey({ it.id }, list), RecordingItemContentType(RecordingNullKey(), list)) { item(this, it) }
            }
        }
    }
}

/** One recording: its transcript and playback. */
@Composable
fun RecordingScreen(id: String, onBack: () -> Unit) {
    val ctx = LocalContext.current; val typo = LocalTypo.current; val colors = LocalColors.current
    val all by Recordings.all.collectAsState()
    // The recording is looked up again whenever the list changes, and it becomes null once
    // deleted.
    val r = all?.find { it.id == id }
    BackHandler(onBack = onBack)
    // Start transcribing a recording that is still waiting.
    LaunchedEffect(r?.transcript) { if (r != null && r.transcript.isEmpty() && !r.silent) TranscribeService.kick(ctx) }
    val menuState = remember { mutableStateOf(false) }; var menu by menuState
    val playingState = remember { mutableStateOf(false) }; var playing by playingState
    val atState = remember { mutableStateOf(0L) }; var at by atState
    // One player survives recomposition for the life of this screen.
    val player = remember { MediaPlayer() }
    // The stop call is wrapped because MediaPlayer throws when stopped from a state that does not
    // allow it. Release always runs.
    DisposableEffect(Unit) { onDispose { runCatching { player.stop() }; player.release() } }
    // Track the playback position while playing.
    LaunchedEffect(playing) {
        // The position is polled every 500 ms. The loop ends when playing turns false, whether set
        // here or from outside.
        while (playing) {
            at = runCatching { player.currentPosition.toLong() }.getOrDefault(0L)
            // If the player cannot be queried, this counts as stopped.
            if (runCatching { !player.isPlaying }.getOrDefault(true)) playing = false
            delay(500)
        }
    }
    // The player and state above are created before this return, so leaving after a delete still
    // disposes the player. The back call is made once, from an effect, not during composition.
    if (r == null) {
        LaunchedEffect(Unit) { onBack() }
        return
    }
    // The transcript is read again only when its status value changes.
    val text = remember(r.transcript) { Recordings.transcript(ctx, r) }  // re-read only when the transcript changes

    Page {
        // The last argument lets the detail view switch playing on and off, which starts or ends
        // the polling loop.
        RecordingScreenContent(onBack, menuState, r, typo, ctx, player, colors, text, playingState, atState)()
    }
    if (menu) {
        // Share needs text, retry needs an error, and re-running needs the heard language to
        // differ from the setting. Delete is always offered.
        val items = buildList {
            if (text.isNotBlank()) add(MenuItem(stringResource(R.string.recording_share)) { share(ctx, r, text) })
            if (r.transcript.startsWith("error")) add(MenuItem(stringResource(R.string.recording_retry)) {
                // Clearing the transcript puts the recording back into the waiting state, so the
                // kick below picks it up.
                Recordings.update(ctx, r.id) { it.copy(transcript = "") }   // cleared, so it is written again
                TranscribeService.kick(ctx)
            })
            if (r.overridden) {
                // The language that was set, named on the button.
                val set = r.setting.orEmpty()
                add(MenuItem(stringResource(R.string.recording_again_lang, spokenName(ctx, set))) {
                    // This clears the result and forces the language named on the button, so the
                    // next pass skips detection and runs in that language.
                    Recordings.update(ctx, r.id) { it.copy(transcript = "", forced = set) }
                    TranscribeService.kick(ctx)
                })
            }
            // Playback stops before the files go, then the screen leaves.
            add(MenuItem(stringResource(R.string.recording_delete)) { runCatching { player.stop() }; Recordings.delete(ctx, r); onBack() })
        }
        // Dismissing the menu only hides it again.
        TextMenu(null, items, { menu = false })
    }
}

/** Sends the transcript through the share sheet, with "who · when" as the subject. */
private fun share(ctx: Context, r: Recording, text: String) {
    val who = "${r.who} \u00b7 ${CallLogRepo.whenText(ctx, r.startedAt)}"
    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, who)
        .putExtra(Intent.EXTRA_TEXT, text)
    // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity. If the
    // chooser fails to start, the failure is ignored.
    runCatching { ctx.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
