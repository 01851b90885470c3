/*
 * Runs paired A/B measurements on the phone's own hardware and returns each pair as display-ready
 * text in a Result. Each public measurement runs the same probe twice, one after the other: the
 * microphone with the default source and then with a raw source and effects off; BLE scanning with
 * default and then aggressive settings; and a sensor at NORMAL and then FASTEST delay. Each
 * measurement reports both readings, a difference line and a caveat. runAll calls the measurements
 * in a fixed order and announces each step first. It turns any non-cancellation exception into a
 * placeholder Result, so one failing channel does not stop the rest, while coroutine cancellation
 * is always rethrown.
 */
package com.syvalin.analyzer.engine

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor

import androidx.core.content.ContextCompat

import com.syvalin.analyzer.engine.diagnostics.DiagnosticCode
import com.syvalin.analyzer.engine.diagnostics.DiagnosticRuntime
import com.syvalin.analyzer.sensors.SensorRegistration

import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.coroutineContext
import kotlin.math.sqrt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Pomiary A/B na zwyklym telefonie: kazdy pomiar ma dwa tryby
 * i pokazuje, jak duza jest roznica miedzy nimi.
 */
object AbBench {

    /**
     * All fields are preformatted strings, with "—" standing for a missing value; gain is null
     * when no comparison could be made or, for sensors, when the speedup is below 1.5×.
     */
    data class Result(
        val name: String,
        val baseline: String,
        val improved: String,
        val gain: String?,          // np. "3.2× więcej próbek"
        val note: String = ""       // zastrzezenie (np. producent deklaruje wiecej)
    )

