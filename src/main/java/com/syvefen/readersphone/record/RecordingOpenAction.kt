/*
 * Wraps a recording and a callback into a no-argument action that opens that recording.
 */
package com.syvefen.readersphone.record

private class RecordingOpenAction(
    private val onOpen: (Recording) -> Unit,
    private val recording: Recording,
) : () -> Unit {
    override fun invoke() { onOpen(recording) }
}
