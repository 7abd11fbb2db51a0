/*
 * A key function that returns null for every item, whatever it is given.
 */
package com.syvefen.readersphone.record

class RecordingNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
