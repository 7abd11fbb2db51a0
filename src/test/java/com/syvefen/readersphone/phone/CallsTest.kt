/*
 * The rules the call screen rests on: which call it is about, which audio routes it offers and
 * where "speaker off" goes, and how a withheld number and a busy line come out in the views.
 */
package com.syvefen.readersphone.phone

import android.app.Application
import android.telecom.Call
import android.telecom.CallAudioState.ROUTE_BLUETOOTH
import android.telecom.CallAudioState.ROUTE_EARPIECE
import android.telecom.CallAudioState.ROUTE_SPEAKER
import android.telecom.CallAudioState.ROUTE_WIRED_HEADSET
import android.telecom.CallAudioState.ROUTE_WIRED_OR_EARPIECE
import android.telecom.DisconnectCause
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvefen.readersphone.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CallsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test fun theScreenIsAboutTheRingingCallThenTheLiveOneThenTheFirstAdded() {
        // A ringing call wins even when a live one was added first.
        assertEquals(1, Calls.mainIndex(listOf(Call.STATE_ACTIVE, Call.STATE_RINGING)))
        // With nothing ringing, the live call wins over the held one.
        assertEquals(1, Calls.mainIndex(listOf(Call.STATE_HOLDING, Call.STATE_ACTIVE)))
        // Neither ringing nor live: the first added is chosen.
        assertEquals(0, Calls.mainIndex(listOf(Call.STATE_SELECT_PHONE_ACCOUNT, Call.STATE_DIALING)))
        // Two live calls: the earlier one.
        assertEquals(0, Calls.mainIndex(listOf(Call.STATE_ACTIVE, Call.STATE_ACTIVE)))
        // With a new call first, the disconnected one at index 1 is chosen.
        assertEquals(1, Calls.mainIndex(listOf(Call.STATE_NEW, Call.STATE_DISCONNECTED)))
        // No calls gives -1.
        assertEquals(-1, Calls.mainIndex(emptyList()))
    }

    @Test fun routesComeInPhoneOrderAndSpeakerOffPrefersBluetoothThenHeadset() {
        // The routes come back in a fixed order, earpiece, speaker, bluetooth, however the mask
        // was built.
        assertEquals(listOf(ROUTE_EARPIECE, ROUTE_SPEAKER, ROUTE_BLUETOOTH),
            Calls.routes(ROUTE_BLUETOOTH or ROUTE_SPEAKER or ROUTE_EARPIECE))
        // Turning the speaker off prefers bluetooth over a wired headset, a headset over the
        // earpiece, and with only speaker and earpiece it falls back to ROUTE_WIRED_OR_EARPIECE.
        assertEquals(ROUTE_BLUETOOTH, Calls.routeOffSpeaker(ROUTE_WIRED_HEADSET or ROUTE_BLUETOOTH))
        assertEquals(ROUTE_WIRED_HEADSET, Calls.routeOffSpeaker(ROUTE_WIRED_HEADSET or ROUTE_EARPIECE))
        assertEquals(ROUTE_WIRED_OR_EARPIECE, Calls.routeOffSpeaker(ROUTE_SPEAKER or ROUTE_EARPIECE))
    }

    @Test fun withheldNumbersReadAsHiddenAndABusyLineAsBusy() {
        // Calls holds its list across tests, so it is cleared before and after; a leftover call
        // would shift the three views destructured below.
        Calls.cleared()
        val telecom = Telecom()
        // An empty number and a restricted presentation are two ways a number is withheld, and
        // both must read as hidden.
        val blank = telecom.call("blank").also { telecom.set(it, Call.STATE_RINGING, number = "") }
        val restricted = telecom.call("restricted").also { telecom.set(it, Call.STATE_RINGING, shown = false) }
        // Disconnected with a BUSY cause and the default number 5550100.
        val busy = telecom.call("busy").also { telecom.set(it, Call.STATE_DISCONNECTED, cause = DisconnectCause.BUSY) }
        listOf(blank, restricted, busy).forEach { Calls.added(app, it) }
        // The views come back in the order the calls were added.
        val (a, b, c) = Calls.calls.value
        for (hidden in listOf(a, b)) {
            assertTrue(hidden.hidden)
            assertEquals("", hidden.number)
            assertEquals(app.getString(R.string.call_hidden), CallNotice.whoText(app, hidden))
        }
        assertFalse(c.hidden)
        assertTrue(c.busy)
        assertFalse(a.busy)
        // The busy call has no name, so its who text is the pretty-printed number.
        assertEquals(Calls.pretty("5550100"), CallNotice.whoText(app, c))
        Calls.cleared()
    }
}
