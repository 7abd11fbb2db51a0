/*
 * The phone screen's jobs, one test each, from MainActivity or DialActivity on Robolectric: dial,
 * recents with details, erase, people, a tel: link and the missed-call notice. The call log and
 * contacts come from FakePlatform; placed calls are read back from Robolectric's TelecomManager.
 */
package com.syvefen.readersphone.phone

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CallLog
import android.telecom.TelecomManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvefen.readersphone.MainActivity
import com.syvefen.readersphone.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A tall screen, so every row of the list is composed.
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h1600dp")
class PhoneScreenTest {
    /**
     * The empty rule launches nothing itself. Each test opens its own activity through open, and
     * the rule works with whichever Compose activity is showing.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * This is a getter, so each read looks the shadow up again. Its allOutgoingCalls lists the
     * calls the app placed through TelecomManager.
     */
    private val telecom get() = shadowOf(app.getSystemService(TelecomManager::class.java))
    /**
     * These are the two permissions the recents and people lists read with; tests spread them into
     * grant or deny.
     */
    private val reads = arrayOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS)
    /**
     * Fixed once per test, so call rows made at now, now - 1 000 and so on keep a known
     * newest-first order in FakePlatform.
     */
    private val now = System.currentTimeMillis()

    private val opened = mutableListOf<ActivityScenario<*>>()

    /**
     * FakePlatform's tables live in its companion object and outlive the test instance. install
     * empties them and registers the provider before each test.
     */
    @Before fun platform() = FakePlatform.install()

    // An activity left open keeps Compose busy for the next test.
    @After fun close() = opened.forEach { it.close() }

    /**
     * Because the function is inline and reified, the default intent can name the activity class.
     * Every scenario is recorded so that close can shut it.
     */
    private inline fun <reified A : Activity> open(intent: Intent = Intent(app, A::class.java)) =
        ActivityScenario.launch<A>(intent).also { opened += it }

    private fun text(id: Int) = app.getString(id)
    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)
    private fun deny(vararg permissions: String) = shadowOf(app).denyPermissions(*permissions)
    /**
     * This is the number of the newest placed call: "tel:+55512" gives "+55512". It is null when
     * nothing was placed.
     */
    private fun lastCall() = telecom.allOutgoingCalls.lastOrNull()?.address?.schemeSpecificPart
    /**
     * Polls the semantics tree for up to 5 s until a node with this text exists, instead of
     * asserting at once.
     */
    private fun waitFor(text: String) = compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** The main screen, switched from its keypad to the list. */
    private fun list(): ActivityScenario<MainActivity> =
        open<MainActivity>().also { compose.onNodeWithText(text(R.string.phone_keypad)).performClick() }

    /** Answers the activity's last permission request as the platform would, after granting. */
    private fun answer(scenario: ActivityScenario<out Activity>, vararg permissions: String) {
        // Granting comes first because the result array below is built from checkSelfPermission.
        // The permissions granted here then report as granted, and any others stay denied.
        grant(*permissions)
        scenario.onActivity { a ->
            val asked = shadowOf(a).lastRequestedPermission
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { i -> a.checkSelfPermission(asked.requestedPermissions[i]) })
        }
        // Lets the composition catch up with whatever state the permission callback changed,
        // before the test asserts.
        compose.waitForIdle()
    }

    private fun asked(scenario: ActivityScenario<out Activity>): List<String> {
        var asked = emptyList<String>()
        // onActivity runs the block on the main thread, so the result is carried out through a
        // var. It is empty when the activity never asked.
        scenario.onActivity { asked = shadowOf(it).lastRequestedPermission?.requestedPermissions?.toList().orEmpty() }
        return asked
    }

    @Test fun dialsTypedNumberAskingForCallPermissionFirst() {
        // CALL_PHONE is denied, so the call button must ask for it and place nothing until the
        // answer.
        deny(Manifest.permission.CALL_PHONE, *reads)
        val scenario = open<MainActivity>()
        // A long press on the 0 key enters "+", as the "+55512" check below shows.
        compose.onNodeWithText("0").performTouchInput { longClick() }
        listOf("5", "5", "5", "1", "2").forEach { compose.onNodeWithText(it).performClick() }
        compose.onNodeWithText("+55512").assertExists()
        compose.onNodeWithText(text(R.string.phone_call)).performClick()
        assertTrue(Manifest.permission.CALL_PHONE in asked(scenario))
        // Nothing is placed while the permission request is open; the call goes out only once
        // answer grants it.
        assertEquals(null, lastCall())
        answer(scenario, Manifest.permission.CALL_PHONE)
        assertEquals("+55512", lastCall())
    }

    @Test fun recentsShowDetailsToCallBackOrAddToContacts() {
        grant(Manifest.permission.CALL_PHONE, *reads)
        // The rows are 1 s apart, so the newest-first query lists Alice first. Call 2 has an empty
        // name.
        FakePlatform.call(1, "5550001", "Alice", CallLog.Calls.INCOMING_TYPE, now)
        FakePlatform.call(2, "5550002", "", CallLog.Calls.MISSED_TYPE, now - 1_000)
        FakePlatform.call(3, "5550003", "Bea", CallLog.Calls.OUTGOING_TYPE, now - 2_000)
        FakePlatform.call(4, "5550004", "Cy", CallLog.Calls.REJECTED_TYPE, now - 3_000)
        val scenario = list()
        waitFor("Alice")
        // Each call kind's label is matched as a substring, since a row's text holds more than the
        // label.
        for (kind in listOf(R.string.log_incoming, R.string.log_missed, R.string.log_outgoing, R.string.log_refused))
            compose.onNodeWithText(text(kind), substring = true).assertExists()
        compose.onNodeWithText("Alice").performClick()
        compose.onNodeWithText(text(R.string.add_to_contacts)).performClick()
        scenario.onActivity {
            // nextStartedActivity returns the next recorded start. It should be the contacts
            // insert-or-edit intent carrying the row's number.
            val started = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_INSERT_OR_EDIT, started.action)
            assertEquals("5550001", started.getStringExtra("phone"))
        }
        compose.onNodeWithText(text(R.string.phone_call)).performClick()
        assertEquals("5550001", lastCall())
    }

    @Test fun slidingRowErasesItAfterAskingAsDefaultDialler() {
        grant(Manifest.permission.CALL_PHONE, *reads)
        // WRITE_CALL_LOG starts out denied while the app is made the default dialler. The swipe
        // must ask for exactly that permission before anything is erased.
        deny(Manifest.permission.WRITE_CALL_LOG)
        telecom.setDefaultDialerPackage(app.packageName)
        FakePlatform.call(1, "5550001", "Alice", CallLog.Calls.INCOMING_TYPE, now)
        FakePlatform.call(2, "5550002", "Bea", CallLog.Calls.INCOMING_TYPE, now - 1_000)
        val scenario = list()
        waitFor("Alice")
        compose.onNodeWithText("Alice").performTouchInput { swipeLeft() }
        assertEquals(listOf(Manifest.permission.WRITE_CALL_LOG), asked(scenario))
        answer(scenario, Manifest.permission.WRITE_CALL_LOG)
        // The erase reaches FakePlatform.delete through the app's "column = ?" selection. The wait
        // ends when one of the two rows is left.
        compose.waitUntil(5_000) { FakePlatform.calls.size == 1 }
        compose.onNodeWithText("Alice").assertDoesNotExist()
        compose.onNodeWithText("Bea").assertExists()
    }

    @Test fun peopleListFavouritesAndEveryoneAndCallOnTap() {
        grant(Manifest.permission.CALL_PHONE, *reads)
        FakePlatform.phone(7, "Bob", "5550007", starred = true)
        FakePlatform.phone(8, "Carol", "5550008", starred = false)
        list()
        waitFor("Carol")
        compose.onNodeWithText(text(R.string.phone_favourites)).assertExists()
        compose.onNodeWithText(text(R.string.phone_everyone)).assertExists()
        // Bob is starred, so he appears under favourites and again under everyone: two nodes.
        compose.onAllNodes(hasText("Bob")).assertCountEquals(2)
        compose.onNodeWithText("Carol").performClick()
        assertEquals("5550008", lastCall())
    }

    @Test fun telLinkOpensDialScreenWithNumberToCall() {
        grant(Manifest.permission.CALL_PHONE, *reads)
        // The manifest keeps DialActivity off until the app turns it on for the dialler role.
        Calls.enableDialing(app)
        // setClass aims the tel: intent straight at DialActivity, so it needs no intent
        // resolution.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("tel:5550123")).setClass(app, DialActivity::class.java)
        val scenario = open<DialActivity>(link)
        compose.onNodeWithText("5550123").assertExists()
        compose.onNodeWithText(text(R.string.phone_call)).performClick()
        assertEquals("5550123", lastCall())
        // Tapping the node with this label ends the dial screen, as the isFinishing check
        // confirms.
        compose.onNodeWithText("\u2190").performClick()
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test fun missedNoticeOpensRecentsAndIsMarkedSeen() {
        grant(Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_CALL_LOG, *reads)
        FakePlatform.call(1, "5550002", "Dee", CallLog.Calls.MISSED_TYPE, now)
        // Posts the missed-call notification directly. The call row stays "new" = 1 until the app
        // marks it seen.
        MissedNotice.show(app, "5550002", "Dee")
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        val notice = notices.allNotifications.single()
        // savedIntent is the intent inside the notification's PendingIntent. Launching it stands
        // in for tapping the notice.
        val opens = shadowOf(notice.contentIntent).savedIntent
        open<MainActivity>(opens)
        waitFor("Dee")
        compose.onNodeWithText(text(R.string.phone_recents)).assertExists()
        // FakePlatform.update writes the app's ContentValues into matching rows, so "new" dropping
        // to 0 shows the call was marked seen.
        compose.waitUntil(5_000) { FakePlatform.calls.single()["new"] == 0 }
        assertTrue(notices.allNotifications.isEmpty())
        assertFalse(MissedNotice.showCalls.value)
    }
}
