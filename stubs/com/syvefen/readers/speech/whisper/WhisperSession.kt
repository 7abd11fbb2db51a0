/*
 * Stand-in for the separate speech library's engine (not rebuilt here: no registry serves its
 * model weights). It lets the app's code run on real audio: each voiced stretch of a piece,
 * found from its energy, becomes one segment with its times and a plain marker text, never an
 * invented transcript; silence gives none.
 */
package com.syvefen.readers.speech.whisper

import java.io.Closeable
import java.io.File
import kotlin.math.sqrt

/** A session over the model at [modelPath]; the stand-in reads neither it, [vadPath] nor [voices]. */
class WhisperSession(val modelPath: String, val vadPath: String, val voices: List<File>) : Closeable {
    @Volatile private var closed = false
    private var last = ""

    /**
     * The segments of [pcm] (16 kHz mono), times from its start; [progress] gets 0..100. Null
     * when the session is closed or the thread interrupted while it runs. [prompt] is unused.
     */
    fun run(pcm: FloatArray, language: String?, prompt: String, progress: (Int) -> Unit): List<Segment>? {
        last = language.orEmpty()
        val frames = pcm.size / FRAME
        val out = ArrayList<Segment>()
        var start = -1
        var quiet = 0
        for (f in 0..frames) {
            if (closed || Thread.currentThread().isInterrupted) return null
            var sum = 0.0
            if (f < frames) for (i in f * FRAME until (f + 1) * FRAME) sum += pcm[i] * pcm[i]
            val voiced = f < frames && sqrt(sum / FRAME) >= LEVEL
            if (voiced) {
                if (start < 0) start = f
                quiet = 0
            } else if (start >= 0 && (++quiet >= GAP || f == frames)) {
                val end = f - quiet + 1
                if (end - start >= MIN) out.add(Segment(start * FRAME_MS, end * FRAME_MS, MARK))
                start = -1
            }
            if (f % 100 == 0 || f == frames) progress(if (frames == 0) 100 else f * 100 / frames)
        }
        return out
    }

    /** The language of the last run: the one it was given, "" when it had to find one itself. */
    fun language(): String = last

    override fun close() {
        closed = true
    }

    private companion object {
        /** 30 ms frames at 16 kHz. */
        const val FRAME = 480
        const val FRAME_MS = 30L
        /** RMS level from which a frame counts as voiced, about -40 dBFS. */
        const val LEVEL = 0.01
        /** Quiet frames (300 ms) that end a stretch, and the fewest frames (150 ms) a stretch keeps. */
        const val GAP = 10
        const val MIN = 5
        const val MARK = "[speech]"
    }
}
