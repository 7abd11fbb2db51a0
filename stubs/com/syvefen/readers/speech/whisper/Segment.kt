/*
 * Stand-in for the separate speech library (not rebuilt here): one stretch of a transcript, its
 * times in milliseconds from the start of the audio the engine was given, and its text.
 */
package com.syvefen.readers.speech.whisper

/** One transcribed stretch; TranscribeService shifts the times by the piece's offset with copy. */
data class Segment(val startMs: Long, val endMs: Long, val text: String)
