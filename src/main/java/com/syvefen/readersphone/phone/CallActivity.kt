/*
 * CallActivity puts the call page up over the lock screen, in the reader's theme. CallScreen draws
 * the full-screen call page from the shared Calls state flows. CallScreen picks the call to
 * show with Calls.main and remembers the last one seen, so a finished call can still be reported
 * before onDone closes the screen. The body shows either the caller's face (Who) or a keypad. Its
 * buttons depend on the call state: answer or refuse while ringing, one button per SIM while an
 * account must be chosen, and otherwise mute, keypad, recording, audio route, resume and hang-up.
 * status turns the state into text, with a per-second timer for active calls, and simLabel names
 * each SIM for the choice buttons.
 */
package com.syvefen.readersphone.phone

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.telecom.Call
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syvefen.readersphone.App
import com.syvefen.readersphone.R
import com.syvefen.readersphone.record.CallRecorder
import com.syvefen.readersphone.ui.LocalColors
import com.syvefen.readersphone.ui.LocalTypo
import com.syvefen.readersphone.ui.Page
import com.syvefen.readersphone.ui.ReaderTheme
import com.syvefen.readersphone.ui.Small
import com.syvefen.readersphone.ui.T
import com.syvefen.readersphone.ui.VSpace
import kotlinx.coroutines.delay

/**
 * The call screen, started by Calls.openScreen. It shows over the lock screen and turns the screen
 * on, so a ringing call can be answered, and closes itself once the call has ended.
 */
class CallActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else @Suppress("DEPRECATION") window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
        enableEdgeToEdge()
        val app = application as App
        setContent {
            val settings by app.prefs.settings.collectAsState()
            ReaderTheme(settings) { CallScreen { finish() } }
        }
    }

    // Counted while visible, so Calls.screenVisible knows a call screen is on the glass.
    override fun onStart() { super.onStart(); Calls.screensShown++ }
    override fun onStop() { Calls.screensShown--; super.onStop() }
}

/**
 * onDone runs once the shown call has been gone or disconnected for two seconds, or at once if no
 * call was ever seen.
 */
@Composable
fun CallScreen(onDone: () -> Unit) {
    val ctx = LocalContext.current
    val typo = LocalTypo.current
    val calls by Calls.calls.collectAsState()
    val audio by Calls.audio.collectAsState()
    // Settings are read here only to pass to CallRecorder.CallButton; the cast assumes the
    // application object is App.
    val settings by (ctx.applicationContext as App).prefs.settings.collectAsState()

    // Recomputed on every change to calls; null means there is no call to show.
    val shown = Calls.main(calls)
    // Once the call is gone only a moment of "ended" remains, then we leave.
    var lastSeen by remember { mutableStateOf<CallView?>(null) }
    // Keyed on shown, so each non-null value is copied into lastSeen. A null never overwrites it,
    // which is what lets the ended screen keep the caller's name after the call leaves the list.
    LaunchedEffect(shown) {
        if (shown != null) lastSeen = shown
    }
    // A disconnected call that is still listed counts as ended, just like one that has vanished.
    val ended = shown == null || shown.state == Call.STATE_DISCONNECTED
    LaunchedEffect(ended) {
        if (ended) {
            // Example: the screen opens with no call at all, so both values are null and onDone
            // runs at once. A call that was on screen and then disappears waits 2000 ms so the
            // ended or busy status can be read. If ended turns false again, the relaunch cancels
            // the pending delay.
            delay(if (shown == null && lastSeen == null) 0L else 2000L)
            onDone()
        }
    }
    // With neither a current nor a remembered call, nothing is drawn; the effect above still
    // closes the screen.
    val view = shown ?: lastSeen ?: return

    // The keypad is opened on request; typed digits are shown above it.
    var showKeypad by remember(view.call) { mutableStateOf(false) }
    // Keyed on view.call, so a different call starts with the keypad closed and no digits typed.
    var dialed by remember(view.call) { mutableStateOf("") }

    // Ringing blocks the back gesture.
    BackHandler(enabled = !ended && view.state == Call.STATE_RINGING) { }

    Page {
        Column(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars)
                .padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 72.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            val who = CallNotice.whoText(ctx, view)

            if (showKeypad && !ended) {
                // The keypad replaces the face and keeps the caller's name at the top.
                T(who, fontSize = typo.title, maxLines = 1)
                // A single space keeps the digit line's height when nothing has been typed, so the
                // keypad below does not shift.
                T(dialed.ifEmpty { " " }, Modifier.fillMaxWidth(), fontSize = typo.header,
                    textAlign = TextAlign.Center, maxLines = 1)
                Keypad(Modifier.weight(1f).fillMaxWidth()) { key ->
                    dialed += key
                    // Each key is both added to the local display and sent to the call, so the
                    // screen shows what was sent.
                    Calls.key(view.call, key)
                }
            } else {
                // The weight lets the face take all space the buttons leave, which Who uses to
                // size the picture.
                Who(view, who, status(view, ended), Modifier.weight(1f))
            }

            if (ended) {
                // Nothing to press: the screen is reporting, then it closes itself.
            } else if (view.state == Call.STATE_RINGING) {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    BigButton(stringResource(R.string.call_refuse), CallRed, Modifier.weight(1f),
                        height = 120.dp) { Calls.refuse(view.call) }
                    BigButton(stringResource(R.string.call_answer), CallGreen, Modifier.weight(1f),
                        height = 120.dp) { Calls.answer(view.call) }
                }
            } else if (view.state == Call.STATE_SELECT_PHONE_ACCOUNT) {
                // Which SIM to call over.
                view.accounts.forEachIndexed { i, account ->
                    BigButton(simLabel(ctx, account, i), CallGreen) {
                        // Choosing an account is what moves the call out of the SIM-selection
                        // state and clears these buttons.
                        Calls.choose(view.call, account)
                    }
                }
                BigButton(stringResource(R.string.action_cancel), CallRed) { Calls.hangUp(view.call) }
            } else {
                // Connected (or dialing): microphone and keypad toggles, recording, audio routes,
                // resume when held, and hang up.
                val muted = audio?.isMuted == true
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    StateButton(
                        stringResource(R.string.call_mic),
                        stringResource(if (muted) R.string.call_off else R.string.call_on),
                        selected = !muted, Modifier.weight(1f), selectedColor = CallGreen, color = CallRed,
                    ) { Calls.mute(!muted) }
                    StateButton(
                        stringResource(if (showKeypad) R.string.call_keys_hide else R.string.call_keys),
                        null, showKeypad, Modifier.weight(1f),
                    ) { showKeypad = !showKeypad }
                }
                // Recording counts as available only for a connected call with the keypad closed.
                CallRecorder.CallButton(settings, allowed = view.state == Call.STATE_ACTIVE && !showKeypad)
                // With no audio state the mask is 0. The route row appears only when more than one
                // route comes back.
                val routes = Calls.routes(audio?.supportedRouteMask ?: 0)
                if (routes.size > 1) {
                    RouteRow(routes, audio?.route ?: 0) { Calls.route(it) }
                }
                if (view.state == Call.STATE_HOLDING) {
                    // A held call can be resumed.
                    BigButton(stringResource(R.string.call_resume), CallGreen) { Calls.resume(view.call) }
                }
                BigButton(stringResource(R.string.call_hang_up), CallRed, height = 104.dp) { Calls.hangUp(view.call) }
            }
        }
    }
}

