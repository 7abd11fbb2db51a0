/*
 * Captures context and shown once, then passes every LoggedCall it receives on to show.
 */
package com.syvefen.readersphone.phone

import android.content.Context
import androidx.compose.runtime.MutableState

internal fun ShowLoggedCall(
    context: Context,
    shown: MutableState<Shown?>,
): (LoggedCall) -> Unit = {
    show(context, shown, it)
}
