/*
 * Keeps the phone's call state in one shared object and offers the actions the call screen takes.
 * The call service reports in through added, removed, cleared and audioChanged. Each report
 * rebuilds the whole CallView list from the live Call objects and publishes it on a StateFlow; the
 * audio route goes out on a second flow. Caller lookups are cached per number until the last call
 * ends. Placing a call tries a chain of routes, from placing it directly down to any app that can
 * dial, and stops at the first one that starts.
 */
package com.syvefen.readersphone.phone

import android.app.role.RoleManager
import android.content.ComponentName
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// Call state, as the telecom service reports it in android.telecom.Call objects.
//
// The UI observes `calls`. The call screen calls the (stateless) verbs below directly. The
// service calls [added] / [removed] / [audioChanged].

object Calls {
    /** The live service, or null between calls. */
    internal var service: CallService? = null

    /** Our screens currently on the glass. */
    @Volatile var screensShown = 0
    /**
     * True while at least one screen has counted itself into screensShown.
     */
    val screenVisible: Boolean get() = screensShown > 0

    // The calls the service has reported, in the order they were added.
    private val live = mutableListOf<Call>()

    /**
     * Only this object writes the list, through refresh and cleared; observers get the read-only
     * view below.
     */
    private val _calls = MutableStateFlow<List<CallView>>(emptyList())
    /** Every call we can see, ringing or live. Empty when the phone is idle. */
    val calls: StateFlow<List<CallView>> = _calls

    /**
     * Set by audioChanged and reset to null by cleared.
     */
    private val _audio = MutableStateFlow<CallAudioState?>(null)
    /** The audio route as the system reports it. Null between calls. */
    val audio: StateFlow<CallAudioState?> = _audio

    // Contact lookups by number, null when nothing was found. Cleared once the last call ends.
    private val callers = HashMap<String, Caller?>()

    // ---- the service reports in --------------------------------------------

    internal fun added(context: Context, call: Call) {
        live += call
        // Rebuilds the view of every live call, not just the new one, so names and states are all
        // read again.
        refresh(context)
    }

    internal fun removed(context: Context, call: Call) {
        live.remove(call)
        refresh(context)
        // The cache is cleared after refresh, so the views of any remaining calls still hit it,
        // and a held call keeps its lookup while another call ends.
        if (live.isEmpty()) callers.clear()
    }

    /**
     * Sets both flows directly instead of going through refresh, so observers see an empty list
     * and a null route at once.
     */
    internal fun cleared() {
        live.clear()
        callers.clear()
        _calls.value = emptyList()
        _audio.value = null
    }

    /**
     * Safe to call whenever a call's details change; each view is derived afresh from
     * call.details.
     */
    internal fun refresh(context: Context) {
        _calls.value = live.map { call -> view(context, call) }
    }

    internal fun audioChanged(state: CallAudioState?) { _audio.value = state }

    /**
     * On API 31 and up the state is read from the details; below that, from the deprecated
     * Call.state.
     */
    private fun stateOf(call: Call): Int =
        if (Build.VERSION.SDK_INT >= 31) call.details.state else @Suppress("DEPRECATION") call.state

