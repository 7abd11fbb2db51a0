/*
 * Holds one recording's caller number and name, direction, start time, duration, transcript and
 * language, serializable with kotlinx.serialization.
 */
package com.syvefen.readersphone.record

import kotlinx.serialization.Serializable

/**
 * Only id and startedAt lack defaults, so decoding fails without them.
 */
@Serializable
data class Recording(
    val id: String,
    val number: String = "",
    val name: String = "",
    val incoming: Boolean = false,
    val startedAt: Long,
    val durationMs: Long = 0,
    val silent: Boolean = false,
    val transcript: String = "",
    val language: String = "",
    val setting: String? = null,
    val forced: String = ""
) {
    // A blank name falls back to the number, so name "  " with number "555" gives "555".
    val who: String get() = name.ifBlank { number }
}
