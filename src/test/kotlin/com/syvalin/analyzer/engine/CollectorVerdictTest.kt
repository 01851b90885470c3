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

    @Test fun lateReadingsKeepTheirOrderAndOnChangeWarningsStay() {
        val sink = collector.sessionSink()
        val acquired = SystemClock.elapsedRealtimeNanos()
        // A batch arrives 300 ms after its first sample: the second sample is still newer than the first.
        ShadowSystemClock.advanceBy(Duration.ofMillis(300))
        sink.update(reading(ReadingStatus.OK).copy(evidence = MeasurementEvidence(acquiredAtNanos = acquired)))
        sink.update(reading(ReadingStatus.WARNING).copy(evidence = MeasurementEvidence(acquiredAtNanos = acquired + 100_000_000L)))
        assertEquals(ReadingStatus.WARNING, collector.readings.value.getValue("mag").status)

        // An on-change sensor reports only changes, so its warning holds on the next tick.
        sink.update(SensorReading("proximity", SensorCategory.ENVIRONMENT, "Czujnik zbliżeniowy", 0.0, "cm",
            ReadingStatus.WARNING, evidence = MeasurementEvidence(acquiredAtNanos = SystemClock.elapsedRealtimeNanos(), onChange = true)))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        collector.tick()
        assertEquals(ReadingStatus.WARNING, collector.readings.value.getValue("proximity").status)
    }

    @Test fun deviceHeldBackByThePublishThrottleIsPublishedOnTheNextTick() {
        // The verdict's settling time is on the wall clock; here it moves with the phone's clock.
        collector.clock = { SystemClock.elapsedRealtime() }
        val sink = collector.sessionSink()
        fun hidden(address: String) = DeviceObservation(RadioTransport.WIFI, address, SystemClock.elapsedRealtimeNanos())
        sink.observeDevice(hidden("00:1A:2B:3C:4D:5E"))
        ShadowSystemClock.advanceBy(Duration.ofMillis(100))
        sink.observeDevice(hidden("00:1A:2B:3C:4D:5F"))
        assertEquals(1, collector.devices.value.size)
        ShadowSystemClock.advanceBy(Duration.ofMillis(200))
        collector.tick()
        assertEquals(2, collector.devices.value.size)
        // A hidden network is a high-priority entry; seen again a second later, it sets the verdict.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_100))
        sink.observeDevice(hidden("00:1A:2B:3C:4D:5E"))
        assertEquals(VerdictLevel.CHECK, collector.verdict.value.level)
    }
}
