/*
 * Turns call into a one-argument lambda: the context, launcher and askedToCall are captured once,
 * and each string given to the lambda becomes call's last argument.
 */
package com.syvefen.readersphone.phone

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal fun CallRequest(
    context: Context,
    askPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    askedToCall: MutableState<Boolean>,
): (String) -> Unit = {
    call(context, askPermissions, askedToCall, it)
}
