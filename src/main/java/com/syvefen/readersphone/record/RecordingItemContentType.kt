/*
 * Turns a list index into a content type by applying the given function to the recording.
 */
package com.syvefen.readersphone.record

class RecordingItemContentType(
    private val contentType: (recording: Recording) -> Any?,
    private val items: List<Recording>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
