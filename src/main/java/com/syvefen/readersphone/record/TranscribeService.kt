/*
 * Runs a foreground service that keeps taking the last pending recording, transcribes it and
 * stores the transcript and status until none remain or the service is destroyed. onStartCommand
 * brings the service to the foreground and launches one work loop. That loop calls transcribe for
 * each recording, which may download the model, detect the language through hear, then feed
 * five-minute 16 kHz pieces to a Whisper session. Progress is published through the Compose state
 * in Live, which work resets when the loop ends, and the cancelled flag set in onDestroy is polled
 * inside every stage so each can stop early.
 */
package com.syvefen.readersphone.record

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import com.syvefen.readers.speech.audio.Decode16k
import com.syvefen.readers.speech.whisper.Language
import com.syvefen.readers.speech.whisper.Models
import com.syvefen.readers.speech.whisper.Paragraphs
import com.syvefen.readers.speech.whisper.Prompts
import com.syvefen.readers.speech.whisper.Segment
import com.syvefen.readers.speech.whisper.Vad
import com.syvefen.readers.speech.whisper.Voices
import com.syvefen.readers.speech.whisper.WhisperSession
import com.syvefen.readersphone.App
import com.syvefen.readersphone.MainActivity
import com.syvefen.readersphone.R
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Foreground service that transcribes pending recordings one at a time. Each recording is
 * decoded to 16 kHz and run through Whisper in five-minute pieces.
 */
