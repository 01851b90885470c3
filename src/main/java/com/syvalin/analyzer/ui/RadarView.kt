package com.syvalin.analyzer.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.syvalin.analyzer.engine.ObservedDevice
import com.syvalin.analyzer.engine.ReadingStatus
import com.syvalin.analyzer.engine.SensorReading
import com.syvalin.analyzer.ui.theme.cyan
import com.syvalin.analyzer.ui.theme.muted
import com.syvalin.analyzer.ui.theme.warning
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// Krótkofalowe ~2.4GHz: RSSI ~ -30 dBm (bardzo blisko) .. -95 dBm (znikomy).
private const val RSSI_NEAR = -30.0
/**
 * RSSI_FAR must stay below RSSI_NEAR, or coerceIn throws for an empty range.
 */
private const val RSSI_FAR = -95.0

// Zakres promienia znaczników jako ułamek promienia radaru.
private const val RADIUS_NEAR = 0.15f
private const val RADIUS_FAR = 0.95f

fun radarMarks(devices: List<ObservedDevice>): List<RadarMark> = devices.mapNotNull { d ->
    val rssi = d.signalHistory.lastOrNull() ?: return@mapNotNull null
    // Clamping keeps signal within 0..1; e.g. -62.5 dBm gives signal 0.5 and radius 0.15 + 0.5 *
    // 0.8 = 0.55.
    val clamped = rssi.toDouble().coerceIn(RSSI_FAR, RSSI_NEAR)
    // 0 = najmocniejszy sygnał (środek), 1 = najsłabszy (krawędź).
    val signal = ((RSSI_NEAR - clamped) / (RSSI_NEAR - RSSI_FAR)).toFloat()
    // Hash values 0 and 65535 point the same way, at angles 0 and 2π.
    RadarMark(
        // Stabilny kąt z hasha 16-bit aliasu — nie skacze między skanami.
        angle = ((d.alias.hashCode() and 0xFFFF) / 65535f) * 2f * PI.toFloat(),
        radius = RADIUS_NEAR + signal * (RADIUS_FAR - RADIUS_NEAR),
        // Pojedyncza obserwacja = "warn" (bursztyn), kolejne = "ok" (cyjan).
        level = if (d.observations <= 1L) "warn" else "ok",
        strength = d.signalHistory.size,
    )
}

/**
 * Sensor readings as radar marks: an alarming status sits near the centre, a plain one near the
 * edge, and a sensor without a measurement is left out.
 */
fun readingMarks(readings: Map<String, SensorReading>): List<RadarMark> = readings.values.mapNotNull { r ->
    val radius = when (r.status) {
        ReadingStatus.CRITICAL -> RADIUS_NEAR
        ReadingStatus.WARNING -> (RADIUS_NEAR + RADIUS_FAR) / 2f
        ReadingStatus.OK, ReadingStatus.MEASURING -> RADIUS_FAR
        ReadingStatus.UNAVAILABLE -> return@mapNotNull null
    }
    RadarMark(
        angle = ((r.sensorId.hashCode() and 0xFFFF) / 65535f) * 2f * PI.toFloat(),
        radius = radius,
        level = if (r.status == ReadingStatus.CRITICAL || r.status == ReadingStatus.WARNING) "warn" else "ok",
        strength = 1,
    )
}

/**
 * Radar obserwacji — kręgi pomocnicze, rosnący i zanikający krąg postępu ([progress], 0..1)
 * oraz znaczniki [marks]; opis dostępności podaje liczbę sygnałów.
 */
@Composable
fun RadarView(marks: List<RadarMark>, progress: Float, modifier: Modifier = Modifier) {
    val summary = if (marks.isEmpty()) {
        "Radar obserwacji: brak zmierzonych sygnałów w tej chwili."
    } else {
        val n = marks.size
        "Radar obserwacji: $n ${if (n == 1) "sygnał" else "sygnałów"} w otoczeniu. Bliżej środka = mocniejszy sygnał."
    }
    // The radar is read out as one description; single marks have no semantics of their own.
    Box(modifier.fillMaxSize().semantics { contentDescription = summary }, contentAlignment = Alignment.TopStart) {
    Canvas(Modifier.fillMaxSize()) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        // Radar radius is half the shorter side minus 6 px; on tiny canvases nothing is drawn.
        val base = minOf(size.width, size.height) / 2f - 6f
        if (base <= 0f) return@Canvas
        // Kręgi pomocnicze — scaffold, subtelne.
        repeat(3) { i ->
            drawCircle(muted.copy(alpha = 0.22f), radius = base * (i + 1) / 3f, center = Offset(cx, cy), style = Stroke(width = 1f))
        }
        // Krąg postępu rośnie od środka do krawędzi i zanika (alpha odwrotnie do postępu).
        progress.coerceIn(0f, 1f).let { p ->
            drawCircle(
                color = cyan.copy(alpha = 0.55f * (1f - p)),
                radius = base * p,
                center = Offset(cx, cy),
                style = Stroke(width = 2f),
            )
        }
        // Znaczniki sygnałów: kąt stały (hash), promień = siła; kolor = poziom.
        marks.forEach { m ->
            val rr = base * m.radius
            // Angle 0 points right; screen y grows downward, so larger angles turn clockwise.
            val x = cx + cos(m.angle) * rr
            val y = cy + sin(m.angle) * rr
            // Any level other than "warn" is drawn in cyan.
            val c = if (m.level == "warn") warning else cyan
            drawCircle(c.copy(alpha = 0.85f), radius = 9f, center = Offset(x, y), style = Stroke(width = 1.6f))
            drawCircle(c.copy(alpha = 0.5f), radius = 3f, center = Offset(x, y))
        }
        // Centrum radaru.
        drawCircle(Color(0xFFE6E8EB).copy(alpha = 0.9f), radius = 4f, center = Offset(cx, cy))
    }
    }
}
