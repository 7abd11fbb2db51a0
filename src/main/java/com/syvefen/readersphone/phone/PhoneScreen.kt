/*
 * The phone screen, drawn by MainActivity as its root and by DialActivity for a tel: number. The
 * top line holds the typed number; below it either the keypad or one list of the recorded-calls
 * row, favourites, recent calls and everyone, and at the bottom the keypad toggle, erase-a-digit
 * and call buttons. Recent calls are read from the call log and people from the contacts provider
 * on the IO dispatcher, again after every permission answer and every erasure of a person's calls.
 * A recent call is one row per call when oneByOne, or one row per person (their calls grouped by
 * number) otherwise; sliding a row erases it, tapping it shows its details (Shown) with call back
 * and add to / edit contact. Calls go out through call, which asks for the permissions first and
 * lets the call go out once they are granted. MissedNotice.showCalls brings the recent calls up
 * and marks the notice seen.
 */
package com.syvefen.readersphone.phone

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CallLog
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.syvefen.readersphone.App
import com.syvefen.readersphone.R
import com.syvefen.readersphone.record.CallRecorder
import com.syvefen.readersphone.ui.LocalColors
import com.syvefen.readersphone.ui.LocalTypo
import com.syvefen.readersphone.ui.Page
import com.syvefen.readersphone.ui.ScreenTitle
import com.syvefen.readersphone.ui.Small
import com.syvefen.readersphone.ui.T
import com.syvefen.readersphone.ui.TextRow
import com.syvefen.readersphone.ui.noRippleClickable
import com.syvefen.readersphone.ui.rowPadH
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.roundToInt

/** Asked for together before a call: to call, and to read the calls and contacts listed. */
private val NEEDED = arrayOf(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS)

/** The call whose details are on screen, and the id of the contact holding its number, if any. */
data class Shown(val call: LoggedCall, val contactId: Long?)

/** The recent calls from one number, newest first. */
data class Person(val number: String, val calls: List<LoggedCall>)

/**
 * [askRole] asks once for the dialler role; [showDialPad] opens on the keypad; [number] is typed
 * in already; [onDismiss], when given, closes the screen from its back arrow; [oneByOne] lists
 * each recent call on its own rather than per person. [lastNumber], [version], [hearClock] and
 * [pickAccount] are accepted and not used.
 */
