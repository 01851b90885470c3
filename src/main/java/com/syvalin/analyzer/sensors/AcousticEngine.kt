/*
 * Reads microphone PCM on an IO coroutine, cuts it into analysis windows and publishes one
 * acoustic SensorReading to the Collector for each window. The start method checks permission,
 * joins any previous capture and opens a capture. It then loops over blocking reads, resetting the
 * window and spectral state on gaps or route changes. Each emitted window is timestamped from the
 * count of accepted frames, analysed, and described in a reading. Every exit path (read error,
 * repeated empty reads, exception) publishes a failure reading before the capture is closed,
 * except cancellation, which publishes nothing.
 */
package com.syvalin.analyzer.sensors

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import com.syvalin.analyzer.engine.AcousticAnalysis
import com.syvalin.analyzer.engine.AudioCapturePolicy
import com.syvalin.analyzer.engine.Calibration
import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.engine.DataQuality
import com.syvalin.analyzer.engine.EvidenceKind
import com.syvalin.analyzer.engine.MeasurementEvidence
import com.syvalin.analyzer.engine.PcmWindowAccumulator
import com.syvalin.analyzer.engine.ReadingStatus
import com.syvalin.analyzer.engine.Sensitivity
import com.syvalin.analyzer.engine.SensorCategory
import com.syvalin.analyzer.engine.SensorReading
import com.syvalin.analyzer.engine.calibration.CalibrationProfileStore
import com.syvalin.analyzer.engine.diagnostics.DiagnosticCode
import com.syvalin.analyzer.engine.diagnostics.DiagnosticEvent
import com.syvalin.analyzer.engine.diagnostics.DiagnosticPrivacy
import com.syvalin.analyzer.engine.diagnostics.DiagnosticRuntime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.delay

/**
 * The job field is the only state shared between start and stop; at most one capture loop runs per
 * engine at a time.
 */
class AcousticEngine(private val context: Context) : SensorSource {

    override val id = "audio"
    /**
     * This holds the last launched capture, including a cancelled one, so the next start can wait
     * for it to finish.
     */
    private var job: Job? = null

