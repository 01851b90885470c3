/*
 * Runs each sensor source in its own supervisor job under the caller's scope. If the source's
 * coroutines or its start call throw an exception, that channel gets an UNAVAILABLE reading and
 * sibling sources keep running. start records each source with its job, stopAll cancels and stops
 * them, and report builds the failure reading.
 */
package com.syvalin.analyzer.sensors

import android.util.Log
import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.engine.ReadingStatus
import com.syvalin.analyzer.engine.SensorCategory
import com.syvalin.analyzer.engine.SensorReading
import com.syvalin.analyzer.engine.diagnostics.DiagnosticPrivacy
import com.syvalin.analyzer.engine.diagnostics.DiagnosticRuntime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/**
 * Runs a source on its own failure domain: an Exception thrown by a source is reported as an
 * isolated channel failure instead of cancelling the whole measurement hub.
 */
class SourceRunner(
    private val diagnostic: (String, Throwable) -> Unit = { id, error ->
        Log.e("AnalyzerSource", "Channel ${DiagnosticPrivacy.source(id)}: ${DiagnosticPrivacy.type(error)}")
    }
) {
    // An entry is added before the source's start runs, so stopAll still cancels and stops a
    // source whose start threw.
    private val jobs = mutableListOf<Pair<SensorSource, Job>>()

    fun start(source: SensorSource, parent: CoroutineScope, collector: Collector) {
        // Cancelling the parent cancels this job, but a failing child of this supervisor does not
        // propagate upward.
        val job = SupervisorJob(parent.coroutineContext[Job])
        val handler = CoroutineExceptionHandler { _, error ->
            if (error is Exception) {
                report(source.id, collector, error)
                job.cancel()
            } else {
                throw error
            }
        }
        val scope = CoroutineScope(parent.coroutineContext + job + handler)
        jobs.add(source to job)
        try {
            DiagnosticRuntime.sourceStarted(source.id)
            source.start(scope, collector)
        } catch (error: Exception) {
            // Rethrown so that a cancellation is not reported as a source failure.
            if (error is CancellationException) throw error
            report(source.id, collector, error)
            job.cancel()
            runCatching { source.stop() }
        }
    }

    fun stopAll() {
        jobs.forEach { (source, job) ->
            job.cancel()
            // runCatching stops one failing stop from skipping the rest.
            runCatching { source.stop() }
        }
        jobs.clear()
    }

    fun report(id: String, collector: Collector, error: Throwable) {
        diagnostic(id, error)
        val privacySafe = DiagnosticRuntime.capture(DiagnosticPrivacy.classify(error), id, error)
        // Ids not listed here, such as "tripwire_native", fall into ENVIRONMENT.
        val category = when (id) {
            "ir" -> SensorCategory.OPTIC
            "ble", "nfc", "cell", "wifi", "bt_classic" -> SensorCategory.RADIO
            "usb" -> SensorCategory.USB
            "audio" -> SensorCategory.ACOUSTIC
            else -> SensorCategory.ENVIRONMENT
        }
        // A SecurityException gets the permission text; any other error is named by its class's
        // simple name, for example IllegalStateException.
        val reason = if (error is SecurityException) "brak zgody lub ograniczenie systemowe"
        else "nie udało się uruchomić pomiaru (${error::class.java.simpleName})"
        collector.update(SensorReading(id, category, "Tor: $id", null, "",
            ReadingStatus.UNAVAILABLE, "BRAK POMIARU — $reason. ${privacySafe.code.action}",
            diagnosticCode = privacySafe.code.code, diagnosticId = privacySafe.id))
    }
}
