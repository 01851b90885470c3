/*
 * Turns one camera frame into a sensor reading. It reads the luma plane inside the crop rectangle
 * and runs OpticalAnalysis for the mean, threshold and bright clusters. The frame then goes to the
 * optional tracker with the camera timestamp, and OpticalDecision chooses status and quality.
 * Along the way it publishes live state to IrPreviewBridge, which IrCamera retracts when the frame
 * belongs to a stopped session.
 */
package com.syvalin.analyzer.sensors

import androidx.camera.core.ImageProxy
import com.syvalin.analyzer.engine.EvidenceKind
import com.syvalin.analyzer.engine.MeasurementEvidence
import com.syvalin.analyzer.engine.SensorCategory
import com.syvalin.analyzer.engine.SensorReading
import java.util.Locale

/** Analiza jasności płaszczyzny Y klatki kamery. */
internal fun analyzeIrLuminance(
    image: ImageProxy,
    sensitivityGain: Double = 1.0,
    tracker: OpticalTracker? = null
): SensorReading {
    // The same crop width and height are used for reading and for analysis, so the luma array is
    // interpreted with the geometry it was read with; the strides are passed because rows can
    // carry padding.
    val crop = image.cropRect
    val plane = image.planes.first()
    val luma = LumaPlane.read(
        buffer = plane.buffer,
        rowStride = plane.rowStride,
        pixelStride = plane.pixelStride,
        left = crop.left,
        top = crop.top,
        width = crop.width(),
        height = crop.height()
    )

    val frame = OpticalAnalysis.analyze(
        pixels = luma,
        width = crop.width(),
        height = crop.height(),
        gain = sensitivityGain
    )
    // Without a tracker, stable spots count as 0 and the scene as not moving.
    val trackResult = tracker?.update(frame, image.imageInfo.timestamp)
    val decision = OpticalDecision.evaluate(frame, trackResult)
    // The saturation flag uses the same 0.05 cutoff as the detail text, so a fraction of 0.06
    // marks both.
    IrPreviewBridge.publishLive(
        IrLiveState(
            brightPoints = frame.points.size,
            stablePoints = trackResult?.stableSpots ?: 0,
            mean = frame.mean,
            saturated = frame.saturatedFraction > 0.05,
            moving = trackResult?.movingScene == true,
            atNanos = image.imageInfo.timestamp
        )
    )

    // Locale.US keeps the formatting stable; for example, mean 12.4, threshold 40, 3 clusters and
    // 1 stable spot gives "jasność 12/255 · próg 40 · skupiska 3 · trwałe 1".
    val detail = buildString {
        append(
            "jasność %.0f/255 · próg %d · skupiska %d · trwałe %d".format(
                Locale.US,
                frame.mean,
                frame.threshold,
                frame.points.size,
                trackResult?.stableSpots ?: 0
            )
        )
        if (frame.isolatedPixels > 0) append(" · izolowane piksele/szum: ${frame.isolatedPixels}")
        if (trackResult?.movingScene == true) append(" · ruch/zmiana oświetlenia: obniżona jakość")
        if (frame.saturatedFraction > 0.05) append(" · prześwietlenie")
        // The cutoff is inclusive: a mean of 45.0 adds the note, while 44.9 does not.
        if (frame.mean >= 45.0) append(" · scena za jasna dla trybu ciemnego")
        append(". Analiza ruchu tylko z obrazu, bez potwierdzenia żyroskopem. ")
    }

    // A timestamp of zero or less is recorded as unknown (null), and sampleCount is the number of
    // luma samples read.
    val evidence = MeasurementEvidence(
        physicalSource = "camera_back",
        acquiredAtNanos = image.imageInfo.timestamp.takeIf { it > 0L },
        sampleCount = luma.size,
        clippingFraction = frame.saturatedFraction,
        quality = decision.quality,
        kind = EvidenceKind.MEASUREMENT,
        calibrated = false,
        qualityNote = "Ruch oceniany wyłącznie z obrazu; brak weryfikacji odpowiedzi IR i zgodności zegara kamery."
    )

    return SensorReading(
        sensorId = "ir",
        category = SensorCategory.OPTIC,
        label = "Kamera · punkty świetlne",
        value = frame.mean,
        unit = "Y/255",
        status = decision.status,
        detail = detail,
        evidence = evidence
    )
}
