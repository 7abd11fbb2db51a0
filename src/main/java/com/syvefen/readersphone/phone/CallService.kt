/*
 * The app's InCallService, which the system binds while there are calls once this app is the
 * default dialler. It reports each call to Calls, watches it for state and details changes, and
 * hands the refreshed list to the call recorder after every change. A new call puts up the call
 * screen; a call that rang and ended unanswered raises the missed-call notice.
 */
package com.syvefen.readersphone.phone

import android.content.Intent
import android.os.IBinder
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.DisconnectCause
import android.telecom.InCallService
import com.syvefen.readersphone.record.CallRecorder

/** Joins the telecom service to [Calls]. */
class CallService : InCallService() {

    // A state or details change rebuilds every view.
    private val watch = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) = changed()
        override fun onDetailsChanged(call: Call, details: Call.Details) = changed()
    }

    private fun changed() {
        Calls.refresh(this)
        sync()
    }

    private fun sync() = CallRecorder.sync(this, Calls.calls.value)

    override fun onBind(intent: Intent?): IBinder? {
        Calls.service = this
        return super.onBind(intent)
    }

    override fun onCallAdded(call: Call) {
        call.registerCallback(watch)
        Calls.added(this, call)
        sync()
        Calls.openScreen(this)
    }

    override fun onCallRemoved(call: Call) {
        call.unregisterCallback(watch)
        // The view is taken before the call leaves the list, for the notice's number and name.
        val view = Calls.calls.value.firstOrNull { it.call == call }
        Calls.removed(this, call)
        sync()
        // The platform marks an incoming call that was never answered as MISSED.
        if (view != null && call.details.disconnectCause?.code == DisconnectCause.MISSED) {
            MissedNotice.show(this, view.number, view.name)
        }
    }

    @Suppress("OVERRIDE_DEPRECATION") // still how the platform reports the route
    override fun onCallAudioStateChanged(audioState: CallAudioState?) = Calls.audioChanged(audioState)

    override fun onUnbind(intent: Intent?): Boolean {
        Calls.service = null
        Calls.cleared()
        sync()
        return super.onUnbind(intent)
    }
}
