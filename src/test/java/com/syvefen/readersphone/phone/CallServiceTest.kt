/*
 * The in-call job from CallService on Robolectric. Telecom is the part the test plays: it builds
 * platform Call objects whose requests (answer, DTMF, disconnect...) land in a list, changes their
 * details and tells the callbacks the service registered, and adds and removes them as telecom
 * would. The call screen is the CallActivity the service starts.
 */
@file:Suppress("DEPRECATION") // Phone and callAudioState: still what telecom hands an InCallService

package com.syvefen.readersphone.phone

import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.net.Uri
import android.os.Bundle
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.DisconnectCause
import android.telecom.InCallAdapter
import android.telecom.Phone
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.android.internal.telecom.IInCallAdapter
import com.syvefen.readersphone.R
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

/** Telecom's side: the calls it hands over, and what the app asked of them in [sent]. */
class Telecom {
    /** Each request by name, with its arguments after the call's id. */
    val sent = mutableListOf<Pair<String, List<Any?>>>()
    /**
     * Every call on the proxied interface is logged by method name with the first argument, the
     * call's id, dropped, and returns null. For example answering with video state 0 logs
     * "answerCall" to [0].
     */
    private val adapter = InCallAdapter(
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInCallAdapter::class.java)) { _, m, args ->
            sent += m.name to args.orEmpty().drop(1); null
        } as IInCallAdapter
    )

    /**
     * Builds a platform Call through its constructor by reflection, with no Phone and with the
     * recording adapter, so any request the app makes on it lands in sent.
     */
    fun call(id: String): Call = ReflectionHelpers.callConstructor(
        Call::class.java, from(Phone::class.java, null), from(String::class.java, id),
        from(InCallAdapter::class.java, adapter), from(String::class.java, "com.syvefen.readersphone"),
        from(Int::class.javaPrimitiveType, 35),
    )

    /** Gives [call] new details and tells its callbacks, as telecom does on every change. */
    fun set(call: Call, state: Int, number: String = "5550100", name: String = "", shown: Boolean = true,
            connectedAt: Long = 0, cause: Int? = null, accounts: List<PhoneAccountHandle> = emptyList()) {
        // The handle is a tel: URI of number; a disconnect cause is only set when cause is given,
        // otherwise it stays null.
        val details = CallDetailsBuilder.newBuilder().setState(state).setHandle(Uri.fromParts("tel", number, null))
            .setContactDisplayName(name).setConnectTimeMillis(connectedAt)
            .setDisconnectCause(cause?.let(::DisconnectCause)).build()
        // Presentation is written straight into the field; shown = false makes it restricted,
        // which the call views must read as a withheld number.
        ReflectionHelpers.setField(details, "mHandlePresentation",
            if (shown) TelecomManager.PRESENTATION_ALLOWED else TelecomManager.PRESENTATION_RESTRICTED)
        // The accounts go under the extras key telecom uses for the accounts a call waiting for a
        // SIM may use; the SIM test reads its choices from here.
        ReflectionHelpers.setField(details, "mIntentExtras",
            Bundle().apply { putParcelableArrayList("selectPhoneAccountAccounts", ArrayList(accounts)) })
        // Details and state are in place before the callbacks fire, so whatever the service reads
        // when told of the change is already the new value.
        shadowOf(call).setDetails(details)
        shadowOf(call).setState(state)
        shadowOf(call).triggerStateChanged(state)
    }
}

// A phone-sized screen, so the keypad has room beside the call's buttons.
@Config(qualifiers = "w400dp-h860dp")
@RunWith(AndroidJUnit4::class)
class CallServiceTest {
    /**
     * Drives the CallActivity that screen launches in each test.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val telecom = Telecom()
    /**
     * Created and bound as telecom binds an InCallService; the binding is kept so the test and
     * unbind can release it.
     */
    private val bound = Robolectric.buildService(CallService::class.java).create().bind()
    private val service = bound.get()
    private fun text(id: Int) = app.getString(id)
    private fun click(id: Int) = compose.onNodeWithText(text(id)).performClick()
    /**
     * What a request logs when it carries nothing besides the call's id, e.g. "unholdCall" to
     * none.
     */
    private val none = emptyList<Any>()

    /**
     * Held so unbind can close the screen a test opened.
     */
    private var shown: ActivityScenario<CallActivity>? = null

    /** Telecom hands over [call]; the service opens the call screen, which the test launches. */
    private fun screen(call: Call): ActivityScenario<CallActivity> {
        // Adding a call should make the service start CallActivity; Robolectric only records that
        // intent, so the test checks its target and launches it itself.
        service.onCallAdded(call)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(CallActivity::class.java.name, opened.component?.className)
        return ActivityScenario.launch<CallActivity>(opened).also { shown = it }
    }

    // Telecom lets go of the service, which leaves no calls behind for the next test.
    @After fun unbind() { shown?.close(); bound.unbind() }

