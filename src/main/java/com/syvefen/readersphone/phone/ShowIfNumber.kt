/*
 * Wraps onShow, so a number that is empty or only whitespace makes the lambda do nothing.
 */
package com.syvefen.readersphone.phone

internal fun ShowIfNumber(
    call: LoggedCall,
    onShow: (LoggedCall) -> Unit,
): () -> Unit = {
    // Calls without a number are not shown.
    if (call.number.isNotBlank()) onShow(call)
}
