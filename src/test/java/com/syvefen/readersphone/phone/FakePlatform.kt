/*
 * The platform's part for the phone screen's tests: one small in-memory provider registered with
 * Robolectric for the call log (call_log) and the contacts (com.android.contacts). Rows are maps
 * from column name to value; a query returns the asked columns of every row, the call log newest
 * first, a phone lookup the contact whose number matches. delete and update take the "column = ?"
 * selections the app sends.
 */
package com.syvefen.readersphone.phone

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import org.robolectric.Robolectric

class FakePlatform : ContentProvider() {
    companion object {
        val calls = mutableListOf<MutableMap<String, Any?>>()
        val phones = mutableListOf<Map<String, Any?>>()

        /** Empties both tables and registers the provider for both authorities. */
        fun install() {
            calls.clear(); phones.clear()
            Robolectric.setupContentProvider(FakePlatform::class.java, "call_log")
            Robolectric.setupContentProvider(FakePlatform::class.java, "com.android.contacts")
        }

        fun call(id: Long, number: String, name: String, type: Int, time: Long) {
            calls += mutableMapOf("_id" to id, "number" to number, "name" to name, "type" to type, "date" to time, "new" to 1)
        }

        fun phone(id: Long, name: String, number: String, starred: Boolean) {
            phones += mapOf("contact_id" to id, "_id" to id, "display_name" to name, "data1" to number, "starred" to if (starred) 1 else 0)
        }
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): MatrixCursor {
        val rows = when {
            uri.authority == "call_log" -> calls.sortedByDescending { it["date"] as Long }
            uri.pathSegments.first() == "phone_lookup" -> phones.filter { it["data1"] == uri.lastPathSegment }
            else -> phones
        }
        return MatrixCursor(projection).apply { rows.forEach { row -> addRow(projection!!.map { row[it] }) } }
    }

    // The app's selections are "column = ?" joined by AND, their values in args.
    private fun matches(row: Map<String, Any?>, selection: String, args: Array<String>) =
        selection.split(" AND ").zip(args).all { (part, value) -> row[part.substringBefore(" =").trim()].toString() == value }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) =
        calls.count { matches(it, selection!!, args!!) }.also { calls.removeAll { row -> matches(row, selection!!, args!!) } }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val hit = calls.filter { matches(it, selection!!, args!!) }
        hit.forEach { row -> values!!.keySet().forEach { row[it] = values.get(it) } }
        return hit.size
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun getType(uri: Uri): String? = null
}
