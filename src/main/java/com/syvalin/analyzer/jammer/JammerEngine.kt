package com.syvalin.analyzer.jammer

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.random.Random

/**
 * Plays the acoustic mask through the phone's own speaker (or the user's external speaker):
 * speech-band noise ("mask"), plain white noise ("noise") or the high tone ("tone").
 * Volume and session length go through [JammerPolicy]; the session stops itself at its end.
 * Sound only: nothing here touches a radio.
 */
class JammerEngine(context: Context) {
    private val audio = context.applicationContext.getSystemService(AudioManager::class.java)
    private val handler = Handler(Looper.getMainLooper())
    private var track: AudioTrack? = null
    private var onAutoStop: (() -> Unit)? = null
    private val autoStop = Runnable {
        stop()
        onAutoStop?.invoke()
    }

    val active: Boolean get() = track != null

    fun setOnAutoStop(callback: () -> Unit) {
        onAutoStop = callback
    }

    /**
     * Starts a new session, replacing any running one. Returns false when no audio output could
     * be opened.
     */
    fun start(mode: String, volume: Double, minutes: Int, externalSpeaker: Boolean): Boolean {
        stop()
        val pcm = render(mode, JammerPolicy.effectiveVolume(mode, volume))
        val bytes = ByteArray(pcm.size * 2)
        pcm.forEachIndexed { i, s ->
            bytes[2 * i] = (s.toInt() and 0xFF).toByte()
            bytes[2 * i + 1] = (s.toInt() shr 8).toByte()
        }
        val started = runCatching {
            val t = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(JammerPolicy.SAMPLE_RATE)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                )
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(bytes.size)
                .build()
            // Without the external speaker the phone's own speaker is preferred over whatever
            // output is connected.
            if (!externalSpeaker) {
                audio?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                    ?.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    ?.let { t.setPreferredDevice(it) }
            }
            if (t.write(bytes, 0, bytes.size) <= 0) {
                t.release()
                return@runCatching null
            }
            // The buffer loops until stop(); one loop is LOOP_SECONDS long.
            t.setLoopPoints(0, pcm.size, -1)
            t.play()
            t
        }.getOrNull() ?: return false
        track = started
        handler.postDelayed(autoStop, JammerPolicy.normalizeSessionMinutes(minutes) * 60_000L)
        return true
    }

    fun stop() {
        handler.removeCallbacks(autoStop)
        track?.let { t ->
            runCatching { t.stop() }
            t.release()
        }
        track = null
    }

    private fun render(mode: String, volume: Double): ShortArray {
        val rate = JammerPolicy.SAMPLE_RATE
        val n = rate * LOOP_SECONDS
        val amplitude = volume * Short.MAX_VALUE
        val random = Random.Default
        return when (mode) {
            // A whole number of seconds holds a whole number of 17.5 kHz periods, so the loop
            // joins without a click.
            "tone" -> ShortArray(n) { i ->
                (amplitude * sin(2.0 * PI * JammerPolicy.TONE_DEFAULT_HZ * i / rate)).toInt().toShort()
            }
            "noise" -> ShortArray(n) { (amplitude * (random.nextDouble() * 2.0 - 1.0)).toInt().toShort() }
            else -> {
                // Speech band: white noise through a one-pole high-pass at SPEECH_BAND_LO_HZ and a
                // one-pole low-pass at SPEECH_BAND_HI_HZ, then scaled to the volume.
                val dt = 1.0 / rate
                val rcHigh = 1.0 / (2.0 * PI * JammerPolicy.SPEECH_BAND_LO_HZ)
                val rcLow = 1.0 / (2.0 * PI * JammerPolicy.SPEECH_BAND_HI_HZ)
                val aHigh = rcHigh / (rcHigh + dt)
                val aLow = dt / (rcLow + dt)
                var prevIn = 0.0
                var high = 0.0
                var low = 0.0
                val band = DoubleArray(n) {
                    val x = random.nextDouble() * 2.0 - 1.0
                    high = aHigh * (high + x - prevIn)
                    prevIn = x
                    low += aLow * (high - low)
                    low
                }
                val peak = band.maxOf { abs(it) }.coerceAtLeast(1e-9)
                ShortArray(n) { i -> (amplitude * band[i] / peak).toInt().toShort() }
            }
        }
    }

    private companion object {
        const val LOOP_SECONDS = 2
    }
}
