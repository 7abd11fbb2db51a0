/*
 * Builds the slide-to-erase callback for one logged call; its result tells the caller whether
 * erasing started right away (true) or did not (false).
 */
package com.syvefen.readersphone.phone

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

internal fun EraseCallAction(
    context: Context,
    call: LoggedCall,
    askErase: ManagedActivityResultLauncher<String, Boolean>,
    erased: SnapshotStateList<Long>,
    scope: CoroutineScope,
    calls: State<List<LoggedCall>>,
    toErase: MutableState<LoggedCall?>,
): () -> Boolean = {
    if (CallLogRepo.canErase(context)) {
        // erase gets scope and the live calls list, so its work may still be running when true is
        // returned.
        erase(erased, scope, calls, context, call)
        true
    } else {
        // As the default dialer, remember the call and ask for permission to erase it.
        if (Calls.isDefault(context)) {
            toErase.value = call
            askErase.launch(Manifest.permission.WRITE_CALL_LOG)
        }
        // Also false when this app is not the default dialer; in that case no permission is asked
        // and toErase is left unchanged.
        false
    }
}
