/*
 * Measures the background level of the microphone, magnetometer, accelerometer and light sensor,
 * and saves the result as a per-device profile. run measures the channels one after another: audio
 * on the IO dispatcher through measureAudio, then each sensor through measureSensor, each giving a
 * ChannelCalibration. It folds them into a Profile and writes them first to
 * CalibrationProfileStore, then to a private SharedPreferences file through save. load reads only
 * the SharedPreferences copy, while magnetThreshold and audioFloor read CalibrationProfileStore
 * and use a channel only while it is usable within VALID_FOR_MS. clear wipes both stores.
 */
package com.syvalin.analyzer.engine

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioRecord
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.syvalin.analyzer.engine.calibration.CalibrationProfileStore
import com.syvalin.analyzer.engine.calibration.CalibrationState
import com.syvalin.analyzer.engine.calibration.ChannelCalibration
import com.syvalin.analyzer.engine.diagnostics.DiagnosticCode
import com.syvalin.analyzer.engine.diagnostics.DiagnosticPrivacy
import com.syvalin.analyzer.engine.diagnostics.DiagnosticRuntime
import com.syvalin.analyzer.sensors.SensorRegistration
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

// Mierzy tło (szum) audio, pola magnetycznego, ruchu i światła i zapisuje profil urządzenia.
object Calibration {

    /**
     * Preference file and keys for the flat profile copy; every measured value is stored as a
     * Float, so values read back through load have Float precision.
     */
    private const val PREFS = "analyzer_calibration"
    private const val K_TS = "ts"
    private const val K_MODEL = "model"
    private const val K_AUDIO = "audio_floor_dbfs"
    private const val K_MAG_BASE = "mag_base_ut"
    private const val K_MAG_MAD = "mag_mad_ut"
    private const val K_ACC_HZ = "acc_hz"
    private const val K_ACC_NOISE = "acc_noise"
    private const val K_LIGHT = "light_lx"
    private const val K_MAG_HZ = "mag_hz"

    /**
     * Requested sensor period passed to SensorRegistration.register: 10,000 µs between events
     * gives 100 Hz.
     */
    const val SAMPLING_PERIOD_US = 10_000 // 100 Hz

    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    const val VALID_FOR_MS = 7L * 24 * 60 * 60 * 1000

    /**
     * A null field means that value was not measured or was stored as non-finite.
     */
    data class Profile(
        val timestamp: Long,
        val model: String,
        val audioFloorDbfs: Double?,
        val magBaselineUt: Double?,
        val magMadUt: Double?,
        val accNoise: Double?,
        val lightLx: Double?,
        val magHz: Double?,
        val accHz: Double?,
    ) {
        /**
         * Uses wall-clock time, so a clock set back before timestamp gives a negative age, and
         * fresh is then false.
         */
        val ageMs: Long get() = System.currentTimeMillis() - timestamp
        // fresh = profil nie starszy niż VALID_FOR_MS.
        val fresh: Boolean get() = ageMs in 0..VALID_FOR_MS

        /**
         * Counts only four fields (audio floor, magnet baseline, accelerometer noise, light), so
         * the range is 0..4; the magnet MAD and the rates do not count.
         */
        val measuredChannelCount: Int
            get() = listOf(audioFloorDbfs, magBaselineUt, accNoise, lightLx)
                .count { it?.isFinite() == true }

        /** Names of the channels whose background was measured; the inventory's calibration card shows them. */
        fun referenceName(): String = listOf(audioFloorDbfs to "mikrofon", magBaselineUt to "magnetometr", accNoise to "akcelerometr", lightLx to "światło")
            .filter { it.first?.isFinite() == true }.joinToString(", ") { it.second }
        val anyReference: Boolean get() = measuredChannelCount > 0

        /**
         * For example, with audio and magnet measured the message reads "2/4 kanałów" followed by
         * the hint about permissions and sensors.
         */
        fun completionMessage(): String =
            "Zapisano profil tła: $measuredChannelCount/4 kanałów. " +
                if (measuredChannelCount == 4) {
                    "Kalibracja zakończona."
                } else {
                    "Pozostałe kanały nie wykonały wiarygodnego pomiaru — sprawdź uprawnienia, stabilność i czujniki."
                }
    }

