/*
 * Picks the passages of a recording that language detection listens to: up to five, each up to
 * 30 seconds of 16 kHz samples, spread evenly over the recording. TranscribeService.hear feeds it
 * the decoded pieces in order until it is complete, then Language.detect reads each passage.
 */
package com.syvefen.readersphone.record

/**
 * Passages over a recording of [totalSamples] 16 kHz samples, each centred in an equal part of
 * it. For example 10 minutes (9,600,000 samples) gives five 30-second passages starting at 0:45,
 * 2:45, 4:45, 6:45 and 8:45; 10 seconds gives one passage of the whole recording.
 */
class Passages(totalSamples: Long) {
    private val all = totalSamples.coerceAtLeast(1)
    private val length = minOf(LENGTH, all)

    /** How many passages there are. */
    val total = (all / LENGTH).coerceIn(1L, MAX.toLong()).toInt()
    private val starts = LongArray(total) { all / total * it + (all / total - length) / 2 }
    private val pcm = Array(total) { FloatArray(length.toInt()) }
    /** Samples added so far, which is where the next piece starts. */
    private var seen = 0L

    /** Takes the next decoded piece, keeping the samples that fall inside a passage. */
    fun add(piece: FloatArray) {
        for (i in 0 until total) {
            val from = maxOf(starts[i], seen)
            val to = minOf(starts[i] + length, seen + piece.size)
            if (from < to) piece.copyInto(pcm[i], (from - starts[i]).toInt(), (from - seen).toInt(), (to - seen).toInt())
        }
        seen += piece.size
    }

    /** How far the reading is towards the end of the last passage, 0..100. */
    fun percent(): Int = (seen * 100 / end()).coerceAtMost(100).toInt()

    /** True once the last passage has all its samples. */
    fun complete(): Boolean = seen >= end()

    /** Passage [i]'s samples, cut short when the audio ended before it did. */
    fun read(i: Int): FloatArray = pcm[i].copyOf((seen - starts[i]).coerceIn(0, length).toInt())

    private fun end() = starts[total - 1] + length

    private companion object {
        /** 30 seconds at 16 kHz. */
        const val LENGTH = 30 * 16000L
        const val MAX = 5
    }
}
