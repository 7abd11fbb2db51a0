/*
 * What the screens know of one call, rebuilt by Calls.view from the live Call each time the
 * service reports a change, and the contact found for a number.
 */
package com.syvefen.readersphone.phone

import android.telecom.Call
import android.telecom.PhoneAccountHandle

/**
 * One call as shown: [hidden] for a withheld number, [listed] when the name came from the
 * directory (with its [place]), [connectedAt] 0 until connected, [busy] when it ended busy.
 */
data class CallView(
    val call: Call,
    val state: Int,
    val number: String,
    val name: String,
    val photo: String,
    val listed: Boolean,
    val place: String,
    val hidden: Boolean,
    val connectedAt: Long,
    val busy: Boolean,
    val accounts: List<PhoneAccountHandle>,
)

/** A contact's name and photo URI, either possibly empty. */
data class Caller(val name: String, val photo: String)
