/*
 * Checks how sensor outages and captured exceptions become diagnostic events. A Collector writes
 * an unavailable reading twice through its sink, and DiagnosticRuntime must log one event and tag
 * the stored reading with its code and id. A captured storage error is then exported, which must
 * list each event by code and id and name the exception class while leaving out its message.
 */
package com.syvalin.analyzer.engine.diagnostics

import android.os.SystemClock
import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.engine.ReadingStatus
import com.syvalin.analyzer.engine.SensorCategory
import com.syvalin.analyzer.engine.SensorReading
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DiagnosticRuntimeTest {
    @Test fun lostChannelIsCapturedOnceAndExportedWithoutTheErrorMessage() {
        DiagnosticRuntime.initialize(RuntimeEnvironment.getApplication())
        // DiagnosticRuntime is shared across tests, so it is cleared before the event count is
        // checked.
        DiagnosticRuntime.clear()
        val collector = Collector(monotonicClock = { SystemClock.elapsedRealtimeNanos() })
        val sink = collector.sessionSink()
        val lost = SensorReading("audio", SensorCategory.ACOUSTIC, "Mikrofon", null, "dBFS", ReadingStatus.UNAVAILABLE)
        sink.update(lost)
        // The second identical outage must not add a second event.
        sink.update(lost)
        // One outage gives one event, and the reading carries its code and id.
        val event = DiagnosticRuntime.events.value.single()
        val reading = collector.readings.value.getValue("audio")
        assertEquals("PKW-I001", reading.diagnosticCode)
        assertEquals(event.id, reading.diagnosticId)

        DiagnosticRuntime.capture(DiagnosticCode.STORAGE, "calibration", IllegalStateException("sekret-123"))
        val export = DiagnosticRuntime.export()
        val events = DiagnosticRuntime.events.value
        // Events come newest first: the later storage error precedes the earlier outage.
        assertEquals(listOf("PKW-E402", "PKW-I001"), events.map { it.code.code })
        events.forEach { assertTrue(export.contains("${it.code.code} / ${it.id}")) }
        assertTrue(export.contains("java.lang.IllegalStateException"))
        // The exception's message is left out of the export, while its class name is kept.
        assertFalse(export.contains("sekret-123"))
    }
}