@Composable
fun PhoneScreen(
    askRole: Boolean = false,
    lastNumber: String = "",
    version: String? = null,
    oneByOne: Boolean = true,
    onSettings: (() -> Unit)? = null,
    onRecordings: () -> Unit = {},
    hearClock: Boolean = false,
    showDialPad: Boolean = true,
    number: String = "",
    onDismiss: (() -> Unit)? = null,
    pickAccount: Boolean = false,
) {
    val context = LocalContext.current
    val typo = LocalTypo.current
    val scope = rememberCoroutineScope()
    val settings by (context.applicationContext as App).prefs.settings.collectAsState()
    val recorded = CallRecorder.rememberRecordedCount(settings, CallRecorder.supported)

    var typed by remember { mutableStateOf(number) }
    var keypad by remember { mutableStateOf(showDialPad) }
    val shown = remember { mutableStateOf<Shown?>(null) }
    val calls = remember { mutableStateOf(emptyList<LoggedCall>()) }
    var contacts by remember { mutableStateOf(emptyList<Contact>()) }
    // Ids hidden at once when erased, before the call log is read again.
    val erased = remember { mutableStateListOf<Long>() }
    val erasures = remember { mutableIntStateOf(0) }
    val toErase = remember { mutableStateOf<LoggedCall?>(null) }
    val askedToCall = remember { mutableStateOf(false) }
    // Bumped to read the providers again, and to see whether the app is the dialler now.
    var reads by remember { mutableIntStateOf(0) }
    val list = rememberLazyListState()

    val askPermissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        // The call asked for goes out once calling is allowed.
        if (askedToCall.value && granted[Manifest.permission.CALL_PHONE] == true) Calls.place(context, typed)
        askedToCall.value = false
        reads++
    }
    val askErase = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val call = toErase.value
        toErase.value = null
        // A person's slide erases all their calls, a call's slide that call alone.
        if (granted && call != null) calls.value.filter { it.id == call.id || (!oneByOne && it.number == call.number) }
            .forEach { erase(erased, scope, calls, context, it) }
    }
    val askRoleNow = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { reads++ }
    val makeDefault = {
        // The role needs DialActivity on before it can be granted.
        Calls.enableDialing(context)
        Calls.roleRequest(context)?.let { runCatching { askRoleNow.launch(it) } }
        Unit
    }
    LaunchedEffect(askRole) { if (askRole) makeDefault() }
    LaunchedEffect(reads, erasures.intValue) {
        val read = withContext(Dispatchers.IO) { CallLogRepo.recent(context) to CallLogRepo.contacts(context) }
        calls.value = read.first
        contacts = read.second
    }

    val callRequest = remember(context, askPermissions) { CallRequest(context, askPermissions, askedToCall) }
    val onCall: (String) -> Unit = { typed = it; callRequest(it) }
    val onShow = remember(context) { ShowLoggedCall(context, shown) }
    val recent = calls.value.filter { it.id !in erased }
    val people = remember(recent) { recent.groupBy { it.number }.map { (n, c) -> Person(n, c) } }
    val favourites = contacts.filter { it.starred }
    val isDefault = remember(reads) { Calls.isDefault(context) }
    val canRead = remember(reads) { NEEDED.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED } }

    // Opening from the missed-call notice: the list with the recent calls, the notice seen.
    val showCalls by MissedNotice.showCalls.collectAsState()
    LaunchedEffect(showCalls) {
        if (!showCalls) return@LaunchedEffect
        keypad = false
        shown.value = null
        withContext(Dispatchers.IO) { markMissedNoticeSeen(context) }
        reads++
        MissedNotice.showCalls.value = false
        // The recents heading follows the rows above it and the favourites.
        val above = listOf(!isDefault, !canRead, recorded != null).count { it }
        list.scrollToItem(above + if (favourites.isEmpty()) 0 else favourites.size + 1)
    }

    Page {
        val details = shown.value
        if (details != null) {
            BackHandler { shown.value = null }
            Details(details, onCall) { shown.value = null }
        } else Column(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars).padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                if (onDismiss != null) T("\u2190", Modifier.noRippleClickable(onDismiss).padding(end = 12.dp), fontSize = typo.header)
                T(typed.ifEmpty { " " }, Modifier.weight(1f), fontSize = typo.header, maxLines = 1)
                if (onSettings != null) T(stringResource(R.string.settings_title), Modifier.noRippleClickable(onSettings), fontSize = typo.nav, maxLines = 1)
            }
            if (keypad) Keypad(Modifier.weight(1f).fillMaxWidth()) { typed += it }
            else LazyColumn(Modifier.weight(1f).fillMaxWidth(), list) {
                if (!isDefault) item { TextRow(stringResource(R.string.phone_make_default), accent = true, onClick = makeDefault) }
                if (!canRead) item { TextRow(stringResource(R.string.phone_allow), accent = true) { askPermissions.launch(NEEDED) } }
                if (recorded != null) item(content = RecordingsItem(recorded, onRecordings))
                if (favourites.isNotEmpty()) {
                    item(content = favouritesHeading)
                    items(favourites) { ContactRow(it, onCall) }
                }
                item(content = recentsHeading)
                if (recent.isEmpty()) item { Small(stringResource(R.string.recent_none), Modifier.padding(horizontal = rowPadH)) }
                else if (oneByOne) items(recent, key = { it.id }) { call ->
                    val action = remember(context, scope, call, askErase) {
                        EraseCallAction(context, call, askErase, erased, scope, calls, toErase)
                    }
                    SlideToErase(action) { LogRow(call, ShowIfNumber(call, onShow)) }
                }
                else items(people.size, key = { people[it].number }, contentType = PeopleContentType,
                    itemContent = PeopleItem(people, context, scope, askErase, erased, erasures, toErase, onShow))
                item(content = everyoneHeading)
                if (contacts.isEmpty()) item { Small(stringResource(R.string.phone_no_contacts), Modifier.padding(horizontal = rowPadH)) }
                else items(contacts) { ContactRow(it, onCall) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                StateButton(stringResource(R.string.phone_keypad), null, keypad, Modifier.weight(1f), height = 64.dp) { keypad = !keypad }
                if (typed.isNotEmpty()) BigButton(stringResource(R.string.phone_erase), CallRed, Modifier.weight(1f), height = 64.dp) { typed = typed.dropLast(1) }
                BigButton(stringResource(R.string.phone_call), CallGreen, Modifier.weight(1f), height = 64.dp) { onCall(typed) }
            }
        }
    }
}

/** A section heading of the phone screen's list. */
@Composable
internal fun Heading(@StringRes text: Int) =
    T(stringResource(text), Modifier.padding(start = rowPadH, end = rowPadH, top = 18.dp, bottom = 4.dp),
        fontSize = LocalTypo.current.nav, color = LocalColors.current.accent, maxLines = 1)

/** Shows [call]'s details, with the contact that holds its number looked up. */
internal fun show(context: Context, shown: MutableState<Shown?>, call: LoggedCall) {
    shown.value = Shown(call, CallLogRepo.contactId(context, call.number))
}

/**
 * Hides [call] at once and erases it from the call log; it comes back if the erasure fails.
 * [calls], the listed calls its callers hand on, is not needed for that.
 */
internal fun erase(
    erased: SnapshotStateList<Long>,
    scope: CoroutineScope,
    calls: State<List<LoggedCall>>,
    context: Context,
    call: LoggedCall,
) {
    erased += call.id
    scope.launch {
        if (!withContext(Dispatchers.IO) { CallLogRepo.erase(context, call.id) }) erased -= call.id
    }
}