    private fun view(context: Context, call: Call): CallView {
        val d = call.details
        // For a tel: handle the scheme-specific part is the number itself, so tel:5551234 gives
        // "5551234"; no handle gives an empty string.
        val raw = d.handle?.schemeSpecificPart.orEmpty()
        // A blank handle, or one the carrier does not allow us to show, counts as withheld.
        val screened = raw.isBlank() || d.handlePresentation != TelecomManager.PRESENTATION_ALLOWED
        // A screened call never consults contacts, so it gets no photo, and its number in the view
        // is empty.
        val caller = if (screened) null else caller(context, raw)
        // Name, in order: the contact's name; the name the platform reports; then what the
        // local directory knows about the number.
        var name = caller?.name?.takeIf { it.isNotBlank() }
            ?: if (Build.VERSION.SDK_INT >= 30)
                // Below API 30 the platform name is not read, so this step yields an empty string.
                d.contactDisplayName?.toString()?.trim().orEmpty() else ""
        var isName = false
        var place = ""
        // isName and place are set only when the name comes from Directory; a contact or platform
        // name leaves isName false and place empty.
        if (name.isBlank() && !screened) {
            val known = Directory.known(context, raw)
            if (known != null) {
                if (known.name.isNotBlank()) { name = known.name; place = known.place; isName = true }
            } else Directory.find(context, raw)
        }
        // Accounts are read only while the call waits for a SIM choice, from the intent extra
        // under that key; in any other state, or when the extra is missing, the list is empty.
        val accounts = if (stateOf(call) == Call.STATE_SELECT_PHONE_ACCOUNT)
            d.intentExtras?.getParcelableArrayList<PhoneAccountHandle>(
                "selectPhoneAccountAccounts"
            ) ?: emptyList()
        else emptyList()
        // connectedAt is 0 until the call has a positive connect time; busy is true only when the
        // disconnect cause code is BUSY.
        return CallView(
            call = call,
            state = stateOf(call),
            number = if (screened) "" else raw,
            name = name,
            photo = caller?.photo.orEmpty(),
            listed = isName,
            place = place,
            hidden = screened,
            connectedAt = d.connectTimeMillis.takeIf { it > 0 } ?: 0L,
            busy = d.disconnectCause?.code == DisconnectCause.BUSY,
            accounts = accounts,
        )
    }

    // The call the screen is about: a ring beats anything else, then a call waiting for a SIM
    // choice, then one being placed, then the live one, then a held one, then one ending.
    fun main(list: List<CallView> = calls.value): CallView? =
        list.getOrNull(mainIndex(list.map { it.state }))

    /** [states] rolled up to one verdict: the index of the call the screen is about, or -1. */
    fun mainIndex(states: List<Int>): Int {
        // A lower position in this list means a higher priority; a state not listed ranks after
        // all of them, at rank.size.
        val rank = listOf(
            Call.STATE_RINGING, Call.STATE_SELECT_PHONE_ACCOUNT, Call.STATE_DIALING,
            Call.STATE_CONNECTING, Call.STATE_ACTIVE, Call.STATE_HOLDING,
            Call.STATE_DISCONNECTING, Call.STATE_DISCONNECTED,
        )
        // Example: states [ACTIVE, RINGING] rank as [4, 0], so index 1 wins. On a tie minByOrNull
        // keeps the first, so the call added earlier wins. An empty list gives -1.
        return states.indices.minByOrNull { states[it].let(rank::indexOf).let { r -> if (r < 0) rank.size else r } } ?: -1
    }

    // ---- act ----------------------------------------------------------------

    fun answer(call: Call) = call.answer(VideoProfile.STATE_AUDIO_ONLY)
    /**
     * Rejects without sending a text reply.
     */
    fun refuse(call: Call) = call.reject(false, null)
    fun hangUp(call: Call) = call.disconnect()
    fun resume(call: Call) = call.unhold()

    /**
     * false means the chosen account is used for this call only and is not saved as the default.
     */
    fun choose(call: Call, account: PhoneAccountHandle) =
        call.phoneAccountSelected(account, false)

    /** Send one DTMF digit, pressing and releasing a hair apart, as a keypad does. */
    fun key(call: Call, c: Char) {
        call.playDtmfTone(c)
        // The tone stops 160 ms later on the main looper; any failure while stopping it is
        // swallowed.
        Handler(Looper.getMainLooper()).postDelayed({ runCatching { call.stopDtmfTone() } }, 160)
    }

    fun speaker(on: Boolean) {
        // With no service, nothing happens.
        val s = service ?: return
        s.setAudioRoute(
            if (on) CallAudioState.ROUTE_SPEAKER
            else routeOffSpeaker(_audio.value?.supportedRouteMask ?: 0)
        )
    }

    fun mute(on: Boolean) { service?.setMuted(on) }
    fun route(route: Int) { service?.setAudioRoute(route) }

