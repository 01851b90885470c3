/*
 * Turns NFC tag taps during a scan into readings pushed to a Collector. start checks for an
 * adapter, then launches a coroutine that reports readiness, enables reader mode with a callback
 * that counts and reports each tag, and polls once a second until NFC is switched off or the
 * coroutine is cancelled. The active flag is shared by the coroutine, the reader callback and
 * stop. Clearing it makes the callback drop further tags, and the finally block disables reader
 * mode only if it was enabled.
 */
package com.syvalin.analyzer.sensors

import android.app.Activity
import android.content.Context
import android.nfc.NfcAdapter
import android.os.SystemClock
import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.engine.DataQuality
import com.syvalin.analyzer.engine.EvidenceKind
import com.syvalin.analyzer.engine.MeasurementEvidence
import com.syvalin.analyzer.engine.ReadingStatus
import com.syvalin.analyzer.engine.SensorCategory
import com.syvalin.analyzer.engine.SensorReading
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Odczyt tagów NFC w trakcie skanu. */
class NfcReader(context: Context) : SensorSource {
    override val id = "nfc"
    private val nfcAdapter = NfcAdapter.getDefaultAdapter(context.applicationContext)
    /**
     * Null when the context is not an Activity. Reader mode needs one, so in that case start only
     * reports that the reader is unavailable.
     */
    private val activity = context as? Activity
    private var job: Job? = null
    /**
     * Read by the reader callback and cleared by stop and by finally, so tags that arrive after
     * shutdown produce no readings.
     */
    private val active = AtomicBoolean(false)

    override fun available(): Boolean = nfcAdapter != null

    override fun start(scope: CoroutineScope, collector: Collector) {
        val adapter = nfcAdapter ?: run {
            collector.update(SensorReading(id, SensorCategory.RADIO, "NFC", null, "",
                ReadingStatus.UNAVAILABLE, "brak modułu NFC"))
            return
        }
        // A second start while the job is still running is ignored, so reader mode is never
        // enabled twice.
        if (job?.isActive == true) return
        active.set(true)
        // Main.immediate runs the body at once when start is already called on the main thread, so
        // the readiness reading is sent before start returns.
        job = scope.launch(Dispatchers.Main.immediate) {
            // Set only after enableReaderMode returns, so finally never disables a reader mode
            // that failed to start.
            var enabled = false
            try {
                if (!adapter.isEnabled || activity == null) {
                    collector.update(SensorReading(id, SensorCategory.RADIO, "NFC", null, "",
                        ReadingStatus.UNAVAILABLE,
                        if (activity == null) "Odczyt tagów wymaga otwartej aplikacji"
                        else "NFC wyłączone · włącz czytnik w ustawieniach",
                        evidence = MeasurementEvidence(kind = EvidenceKind.READINESS)))
                    return@launch
                }
                collector.update(SensorReading(
                    id, SensorCategory.RADIO, "NFC", null, "", ReadingStatus.MEASURING,
                    "Czytnik NFC aktywny · przyłóż tag do tylnej części telefonu",
                    evidence = MeasurementEvidence(
                        kind = EvidenceKind.READINESS)))
                // Counts taps across callbacks: the third tag yields value 3.0 and sampleCount 3.
                val reads = AtomicInteger(0)
                adapter.enableReaderMode(activity, NfcAdapter.ReaderCallback { tag ->
                    if (!active.get()) return@ReaderCallback
                    val timestamp = SystemClock.elapsedRealtimeNanos()
                    val n = reads.incrementAndGet()
                    // Keeps only the simple class name of each technology, so
                    // "android.nfc.tech.NfcA" becomes "NfcA", and the names are joined with ", ".
                    val tech = tag.techList.joinToString { it.substringAfterLast('.') }
                    collector.update(SensorReading(
                        id, SensorCategory.RADIO, "NFC · odczyt znacznika", n.toDouble(), "odczytów",
                        ReadingStatus.OK, "Odczytano znacznik · technologie: $tech",
                        evidence = MeasurementEvidence(
                            physicalSource = id,
                            acquiredAtNanos = timestamp,
                            sampleCount = n,
                            quality = DataQuality.GOOD,
                            kind = EvidenceKind.CONTEXT)))
                }, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
                    NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V or
                    NfcAdapter.FLAG_READER_NFC_BARCODE, null)
                enabled = true
                // Przeżywamy tak długo, jak żyje korutyna i jak długo reader mode działa —
                // dzięki czemu finally zawsze sprząta.
                var count = reads.get()
                // The loop ends when the user turns NFC off. Cancellation is noticed here or
                // inside delay, within about one second.
                while (adapter.isEnabled) {
                    if (!isActive) return@launch
                    delay(1000)
                    // Refreshed on every pass so the final message reports the number of reads
                    // made before NFC was disabled.
                    count = reads.get()
                }
                collector.update(SensorReading(
                    id, SensorCategory.RADIO, "NFC", null, "", ReadingStatus.UNAVAILABLE,
                    "NFC wyłączono w trakcie skanu · wcześniej $count odczytów",
                    evidence = MeasurementEvidence(kind = EvidenceKind.READINESS)))
            } catch (e: CancellationException) {
                // CancellationException is itself a RuntimeException, so without this rethrow the
                // next branch would swallow cancellation and report it as a failure.
                throw e
            } catch (e: RuntimeException) {
                collector.update(SensorReading(
                    id, SensorCategory.RADIO, "NFC", null, "", ReadingStatus.UNAVAILABLE,
                    "Nie udało się uruchomić czytnika: ${e.javaClass.simpleName}",
                    evidence = MeasurementEvidence(kind = EvidenceKind.READINESS)))
            } finally {
                active.set(false)
                if (enabled && activity != null) adapter.disableReaderMode(activity)
            }
        }
    }

    /**
     * Clearing the flag first silences the callback at once. Cancelling the job then runs finally,
     * which turns reader mode off, and the null job lets start launch a fresh one.
     */
    override fun stop() {
        active.set(false)
        job?.cancel()
        job = null
    }
}
