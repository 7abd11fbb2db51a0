/*
 * The call recorder's jobs, one test each, on Robolectric: its settings rows from MainActivity,
 * recording a call from the in-call screen's record button, and the recordings list and detail
 * from the phone screen. Robolectric's MediaRecorder and MediaPlayer stand in for the microphone
 * and the speaker; services the app starts are read back and driven through ServiceController.
 */
package com.syvefen.readersphone.record

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.media.MediaRecorder
import android.provider.Settings
import android.telecom.Call
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.syvefen.readersphone.App
import com.syvefen.readersphone.MainActivity
import com.syvefen.readersphone.R
import com.syvefen.readersphone.phone.CallActivity
import com.syvefen.readersphone.phone.Calls
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

// Tall enough that every settings row is on screen.
@Config(qualifiers = "h1400dp")
@RunWith(AndroidJUnit4::class)
class RecorderTest {
    /**
     * No activity is launched by the rule; each test starts one through launch.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The application is cast to App to reach prefs, whose settings the tests read and set.
     */
    private val app: App = ApplicationProvider.getApplicationContext()
    private val now = System.currentTimeMillis()

    /**
     * Labels are built with their format arguments, such as the record row with "off" filled in,
     * so a row is found by its full text.
     */
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun tap(s: String) = compose.onNodeWithText(s).performClick()
    /**
     * Returns a boolean instead of asserting, so tests can check both that a text appears and that
     * it does not.
     */
    private fun shows(s: String) = compose.onAllNodes(hasText(s, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private var shown: ActivityScenario<*>? = null
    /**
     * Only the last launched scenario is kept; close shuts it before clearing Calls and the index.
     */
    private fun <A : Activity> launch(screen: Class<A>) = ActivityScenario.launch(screen).also { shown = it }

    // The index is cached process-wide; each test starts from an empty one and leaves it so.
    @Before fun empty() = Recordings.load(app).forEach { Recordings.delete(app, it) }

    // The screen closes first, so no composition is left waiting on the changes that follow.
    @After fun close() { shown?.close(); Calls.cleared(); empty() }

    @Test fun settingsRowsTurnRecordingOnOnlyAfterTheGrantAndStep() {
        val scenario = launch(MainActivity::class.java)
        tap(text(R.string.settings_title))
        // Tapping the record row while it reads off should start the grant step, not turn
        // recording on.
        tap(text(R.string.settings_record, text(R.string.off)))
        // Not granted yet: the microphone is asked for and recording stays off.
        var asked: org.robolectric.shadows.ShadowActivity.PermissionsRequest? = null
        // The request is read inside onActivity and carried out through a var. It is then answered
        // by hand, since Robolectric does not answer it.
        scenario.onActivity { asked = shadowOf(it).lastRequestedPermission }
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked!!.requestedPermissions.toList())
        assertFalse(shows(text(R.string.settings_record_consent)))
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // intArrayOf(0) is one PERMISSION_GRANTED result for the one permission asked.
        scenario.onActivity { it.onRequestPermissionsResult(asked!!.requestCode, asked!!.requestedPermissions, intArrayOf(0)) }
        assertTrue(shows(text(R.string.settings_record_consent)))

        tap(text(R.string.settings_record_allow))
        // Allowing sends the user to the system accessibility settings, where the capture service
        // is switched on.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // Once the capture service is on, the next settings change hides its row.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "other/.A:" + ComponentName(app, CaptureAccessibilityService::class.java).flattenToString())
        // Changing quality from normal to high is the settings change that makes the screen check
        // the services again.
        tap(text(R.string.settings_quality, text(R.string.quality_normal)))
        compose.onNodeWithText(text(R.string.settings_quality, text(R.string.quality_high))).assertExists()
        assertFalse(shows(text(R.string.settings_record_allow)))
        tap(text(R.string.settings_language, text(R.string.language_detect)))
        tap(text(R.string.settings_language, "English"))
        // The stored language is the entry from Prompts.choices for "en", not the "English" label
        // that was tapped.
        assertEquals(com.syvefen.readers.speech.whisper.Prompts.choices("en")[2], app.prefs.settings.value.language)

        // Tapping the row while it reads on turns recording off, with no consent step and
        // recordCalls left false.
        tap(text(R.string.settings_record, text(R.string.on)))
        assertFalse(shows(text(R.string.settings_record_consent)))
        assertFalse(app.prefs.settings.value.recordCalls)
    }

    @Test fun recordButtonRecordsTheCallUntilStop() {
        app.prefs.setRecordCalls(true)
        // The shadow Call is an active incoming call from Ann, handed to Calls so that
        // CallActivity has a call to show.
        val call = Shadow.newInstanceOf(Call::class.java)
        shadowOf(call).setDetails(CallDetailsBuilder.newBuilder().setState(Call.STATE_ACTIVE).setConnectTimeMillis(now)
            .setCallDirection(Call.Details.DIRECTION_INCOMING).setContactDisplayName("Ann").build())
        Calls.added(app, call)
        launch(CallActivity::class.java)

        tap(text(R.string.call_record))
        val started = shadowOf(app).nextStartedService
        assertEquals(RecordService::class.java.name, started.component!!.className)
        // Robolectric only records startService, so the service is built from the recorded intent
        // and its onStartCommand is run by hand.
        val service = Robolectric.buildService(RecordService::class.java, started).create().startCommand(0, 1)
        // The service's MediaRecorder is read through its "recorder" field by reflection, to check
        // its shadow state and output path.
        val mic = shadowOf(ReflectionHelpers.getField<MediaRecorder>(service.get(), "recorder"))
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, mic.state)
        // Output goes to the audio file of the recording that RecordService.recording holds while
        // recording.
        assertEquals(Recordings.audio(app, RecordService.recording.value!!).path, mic.outputPath)
        assertTrue(shows(text(R.string.call_recording)))

        tap(text(R.string.call_record_stop))
        // Stop only records a stopService request, so destroy is called by hand to run the
        // service's teardown, which saves the recording.
        assertEquals(RecordService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        // The index was emptied in @Before, so exactly one recording must exist, named after the
        // call's display name and marked incoming.
        val saved = Recordings.load(app).single()
        assertEquals("Ann" to true, saved.name to saved.incoming)
        // The shadow microphone hears nothing.
        assertTrue(saved.silent)
        // After teardown no recording is current, and the call screen shows the record button
        // again.
        assertEquals(null, RecordService.recording.value)
        compose.onNodeWithText(text(R.string.call_record)).assertExists()
    }

    @Test fun recordingsListOpensDetailWhoseMenuActs() {
        // 65 000 ms shows as 1:05. The "error: " transcript marks the row as failed, and with no
        // name it shows as hidden.
        val failed = Recording("1", startedAt = now - 60_000, durationMs = 65_000, transcript = "error: x")
        val done = Recording("2", name = "Ann", startedAt = now, durationMs = 5_000, transcript = "done")
        for (r in listOf(failed, done)) Recordings.add(app, r)
        Recordings.audio(app, failed).writeBytes(ByteArray(8))
        Recordings.transcriptFile(app, done).writeText("Hello there")
        // The shadow player learns that the done recording's file lasts 5 000 ms and prepares at
        // once, so play can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Recordings.audio(app, done).path), ShadowMediaPlayer.MediaInfo(5_000, 0))
        launch(MainActivity::class.java)
        tap(text(R.string.phone_keypad))
        // The recorded calls entry shows the count of recordings, 2 here, and opens the list.
        tap(text(R.string.recorded_calls, 2))

        // Newest first; the caller, or hidden when nothing is known.
        val ann = compose.onNodeWithText("Ann").fetchSemanticsNode().positionInRoot.y
        // A smaller y is higher on screen. Ann started a minute after the failed one, so she is
        // listed first.
        assertTrue(ann < compose.onNodeWithText(text(R.string.call_hidden)).fetchSemanticsNode().positionInRoot.y)
        assertTrue(shows("1:05 · " + text(R.string.recording_failed)))

        tap(text(R.string.call_hidden))
        tap("\u2026")
        // Retry clears the failed transcript to "" and starts TranscribeService to try again.
        tap(text(R.string.recording_retry))
        assertEquals("", Recordings.get(app, "1")!!.transcript)
        assertEquals(TranscribeService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        tap("\u2190 " + text(R.string.recording_title))

        tap("Ann")
        assertTrue(shows("Hello there"))
        tap(text(R.string.recording_play))
        assertTrue(shows(text(R.string.recording_pause)))
        tap("\u2026")
        tap(text(R.string.recording_share))
        // Share starts an intent that carries the real share intent in EXTRA_INTENT. Its text is
        // the transcript file's contents.
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Hello there", share.getStringExtra(Intent.EXTRA_TEXT))
        tap("\u2026")
        tap(text(R.string.recording_delete))
        // Delete removes the entry from the index and its transcript file, leaving only recording
        // "1".
        assertEquals(listOf("1"), Recordings.load(app).map { it.id })
        assertFalse(Recordings.transcriptFile(app, done).exists())
        assertFalse(shows("Ann"))

        tap("\u2190 " + text(R.string.recorded_calls_title))
        tap(text(R.string.phone_keypad))
        // The count on the keypad screen drops to 1 after the delete.
        assertTrue(shows(text(R.string.recorded_calls, 1)))
    }
}