    /** The route that means "not the speaker", given what this phone can route to. */
    fun routeOffSpeaker(supported: Int): Int = when {
        // Bluetooth wins over a wired headset, and either wins over the earpiece fallback.
        supported and CallAudioState.ROUTE_BLUETOOTH != 0 -> CallAudioState.ROUTE_BLUETOOTH
        supported and CallAudioState.ROUTE_WIRED_HEADSET != 0 -> CallAudioState.ROUTE_WIRED_HEADSET
        else -> CallAudioState.ROUTE_WIRED_OR_EARPIECE
    }

    /** The routes worth offering, in the order a phone arranges them. */
    fun routes(supported: Int): List<Int> =
        listOf(
            CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_SPEAKER,
            CallAudioState.ROUTE_WIRED_HEADSET, CallAudioState.ROUTE_BLUETOOTH,
        ).filter { supported and it != 0 }

    // ---- the caller's name, offline ----------------------------------------

    fun caller(context: Context, number: String): Caller? {
        // The cache is tested with `in` rather than by a null read, so a failed lookup is cached
        // as null and not queried again.
        if (number !in callers) callers[number] = lookUp(context, number)
        return callers[number]
    }

    // The contact's name and photo from the contacts provider, or null when the number is
    // blank, READ_CONTACTS is not granted, nothing matches or the query fails.
    fun lookUp(context: Context, number: String): Caller? {
        // Without the permission granted the result is null, and caller caches that null for the
        // number.
        if (number.isBlank() ||
            context.checkSelfPermission(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
        ) return null
        // PhoneLookup matches the number loosely. Only the first row is used, and columns 0 and 1
        // follow the projection order: name, then photo URI.
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        val projection = arrayOf(ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI)
        return runCatching {
            context.contentResolver.query(uri, projection, null, null, null)?.use { c ->
                if (c.moveToFirst()) Caller(c.getString(0).orEmpty(), c.getString(1).orEmpty()) else null
            }
        }.getOrNull()
    }

    // ---- things a person may ask for ---------------------------------------

    fun addToContacts(context: Context, number: String) {
        // INSERT_OR_EDIT lets the contacts app either make a new contact or add the number to an
        // existing one. NEW_TASK is needed because the context may not be an activity. A failure
        // to start is ignored.
        val intent = Intent(Intent.ACTION_INSERT_OR_EDIT)
            .setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE)
            .putExtra(ContactsContract.Intents.Insert.PHONE, number)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(intent) }
    }

    fun editContact(context: Context, id: Long) {
        runCatching {
            // A contact that no longer exists gives a null lookup URI, and then nothing opens.
            val lookup = ContactsContract.Contacts.getLookupUri(
                context.contentResolver,
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id),
            ) ?: return@runCatching
            // The extra asks the contacts editor to close once the save completes, returning to
            // the caller.
            context.startActivity(
                Intent(Intent.ACTION_EDIT)
                    .setDataAndType(lookup, ContactsContract.Contacts.CONTENT_ITEM_TYPE)
                    .putExtra("finishActivityOnSaveCompleted", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    // ---- numbers, as the reader reads them ----------------------------------

    /** A number the way a phone book would write it, for this reader's country. */
    fun pretty(number: String): String = if (number.isBlank()) number else runCatching {
        // Formats for the default locale's country; a null or thrown result gives back the number
        // unchanged.
        PhoneNumberUtils.formatNumber(number, Locale.getDefault().country)
    }.getOrNull() ?: number

    // ---- the default dialler ------------------------------------------------

    fun defaultDialer(context: Context): String? = runCatching {
        // Null when there is no TelecomManager or the read throws.
        context.getSystemService(TelecomManager::class.java)?.defaultDialerPackage
    }.getOrNull()

    fun isDefault(context: Context): Boolean = defaultDialer(context) == context.packageName

    // Asks the platform: TelephonyManager on 29 and up, then PhoneNumberUtils. Failures count
    // as not an emergency number.
    fun isEmergency(context: Context, number: String): Boolean {
        // The number is trimmed first, and a blank number is never an emergency.
        val n = number.trim()
        if (n.isEmpty()) return false
        val known = if (Build.VERSION.SDK_INT >= 29) runCatching {
            context.getSystemService(TelephonyManager::class.java)?.isEmergencyNumber(n) ?: false
        }.getOrDefault(false) else false
        if (known) return true
        return runCatching {
            @Suppress("DEPRECATION") PhoneNumberUtils.isEmergencyNumber(n)
        }.getOrDefault(false)
    }

    /**
     * Turns on DialActivity as a component; DONT_KILL_APP keeps the running process alive through
     * the change.
     */
    fun enableDialing(context: Context) {
        context.packageManager.setComponentEnabledSetting(
            ComponentName(context, DialActivity::class.java),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP,
        )
    }

    /**
     * The consent intent for becoming the default dialler, or null when this phone can't say
     * yes to it: RoleManager on 29 and up, the older change-default-dialer screen below.
     */
    fun roleRequest(context: Context): Intent? =
        if (Build.VERSION.SDK_INT >= 29) {
            // Null when there is no RoleManager or the dialer role is not available. Below 29 an
            // intent is always returned.
            val rm = context.getSystemService(RoleManager::class.java) ?: return null
            if (!rm.isRoleAvailable(RoleManager.ROLE_DIALER)) null
            else rm.createRequestRoleIntent(RoleManager.ROLE_DIALER)
        } else Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
            .putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, context.packageName)

    // ---- the single way in to a call --------------------------------------

    /** Whether CALL_PHONE is granted, so the call can be placed directly. */
    fun canCall(context: Context): Boolean =
        context.checkSelfPermission(android.Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED

    fun place(context: Context, number: String) {
        val uri = Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null)
        // Both checks are made once, up front, and steer every step below.
        val owned = isDefault(context)
        val emergency = isEmergency(context, number)
        // Place the call ourselves when we may; an emergency number only as the default dialler.
        if (canCall(context) && (!emergency || owned)) {
            // The call starts on the earpiece; the person turns the speaker on.
            val ok = runCatching {
                // The !! throws when there is no TelecomManager; runCatching turns that into a
                // failure, so the chain goes on to the next step.
                context.getSystemService(TelecomManager::class.java)!!.placeCall(
                    uri,
                    Bundle().apply { putBoolean(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, false) },
                )
            }.isSuccess
            if (ok) return
        }
        // An emergency number falls back to the system emergency dialer.
        if (emergency) {
            // A non-default dialler with an emergency number always comes here first. If this
            // intent cannot start, the chain continues.
            val direct = Intent("com.android.phone.EmergencyDialer.DIAL", uri)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (runCatching { context.startActivity(direct) }.isSuccess) return
        }
        // As the default dialler, an ordinary call goes through our own dial screen, which asks first.
        if (owned && !emergency) {
            // Emergency numbers never take this path. The "ask" extra tells DialActivity to ask
            // before placing the call.
            val ask = Intent(context, DialActivity::class.java)
                .setData(uri)
                .putExtra(DialActivity.EXTRA_ASK, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (runCatching { context.startActivity(ask) }.isSuccess) return
        }
        // Otherwise hand the number to the default dialler, when that is another app.
        val handler = defaultDialer(context)?.takeIf { it.isNotBlank() && it != context.packageName }
        if (handler != null) {
            val direct = Intent(Intent.ACTION_DIAL, uri)
                .setPackage(handler)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (runCatching { context.startActivity(direct) }.isSuccess) return
        }
        // Last resort: any app that can dial.
        runCatching {
            // A failure here is ignored, so place may return without anything having started.
            context.startActivity(
                Intent(Intent.ACTION_DIAL, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    // ---- the call screen ---------------------------------------------------

    /** Put up our call screen. */
    fun openScreen(context: Context) =
        runCatching {
            // The trailing let discards the Result, so the function returns Unit.
            context.startActivity(Intent(context, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.let { }

    /**
     * True when any route other than the speaker exists, or when the audio state is unknown.
     * Example: a mask of SPEAKER alone gives false.
     */
    fun speakerIsAChoice(audio: CallAudioState?): Boolean =
        audio?.supportedRouteMask?.let { it and (CallAudioState.ROUTE_EARPIECE or CallAudioState.ROUTE_BLUETOOTH or CallAudioState.ROUTE_WIRED_HEADSET) != 0 } ?: true
}