    /**
     * Only the RECORD_AUDIO runtime grant is checked; start calls this again before it launches
     * anything.
     */
    override fun available() =
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    override fun start(scope: CoroutineScope, collector: Collector) {
        // A cancelled job reports isActive false, so start right after stop goes on and joins the
        // old job instead of returning.
        if (job?.isActive == true) return
        if (!available()) {
            // A missing permission is reported as an UNAVAILABLE reading rather than thrown.
            collector.update(failure(DiagnosticRuntime.capture(DiagnosticCode.PERMISSION, id)))
            return
        }
        // This must be read before job is overwritten, or the new coroutine would join itself.
        val previous = job
        job = scope.launch(Dispatchers.IO) {
            // This is kept outside the try body so the finally block can close whatever open
            // returned, even if a later step throws.
            var acquired: AudioCapturePolicy.Capture? = null
            try {
                // A capture stopped just before may still be in a read; it closes its recorder first.
                previous?.join()
                val capture = AudioCapturePolicy.open(context)
                acquired = capture
                // If open returns null, the loop never runs and the finally block has nothing to
                // close.
                if (capture == null) {
                    collector.update(failure(DiagnosticRuntime.capture(DiagnosticCode.AUDIO_OPEN, id)))
                    return@launch
                }
                val rate = capture.sampleRate
                // For example, 48 000 Hz gives 2 400 samples per read.
                val buffer = ShortArray(rate / 20) // 50 ms
                val windows = PcmWindowAccumulator(rate)
                val spectral = AcousticAnalysis()
                // Only debuggable builds set this; it enables the QA log line, the QA part of the
                // text and the QA flag passed to analyze.
                val diagnosticQa = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
                var route = capture.route
                // This starts at open time, so a slow first read already counts toward the 300 ms
                // gap check.
                var lastReadNs = SystemClock.elapsedRealtimeNanos()
                var routeChangedAfterRead = false
                // Only positive reads add to this count; it places each window's end on the
                // capture's clock.
                var acceptedFrames = 0L
                var zeroReads = 0
                // The profile is loaded once per capture, so a newer profile takes effect only
                // after a restart.
                val calibration = CalibrationProfileStore.load(context)?.channel("audio")
                while (isActive) {
                    val n = capture.record.read(buffer, 0, buffer.size)
                    val readAtNs = SystemClock.elapsedRealtimeNanos()
                    if (!isActive) break // scope cancelled during a blocking read must not publish
                    if (n < 0) {
                        // A negative read result is passed as nativeCode and ends the loop; the
                        // finally block then closes the recorder.
                        collector.update(failure(DiagnosticRuntime.capture(DiagnosticCode.AUDIO_READ, id, nativeCode = n)))
                        break
                    }
                    // Empty reads are counted only while consecutive. Twenty in a row, each
                    // followed by a 10 ms delay, end the capture with AUDIO_READ, and any positive
                    // read clears the count.
                    if (n == 0) {
                        zeroReads++
                        if (zeroReads >= 20) {
                            collector.update(
                                failure(DiagnosticRuntime.capture(DiagnosticCode.AUDIO_READ, id, nativeCode = n)),
                            )
                            break
                        }
                        delay(10)
                        continue
                    }
                    zeroReads = 0
                    acceptedFrames += n
                    if (readAtNs - lastReadNs > 300_000_000L || route != capture.route) {
                        // Gap of more than 300 ms or a route change restarts the windowing and analysis state.
                        windows.reset()
                        spectral.reset()
                        // The flag outlives this read because a read may not complete a window; it
                        // reaches the first window analysed after the reset.
                        routeChangedAfterRead = true
                        route = capture.route
                    }
                    lastReadNs = readAtNs
                    // The callback runs once per completed window, possibly zero or several times
                    // per read. Its end frame is the accepted count minus the samples left over
                    // after that window: 12 000 accepted with 400 left over puts the end at frame
                    // 11 600.
                    windows.add(buffer, n) { window ->
                        val sampleEndNs = capture.acquiredEndNanos(
                            acceptedFrames - windows.samplesAfterEmittedWindow,
                        )
                        // A profile is used only if it is still valid at wall-clock time, has the
                        // same algorithm tag, matches the current route and rate exactly, and has
                        // a 24-entry noise PSD; otherwise the reading is marked uncalibrated.
                        val routeCalibration = calibration
                            ?.takeIf {
                                it.isUsable(System.currentTimeMillis(), Calibration.VALID_FOR_MS) &&
                                    it.algorithmVersion == "audio-psd-v1" &&
                                    it.route == route &&
                                    it.sampleRateHz == rate.toDouble() &&
                                    it.spectralNoisePsd.size == 24
                            }
                        // The fourth argument is 8.0 divided by the gain, raised to at least 4.0:
                        // gain 1 gives 8.0, gain 2 gives 4.0, and gain 4 gives 2.0, which becomes
                        // 4.0. Without a window end timestamp the read time is used.
                        val result = spectral.analyze(window, rate, sampleEndNs ?: readAtNs, (8.0 / Sensitivity.gain(context, id)).coerceAtLeast(4.0), routeChangedAfterRead, routeCalibration?.spectralNoisePsd, diagnosticQa)
                        if (diagnosticQa) {
                            Log.i(
                                "AnalyzerToneQA",
                                "t_ns=$readAtNs valid=${result.valid} rms_dbfs=${result.dbfs} clip=${result.clippingFraction}" + result.probeBands.joinToString("") { probe ->
                                    " f${probe.hz}=${probe.dbfs},${probe.contrastDb},${probe.peakHz}"
                                },
                            )
                        }
                        // Clearing this here limits the reset flag to a single analysed window.
                        routeChangedAfterRead = false
                        // A sample rate below 36 000 Hz never passes, so such readings stay
                        // UNAVAILABLE even when the signal is valid.
                        val lowNoiseBandProven = result.valid && rate >= 36_000

                        // Only the first sustained entry is reported, both in the text and as
                        // peakHz.
                        val sustainedPeak = result.sustained.firstOrNull()
                        // The middle clauses exclude each other, taken in this order: clipping of
                        // at least 1% (0.02 shows as 2.0%), then an invalid signal, then a low
                        // rate, then a sustained peak. The closing clauses are always added.
                        val text = buildString {
                            append("${"%.1f".format(result.dbfs)} dBFS · ${rate / 1000.0} kHz · okno 200 ms · PSD/Welch")
                            if (result.clippingFraction >= 0.01) {
                                append(" · przesterowanie ${"%.1f".format(result.clippingFraction * 100)}% — powtórz pomiar w cichszym miejscu")
                            } else if (!result.valid) {
                                append(" · sygnał nieustabilizowany — pomiar jest ponawiany automatycznie")
                            } else if (rate < 36_000) {
                                append(" · zakres toru do 17 kHz — ultradźwięki pozostają poza tym mikrofonem")
                            } else if (sustainedPeak != null) {
                                append(" · trwały ton ${"%.0f".format(sustainedPeak.hz)} Hz — sprawdź to miejsce fizycznie, żeby ustalić źródło")
                            } else {
                                append(" · brak trwałej anomalii tonalnej — poziom głośności sam nie wskazuje źródła")
                            }
                            append(" · pasmo mikrofonu niezweryfikowane wzorcem")
                            append(if (routeCalibration != null) " · profil tła zgodny" else " · brak zgodnego profilu tła")

                            result.longObservation?.let {
                                append(" · analiza dokładna: powtarzalny ton ≈${it.peak.hz.toInt()} Hz")
                                append(" w dwóch oknach 1,6 s; rozdzielczość ${"%.1f".format(it.binHz)} Hz")
                                append("; obserwacja, nie dowód podsłuchu ani zmierzony zysk czułości")
                            }
                            result.dominantPeak?.let {
                                append(" · pik widma ≈${it.hz.toInt()} Hz")
                            }
                            // The QA note names the loudest probe band that has at least 10 dB
                            // contrast and a level above -85 dBFS, if any band qualifies.
                            if (diagnosticQa) {
                                result.probeBands
                                    .filter { it.contrastDb >= 10 && it.dbfs > -85 }
                                    .maxByOrNull { it.dbfs }
                                    ?.let { append(" · QA: pasmo ${it.hz} Hz, szczyt ${it.peakHz.toInt()} Hz") }
                            }
                        }
                        // UNAVAILABLE takes precedence over WARNING. windowStartNanos assumes
                        // a 200 ms window ending at sampleEndNs.
                        collector.update(SensorReading(id, SensorCategory.ACOUSTIC, "Mikrofon + FFT",
                            if (result.valid) result.dbfs else null, "dBFS",
                            when { !lowNoiseBandProven -> ReadingStatus.UNAVAILABLE; sustainedPeak != null -> ReadingStatus.WARNING; else -> ReadingStatus.OK }, text,
                            evidence = MeasurementEvidence(
                                physicalSource = "microphone",
                                acquiredAtNanos = sampleEndNs,
                                windowStartNanos = sampleEndNs?.minus(200_000_000L),
                                receivedAtNanos = readAtNs,
                                timestampBasis = if (sampleEndNs != null) {
                                    "elapsedRealtime"
                                } else "received",
                                sampleRateHz = rate.toDouble(),
                                sampleCount = window.size,
                                clippingFraction = result.clippingFraction,
                                quality = if (lowNoiseBandProven) {
                                    // Quality uses the same test as the status, so an UNAVAILABLE
                                    // status always comes with INVALID quality.
                                    DataQuality.GOOD
                                } else {
                                    DataQuality.INVALID
                                },
                                kind = EvidenceKind.MEASUREMENT,
                                peakHz = sustainedPeak?.hz,
                                calibrated = routeCalibration != null,
                            ),
                        ))
                    }
                }
            } catch (error: CancellationException) {
                // Rethrowing lets the coroutine end as cancelled without publishing a failure
                // reading.
                throw error
            } catch (error: Exception) {
                // Any other exception is classified by DiagnosticPrivacy, which gets the error and
                // AUDIO_READ, and is then published as a failure.
                collector.update(
                    failure(
                        DiagnosticRuntime.capture(
                            DiagnosticPrivacy.classify(error, DiagnosticCode.AUDIO_READ),
                            id,
                            error,
                        ),
                    ),
                )
            } finally {
                // This runs on every exit path, cancellation included, and closes only a capture
                // that open actually returned.
                acquired?.close()
            }
        }
    }

    /**
     * Failure readings carry no value and an empty unit. Their text is the code's action, and they
     * carry the diagnostic code and event id so the event can be traced.
     */
    private fun failure(event: DiagnosticEvent) = SensorReading(id, SensorCategory.ACOUSTIC, "Mikrofon + FFT", null, "", ReadingStatus.UNAVAILABLE, event.code.action, diagnosticCode = event.code.code, diagnosticId = event.id)

    /**
     * The cancelled job is kept, so a later start() launches a new capture only after it. Cancellation
     * makes the running loop exit and close its capture.
     */
    override fun stop() { job?.cancel() }
}
