/*
 * The app's screens and the stack that MainActivity draws the top of. The stack is Compose state,
 * so a push or pop redraws the activity's content. The phone screen is its root and stays.
 */
package com.syvefen.readersphone.ui

import androidx.compose.runtime.mutableStateListOf

/** The screens MainActivity can show. */
sealed interface Screen {
    data object Phone : Screen
    data object Settings : Screen
    data object Recordings : Screen
    data class Recording(val id: String) : Screen
}

/** A back stack of [Screen]s over the phone screen. */
class Nav {
    val stack = mutableStateListOf<Screen>(Screen.Phone)
    val current: Screen get() = stack.last()

    fun push(screen: Screen) { stack.add(screen) }

    /** Leaves the root in place. */
    fun pop() { if (stack.size > 1) stack.removeAt(stack.lastIndex) }
}