    @Test fun ringingCallIsAnsweredTalkedOverAndHungUp() {
        val call = telecom.call("c1")
        // With a name given, the screen shows "Ann" rather than the number.
        telecom.set(call, Call.STATE_RINGING, name = "Ann")
        val scenario = screen(call)
        compose.onNodeWithText("Ann").assertExists()
        compose.onNodeWithText(text(R.string.call_ringing)).assertExists()
        compose.onNodeWithText(text(R.string.call_refuse)).assertExists()
        click(R.string.call_answer)
        assertEquals("answerCall" to listOf(0), telecom.sent.last())

        // Connected 65 seconds ago, so the clock reads 1:05; matching the substring "· 1:0" still
        // passes if it ticks on to 1:09 within the 5-second wait.
        telecom.set(call, Call.STATE_ACTIVE, name = "Ann", connectedAt = System.currentTimeMillis() - 65_000)
        // Not muted, on the earpiece, with earpiece and speaker supported, so the speaker button
        // has a route to switch to.
        service.onCallAudioStateChanged(CallAudioState(false, CallAudioState.ROUTE_EARPIECE,
            CallAudioState.ROUTE_EARPIECE or CallAudioState.ROUTE_SPEAKER))
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text(R.string.call_in_call) + " · 1:0", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        click(R.string.call_mic)
        // The mute is read back from the service's audio state, not from the screen.
        assertTrue(service.callAudioState.isMuted)
        click(R.string.call_speaker)
        assertEquals(CallAudioState.ROUTE_SPEAKER, service.callAudioState.route)
        click(R.string.call_keys)
        compose.onNodeWithText("5").performClick()
        // Looked for anywhere in sent rather than as the last entry, since the key tap may log
        // more after the tone.
        assertTrue("playDtmfTone" to listOf('5') in telecom.sent)
        click(R.string.call_keys_hide)
        // The hold comes from telecom's side; the screen must follow it and offer resume.
        telecom.set(call, Call.STATE_HOLDING, name = "Ann")
        compose.onNodeWithText(text(R.string.call_holding)).assertExists()
        click(R.string.call_resume)
        assertEquals("unholdCall" to none, telecom.sent.last())
        click(R.string.call_hang_up)
        assertEquals("disconnectCall" to none, telecom.sent.last())

        // Telecom confirms the hang-up with a local cause and removes the call, which turns the
        // screen to its ended text.
        telecom.set(call, Call.STATE_DISCONNECTED, name = "Ann", cause = DisconnectCause.LOCAL)
        service.onCallRemoved(call)
        compose.onNodeWithText(text(R.string.call_ended)).assertExists()
        // 2.5 seconds on the Compose clock is past the time the ended screen stays up, so the
        // activity must be finishing.
        compose.mainClock.advanceTimeBy(2_500)
        scenario.onActivity { assertTrue(it.isFinishing) }
        bound.unbind()
        // Once unbound, Calls no longer holds the service.
        assertEquals(null, Calls.service)
    }

    @Test fun callWaitingForASimOffersEachAccountAndTakesTheChosenOne() {
        // Two accounts under this app's component; the screen names them by position, SIM 1 and
        // SIM 2, not by their ids.
        val sims = listOf("sim1", "sim2").map { PhoneAccountHandle(ComponentName(app, CallService::class.java), it) }
        val call = telecom.call("out")
        telecom.set(call, Call.STATE_SELECT_PHONE_ACCOUNT, accounts = sims)
        screen(call)
        compose.onNodeWithText(text(R.string.call_choose_sim)).assertExists()
        compose.onNodeWithText(app.getString(R.string.call_with, "SIM 1")).assertExists()
        compose.onNodeWithText(app.getString(R.string.call_with, "SIM 2")).performClick()
        // The chosen handle is sent with false as the second argument, so it is taken for this
        // call only and not made the default.
        assertEquals("phoneAccountSelected" to listOf(sims[1], false), telecom.sent.last())
    }

    /**
     * A refused call and a missed one both ring and then disconnect; single fails on zero notices
     * or two, so only the MISSED one may raise it.
     */
    @Test fun onlyACallLeftRingingRaisesTheMissedNotice() {
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        for ((id, cause) in listOf("refused" to DisconnectCause.REJECTED, "missed" to DisconnectCause.MISSED)) {
            val call = telecom.call(id)
            telecom.set(call, Call.STATE_RINGING, name = id)
            // Added straight to the service, without screen; the call activity it starts is not
            // checked here.
            service.onCallAdded(call)
            telecom.set(call, Call.STATE_DISCONNECTED, name = id, cause = cause)
            service.onCallRemoved(call)
        }
        assertEquals(text(R.string.missed_title), notices.allNotifications.single().extras.getString("android.title"))
        // The notice text is the caller's name, which here is the call's id.
        assertEquals("missed", notices.allNotifications.single().extras.getCharSequence("android.text")?.toString())
    }
}
