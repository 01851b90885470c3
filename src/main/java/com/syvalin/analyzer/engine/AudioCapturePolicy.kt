/*
 * Opens a mono 16-bit PCM microphone recording. It tries sample rates and input sources in a fixed
 * preference order and switches off any gain control, noise suppression or echo cancellation it
 * can attach. The returned Capture owns the record and those effects until close. It also builds a
 * route description and estimates boot-clock end times for read frames. segmentSize picks a
 * power-of-two analysis length for a given rate.
 */
package com.syvalin.analyzer.engine

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTimestamp
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.SystemClock
import com.syvalin.analyzer.engine.diagnostics.DiagnosticCode
import com.syvalin.analyzer.engine.diagnostics.DiagnosticRuntime

/**
 * Centralna polityka otwarcia wejścia audio: preferowane jest źródło
 * nieprzetworzone, a efekty AGC/NS/AEC zostają wyłączone.
 */
object AudioCapturePolicy {

    class Capture(
        val record: AudioRecord,
        val sampleRate: Int,
        val source: Int,
        private val effects: List<AudioEffect>
    ) : AutoCloseable {
        /**
         * Recomputed on every read; a missing routed device, or a failure to query it, shows as -1
         * for both type and id.
         */
        val route: String
            get() {
                val routed = runCatching { record.routedDevice }.getOrNull()
                return "source=$source;fs=$sampleRate;inputType=${routed?.type ?: -1};inputId=${routed?.id ?: -1}"
            }

        /** Szacowany czas (zegar elapsedRealtime, ns) końca [framesRead] odczytanych
         *  ramek; null, gdy brak znacznika czasu lub wynik jest nieprawdopodobny
         *  (w przyszłości o więcej niż 50 ms albo starszy niż 2 s). */
        fun acquiredEndNanos(framesRead: Long): Long? =
            runCatching {
                val timestamp = AudioTimestamp()
                if (record.getTimestamp(timestamp, AudioTimestamp.TIMEBASE_BOOTTIME)
                    != AudioRecord.SUCCESS
                ) return@runCatching null
                // Extrapolates from the timestamped frame at the actual rate, e.g. framePosition
                // 1000, framesRead 1480 at 48000 Hz adds 480 frames, i.e. 10 ms, to nanoTime.
                val endNanos = timestamp.nanoTime +
                    (framesRead - timestamp.framePosition) * 1_000_000_000L / sampleRate
                val now = SystemClock.elapsedRealtimeNanos()
                if (endNanos <= 0L || endNanos > now + 50_000_000L || now - endNanos >= 2_000_000_000L) null
                else endNanos
            }.getOrNull()

        /**
         * Stops before releasing, and wraps each step separately so that one failing release does
         * not skip the rest.
         */
        override fun close() {
            runCatching { record.stop() }
            effects.forEach { runCatching { it.release() } }
            runCatching { record.release() }
        }
    }

    fun open(context: Context): Capture? {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val unprocessedSupported = runCatching {
            audioManager?.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) == "true"
        }.getOrDefault(false)
        // Preference order; UNPROCESSED is tried only when the device property reads exactly
        // "true".
        val sources = buildList {
            if (unprocessedSupported) add(MediaRecorder.AudioSource.UNPROCESSED)
            add(MediaRecorder.AudioSource.VOICE_RECOGNITION)
            add(MediaRecorder.AudioSource.MIC)
        }
        val sampleRates = intArrayOf(48_000, 44_100, 16_000)

        var lastError: Exception? = null
        // Sample rate is the outer loop, so every source is tried at 48 kHz before any source at
        // 44.1 kHz.
        for (sampleRate in sampleRates) {
            for (source in sources) {
                var record: AudioRecord? = null
                val effects = mutableListOf<AudioEffect>()
                try {
                    val minimumBytes = AudioRecord.getMinBufferSize(
                        sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
                    )
                    // A zero or negative (error) minimum means this rate is unsupported, so the
                    // pair is skipped without recording an error.
                    if (minimumBytes <= 0) continue
                    record = AudioRecord(
                        source,
                        sampleRate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        maxOf(minimumBytes * 2, sampleRate * 2 / 5)
                    )
                    if (record.state != AudioRecord.STATE_INITIALIZED) {
                        record.release()
                        continue
                    }
                    val sessionId = record.audioSessionId
                    listOf(
                        { if (AutomaticGainControl.isAvailable()) AutomaticGainControl.create(sessionId) else null },
                        { if (NoiseSuppressor.isAvailable()) NoiseSuppressor.create(sessionId) else null },
                        { if (AcousticEchoCanceler.isAvailable()) AcousticEchoCanceler.create(sessionId) else null }
                    ).forEach { factory ->
                        runCatching {
                            // The effect is added to the list before it is disabled, so it is
                            // still released if disabling throws.
                            factory()?.also { effects.add(it); it.enabled = false }
                        }
                    }
                    record.startRecording()
                    // A failed start throws IllegalStateException, which the catch below turns
                    // into cleanup and a try with the next pair.
                    check(record.recordingState == AudioRecord.RECORDSTATE_RECORDING)
                    // Passes the rate the record reports, not the loop value.
                    return Capture(record, record.sampleRate, source, effects)
                } catch (exception: Exception) {
                    lastError = exception
                    effects.forEach { runCatching { it.release() } }
                    runCatching { record?.release() }
                    // A missing-permission failure ends the search at once, after cleanup, instead
                    // of trying other pairs.
                    if (exception is SecurityException) throw exception
                }
            }
        }
        // Only the last exception is reported; it is null if every pair was skipped rather than
        // failing.
        DiagnosticRuntime.capture(DiagnosticCode.AUDIO_OPEN, "audio", lastError)
        return null
    }

    /**
     * Largest power of two, at least 256, not above 50 ms of samples: 48000 Hz gives 2048, because
     * 4096 would exceed 2400; 16000 Hz gives 512.
     */
    fun segmentSize(rate: Int): Int {
        var size = 256
        while (size * 2 <= rate * 0.05) size *= 2
        return size
    }
}
