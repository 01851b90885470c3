package com.syvalin.analyzer.engine

import android.os.SystemClock
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class CollectorVerdictTest {
    /** The collector as MainActivity builds it: the sources' elapsed-realtime clock is its monotonic clock. */
    private val collector = Collector(monotonicClock = { SystemClock.elapsedRealtimeNanos() })

    private fun reading(status: ReadingStatus) = SensorReading(
        "mag", SensorCategory.ENVIRONMENT, "Magnetometr", 140.0, "µT", status,
        evidence = MeasurementEvidence(acquiredAtNanos = SystemClock.elapsedRealtimeNanos(), quality = DataQuality.GOOD),
    )

    @Test fun criticalReadingFromASourceRaisesTheVerdictUntilItGoesStale() {
        val sink = collector.sessionSink()
        sink.update(reading(ReadingStatus.CRITICAL))
        val verdict = collector.verdict.value
        assertEquals(VerdictLevel.SIGNALS, verdict.level)
        assertEquals(title(VerdictLevel.SIGNALS), verdict.title)
        assertEquals(72, verdict.score)
        assertEquals(listOf("Magnetometr"), verdict.alerts.map { it.what })

        // Ten seconds later on the same clock the reading has expired and no longer counts.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11))
        collector.tick()
        assertEquals(ReadingStatus.UNAVAILABLE, collector.readings.value.getValue("mag").status)
        assertEquals(VerdictLevel.NOTHING, collector.verdict.value.level)

        // After reset, a sink of the earlier session can no longer write.
        collector.reset()
        sink.update(reading(ReadingStatus.CRITICAL))
        assertTrue(collector.readings.value.isEmpty())
    }
}