/**
 * Places a call to [number] when CALL_PHONE is granted; otherwise asks for it (with reading the
 * calls and contacts) and sets [askedToCall], so the call goes out once granted.
 */
internal fun call(
    context: Context,
    askPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    askedToCall: MutableState<Boolean>,
    number: String,
) {
    if (number.isBlank()) return
    if (Calls.canCall(context)) Calls.place(context, number)
    else {
        askedToCall.value = true
        askPermissions.launch(NEEDED)
    }
}

/**
 * The slide-to-erase callback for all of [person]'s calls, as EraseCallAction is for one: true
 * when erasing started, false when it did not (the permission is asked as the default dialler).
 */
internal fun PeopleEraseAction(
    context: Context,
    person: Person,
    askErase: ManagedActivityResultLauncher<String, Boolean>,
    erased: SnapshotStateList<Long>,
    scope: CoroutineScope,
    erasures: MutableIntState,
    toErase: MutableState<LoggedCall?>,
): () -> Boolean = {
    if (CallLogRepo.canErase(context)) {
        erased += person.calls.map { it.id }
        scope.launch {
            val failed = withContext(Dispatchers.IO) { person.calls.filterNot { CallLogRepo.erase(context, it.id) } }
            // A call that could not be erased shows again; the list is read again.
            erased -= failed.map { it.id }.toSet()
            erasures.intValue++
        }
        true
    } else {
        if (Calls.isDefault(context)) {
            toErase.value = person.calls.first()
            askErase.launch(Manifest.permission.WRITE_CALL_LOG)
        }
        false
    }
}

/** One person's row: who, how many calls and when the latest was; a tap shows the latest. */
internal fun PeopleSlideContent(person: Person, onShow: (LoggedCall) -> Unit): @Composable () -> Unit = {
    val latest = person.calls.first()
    val name = person.calls.firstOrNull { it.name.isNotBlank() }?.name.orEmpty()
    TextRow(
        who(latest.copy(name = name)),
        subtitle = stringResource(R.string.person_calls, person.calls.size) + " \u00b7 " + CallLogRepo.whenText(LocalContext.current, latest.time),
        onClick = ShowIfNumber(latest, onShow),
    )
}

/** A row that erases itself when slid a third of its width and [onErase] says it started. */
@Composable
internal fun SlideToErase(onErase: () -> Boolean, content: @Composable () -> Unit) {
    var width by remember { mutableIntStateOf(1) }
    var offset by remember { mutableFloatStateOf(0f) }
    Box(
        Modifier.fillMaxWidth().onSizeChanged { width = it.width }
            .draggable(rememberDraggableState { offset += it }, Orientation.Horizontal,
                onDragStopped = { if (abs(offset) < width / 3f || !onErase()) offset = 0f })
            .offset { IntOffset(offset.roundToInt(), 0) },
    ) { content() }
}

@Composable
private fun who(call: LoggedCall): String =
    call.name.ifBlank { Calls.pretty(call.number) }.ifBlank { stringResource(R.string.call_hidden) }

@Composable
private fun LogRow(call: LoggedCall, onClick: () -> Unit) =
    TextRow(who(call), subtitle = kind(call.type) + " \u00b7 " + CallLogRepo.whenText(LocalContext.current, call.time), onClick = onClick)

@Composable
private fun ContactRow(contact: Contact, onCall: (String) -> Unit) =
    TextRow(contact.name.ifBlank { Calls.pretty(contact.number) }, subtitle = Calls.pretty(contact.number)) { onCall(contact.number) }

/** Incoming, outgoing, missed or refused, from the call log's type. */
@Composable
private fun kind(type: Int) = stringResource(
    when (type) {
        CallLog.Calls.OUTGOING_TYPE -> R.string.log_outgoing
        CallLog.Calls.MISSED_TYPE -> R.string.log_missed
        CallLog.Calls.REJECTED_TYPE, CallLog.Calls.BLOCKED_TYPE -> R.string.log_refused
        else -> R.string.log_incoming
    },
)

/** A call's details: who and when, call back, and add the number to contacts or edit the contact. */
@Composable
private fun Details(shown: Shown, onCall: (String) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val call = shown.call
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ScreenTitle(who(call), onBack)
        Column(Modifier.padding(horizontal = rowPadH), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Face(call.name, call.photo, 120.dp)
            T(Calls.pretty(call.number), fontSize = LocalTypo.current.title, maxLines = 1)
            Small(kind(call.type) + " \u00b7 " + CallLogRepo.whenText(context, call.time))
            BigButton(stringResource(R.string.phone_call), CallGreen) { onCall(call.number) }
        }
        val id = shown.contactId
        if (id != null) TextRow(stringResource(R.string.contact_edit)) { Calls.editContact(context, id) }
        else TextRow(stringResource(R.string.add_to_contacts), onClick = AddToContactsAction(context, call))
    }
}
