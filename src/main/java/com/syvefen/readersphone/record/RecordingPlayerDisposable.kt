/*
 * When Compose disposes the effect, this releases the given MediaPlayer, and any exception thrown
 * by release is ignored.
 */
package com.syvefen.readersphone.record

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult

class RecordingPlayerDisposable(
    private val player: MediaPlayer,
) : DisposableEffectResult {
    override fun dispose() {
            runCatching { player.release() }
    }
}
