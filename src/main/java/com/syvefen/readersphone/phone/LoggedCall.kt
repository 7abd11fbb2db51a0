/*
 * Holds one call-log row for display; listed is false unless a caller sets it.
 */
package com.syvefen.readersphone.phone

data class LoggedCall(
    val id: Long,
    val number: String,
    val name: String,
    val photo: String,
    val type: Int,
    val time: Long,
    val listed: Boolean = false
)
