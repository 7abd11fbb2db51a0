/*
 * Gives fixed answers to caller directory lookups: find does nothing, known always returns null
 * and listedLine always returns an empty string.
 */
package com.syvefen.readersphone.phone

import android.content.Context
import androidx.compose.runtime.Composable

/**
 * Caller directory hooks; this build does no lookup.
 */
object Directory {

    data class Entry(val name: String, val place: String)

    fun find(context: Context, number: String) {}

    fun known(context: Context, number: String): Entry? = null

    @Composable
    fun listedLine(place: String): String = ""
}