    /**
     * Gives null when nothing was ever saved or when the stored manufacturer and model string
     * differs from the current device, so a profile from another device is never returned.
     */
    fun load(context: Context): Profile? {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val ts = p.getLong(K_TS, 0L)
        val model = p.getString(K_MODEL, "").orEmpty()
        if (ts == 0L || model != deviceModel()) return null
        return Profile(ts, model,
            loadDouble(p, K_AUDIO),
            loadDouble(p, K_MAG_BASE),
            loadDouble(p, K_MAG_MAD),
            loadDouble(p, K_ACC_NOISE),
            loadDouble(p, K_LIGHT),
            loadDouble(p, K_MAG_HZ),
            loadDouble(p, K_ACC_HZ))
    }

    /**
     * The NaN default turns a missing key into null, and takeIf also maps any stored non-finite
     * value to null.
     */
    private fun loadDouble(p: SharedPreferences, key: String): Double? =
        p.getFloat(key, Float.NaN).toDouble().takeIf { it.isFinite() }

    /**
     * Writes every key in one editor, so a profile replaces the previous one as a whole.
     */
    fun save(context: Context, pr: Profile) {
        val edit = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(K_TS, pr.timestamp)
            .putString(K_MODEL, pr.model)
        // A null or non-finite value removes its key, so no value from an older profile survives
        // next to the new timestamp.
        fun put(k: String, v: Double?) {
            if (v?.isFinite() == true) edit.putFloat(k, v.toFloat()) else edit.remove(k)
        }
        put(K_AUDIO, pr.audioFloorDbfs)
        put(K_MAG_BASE, pr.magBaselineUt)
        put(K_MAG_MAD, pr.magMadUt)
        put(K_ACC_NOISE, pr.accNoise)
        put(K_LIGHT, pr.lightLx)
        put(K_MAG_HZ, pr.magHz)
        put(K_ACC_HZ, pr.accHz)
        // commit writes synchronously; on failure the error is recorded and an exception is
        // thrown, which run passes on to its caller.
        if (!edit.commit()) {
            DiagnosticRuntime.capture(
                DiagnosticCode.STORAGE,
                source = "calibration",
            )
            throw IllegalStateException("Calibration persistence failed")
        }
    }

    /**
     * Both stores are cleared even if the first fails; a failure is only recorded and is never
     * thrown.
     */
    fun clear(context: Context) {
        val legacyRemoved = CalibrationProfileStore.clearProfile(context)
        val removed = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().clear().commit()
        if (!legacyRemoved || !removed) DiagnosticRuntime.capture(
            DiagnosticCode.STORAGE,
            source = "calibration",
        )
    }

