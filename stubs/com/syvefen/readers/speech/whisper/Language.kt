/*
 * Stand-in for the separate speech library (not rebuilt here): finds a recording's language by
 * asking the engine about passages of it, and weighs what was heard against the user's setting.
 */
package com.syvefen.readers.speech.whisper

object Language {
    /** The share of the passages a heard language needs to win over the setting. */
    private const val SURE = 0.6f

    /**
     * What detection heard: the most heard [language], each language's share of the passages
     * that named one in [probs], and how many [passages] were asked.
     */
    data class Heard(val language: String, val probs: Map<String, Float>, val passages: Int)

    /**
     * Runs [session] on each of the [total] passages that [read] gives, with no language, and
     * counts the language it names; [progress] gets 0..100 as passages are done. Null when the
     * session was stopped or named no language at all.
     */
    fun detect(session: WhisperSession, total: Int, read: (Int) -> FloatArray, progress: (Int) -> Unit): Heard? {
        val counts = HashMap<String, Int>()
        for (i in 0 until total) {
            val pcm = read(i)
            if (pcm.isNotEmpty()) {
                session.run(pcm, null, "") {} ?: return null
                session.language().takeIf { it.isNotBlank() }?.let { counts[it] = (counts[it] ?: 0) + 1 }
            }
            progress((i + 1) * 100 / total)
        }
        val named = counts.values.sum().takeIf { it > 0 } ?: return null
        return Heard(counts.maxBy { it.value }.key, counts.mapValues { it.value.toFloat() / named }, total)
    }

    /**
     * The language to transcribe in when [setting] is not blank: the heard language when it took
     * at least [SURE] of the passages, else the setting. Null when nothing was heard.
     */
    fun suggest(setting: String, heard: Heard?): String? {
        heard ?: return null
        return if ((heard.probs[heard.language] ?: 0f) >= SURE) heard.language else setting
    }
}
