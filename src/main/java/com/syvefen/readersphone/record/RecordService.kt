/*
 * Records the call on screen through the microphone while the in-call record button has it on.
 * start brings the service up in the foreground (microphone type) and onStartCommand begins one
 * MediaRecorder writing the recording's .m4a beside the index. stop, or sync once no call is
 * connected, ends the service; onDestroy then finishes the file, adds the Recording to the index
 * and kicks TranscribeService. The recording under way is published on the recording flow.
 */
package com.syvefen.readersphone.record

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaRecorder
import android.os.Build
import android.os.IBinder
import android.telecom.Call
import com.syvefen.readersphone.R
import com.syvefen.readersphone.phone.CallView
import com.syvefen.readersphone.phone.Calls
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Foreground service that records the shown call to an .m4a and indexes it when it ends. */
class RecordService : Service() {
    private var recorder: MediaRecorder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        foreground()
        // A repeated start while recording keeps the recording that is under way.
        if (recorder == null) begin()
        return START_NOT_STICKY
    }

    private fun foreground() {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.channel_recording), NotificationManager.IMPORTANCE_LOW),
        )
        val note = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_call)
            .setContentTitle(getString(R.string.recording_call))
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(ID, note)
        }
    }

    /** Starts recording the shown call; when the recorder can't start, the service ends. */
    private fun begin() {
        val call = Calls.main()
        val now = System.currentTimeMillis()
        val r = Recording(
            id = now.toString(),
            number = call?.number.orEmpty(),
            name = call?.name.orEmpty(),
            incoming = call?.call?.details?.callDirection == Call.Details.DIRECTION_INCOMING,
            startedAt = now,
        )
        val rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this)
            else @Suppress("DEPRECATION") MediaRecorder()
        runCatching {
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setOutputFile(Recordings.audio(this, r).path)
            rec.prepare()
            rec.start()
            // The first read only starts the amplitude tracking that finish reads back.
            rec.maxAmplitude
        }.onFailure { rec.release(); stopSelf(); return }
        recorder = rec
        _recording.value = r
    }

    /** Closes the file and indexes the recording; silent when nothing above zero was heard. */
    private fun finish() {
        val rec = recorder ?: return
        recorder = null
        val r = _recording.value ?: return
        val silent = runCatching { rec.maxAmplitude == 0 }.getOrDefault(true)
        runCatching { rec.stop() }
        rec.release()
        Recordings.add(this, r.copy(durationMs = System.currentTimeMillis() - r.startedAt, silent = silent))
        _recording.value = null
        TranscribeService.kick(this)
    }

    override fun onDestroy() {
        finish()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "recording"
        private const val ID = 4202

        private val _recording = MutableStateFlow<Recording?>(null)
        /** The recording under way, or null when none is. */
        val recording: StateFlow<Recording?> = _recording

        /** runCatching swallows the system refusing to start the service. */
        fun start(context: Context) {
            runCatching { context.startForegroundService(Intent(context, RecordService::class.java)) }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, RecordService::class.java))
        }

        /** Stops a recording under way once none of [calls] is connected (live or held). */
        fun sync(context: Context, calls: List<CallView>) {
            if (recording.value != null &&
                calls.none { it.state == Call.STATE_ACTIVE || it.state == Call.STATE_HOLDING }
            ) stop(context)
        }
    }
}
