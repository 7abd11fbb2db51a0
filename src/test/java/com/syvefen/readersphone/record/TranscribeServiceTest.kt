/*
 * Tests the transcription path and its helpers on Robolectric. Recordings queued in the index are
 * picked up by TranscribeService after kick; the test expects the normal model to end up
 * downloaded, a real .m4a to get a "done" transcript with its language, and an undecodable file to
 * get an "error: " marker. The other tests check Passages' worked arithmetic on synthetic samples,
 * and the duration and language lines shown for a recording.
 */
package com.syvefen.readersphone.record

import android.os.Looper
import com.syvefen.readers.speech.whisper.Models
import com.syvefen.readersphone.App
import com.syvefen.readersphone.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TranscribeServiceTest {
    private val app get() = RuntimeEnvironment.getApplication() as App

    @Test
    fun transcribesWaitingRecordingsAndStoresAFailure() {
        // The main looper is idled after the language change, so any work it posts has run before
        // the service reads the setting.
        app.prefs.setLanguage("en")
        shadowOf(Looper.getMainLooper()).idle()
        // A 2 s tone with a pause (16 kHz mono AAC), and a recording whose audio is no .m4a.
        val tone = Recording(id = "tone", startedAt = 2, durationMs = 2000)
        val broken = Recording(id = "broken", startedAt = 1, durationMs = 2000)
        Recordings.add(app, tone)
        Recordings.add(app, broken)
        // The audio file comes from the test resources and is copied into the path the index
        // expects for this recording.
        javaClass.getResourceAsStream("/tone.m4a")!!.use { it.copyTo(Recordings.audio(app, tone).outputStream()) }
        Recordings.audio(app, broken).writeText("not audio")

        TranscribeService.kick(app)
        val started = shadowOf(app).nextStartedService
        assertEquals(TranscribeService::class.java.name, started.component!!.className)
        // Robolectric only records a started service, so the test builds it by hand from the
        // recorded intent and runs onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(TranscribeService::class.java, started).create().startCommand(0, 1)
        val until = System.currentTimeMillis() + 30_000
        // The work goes on off the test thread. The loop polls every 50 ms until no recording is
        // pending or 30 s have passed, and the assertions below then show which case it was.
        while (Recordings.pending(app).isNotEmpty() && System.currentTimeMillis() < until) Thread.sleep(50)

        assertTrue(Models.isDownloaded(app, Models.byKey("normal")))
        val done = Recordings.get(app, "tone")!!
        assertEquals("done", done.transcript)
        assertEquals("en", done.language)
        assertEquals("en", done.setting)
        val text = Recordings.transcript(app, done)
        assertTrue(text.isNotBlank())
        assertNotEquals(app.getString(R.string.no_speech), text)
        // The broken recording is still answered: its transcript becomes an error marker rather
        // than staying pending.
        assertTrue(Recordings.get(app, "broken")!!.transcript.startsWith("error: "))
    }

    @Test
    fun passagesAreSpreadOverTheRecording() {
        // Ten minutes gives five 30 s passages from 0:45, 2:45 ... 8:45; each sample holds its time in s.
        val p = Passages(600 * 16000L)
        assertEquals(5, p.total)
        for (m in 0 until 10) {
            assertTrue(!p.complete())
            p.add(FloatArray(60 * 16000) { (m * 60 * 16000 + it) / 16000f })
            if (m == 4) assertEquals(300 * 100 / 555, p.percent())
        }
        assertTrue(p.complete())
        assertEquals(100, p.percent())
        for (i in 0 until 5) {
            val s = p.read(i)
            assertEquals(30 * 16000, s.size)
            assertEquals(45f + 120 * i, s[0], 0.001f)
            // The last sample is one sample period short of 30 s after the start, so each passage
            // is exactly 30 * 16000 samples.
            assertEquals(45f + 120 * i + 30 - 1 / 16000f, s.last(), 0.001f)
        }
        // A short recording is one passage of all of it, read as far as the audio went.
        val short = Passages(10 * 16000L)
        short.add(FloatArray(4 * 16000))
        assertEquals(1, short.total)
        assertEquals(4 * 16000, short.read(0).size)
        // Here 4 s of a 10 s recording were received, so the percent is 40 and the single passage
        // holds only those 4 s.
        assertEquals(40, short.percent())
    }

    @Test
    fun durationAndLanguageLines() {
        // For example, 6 035 000 ms is 1 h 40 min 35 s. Hours appear only from 3 600 000 ms, and
        // 999 ms rounds down to 0:00.
        assertEquals("1:40:35", durationText(6_035_000))
        assertEquals("1:00:00", durationText(3_600_000))
        assertEquals("59:59", durationText(3_599_999))
        assertEquals("0:00", durationText(999))
        // languageLine gives the heard language alone when the setting is empty and both when they
        // differ. When they are equal, it gives the plain settings line.
        assertEquals(app.getString(R.string.language_heard, "Afrikaans"), languageLine(app, "af", ""))
        assertEquals(app.getString(R.string.language_heard_setting, "Afrikaans", "English"), languageLine(app, "af", "en"))
        assertEquals(app.getString(R.string.settings_language, "English"), languageLine(app, "en", "en"))
    }
}
