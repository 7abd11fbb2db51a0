/*
 * Stand-in for the separate speech library's decoder (not rebuilt here). It really decodes: the
 * recording's AAC track in its .m4a goes through jcodec's MP4 demuxer and AAC decoder, which run
 * anywhere (the platform codecs do not decode on Robolectric), and is mixed to mono and
 * resampled to 16 kHz by linear interpolation.
 */
package com.syvefen.readers.speech.audio

import android.content.Context
import android.net.Uri
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.jcodec.codecs.aac.AACDecoder
import org.jcodec.common.io.FileChannelWrapper
import org.jcodec.containers.mp4.demuxer.MP4Demuxer

object Decode16k {
    private const val RATE = 16000

    /**
     * Decodes [uri] and hands [piece] the audio as 16 kHz mono samples in -1..1, [seconds] at a
     * time (the last piece shorter), with each piece's offset in ms from the start. Decoding
     * stops when [piece] returns false.
     */
    fun chunks(ctx: Context, uri: Uri, seconds: Int, piece: (FloatArray, Long) -> Boolean) {
        // A file (or a provider's file) opens as a FileInputStream, whose channel the demuxer seeks in.
        val input = ctx.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
        input.use {
            val demuxer = MP4Demuxer.createMP4Demuxer(FileChannelWrapper((it as FileInputStream).channel))
            val track = demuxer.audioTracks.firstOrNull() ?: throw IOException("no audio track in $uri")
            val decoder = AACDecoder(track.meta.codecPrivate)
            val out = FloatArray(seconds * RATE)
            var n = 0
            var sent = 0L           // pieces handed on so far
            var made = 0L           // output samples made so far
            var base = 0L           // source index of the current frame's first sample
            var prev = 0f           // the source sample before it
            val buf = ByteBuffer.allocate(1 shl 16)
            while (true) {
                val packet = track.nextFrame() ?: break
                buf.clear()
                val audio = decoder.decodeFrame(packet.data, buf)
                val format = audio.format
                val channels = format.channels
                val step = format.sampleRate.toDouble() / RATE    // source samples per output sample
                val data = audio.data.order(if (format.isBigEndian) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN)
                val mono = FloatArray(data.remaining() / 2 / channels) { _ ->
                    var sum = 0f
                    repeat(channels) { sum += data.short }
                    sum / channels / 32768f
                }
                // Each output sample lies between two source samples, the first maybe the last
                // of the frame before.
                while (true) {
                    val at = made * step
                    val i = at.toLong() - base
                    if (i + 1 >= mono.size) break
                    val a = if (i < 0) prev else mono[i.toInt()]
                    out[n++] = a + (mono[(i + 1).toInt()] - a) * (at - at.toLong()).toFloat()
                    made++
                    if (n == out.size) {
                        if (!piece(out.copyOf(), sent * seconds * 1000L)) return
                        sent++
                        n = 0
                    }
                }
                if (mono.isNotEmpty()) prev = mono.last()
                base += mono.size
            }
            if (n > 0) piece(out.copyOf(n), sent * seconds * 1000L)
        }
    }
}
