/*
 * Runs camera frame brightness analysis as a sensor source. start() first tears down any earlier
 * session and opens a new epoch in the gate. It then gets the camera provider on the main thread,
 * picks a camera and binds a throttled ImageAnalysis whose frames go through analyzeIrLuminance
 * into the collector. Every callback checks its captured epoch with the gate, so frames, provider
 * results and errors from a stopped session are dropped. showPreview and hidePreview add or remove
 * a Preview on the same provider and selector. stop() clears the shared references first, then
 * unbinds on the main thread and shuts down the analyzer executor.
 */
package com.syvalin.analyzer.sensors

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.engine.ReadingStatus
import com.syvalin.analyzer.engine.Sensitivity
import com.syvalin.analyzer.engine.SensorCategory
import com.syvalin.analyzer.engine.SensorReading
import com.syvalin.analyzer.engine.diagnostics.DiagnosticCode
import com.syvalin.analyzer.engine.diagnostics.DiagnosticPrivacy
import com.syvalin.analyzer.engine.diagnostics.DiagnosticRuntime
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Diagnostyka punktów świetlnych przez analizę obrazu kamery.
 */
class IrCamera(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner
) : SensorSource {
    override val id = "ir"
    override fun available() = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    /**
     * provider and analysis are set together just before binding and cleared together in stop();
     * showPreview treats either being null as no running session.
     */
    private var provider: ProcessCameraProvider? = null
    private var analysis: ImageAnalysis? = null
    private var preview: Preview? = null
    private var executor: ExecutorService? = null
    /**
     * Each callback passes its session's epoch to accepts() before publishing anything, so work is
     * ignored once the gate stops accepting that epoch.
     */
    private val gate = CameraSessionGate()
    private var initialization: Job? = null
    /**
     * showPreview binds with this selector, so the preview shows the same camera as the analysis.
     */
    private var cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

    /**
     * Calling stop() first means a second start never leaves the earlier executor or use cases
     * running.
     */
    override fun start(scope: CoroutineScope, collector: Collector) {
        stop()
        val sessionEpoch = gate.begin()
        // Each session gets its own single-thread executor, so frames are analysed in order and
        // only that thread touches lastAnalyzedNs and the tracker.
        val analyzerExecutor = Executors.newSingleThreadExecutor()
        executor = analyzerExecutor
        // Each session gets a new tracker, so no spot history carries over from an earlier
        // session.
        val tracker = OpticalTracker()

        initialization = scope.launch(Dispatchers.Main.immediate) {
            try {
                val cameraProvider = awaitProvider()
                // After the suspend point, the job may have been cancelled or a newer start() may
                // have begun; in either case nothing is bound.
                ensureActive()
                if (!gate.accepts(sessionEpoch)) return@launch
                // If the saved id matches no camera, the filter leaves an empty list and
                // bindToLifecycle throws, which is reported by the catch below.
                val savedCameraId = context.getSharedPreferences(
                    "analyzer_hardware", Context.MODE_PRIVATE
                ).getString("camera_id", null)
                val selector = if (savedCameraId != null) {
                    CameraSelector.Builder()
                        .addCameraFilter { cameras ->
                            cameras.filter {
                                Camera2CameraInfo.from(it).cameraId == savedCameraId
                            }
                        }
                        .build()
                } else if (cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) {
                    CameraSelector.DEFAULT_BACK_CAMERA
                } else {
                    CameraSelector.DEFAULT_FRONT_CAMERA
                }
                cameraSelector = selector

                // Analiza kadru 640×480, przetwarzana jest tylko najnowsza klatka.
                val imageAnalysis = ImageAnalysis.Builder()
                    .setTargetResolution(Size(640, 480))
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                // Frames are throttled to at least 100 ms apart. For example, with the last
                // analysis at 0.95 s, a frame at 1.00 s is 50 ms later and is skipped, while one
                // at 1.06 s is analysed.
                var lastAnalyzedNs = 0L
                imageAnalysis.setAnalyzer(analyzerExecutor) { image ->
                    try {
                        // Klatki z nieaktualnej sesji oraz częstsze niż co 100 ms są pomijane.
                        val frameArrivedNs = SystemClock.elapsedRealtimeNanos()
                        if (!gate.accepts(sessionEpoch) ||
                            frameArrivedNs - lastAnalyzedNs < 100_000_000L
                        ) return@setAnalyzer
                        val reading = analyzeIrLuminance(
                            image, Sensitivity.gain(context, id), tracker
                        )
                        // A frame that outlived its session takes back the live state it published.
                        if (gate.accepts(sessionEpoch)) collector.update(reading) else IrPreviewBridge.clearLive()
                        // This updates only after a completed analysis, so a frame that throws
                        // does not delay the next one.
                        lastAnalyzedNs = frameArrivedNs
                    } catch (error: Exception) {
                        if (gate.accepts(sessionEpoch)) report(error, collector)
                    } finally {
                        // Closing every frame, including skipped ones, matters because with
                        // KEEP_ONLY_LATEST no further frame arrives until the current one is
                        // closed.
                        image.close()
                    }
                }
                // These are stored before binding, so a showPreview request that arrives after
                // registration finds a live session.
                analysis = imageAnalysis
                provider = cameraProvider
                cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, imageAnalysis)
                IrPreviewBridge.register(lifecycleOwner, this@IrCamera)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                if (gate.accepts(sessionEpoch)) report(error, collector)
            }
        }
    }

    /**
     * Turns the provider future into a suspend call; the listener runs on the main executor,
     * ignores the result if the caller was cancelled, and passes a failed get() to start's catch.
     */
    private suspend fun awaitProvider(): ProcessCameraProvider =
        suspendCancellableCoroutine { continuation ->
            val future = ProcessCameraProvider.getInstance(context)
            future.addListener({
                if (continuation.isActive) {
                    try {
                        continuation.resume(future.get())
                    } catch (error: Exception) {
                        continuation.resumeWithException(error)
                    }
                }
            }, ContextCompat.getMainExecutor(context))
        }

    /**
     * Reuses an existing Preview and binds it only if it is not bound yet, so repeated calls just
     * swap the surface. A bind failure is logged without touching the readings. The Preview is
     * then unbound and dropped, so the next call builds a new one.
     */
    internal fun showPreview(surface: Preview.SurfaceProvider) {
        val cameraProvider = provider ?: return
        if (analysis == null) return
        val useCase = preview ?: Preview.Builder().build().also { preview = it }
        useCase.setSurfaceProvider(surface)
        try {
            if (!cameraProvider.isBound(useCase)) {
                cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, useCase)
            }
        } catch (error: Exception) {
            DiagnosticRuntime.capture(
                DiagnosticPrivacy.classify(error, DiagnosticCode.CAMERA),
                id,
                error
            )
            runCatching { cameraProvider.unbind(useCase) }
            useCase.setSurfaceProvider(null)
            preview = null
        }
    }

    internal fun hidePreview() {
        val useCase = preview ?: return
        useCase.setSurfaceProvider(null)
        // An unbind failure is only logged; the preview reference is dropped regardless.
        runCatching { provider?.unbind(useCase) }.exceptionOrNull()?.let {
            DiagnosticRuntime.capture(
                DiagnosticCode.CAMERA, id, it
            )
        }
        // Kolejne showPreview utworzy świeży Preview.
        preview = null
    }

    /**
     * Turns an exception into a diagnostic event and publishes an UNAVAILABLE reading with no
     * value, carrying the event's action text, code and id.
     */
    private fun report(error: Exception, collector: Collector) {
        val event = DiagnosticRuntime.capture(
            DiagnosticPrivacy.classify(error, DiagnosticCode.CAMERA),
            id,
            error
        )
        collector.update(
            SensorReading(
                sensorId = id,
                category = SensorCategory.OPTIC,
                label = LABEL,
                value = null,
                unit = "",
                status = ReadingStatus.UNAVAILABLE,
                detail = event.code.action,
                diagnosticCode = event.code.code,
                diagnosticId = event.id
            )
        )
    }

    override fun stop() {
        gate.stop()
        IrPreviewBridge.clearLive()
        initialization?.cancel()
        initialization = null

        val oldProvider = provider
        val oldAnalysis = analysis
        val oldPreview = preview
        // Publikacja referencji null musi nastąpić przed clearAnalyzer/unbind; spóźniony listener
        // i ewentualny zaplanowany showPreview zobaczą wyłącznie zatrzymaną sesję.
        analysis = null
        preview = null
        provider = null
        // Detaching the analyzer stops frame delivery to the old closure even before the use case
        // is unbound.
        oldAnalysis?.clearAnalyzer()

        // If a new session has already set provider by the time this runs, unregistering is
        // skipped, because the same instance is registered and would lose the new registration.
        val releaseUseCases = Runnable {
            // Wyrejestrowanie tylko, gdy w międzyczasie nie powiązano nowej sesji; unbind na wątku głównym.
            if (provider == null) {
                IrPreviewBridge.unregister(lifecycleOwner, this@IrCamera)
            }
            oldPreview?.setSurfaceProvider(null)
            // Only the old session's use cases are unbound, so use cases bound by a newer session
            // stay active.
            listOfNotNull<UseCase>(oldAnalysis, oldPreview)
                .takeIf { it.isNotEmpty() }
                ?.let { useCases ->
                    runCatching { oldProvider?.unbind(*useCases.toTypedArray()) }
                        .exceptionOrNull()
                        ?.let {
                            DiagnosticRuntime.capture(
                                DiagnosticCode.CAMERA, id, it
                            )
                        }
                }
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            releaseUseCases.run()
        } else {
            Handler(Looper.getMainLooper()).post(releaseUseCases)
        }

        // shutdown() lets an in-flight frame finish; its result is then dropped by the gate check.
        executor?.shutdown()
        executor = null
    }

    companion object {
        const val LABEL = "Kamera · punkty świetlne"
    }
}