class TranscribeService : Service() {
    /**
     * The SupervisorJob keeps a failing child from cancelling the scope, and the Default
     * dispatcher keeps decoding and inference off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var job: Job? = null
    private var wake: PowerManager.WakeLock? = null
    /**
     * Read by the worker coroutine and set from onDestroy on the main thread, so it is atomic.
     * Only onDestroy sets it, and nothing clears it.
     */
    private val cancelled = AtomicBoolean(false)
    /**
     * The newest start's id, set on the main thread and read by the worker when it runs out of work.
     */
    @Volatile private var lastStart = 0

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStart = startId
        foreground()
        // A repeated start while the loop is active only refreshes the foreground notification,
        // because the loop re-reads the pending list on every pass and stops the service only
        // when no newer start has come in.
        if (job?.isActive != true) {
            job = scope.launch { work() }
        }
        // The system does not recreate the service after killing it; kick starts it again when
        // work is pending.
        return START_NOT_STICKY
    }

    /**
     * Passing no text leaves the content text unset, so only the title shows.
     */
    private fun notification(text: String? = null): Notification {
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_call)
            .setContentTitle(getString(R.string.transcribing_calls))
            .apply { text?.let { setContentText(it) } }
            .setOngoing(true)
            .setContentIntent(open)
            .build()
    }

    private fun foreground() {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL, getString(R.string.channel_transcribing), NotificationManager.IMPORTANCE_LOW,
            ),
        )
        val note = notification()
        // The overload of startForeground that takes a service type only exists from Q onwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(ID, note)
        }
        // Only the first start acquires the lock. The two-hour timeout, 7,200,000 ms, bounds how
        // long it can stay held if the release is never reached.
        // The worker releases it on another thread, so both sides take the service's lock.
        synchronized(this) {
            if (wake == null) {
                wake = getSystemService(PowerManager::class.java)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "readersphone:transcribe")
                    .apply { acquire(2 * 60 * 60 * 1000L) }
            }
        }
    }

    private suspend fun work() {
        try {
            while (!cancelled.get()) {
                val seen = lastStart
                // Taking the last entry of a freshly read list picks up recordings added mid-run.
                // An empty list stops the service and ends the loop, unless a newer start has come
                // in since the list was read; then the list is read again.
                val next = Recordings.pending(this).lastOrNull()
                    ?: if (stopSelfResult(seen)) break else continue
                Live.id = next.id
                getSystemService(NotificationManager::class.java)
                    .notify(ID, notification())
                // An exception stores its message, or the class name when the message is null, as
                // that recording's status, and the loop moves on to the next pass.
                try {
                    transcribe(next)
                } catch (e: Exception) {
                    Log.w(TAG, "transcription failed", e)
                    Recordings.update(this, next.id) {
                        it.copy(transcript = "error: " + (e.message ?: e.javaClass.simpleName))
                    }
                }
            }
        } finally {
            // This cleanup runs on normal completion, on an exception and on coroutine
            // cancellation, so the UI state and the wake lock never outlive the loop.
            Live.id = null
            Live.phase = ""
            Live.percent = 0
            synchronized(this) {
                wake?.takeIf { it.isHeld }?.release()
                wake = null
            }
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun transcribe(r: Recording) {
        val prefs = (application as App).prefs
        val settings = prefs.settings.value
        val model = Models.byKey(settings.modelKey)

        // Download progress goes to Live.percent, and the lambda lets the download be abandoned.
        // Returning after a cancel leaves the recording's status unchanged.
        if (!Models.isDownloaded(this, model)) {
            Live.phase = "model"
            Live.percent = 0
            Models.download(this, model, { p -> Live.percent = p }, { cancelled.get() })
            if (cancelled.get()) return
        }
        val asset = Models.open(this, model)
            ?: error(getString(R.string.model_missing))

        val language = settings.language
        // A non-blank forced language skips detection entirely.
        var detected: String? = r.forced.ifBlank { null }

        val src = Uri.fromFile(Recordings.audio(this, r))
        // Kept at least 1 so the progress division below never divides by zero.
        val totalMs = r.durationMs.coerceAtLeast(1L)

        val segments = ArrayList<Segment>()
        var stopped = false

        // Both the asset and the session are closed by use, even on the early returns inside.
        asset.use { asset ->
            WhisperSession(asset.path, Vad.modelPath(this), Voices.load(this)).use { session ->
                // Without a forced language, sample the recording to detect one first.
                if (detected == null) {
                    Live.phase = "language"
                    Live.percent = 0
                    val heard = hear(session, src, totalMs)
                    if (cancelled.get()) return
                    Log.i(TAG, "language heard: ${heard?.language} ${heard?.probs?.entries?.sortedByDescending { it.value }?.take(3)} over ${heard?.passages} passages; setting '$language'")
                    // With a blank setting the heard language is used as is. Otherwise
                    // Language.suggest chooses, falling back to the setting when it returns null.
                    detected = if (language.isBlank()) heard?.language
                               else Language.suggest(language, heard) ?: language
                    detected?.let {
                        getSystemService(NotificationManager::class.java)
                            .notify(ID, notification(languageLine(this, it, language)))
                    }
                }

                Live.phase = "transcribe"
                Live.percent = 0
                Decode16k.chunks(this, src, CHUNK_SECONDS) { pcm, offset ->
                    if (cancelled.get()) {
                        stopped = true
                        return@chunks false
                    }
                    // At 16 kHz there are 16 samples per millisecond, so a full piece of 4,800,000
                    // samples lasts 300,000 ms.
                    val pieceMs = pcm.size / 16L
                    // The first piece gets a style prompt; every piece after it is seeded
                    // with the last words transcribed so far.
                    val seed = if (segments.isEmpty()) Prompts.style(detected)
                               else Prompts.forPiece(detected, segments.takeLast(12).joinToString(" ") { it.text })
                    // Progress spans the whole recording. For example, offset 300,000, piece
                    // 300,000, p 50 and total 900,000 give 450,000 / 900,000, which is 50. The
                    // value is capped at 99 until the transcript is written. A null result is
                    // treated like a stop.
                    val pieceSegments = session.run(pcm, detected, seed) { p ->
                        Live.percent = (((offset + pieceMs * p / 100.0) / totalMs) * 100)
                            .toInt().coerceIn(0, 99)
                    } ?: run {
                        stopped = true
                        return@chunks false
                    }
                    // Without a forced or detectable language the model names its own.
                    detected = detected ?: session.language().ifBlank { null }
                    // Segment times are shifted by the piece offset so they count from the start
                    // of the recording.
                    pieceSegments.forEach { s ->
                        segments.add(s.copy(startMs = s.startMs + offset, endMs = s.endMs + offset))
                    }
                    // Returning true asks the decoder for the next piece; false ends decoding.
                    true
                }
            }
        }
        // A stopped run writes no transcript and leaves the recording's status as it was.
        if (stopped) return

        val transcript = Recordings.transcriptFile(this, r)
        transcript.writeText(Paragraphs.build(segments, getString(R.string.no_speech)))

        Recordings.update(this, r.id) {
            it.copy(
                transcript = "done",
                language = detected ?: "",
                setting = r.forced.ifBlank { settings.language },
            )
        }
    }

    private fun hear(
        session: WhisperSession,
        src: Uri,
        totalMs: Long,
    ): Language.Heard? {
        // Sized in 16 kHz samples for the whole recording, that is 16 per millisecond of duration.
        val passages = Passages(totalMs * 16)
        Decode16k.chunks(this, src, CHUNK_SECONDS) { pcm, _ ->
            if (cancelled.get()) return@chunks false
            passages.add(pcm)
            // Reading the audio counts for the first half of the progress.
            Live.percent = passages.percent() / 2
            // Decoding stops as soon as the passages report they are complete.
            !passages.complete()
        }
        if (cancelled.get()) return null
        // Detection fills the second half of the bar, so p = 40 shows as 70.
        return Language.detect(session, passages.total, passages::read) { p ->
            Live.percent = p / 2 + 50
        }
    }

    override fun onDestroy() {
        // The flag is set before the scope is cancelled so that blocking loops which poll it also
        // stop.
        cancelled.set(true)
        scope.cancel()
        synchronized(this) { wake?.takeIf { it.isHeld }?.release() }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Backed by Compose state so any UI reading these properties recomposes when the worker
     * changes them.
     */
    object Live {
        var id: String? by mutableState<String?>(null)
        var phase: String by mutableState("")
        var percent: Int by mutableState(0)

        /**
         * Wraps one MutableState in a property delegate so each property reads and writes its
         * value.
         */
        private fun <T> mutableState(v: T): ReadWriteProperty<Any?, T> =
            mutableStateOf(v).let { s ->
                object : ReadWriteProperty<Any?, T> {
                    override fun getValue(thisRef: Any?, property: KProperty<*>): T = s.value

                    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
                        s.value = value
                    }
                }
            }
    }

    companion object {
        private const val TAG = "ReadersPhoneTranscribe"
        private const val CHANNEL = "transcribing"
        private const val ID = 4201
        private const val CHUNK_SECONDS = 300

        val downloading: MutableStateFlow<Int> get() = Models.downloading

        /**
         * Does nothing when no recording is pending. runCatching swallows any exception thrown
         * when the system refuses to start the service.
         */
        fun kick(context: Context) {
            if (Recordings.pending(context).isEmpty()) return
            runCatching {
                context.startForegroundService(Intent(context, TranscribeService::class.java))
            }
        }
    }
}