    /** Dwa kolejne pomiary: zrodlo MIC i UNPROCESSED (albo VOICE_RECOGNITION). */
    suspend fun micNoiseFloor(context: Context, seconds: Int = 4): Result {
        val name = "Mikrofon — podłoga szumu"
        /**
         * Without RECORD_AUDIO, a placeholder is returned before any recorder is opened.
         */
        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) return Result(name, "—", "—", null, "brak uprawnienia do mikrofonu")
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        /**
         * Only the exact string "true" selects UNPROCESSED; a null manager, a thrown exception or
         * any other value falls back to VOICE_RECOGNITION.
         */
        val unprocessedPlatform = runCatching {
            audioManager?.getProperty(
                AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED
            )
        }.getOrNull() == "true"
        /**
         * The two recordings run one after the other on the IO dispatcher, so they measure
         * different time windows of the room.
         */
        val baseline = withContext(Dispatchers.IO) {
            measureDbfs(MediaRecorder.AudioSource.MIC, seconds, fxOff = false)
        }
        val unprocessed = withContext(Dispatchers.IO) {
            measureDbfs(
                if (unprocessedPlatform) {
                    MediaRecorder.AudioSource.UNPROCESSED
                } else {
                    @Suppress("DEPRECATION")
                    MediaRecorder.AudioSource.VOICE_RECOGNITION
                },
                seconds,
                fxOff = true,
            )
        }
        /**
         * Both values are still formatted here, so the one that succeeded is shown next to "—".
         */
        if (baseline == null || unprocessed == null) {
            return Result(
                name, fmtDb(baseline), fmtDb(unprocessed), null,
                "nie udało się otworzyć toru audio",
            )
        }
        /**
         * A positive delta means the default MIC path reads louder; for example, MIC -60.0 and raw
         * -65.0 give "+5.0 dB".
         */
        val delta = baseline - unprocessed
        return Result(
            name,
            "MIC: ${fmtDb(baseline)}",
            "${if (unprocessedPlatform) "UNPROCESSED" else "VOICE_RECOGNITION (brak UNPROCESSED)"}: ${fmtDb(unprocessed)}",
            "różnica poziomu tła: ${"%+.1f".format(delta)} dB",
            "Pomiar kolejnych okien, nie zysk czułości ani SNR. Niższe dBFS może " +
                "oznaczać także niższe wzmocnienie; porównanie wymaga tego samego sygnału odniesienia.",
        )
    }

    /**
     * For example, -62.34 becomes "-62.3 dBFS" and null becomes "—"; format uses the default
     * locale, so the decimal separator may be a comma.
     */
    private fun fmtDb(v: Double?) = v?.let { "%.1f dBFS".format(it) } ?: "—"

    /**
     * Returns the median per-read RMS level in dBFS, or null if the recorder cannot be created, a
     * read reports an error, no samples arrive or a non-cancellation exception occurs.
     */
    private suspend fun measureDbfs(source: Int, seconds: Int, fxOff: Boolean): Double? {
        val rate = 48_000
        val enc = AudioFormat.ENCODING_PCM_16BIT
        val bufSize = AudioRecord.getMinBufferSize(
            rate, AudioFormat.CHANNEL_IN_MONO, enc
        )
        // getMinBufferSize reports an unsupported configuration with a negative error code.
        if (bufSize <= 0) return null
        val rec = runCatching {
            // The buffer is at least rate/5 = 9600 bytes, which is 4800 16-bit mono samples or 100
            // ms at 48 kHz.
            AudioRecord(
                source, rate,
                AudioFormat.CHANNEL_IN_MONO, enc, maxOf(bufSize, rate / 5)
            )
        }.getOrNull() ?: return null
        // The finally block is not reached yet, so the recorder must be released here.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release(); return null
        }
        // Effects are kept in a list so the finally block can release them.
        val effects = if (fxOff) silenceEffects(rec.audioSessionId) else emptyList()
        return try {
            rec.startRecording()
            // The timed window starts only after this 400 ms pause following startRecording.
            delay(400)
            // The length in shorts is half the byte size, so 9600 bytes give 4800 samples.
            val buf = ShortArray(maxOf(bufSize, rate / 5) / 2)
            val levels = ArrayList<Double>()
            // With the default seconds = 4, the deadline is 4,000,000,000 ns from now.
            val endNs = System.nanoTime() + seconds * 1_000_000_000L
            while (System.nanoTime() < endNs) {
                coroutineContext.ensureActive()
                // A non-blocking read returns 0 when nothing is ready, and the loop then sleeps 10
                // ms instead of spinning; a negative code aborts the whole measurement with null.
                val n = rec.read(buf, 0, buf.size, AudioRecord.READ_NON_BLOCKING)
                if (n < 0) return null
                if (n == 0) { delay(10); continue }
                var sum = 0.0
                for (i in 0 until n) sum += buf[i].toDouble() * buf[i]
                // Chunks vary in length with what was available, but each chunk counts as one
                // equal entry for the median.
                val rms = sqrt(sum / n)
                levels += rms
            }
            if (levels.isEmpty()) null
            else {
                // MEDIANA okien RMS, nie srednia energii
                val med = Dsp.median(levels.toDoubleArray())
                // 32768 is 16-bit full scale; a median RMS of 327.68 gives 0.01, which is -40
                // dBFS, and the 1e-9 floor turns digital silence into -180 dBFS instead of
                // negative infinity.
                20.0 * kotlin.math.log10((med / 32768.0).coerceAtLeast(1e-9))
            }
        } catch (e: Exception) {
            // Cancellation must propagate; only other failures become null.
            if (e is CancellationException) throw e
            null
        } finally {
            // Effects are released before the recorder; stop is wrapped because it can throw when
            // recording never started.
            effects.forEach { runCatching { it.release() } }
            runCatching { rec.stop() }
            rec.release()
        }
    }

    /**
     * Creates whichever of AGC, noise suppression and echo cancellation the device offers on this
     * session and disables them. Creation or disabling failures are dropped, so the list may be
     * empty.
     */
    private fun silenceEffects(sessionId: Int): List<AudioEffect> =
        listOf(
            runCatching {
                if (AutomaticGainControl.isAvailable()) AutomaticGainControl.create(sessionId) else null
            }.getOrNull(),
            runCatching {
                if (NoiseSuppressor.isAvailable()) NoiseSuppressor.create(sessionId) else null
            }.getOrNull(),
            runCatching {
                if (AcousticEchoCanceler.isAvailable()) AcousticEchoCanceler.create(sessionId) else null
            }.getOrNull(),
        ).filterNotNull().onEach { fx ->
            runCatching { fx.setEnabled(false) }
        }

    /** Ile unikalnych identyfikatorów widać naturalnie i w LOW_LATENCY. */
    suspend fun bleDiscovery(context: Context, seconds: Int = 20): Result {
        val name = "Bluetooth LE — wykryte urządzenia"
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter
        if (adapter == null || !adapter.isEnabled) {
            return Result(name, "—", "—", null, "Bluetooth wyłączony albo niedostępny")
        }
        val scanner = adapter.bluetoothLeScanner
            ?: return Result(name, "—", "—", null, "brak skanera BLE")
        // The default window runs first, then a 1.2 s gap, then the aggressive window, each
        // lasting seconds (20 by default).
        val defaultCount = countDevices(
            scanner, seconds,
            ScanSettings.Builder().build(),
        )
        delay(1_200)
        val improvedCount = countDevices(scanner, seconds, maxSettings(adapter))
        // countDevices signals a rejected or failed scan with -1, and either side failing yields a
        // placeholder.
        if (defaultCount < 0 || improvedCount < 0) {
            return Result(
                name, "—", "—", null,
                "skan odrzucony przez system (brak uprawnienia lokalizacji?)",
            )
        }
        // For example, 12 default and 17 improved give "+5 identyfikatorów w drugim oknie".
        val delta = improvedCount - defaultCount
        return Result(
            "Bluetooth LE — identyfikatory",
            "domyślne: $defaultCount w ${seconds}s",
            "LOW_LATENCY: $improvedCount w ${seconds}s",
            when {
                delta > 0 -> "+$delta identyfikatorów w drugim oknie"
                delta < 0 -> "$delta identyfikatorów w drugim oknie"
                else -> "ta sama liczba identyfikatorów"
            },
            if (improvedCount == 0 && defaultCount == 0) {
                "Nie odebrano ogłoszeń w tych oknach."
            } else {
                "Kolejne okna mogą widzieć inne transmisje i zmienne adresy."
            },
        )
    }

    /**
     * Builds LOW_LATENCY scanning with immediate per-result delivery, aggressive matching, the
     * maximum number of advertisements and callbacks for all matches.
     */
    private fun maxSettings(adapter: BluetoothAdapter): ScanSettings {
        val b = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0)
        b.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE).setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
        // Rozszerzone ogloszenia (5.x)
        if (runCatching { adapter.isLeExtendedAdvertisingSupported }.getOrDefault(false)) {
            // Non-legacy scanning lets extended advertisements be reported too.
            b.setLegacy(false)
            // All PHYs are requested only when the adapter also supports coded PHY.
            if (runCatching { adapter.isLeCodedPhySupported }.getOrDefault(false)) {
                b.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)
            }
        }
        return b.build()
    }

    @android.annotation.SuppressLint("MissingPermission")
    private suspend fun countDevices(
        scanner: BluetoothLeScanner,
        seconds: Int,
        settings: ScanSettings,
    ): Int {
        // Counts distinct device addresses, so repeated advertisements collapse while changing
        // random addresses count separately; callbacks may run on another thread than this
        // coroutine.
        val seen = Collections.synchronizedSet(HashSet<String>())
        // Set from onScanFailed and checked only after the window ends.
        val rejected = AtomicBoolean(false)
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                synchronized(seen) {
                    seen.add(result.device.address)
                }
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                synchronized(seen) {
                    results.forEach { result ->
                        seen.add(result.device.address)
                    }
                }
            }

            override fun onScanFailed(errorCode: Int) {
                rejected.set(true)
            }
        }
        return try {
            // A null filter list scans for all advertisements.
            scanner.startScan(null, settings, cb)
            // Suspends for exactly the window length; outer cancellation still ends this wait and
            // throws.
            kotlinx.coroutines.withTimeoutOrNull(seconds * 1_000L) {
                kotlinx.coroutines.awaitCancellation()
            }
            if (rejected.get()) -1 else seen.size
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            -1
        } finally {
            // Stopping runs on success, failure and cancellation alike; errors while stopping are
            // ignored.
            runCatching { scanner.stopScan(cb) }
        }
    }

    /** Czujnik: realna czestotliwosc przy NORMAL vs FASTEST — ile czujnik naprawde
     * daje, a nie co deklaruje producent. */
    suspend fun sensorRate(
        context: Context, type: Int, label: String, seconds: Int = 3
    ): Result {
        val name = "$label — próbkowanie"
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val sensor = sm?.getDefaultSensor(type)
        if (sm == null || sensor == null) {
            return Result(name, "—", "—", null, "brak czujnika w tym telefonie")
        }
        // minDelay is in microseconds, so 5000 µs means 200 Hz; 0 (no minimum reported) shows as 0
        // Hz.
        val declared = if (sensor.minDelay > 0) 1_000_000.0 / sensor.minDelay else 0.0
        val normalHz = countHz(sm, sensor, SensorManager.SENSOR_DELAY_NORMAL, seconds)
        val fastestHz = countHz(sm, sensor, SensorManager.SENSOR_DELAY_FASTEST, seconds)
        // The ratio is computed only when NORMAL delivered more than 0.1 Hz; for example, 50 Hz
        // and 400 Hz give "8.0×".
        val mult = if (normalHz > 0.1) fastestHz / normalHz else 0.0
        return Result(
            name,
            "NORMAL: ${"%.0f".format(normalHz)} Hz",
            "FASTEST: ${"%.0f".format(fastestHz)} Hz",
            if (mult >= 1.5) "${"%.1f".format(mult)}× więcej próbek" else null,
            "producent deklaruje maks. ${"%.0f".format(declared)} Hz · " +
                "zmierzone to wartość rzeczywista tego egzemplarza",
        )
    }

    private suspend fun countHz(
        sm: SensorManager, sensor: Sensor, delay: Int, seconds: Int
    ): Double {
        var count = 0
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent?) { count++ }
            override fun onAccuracyChanged(s: Sensor?, accuracy: Int) {}
        }
        return try {
            SensorRegistration.register(sm, listener, sensor, delay)
            // The rate uses the actual elapsed time, not the requested one; 600 events over 3.02 s
            // give about 198.7 Hz.
            val t0 = System.nanoTime()
            delay(seconds * 1000L)
            val dt = (System.nanoTime() - t0) / 1e9
            if (dt > 0) count / dt else 0.0
        } finally {
            // Unregistering in finally removes the listener even when the coroutine is cancelled.
            SensorRegistration.unregister(sm, listener)
        }
    }

    /** Pelny przeglad: zwraca wyniki po kolei (do ekranu). */
    suspend fun runAll(
        context: Context,
        onProgress: (String) -> Unit = {},
    ): List<Result> {
        // Results accumulate in step order.
        val out = mutableListOf<Result>()
        // Announces the label, then runs the block; a non-cancellation failure is recorded through
        // DiagnosticRuntime and replaced by a Result named after the label, carrying the event
        // code and id.
        suspend fun step(label: String, block: suspend () -> Result) {
            onProgress(label)
            try {
                out += block()
            } catch (error: Exception) {
                if (error is kotlinx.coroutines.CancellationException) throw error
                val event = DiagnosticRuntime.capture(
                    DiagnosticCode.CALIBRATION,
                    "benchmark",
                    error,
                )
                out += Result(
                    name = label,
                    baseline = "—",
                    improved = "—",
                    gain = null,
                    note = "Pomiar niedostępny: ${event.code.code} / ${event.id}. Pozostałe kanały są sprawdzane osobno.",
                )
            }
        }
        // With default arguments, the measurement windows alone take about 68 s: 8.8 s for the
        // microphone, 18 s for the three sensors and 41.2 s for BLE.
        step("mikrofon: tor domyślny i surowy…") { micNoiseFloor(context) }
        step("czujnik pola: próbkowanie…") {
            sensorRate(context, Sensor.TYPE_MAGNETIC_FIELD, "Magnetometr")
        }
        step("akcelerometr: próbkowanie…") {
            sensorRate(context, Sensor.TYPE_ACCELEROMETER, "Akcelerometr")
        }
        step("światło: próbkowanie…") {
            sensorRate(context, Sensor.TYPE_LIGHT, "Czujnik światła")
        }
        step("Bluetooth: dwa tryby skanu…") { bleDiscovery(context) }
        // "gotowe" is sent only after all five steps have finished.
        onProgress("gotowe")
        return out
    }
}
