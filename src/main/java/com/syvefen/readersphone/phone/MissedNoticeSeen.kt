/*
 * A suspending pass-through to MissedNotice.seen, so it must run in a coroutine.
 */
package com.syvefen.readersphone.phone

import android.content.Context

/** Marks the missed-call notice as seen. */
internal suspend fun markMissedNoticeSeen(context: Context) {
    MissedNotice.seen(context)
}