    fun deviceModel(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    // Próg zmiany pola: z ważnego profilu albo nominalny.
    fun magnetThreshold(context: Context, nominal: Double): Pair<Double, Boolean> {
        val channel = CalibrationProfileStore.load(context)?.channel("magnet")
        if (channel == null ||
            !channel.isUsable(System.currentTimeMillis(), VALID_FOR_MS)) return nominal to false
        val center = channel.referenceValue
        // The noise is raised to at least 1.0, so the threshold always lies at least 12 units
        // above the baseline.
        val spread = channel.measuredNoise?.coerceAtLeast(1.0)
        if (center == null || spread == null) return nominal to false
        // Linia bazowa + 12 × MAD, nie niżej niż połowa nominału.
        return max(center + 12.0 * spread, nominal * 0.5) to true
    }

    // Zmierzony poziom tła audio z ważnego profilu albo null.
    fun audioFloor(context: Context): Double? =
        CalibrationProfileStore.load(context)?.channel("audio")
            ?.takeIf { it.isUsable(System.currentTimeMillis(), VALID_FOR_MS) }
            ?.measuredNoise

    /**
     * Measures for up to about 6 s per channel, one channel after another; onProgress gets a
     * Polish status line before each stage and "gotowe" at the end.
     */
    suspend fun run(
        context: Context,
        onProgress: (String) -> Unit = {},
    ): Profile {
        onProgress("mierzę stabilne tło audio: 1 s rozruchu + 2 s pomiaru, maks. 6 s…")

        val audio = measureAudio(context)
        onProgress("mierzę pole magnetyczne: co najmniej 64 próbki i 2 s stabilności, maks. 6 s…")
        val magnetChannel = measureSensor(
            context, Sensor.TYPE_MAGNETIC_FIELD, "magnet", stableLimit = 2.0,
        )
        onProgress("mierzę ruch: co najmniej 64 próbki i 2 s stabilności, maks. 6 s…")
        val motionChannel = measureSensor(
            context, Sensor.TYPE_ACCELEROMETER, "motion", stableLimit = 0.08,
        )
        onProgress("mierzę światło: ważny odczyt i stabilizacja 0,4 s, maks. 6 s…")
        val lightChannel = measureSensor(
            context, Sensor.TYPE_LIGHT, "light", stableLimit = 10.0,
        )

        // Light contributes its median (referenceValue) as lightLx, the magnet contributes both
        // median and MAD, and the accelerometer contributes only its spread.
        val pr = Profile(
            timestamp = System.currentTimeMillis(),
            model = deviceModel(),
            audioFloorDbfs = audio.measuredNoise,
            magBaselineUt = magnetChannel.referenceValue,
            magMadUt = magnetChannel.measuredNoise,
            accNoise = motionChannel.measuredNoise,
            lightLx = lightChannel.referenceValue,
            magHz = magnetChannel.sampleRateHz,
            accHz = motionChannel.sampleRateHz,
        )
        // Throws IllegalStateException before anything is written, so when no channel gives a
        // finite value both stores keep their previous profile.
        check(pr.measuredChannelCount > 0) {
            "Żaden czujnik nie dostarczył poprawnych danych. Poprzedni profil niezmieniony."
        }
        val phoneChannels = mapOf(
            "audio" to audio,
            "magnet" to magnetChannel,
            "motion" to motionChannel,
            "light" to lightChannel,
        )
        // The store is written before the SharedPreferences copy; if save then throws, the store
        // already holds the new channels.
        CalibrationProfileStore.savePhoneOnly(
            context,
            pr.timestamp,
            pr.audioFloorDbfs,
            pr.magBaselineUt,
            pr.magMadUt,
            pr.accNoise,
            pr.lightLx,
            pr.magHz,
            pr.accHz,
            phoneChannels,
        )
        save(context, pr)
        onProgress("gotowe")
        return pr
    }

    // Tło audio: po 1 s rozruchu zbiera 10 stabilnych okien PCM, maks. 6 s.
    private suspend fun measureAudio(
        context: Context,
    ): ChannelCalibration = withContext(Dispatchers.IO) {
        // Without RECORD_AUDIO the microphone is never opened, and the channel is returned as
        // PERMISSION_REQUIRED.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) return@withContext unavailable(CalibrationState.PERMISSION_REQUIRED, "brak zgody mikrofonu")
        // Declared outside try so that finally can close whatever capture was opened, including on
        // early returns and cancellation.
        var capture: AudioCapturePolicy.Capture? = null
        try {
            capture = AudioCapturePolicy.open(context)
                ?: return@withContext unavailable(CalibrationState.FAILED, "nie udało się otworzyć mikrofonu")
            val rate = capture.sampleRate
            var route = capture.route
            // rate / 20 samples per read; at 48,000 Hz that is 2,400 shorts, about 50 ms.
            val buf = ShortArray(rate / 20) // ~50 ms of samples
            val window = PcmWindowAccumulator(rate)
            val samples = mutableListOf<Double>()
            val spectra = mutableListOf<DoubleArray>()
            var rejected = 0
            val start = SystemClock.elapsedRealtime()
            var lastCallback = start
            // Ends after 6 s or once 10 accepted windows exist, whichever comes first.
            while (SystemClock.elapsedRealtime() - start < 6_000L &&
                samples.size < 10
            ) {
                // Checks for cancellation on each pass; the CancellationException is rethrown
                // below rather than turned into a FAILED channel.
                coroutineContext.ensureActive()
                // The read does not block, so n can be 0 when no data is ready; a negative n is an
                // error code.
                val n = capture.record.read(buf, 0, buf.size, AudioRecord.READ_NON_BLOCKING)
                if (n < 0) {
                    DiagnosticRuntime.capture(
                        DiagnosticCode.AUDIO_READ,
                        source = "audio",
                        nativeCode = n,
                    )
                    return@withContext unavailable(CalibrationState.FAILED, "błąd odczytu PCM")
                }
                val now = SystemClock.elapsedRealtime()
                // A route change before any window is accepted only adopts the new route and
                // restarts accumulation; after that it abandons the run as STALE.
                if (capture.route != route) {
                    if (samples.isNotEmpty()) {
                        return@withContext unavailable(CalibrationState.STALE, "zmiana toru w trakcie kalibracji")
                    }
                    route = capture.route
                    window.reset()
                }
                if (n > 0) {
                    if (now - lastCallback > 300) {
                        // A gap of more than 300 ms between reads discards the collected windows.
                        window.reset(); samples.clear(); spectra.clear(); rejected++
                    }
                    // lastCallback moves only on reads that return data, so a run of empty reads
                    // counts toward the 300 ms gap.
                    lastCallback = now
                    // Data from the first 1,000 ms is read but never analysed; gaps are still
                    // tracked during that time.
                    if (now - start >= 1_000) {
                        window.add(buf, n) { analysisBlock ->
                            val d = DoubleArray(analysisBlock.size) { analysisBlock[it] / 32768.0 }
                            // The RMS is floored at 1e-9 so log10 never gets zero, which caps the
                            // level at -180 dBFS; an RMS of 0.001 gives -60 dBFS.
                            val db = 20 * log10(Dsp.rms(d).coerceAtLeast(1e-9))
                            // A sample counts as clipped at |value| ≥ 32,760; in a 4,800-sample
                            // block, 48 such samples reach the 1% limit and reject the window.
                            val clipFraction = analysisBlock.count { abs(it.toInt()) >= Short.MAX_VALUE - 7 } /
                                analysisBlock.size.toDouble()
                            // Silent or clipped windows reset the collection.
                            if (db <= -100.0 || clipFraction >= 0.01) { samples.clear(); spectra.clear(); rejected++ }
                            else {
                                val spectrum = SpectralAnalysis.welch(d, rate.toDouble(), AudioCapturePolicy.segmentSize(rate))
                                samples += db
                                // Splits the spectrum into 24 bands of 1 kHz and averages the
                                // density of the bins in [b·1000, (b+1)·1000) Hz; a band with no
                                // bins gets 0.0.
                                spectra += DoubleArray(24) { b ->
                                    spectrum.density.indices.filter {
                                        val hz = it * spectrum.binHz
                                        hz >= b * 1000 && hz < (b + 1) * 1000
                                    }.takeIf { bins -> bins.isNotEmpty() }
                                        ?.map { spectrum.density[it] }
                                        ?.average() ?: 0.0
                                }
                                // Once 10 windows exist, a spread of more than 3 dB (MAD) drops
                                // the oldest window, so the loop goes on until 10 consistent
                                // windows or the 6 s limit.
                                if (samples.size >= 10 && Dsp.mad(samples.toDoubleArray()) > 3.0) {
                                    samples.removeAt(0); spectra.removeAt(0); rejected++
                                }
                            }
                        }
                    }
                }
                delay(10)
            }
            // Fewer than 10 stable windows, for example because of repeated gaps, clipping or
            // silence, gives LIMITED with no level.
            if (samples.size < 10) return@withContext unavailable(
                CalibrationState.LIMITED,
                "za mało stabilnego, nieprzesterowanego audio; powtórz w ciszy",
            )
            // The floor is the median level of the 10 windows, and each PSD band is the median
            // across the windows; sampleCount is samples.size × rate / 5, for example 10 × 48,000
            // / 5 = 96,000.
            ChannelCalibration(
                channelId = "audio",
                state = CalibrationState.NOISE_PROFILED,
                route = route,
                sampleRateHz = rate.toDouble(),
                measuredNoise = Dsp.median(samples.toDoubleArray()),
                measuredNoiseUnit = "dBFS",
                sampleCount = samples.size * rate / 5,
                dropoutCount = rejected,
                qualityNote = "stabilne tło; PSD jednostka²/Hz, 1 kHz/pasmo; fizyczne pasmo mikrofonu niezweryfikowane",
                measuredAtEpochMs = System.currentTimeMillis(),
                algorithmVersion = "audio-psd-v1",
                spectralNoisePsd = List(24) { band -> Dsp.median(spectra.map { it[band] }.toDoubleArray()) },
            )
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) {
            // Any other exception is classified, recorded with source "audio", and turned into a
            // FAILED channel instead of ending the run.
            DiagnosticRuntime.capture(
                DiagnosticPrivacy.classify(e, DiagnosticCode.CALIBRATION),
                source = "audio",
                error = e,
            )
            unavailable(CalibrationState.FAILED, "błąd kalibracji audio; szczegóły w diagnostyce")
        } finally {
            capture?.close()
        }
    }

    // Zbiera stabilne okno odczytów czujnika (maks. 6 s) i wylicza szum tła jako MAD.
    private suspend fun measureSensor(
        context: Context,
        type: Int,
        id: String,
        stableLimit: Double,
    ): ChannelCalibration {
        // With no sensor service or no default sensor of this type the channel is UNSUPPORTED, and
        // nothing is registered.
        val manager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val sensor = manager?.getDefaultSensor(type)
        if (manager == null || sensor == null) {
            return ChannelCalibration(id, CalibrationState.UNSUPPORTED, qualityNote = "brak czujnika")
        }
        // For on-change sensors, accuracy is ignored when deciding whether an event is accepted,
        // and the stable window is built in on-change mode.
        val onChange = sensor.reportingMode == Sensor.REPORTING_MODE_ON_CHANGE
        val stableWindow = CalibrationWindow(stableLimit, onChange)
        val acceptedAxes = mutableListOf<DoubleArray>()
        val acceptedAxisTimes = mutableListOf<Long>()
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // Light uses its first value and the other sensors use three axes reduced to a
                // Euclidean magnitude; for example, (0, 0, 9.81) gives 9.81.
                val vector = event.values.take(if (type == Sensor.TYPE_LIGHT) 1 else 3)
                    .map(Float::toDouble).toDoubleArray()
                // An event with too few values is dropped and never reaches the stable window.
                if (vector.size != (if (type == Sensor.TYPE_LIGHT) 1 else 3)) return
                val magnitude = if (vector.size == 1) vector[0] else sqrt(vector.sumOf { it * it })
                val accepted = (onChange || event.accuracy != SensorManager.SENSOR_STATUS_UNRELIABLE) &&
                    vector.all { it.isFinite() }
                stableWindow.add(magnitude, event.timestamp, accepted)
                if (accepted) {
                    acceptedAxes += vector; acceptedAxisTimes += event.timestamp
                    // Keeps at most the latest 1,024 axis vectors, about 10 s at the requested 100
                    // Hz.
                    if (acceptedAxes.size > 1_024) { acceptedAxes.removeAt(0); acceptedAxisTimes.removeAt(0) }
                }
            }
            override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
        }
        return try {
            SensorRegistration.register(
                manager, listener, sensor, Calibration.SAMPLING_PERIOD_US,
            )
            val start = SystemClock.elapsedRealtime()
            var accepted: List<CalibrationWindow.Sample>? = null
            // Polls every 50 ms for up to 6 s, asking the window for an accepted sample set at the
            // current boot-time nanos.
            while (SystemClock.elapsedRealtime() - start < 6_000L) {
                delay(50)
                accepted = stableWindow.accepted(SystemClock.elapsedRealtimeNanos())
                if (accepted != null) break
            }
            val values = (accepted ?: return ChannelCalibration(
                id, CalibrationState.LIMITED,
                qualityNote = "brak stabilnych 64 próbek/2 s lub ważnego odczytu on-change",
                measuredAtEpochMs = System.currentTimeMillis(),
            ))
                .map { it.value }.toDoubleArray()
            // Timing is derived only for continuous sensors; on-change channels are stored without
            // a sample rate.
            val timing = if (onChange) null else SpectralAnalysis.timing(accepted.map { it.timestampNanos }.toLongArray())
            val stableStart = accepted.first().timestampNanos
            val stableEnd = accepted.last().timestampNanos
            // Keeps the axis vectors whose timestamps fall within the accepted window, so the
            // per-axis spread covers the same span as the magnitudes.
            val stableAxes = acceptedAxes.filterIndexed { i, _ ->
                acceptedAxisTimes[i] in stableStart..stableEnd
            }
            // For the accelerometer the spread is the root of the summed squared per-axis MADs;
            // MADs of 0.03, 0.04 and 0 give 0.05. Other sensors use the MAD of the magnitudes.
            val spread = if (type == Sensor.TYPE_ACCELEROMETER && stableAxes.isNotEmpty()) {
                sqrt((0..2).sumOf {
                    Dsp.mad(stableAxes.map { axis -> axis[it] }.toDoubleArray()).let { d -> d * d }
                })
            } else {
                Dsp.mad(values)
            }
            // Accelerometer MAD must be small before the measured baseline is stored.
            if (type == Sensor.TYPE_ACCELEROMETER && spread > 0.15) return ChannelCalibration(
                id, CalibrationState.LIMITED,
                qualityNote = "telefon poruszał się; powtórz nieruchomo",
                measuredAtEpochMs = System.currentTimeMillis(),
            )
            // The reference is the median magnitude, and the route string records the sensor's
            // type, vendor, name and version.
            ChannelCalibration(
                id, CalibrationState.NOISE_PROFILED,
                route = "type=${sensor.type};vendor=${sensor.vendor};name=${sensor.name};version=${sensor.version}",
                sampleRateHz = timing?.sampleRateHz,
                measuredNoise = spread,
                measuredNoiseUnit = when (id) {
                    "magnet" -> "\u00b5T MAD"
                    "motion" -> "m/s² MAD osi"
                    else -> "lx MAD"
                },
                referenceValue = Dsp.median(values),
                sampleCount = accepted.size,
                dropoutCount = stableWindow.rejected,
                qualityNote = if (onChange) {
                    "czujnik on-change; jeden ważny odczyt wystarcza, cisza nie jest utratą danych"
                } else {
                    "stabilne tło: ≥64 próbek i ≥2 s; bez wzorca fizycznego"
                },
                measuredAtEpochMs = System.currentTimeMillis(), algorithmVersion = "sensor-background-v2",
            )
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) {
            // The sensor type is recorded as nativeCode so that the diagnostic shows which sensor
            // failed.
            DiagnosticRuntime.capture(
                DiagnosticPrivacy.classify(e, DiagnosticCode.CALIBRATION),
                source = "calibration",
                error = e,
                nativeCode = type,
            )
            ChannelCalibration(
                id,
                CalibrationState.FAILED,
                qualityNote = "błąd czujnika; szczegóły w diagnostyce",
            )
        } finally {
            // Runs on success, failure and cancellation, so the listener never outlives the
            // measurement.
            SensorRegistration.unregister(manager, listener)
        }
    }

    /**
     * Always labels the result as the audio channel; only measureAudio calls it.
     */
    private fun unavailable(state: CalibrationState, reason: String) = ChannelCalibration(
        channelId = "audio", state = state,
        qualityNote = reason, measuredAtEpochMs = System.currentTimeMillis(),
    )
}
