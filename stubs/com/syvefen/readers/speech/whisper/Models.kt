/*
 * Stand-in for the separate speech library (not rebuilt here): keeps the speech model files
 * under the app's files dir. No registry serves the engine's weights, so download writes a small
 * marker file in their place, reporting progress, without any network; the VAD model and the
 * known voices are looked up in the same place.
 */
package com.syvefen.readers.speech.whisper

import android.content.Context
import java.io.Closeable
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

/** One speech model: its settings [key] and the [file] it is kept in. */
data class Model(val key: String, val file: String)

/** An opened model; [path] is handed to [WhisperSession]. */
class ModelAsset(val path: String) : Closeable {
    override fun close() {}
}

object Models {
    val NORMAL = Model("normal", "whisper-normal.bin")
    val HIGH = Model("high", "whisper-high.bin")

    /** The percent of the download under way, -1 when none is. */
    val downloading = MutableStateFlow(-1)

    /** "high" gives [HIGH]; any other key, "normal" included, gives [NORMAL]. */
    fun byKey(key: String): Model = if (key == HIGH.key) HIGH else NORMAL

    private fun file(ctx: Context, model: Model) = File(File(ctx.filesDir, "models").apply { mkdirs() }, model.file)

    fun isDownloaded(ctx: Context, model: Model): Boolean = file(ctx, model).length() > 0

    /**
     * Writes [model]'s file through a ".part" file that is renamed once whole, giving [progress]
     * 0..100 as it goes; [cancelled] abandons it and leaves no file.
     */
    fun download(ctx: Context, model: Model, progress: (Int) -> Unit, cancelled: () -> Boolean) {
        val part = File(file(ctx, model).path + ".part")
        val bytes = "stand-in for the ${model.key} speech model\n".toByteArray()
        try {
            part.outputStream().use { out ->
                for (i in bytes.indices step 8) {
                    if (cancelled()) return
                    out.write(bytes, i, minOf(8, bytes.size - i))
                    val p = minOf(i + 8, bytes.size) * 100 / bytes.size
                    downloading.value = p
                    progress(p)
                }
            }
            part.renameTo(file(ctx, model))
        } finally {
            part.delete()
            downloading.value = -1
        }
    }

    /** The model opened for a session, or null when it is not downloaded. */
    fun open(ctx: Context, model: Model): ModelAsset? =
        file(ctx, model).takeIf { it.length() > 0 }?.let { ModelAsset(it.path) }
}

object Vad {
    /** Where the voice-activity model is kept, beside the speech models. */
    fun modelPath(ctx: Context): String = File(File(ctx.filesDir, "models"), "vad.bin").path
}

object Voices {
    /** The known voices' files under "voices" in the app's files, none when that folder is empty. */
    fun load(ctx: Context): List<File> = File(ctx.filesDir, "voices").listFiles()?.sorted().orEmpty()
}
