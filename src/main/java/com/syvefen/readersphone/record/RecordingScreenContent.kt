/*
 * Shows one recording in Compose: a title bar with back and menu, who took part, a line with when
 * it started, its length and sometimes the number, a play/pause button, a status line and the text
 * if there is any. The caller passes in one MediaPlayer and mutable states for the menu, for
 * playing and for position, and this class shares them all. invoke reads those states while it
 * composes. The button click is the only place that drives the player and flips playingState.
 */
package com.syvefen.readersphone.record

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readersphone.R
import com.syvefen.readersphone.phone.CallLogRepo
import com.syvefen.readersphone.phone.Calls
import com.syvefen.readersphone.phone.StateButton
import com.syvefen.readersphone.ui.ReaderColors
import com.syvefen.readersphone.ui.ReaderTypography
import com.syvefen.readersphone.ui.Rule
import com.syvefen.readersphone.ui.ScreenTitle
import com.syvefen.readersphone.ui.Small
import com.syvefen.readersphone.ui.T
import com.syvefen.readersphone.ui.rowPadH

class RecordingScreenContent(
    private val onBack: () -> Unit,
    private val menuState: MutableState<Boolean>,
    private val recording: Recording,
    private val typography: ReaderTypography,
    private val context: Context,
    private val player: MediaPlayer,
    private val colors: ReaderColors,
    private val text: String,
    private val playingState: MutableState<Boolean>,
    private val positionState: MutableState<Long>,
) {
    @Composable
    operator fun invoke() {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The menu callback only sets menuState to true; nothing here ever sets it back to
                // false.
                ScreenTitle(stringResource(R.string.recording_title), onBack, "\u2026", menu = { menuState.value = true })
                // weight(1f) gives the scrolling column the height left under the title, so long
                // text scrolls inside it and the title stays in place.
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState())
                        .padding(horizontal = rowPadH),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // A blank who falls back to the call_hidden string.
                    T(recording.who.ifBlank { stringResource(R.string.call_hidden) }, fontSize = typography.nav, maxLines = 2)
                    Small(
                        buildString {
                            append(CallLogRepo.whenText(context, recording.startedAt))
                            append(" · ")
                            append(durationText(recording.durationMs))
                            // The number is added only when both number and name are non-blank, so
                            // a recording with a number but no name shows no number on this line.
                            if (recording.number.isNotBlank() && recording.name.isNotBlank()) {
                                append(" · ")
                                append(Calls.pretty(recording.number))
                            }
                        },
                        maxLines = 2,
                    )
                    // The position label shows while playing or once the position is above zero.
                    // At position 0 and not playing it is null, so a paused player at 5000 ms
                    // still shows durationText(5000).
                    StateButton(
                        stringResource(if (playingState.value) R.string.recording_pause else R.string.recording_play),
                        subtitle = if (playingState.value || positionState.value > 0) durationText(positionState.value) else null,
                        selected = playingState.value,
                        modifier = Modifier.fillMaxWidth(),
                        height = 80.dp,
                    ) {
                        if (playingState.value) {
                            // playingState goes false even if pause throws, because the failure is
                            // swallowed by runCatching.
                            runCatching { player.pause() }
                            playingState.value = false
                        } else {
                            // onSuccess sets playingState only when no step threw, so a failed
                            // load or start leaves the button showing Play.
                            runCatching {
                                // Nothing played yet: load the recording before starting.
                                if (positionState.value == 0L) {
                                    // reset returns the player to the Idle state, where
                                    // MediaPlayer accepts setDataSource. A position above zero
                                    // skips this block and start resumes from the paused spot.
                                    player.reset()
                                    player.setDataSource(Recordings.audio(context, recording).path)
                                    player.prepare()
                                }
                                player.start()
                            }.onSuccess { playingState.value = true }
                        }
                    }
                    Rule()
                    // The status is drawn dimmed and capped at three lines. The text below it has
                    // no line limit.
                    T(statusText(recording), fontSize = typography.title, color = colors.dim, maxLines = 3)
                    if (text.isNotBlank()) {
                        T(text, fontSize = typography.title, maxLines = Int.MAX_VALUE, lineHeight = 1.3f)
                    }
                    // The Spacer's bottom padding leaves 24dp of space after the last item when
                    // scrolled to the end.
                    Spacer(Modifier.padding(bottom = 24.dp))
                }
            }
    }
}
