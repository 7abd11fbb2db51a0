/*
 * Keeps an index of call recordings as JSON in a "calls" folder under the app's files dir. Each
 * recording's audio (.m4a) and transcript (.txt) file sits beside the index, named by its id. The
 * first load caches the list in a StateFlow that callers can observe. Every change reads through
 * load and writes through save, which sorts the list, rewrites the file and publishes the result,
 * all under one lock, so changes from the transcriber and the screen don't overwrite each other.
 */
package com.syvefen.readersphone.record

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlin.io.readText
import kotlin.io.writeText

object Recordings {
    /**
     * Reading skips keys the Recording type lacks, and writing includes fields that still hold
     * their default values.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Null means the index has not been read yet, which is different from an empty list.
     */
    private val _all = MutableStateFlow<List<Recording>?>(null)
    val all: StateFlow<List<Recording>?> = _all
    private val lock = Any()

    /**
     * mkdirs runs on every call, so the folder exists before any file in it is read or written.
     */
    fun dir(ctx: Context): File = File(ctx.filesDir, "calls").apply { mkdirs() }
    private fun index(ctx: Context) = File(dir(ctx), "index.json")
    fun audio(ctx: Context, r: Recording) = File(dir(ctx), "${r.id}.m4a")
    fun transcriptFile(ctx: Context, r: Recording) = File(dir(ctx), "${r.id}.txt")

    // Cached after the first read; a missing or unreadable index counts as empty.
    fun load(ctx: Context): List<Recording> = synchronized(lock) {
        _all.value ?: runCatching { json.decodeFromString<List<Recording>>(index(ctx).readText()) }
            .getOrDefault(emptyList()).also { _all.value = it }
    }

    private fun save(ctx: Context, list: List<Recording>) = synchronized(lock) {
        // Newest first: a startedAt of 200 is listed before one of 100.
        val sorted = list.sortedByDescending { it.startedAt }
        index(ctx).writeText(json.encodeToString(sorted))
        _all.value = sorted
    }

    /**
     * Removes any entry with the same id first, so adding a known id replaces that entry.
     */
    fun add(ctx: Context, r: Recording) { synchronized(lock) { save(ctx, load(ctx).filter { it.id != r.id } + r) } }
    fun update(ctx: Context, id: String, change: (Recording) -> Recording) = synchronized(lock) {
        val list = load(ctx); val i = list.indexOfFirst { it.id == id }
        // An unknown id changes nothing and writes nothing.
        if (i >= 0) { val m = list.toMutableList(); m[i] = change(m[i]); save(ctx, m) }
    }
    fun get(ctx: Context, id: String) = load(ctx).firstOrNull { it.id == id }
    fun delete(ctx: Context, r: Recording) {
        // Deletes the audio and transcript files before removing the entry from the index.
        audio(ctx, r).delete(); transcriptFile(ctx, r).delete()
        synchronized(lock) { save(ctx, load(ctx).filter { it.id != r.id }) }
    }
    /**
     * A missing or unreadable transcript file gives an empty string.
     */
    fun transcript(ctx: Context, r: Recording) =
        runCatching { transcriptFile(ctx, r).readText() }.getOrDefault("")

    /**
     * Keeps recordings that have no transcript, are not silent and have non-empty audio. A missing
     * audio file has length 0, so it is left out.
     */
    fun pending(ctx: Context) = load(ctx).filter {
        it.transcript.isEmpty() && !it.silent && audio(ctx, it).length() > 0
    }
}
