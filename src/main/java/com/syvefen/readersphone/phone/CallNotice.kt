/*
 * The words that name the other side of a call, shared by the call screen.
 */
package com.syvefen.readersphone.phone

import android.content.Context
import com.syvefen.readersphone.R

object CallNotice {
    /** The caller's name, else the number as a phone book writes it, else "hidden". */
    fun whoText(context: Context, view: CallView): String =
        view.name.ifBlank { Calls.pretty(view.number) }.ifBlank { context.getString(R.string.call_hidden) }
}