// Who is on the call: picture, name, number and status in a centered column. The picture is
// sized from the available space.
@Composable
private fun Who(view: CallView, who: String, status: String, modifier: Modifier) {
    val typo = LocalTypo.current
    val colors = LocalColors.current
    BoxWithConstraints(modifier.fillMaxWidth(), Alignment.Center) {
        // The picture is 42% of the width but no more than 30% of the height. Example: 400 dp by
        // 500 dp gives min(168, 150) = 150 dp, so in a short space the height decides.
        val picture = (maxWidth * 0.42f).coerceAtMost(maxHeight * 0.3f)
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Face(view.name, view.photo, picture)

            VSpace(18.dp)
            T(who, fontSize = typo.header, textAlign = TextAlign.Center, maxLines = 2, lineHeight = 1.1f)
            // A number appears under the name only when both are known. An unnamed call that is
            // not hidden gets the not-in-contacts line instead, and a hidden one gets neither.
            if (view.name.isNotBlank() && view.number.isNotBlank()) {
                Small(Calls.pretty(view.number), maxLines = 1, textAlign = TextAlign.Center)
            } else if (!view.hidden && view.name.isBlank()) {
                Small(stringResource(R.string.call_not_in_contacts), maxLines = 1, textAlign = TextAlign.Center)
            }
            if (view.listed) {
                // A blank listed line is dropped, so no empty row takes up space.
                val place = Directory.listedLine(view.place).takeIf { it.isNotBlank() }
                if (place != null) Small(place, maxLines = 2, textAlign = TextAlign.Center)
            }
            VSpace(10.dp)
            T(status, fontSize = typo.title, color = colors.dim, textAlign = TextAlign.Center, maxLines = 1)
        }
    }
}

@Composable
private fun status(view: CallView, ended: Boolean): String {
    if (ended) {
        // Once ended, the busy flag alone picks between the busy and ended texts, whatever the
        // last state was.
        return if (view.busy) stringResource(R.string.call_busy) else stringResource(R.string.call_ended)
    }
    return when (view.state) {
        // Disconnecting already reads as ended, before the call reaches the disconnected state.
        Call.STATE_DISCONNECTING -> stringResource(R.string.call_ended)
        Call.STATE_RINGING -> stringResource(R.string.call_ringing)
        Call.STATE_HOLDING -> stringResource(R.string.call_holding)
        Call.STATE_SELECT_PHONE_ACCOUNT -> stringResource(R.string.call_choose_sim)
        Call.STATE_ACTIVE -> {
            // Live call timer, updated every second.
            val seconds by produceState(0L, view.connectedAt) {
                while (true) {
                    value = if (view.connectedAt > 0) (System.currentTimeMillis() - view.connectedAt) / 1000 else 0L
                    delay(1000)
                }
            }
            // Example: 125 seconds gives 125 / 60 = 2 and 125 % 60 = 5, shown as 2:05.
            stringResource(R.string.call_in_call) + " · " + "%d:%02d".format(seconds / 60, seconds % 60)
        }
        else -> stringResource(R.string.call_dialing)
    }
}

private fun simLabel(ctx: Context, account: PhoneAccountHandle, i: Int): String {
    // The account's label lookup is wrapped, so a failure or a blank label falls back to a
    // one-based name. Index 0 becomes SIM 1.
    val name = runCatching {
        ctx.getSystemService(TelecomManager::class.java)?.getPhoneAccount(account)?.label?.toString()
    }.getOrNull()?.takeIf { it.isNotBlank() } ?: ("SIM ${i + 1}")
    // The name is placed into the call_with string resource.
    return ctx.getString(R.string.call_with, name)
}
