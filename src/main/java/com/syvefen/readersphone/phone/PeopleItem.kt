/*
 * Builds the lazy-list row for one person: the index picks a Person from items and must lie within
 * it, an erase action is made and remembered, and both go to SlideToErase together with slide
 * content that reports taps through onShow.
 */
package com.syvefen.readersphone.phone

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope

internal fun PeopleItem(
    items: List<Person>,
    context: Context,
    scope: CoroutineScope,
    askErase: ManagedActivityResultLauncher<String, Boolean>,
    erased: SnapshotStateList<Long>,
    erasures: MutableIntState,
    toErase: MutableState<LoggedCall?>,
    onShow: (LoggedCall) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val person: Person = items[index]
    val action: () -> Boolean = remember(context, scope, person, askErase) {
        // Only context, scope, person and askErase are remember keys, so erased, erasures and
        // toErase stay as first captured until one of those keys changes.
        PeopleEraseAction(
            context,
            person,
            askErase,
            erased,
            scope,
            erasures,
            toErase
        )
    }
    SlideToErase(
        action,
        PeopleSlideContent(person, onShow)
    )
}
