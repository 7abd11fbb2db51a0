/*
 * Turns a list index into a key by applying the key function to that item.
 */
package com.syvefen.readersphone.record

class RecordingItemKey(
    private val key: (recording: Recording) -> Any,
    private val items: List<Recording>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
