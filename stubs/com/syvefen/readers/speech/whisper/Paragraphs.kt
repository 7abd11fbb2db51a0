/*
 * Stand-in for the separate speech library (not rebuilt here): turns a recording's segments into
 * the transcript text that TranscribeService writes to the transcript file.
 */
package com.syvefen.readers.speech.whisper

object Paragraphs {
    /** A pause of at least this long between two segments starts a new paragraph. */
    private const val PAUSE_MS = 2000L

    /**
     * The segments' texts in time order, joined by spaces within a paragraph and by a blank line
     * at each long pause; [noSpeech] when no segment holds any text.
     */
    fun build(segments: List<Segment>, noSpeech: String): String {
        val said = segments.filter { it.text.isNotBlank() }.sortedBy { it.startMs }
        if (said.isEmpty()) return noSpeech
        val out = StringBuilder(said[0].text.trim())
        for (i in 1 until said.size) {
            out.append(if (said[i].startMs - said[i - 1].endMs >= PAUSE_MS) "\n\n" else " ")
            out.append(said[i].text.trim())
        }
        return out.toString()
    }
}
