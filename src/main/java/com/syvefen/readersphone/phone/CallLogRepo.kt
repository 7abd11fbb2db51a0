/*
 * Reads what the phone screen lists from the platform's providers: recent calls from
 * CallLog.Calls as LoggedCall rows, newest first, and the contacts that have a number. Erases one
 * call-log row by its id. whenText turns a time into today / yesterday / day text for the phone
 * screen and the recorder's screens. Every read is wrapped, so a refused permission or a failing
 * provider gives an empty list rather than an error.
 */
package com.syvefen.readersphone.phone

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.text.format.DateUtils
import com.syvefen.readersphone.R

/** One number of a contact; [starred] makes it a favourite. */
data class Contact(val id: Long, val name: String, val number: String, val photo: String, val starred: Boolean)

object CallLogRepo {

    /** How many calls the screen lists. */
    private const val LIMIT = 200

    private fun granted(context: Context, permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /** Whether call-log rows may be erased (WRITE_CALL_LOG is granted). */
    fun canErase(context: Context): Boolean = granted(context, Manifest.permission.WRITE_CALL_LOG)

    /** The most recent calls, newest first; empty without READ_CALL_LOG. */
    fun recent(context: Context): List<LoggedCall> {
        if (!granted(context, Manifest.permission.READ_CALL_LOG)) return emptyList()
        val projection = arrayOf(
            CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
            CallLog.Calls.CACHED_PHOTO_URI, CallLog.Calls.TYPE, CallLog.Calls.DATE,
        )
        return runCatching {
            context.contentResolver.query(CallLog.Calls.CONTENT_URI, projection, null, null, "${CallLog.Calls.DATE} DESC")
                ?.use { c ->
                    // Columns follow the projection order.
                    val rows = ArrayList<LoggedCall>()
                    while (rows.size < LIMIT && c.moveToNext()) rows += LoggedCall(
                        id = c.getLong(0), number = c.getString(1).orEmpty(), name = c.getString(2).orEmpty(),
                        photo = c.getString(3).orEmpty(), type = c.getInt(4), time = c.getLong(5),
                    )
                    rows
                }
        }.getOrNull().orEmpty()
    }

    /** Removes one call from the call log; false when it could not be erased. */
    fun erase(context: Context, id: Long): Boolean = runCatching {
        context.contentResolver.delete(CallLog.Calls.CONTENT_URI, "${CallLog.Calls._ID} = ?", arrayOf(id.toString())) > 0
    }.getOrDefault(false)

    /** Every contact number, by name; empty without READ_CONTACTS. */
    fun contacts(context: Context): List<Contact> {
        if (!granted(context, Manifest.permission.READ_CONTACTS)) return emptyList()
        val projection = arrayOf(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_URI, Phone.STARRED)
        return runCatching {
            context.contentResolver.query(Phone.CONTENT_URI, projection, null, null, "${Phone.DISPLAY_NAME} ASC")
                ?.use { c ->
                    val rows = ArrayList<Contact>()
                    while (c.moveToNext()) {
                        val number = c.getString(2).orEmpty()
                        if (number.isNotBlank()) rows += Contact(
                            c.getLong(0), c.getString(1).orEmpty(), number, c.getString(3).orEmpty(), c.getInt(4) == 1,
                        )
                    }
                    rows
                }
        }.getOrNull().orEmpty()
    }

    /** The id of the contact that holds [number], or null when none does or it can't be read. */
    fun contactId(context: Context, number: String): Long? {
        if (number.isBlank() || !granted(context, Manifest.permission.READ_CONTACTS)) return null
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        return runCatching {
            context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup._ID), null, null, null)
                ?.use { c -> if (c.moveToFirst()) c.getLong(0) else null }
        }.getOrNull()
    }

    /** "Today 14:05", "Yesterday 09:12" or the date and time, from the string resources. */
    fun whenText(context: Context, time: Long): String {
        val clock = DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME)
        return when {
            DateUtils.isToday(time) -> context.getString(R.string.when_today, clock)
            // A time one day later falling on today means the time was yesterday.
            DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS) -> context.getString(R.string.when_yesterday, clock)
            else -> context.getString(
                R.string.when_day,
                DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_ABBREV_ALL),
                clock,
            )
        }
    }
}
