/*
 * Polls Wi-Fi scan results every three seconds on an IO coroutine and turns them into per-network
 * device observations plus one RADIO reading for the collector. The loop in start checks
 * readiness, asks for an active scan at most once per ACTIVE_SCAN_INTERVAL_US, reads the system's
 * result list, maps each entry and feeds only fresh entries (not system-cached, not from a
 * rejected scan) into a session-local history. When fresh entries exist, buildReading produces an
 * OK reading; otherwise staleDetail explains why only cached data or nothing is shown. A reading
 * is sent only when it differs from the last one sent, ignoring the timestamp, and stop cancels
 * the loop, whose finally block unregisters the broadcast receiver.
 */
package com.syvalin.analyzer.sensors

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.syvalin.analyzer.engine.AccessPointClassifier
import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.engine.DataQuality
import com.syvalin.analyzer.engine.DeviceIdentity
import com.syvalin.analyzer.engine.DeviceObservation
import com.syvalin.analyzer.engine.EvidenceKind
import com.syvalin.analyzer.engine.MeasurementEvidence
import com.syvalin.analyzer.engine.RadioObservationHistory
import com.syvalin.analyzer.engine.ReadingStatus
import com.syvalin.analyzer.engine.SensorCategory
import com.syvalin.analyzer.engine.SensorReading
import com.syvalin.analyzer.engine.WifiScanMapper
import com.syvalin.analyzer.engine.diagnostics.DiagnosticCode
import com.syvalin.analyzer.engine.diagnostics.DiagnosticEvent
import com.syvalin.analyzer.engine.diagnostics.DiagnosticRuntime
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Silences warnings for the deprecated WifiManager calls (startScan, scanResults, connectionInfo)
 * and the pre-P location provider checks used below.
 */
@Suppress("DEPRECATION")
class WifiScanner(context: Context) : SensorSource {
    /**
     * Serves as the reading id, the evidence physicalSource and the diagnostic source, so all
     * three always match.
     */
    override val id = "wifi"
    private val appContext = context.applicationContext
    private val manager = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * Holds the running loop; null after stop, which lets a later start launch a new loop.
     */
    private var job: Job? = null

    /**
     * Checks only that the hardware exists; whether Wi-Fi is on and permission is granted is
     * checked every cycle by readiness.
     */
    override fun available() = appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI)

    override fun start(scope: CoroutineScope, collector: Collector) {
        // A second start while the loop is still active is ignored, so two loops never share one
        // collector.
        if (job?.isActive == true) return
        // IO dispatcher because the WifiManager and LocationManager calls are blocking
        // system-service calls.
        job = scope.launch(Dispatchers.IO) {
            // Kotwica czasu startu zbierania, używana do przeliczania wieku wyników.
            val collectionStartUs = SystemClock.elapsedRealtimeNanos() / 1000L
            // Zero means no outstanding rejection; otherwise it holds the microsecond time of the
            // last refused startScan, and both the mapper and staleDetail test it with > 0.
            var latestRejectedAt = 0L
            // Historia „ewoluuje" wyłącznie na świeżym pomiarze — pamięć systemu to nie obserwacja.
            val radioHistory = RadioObservationHistory()
            // Atomic because onReceive runs on the main thread while the loop reads it on an IO
            // thread; it is never reset, so once any results broadcast arrives it stays true for
            // the session.
            val newResultsArrived = AtomicBoolean(false)
            val scanReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    newResultsArrived.set(true)
                }
            }
            // Registered inside the coroutine so the finally block below can pair it with
            // unregistering when the loop ends.
            ContextCompat.registerReceiver(
                appContext,
                scanReceiver,
                IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            // Null means no scan requested yet, so the first ready cycle scans immediately instead
            // of waiting a full interval.
            var lastActiveScanAt: Long? = null
            var latestScanFailure: DiagnosticEvent? = null
            // Last reading actually sent; set to null after a failure reading so the next normal
            // reading is sent even if identical.
            var lastPublished: SensorReading? = null
            try {
            while (isActive) {
                // Microseconds from elapsedRealtimeNanos, which keeps counting during deep sleep,
                // so interval and age arithmetic stays monotonic.
                val scanMonotonicUs = SystemClock.elapsedRealtimeNanos() / 1000L
                val notReady = readiness()
                // A scan is due only when readiness returns null and 120 s have passed: last at
                // 10_000_000 µs, now 129_000_000 gives 119 s and no scan; at 130_000_000 one is
                // requested. Results are still read on every cycle.
                val activeScanDue = notReady == null &&
                    (lastActiveScanAt == null || scanMonotonicUs - lastActiveScanAt >= ACTIVE_SCAN_INTERVAL_US)
                if (activeScanDue) {
                    // Stamped before the request, so a refused or throwing request still waits the
                    // full interval before the next attempt.
                    lastActiveScanAt = scanMonotonicUs
                    try {
                        // System może odrzucić lub ograniczyć żądanie skanu.
                        @Suppress("DEPRECATION")
                        val accepted = manager.startScan()
                        if (!accepted) {
                            latestRejectedAt = scanMonotonicUs
                            latestScanFailure = DiagnosticRuntime.capture(DiagnosticCode.WIFI_SCAN, source = id)
                        } else {
                            // An accepted request ends the rejection, so later cycles stop
                            // reporting it and its diagnostic.
                            latestRejectedAt = 0L
                            latestScanFailure = null
                        }
                    } catch (e: SecurityException) {
                        // After a permission failure the loop still goes on to read whatever
                        // results the system returns.
                        publishFailure(e, collector)
                        // The failure replaced the last reading, so the next one is sent even if unchanged.
                        lastPublished = null
                    }
                }

                // A null list is treated as empty; a SecurityException here publishes the failure,
                // waits and skips the rest of the cycle, including the duplicate check.
                val results = try { manager.scanResults ?: emptyList() } catch (e: SecurityException) {
                    publishFailure(e, collector)
                    lastPublished = null
                    delay(3_000)
                    continue
                }
                // BSSID połączonej sieci, przekazywany tylko gdy jest poprawnym adresem.
                val connectedBssid = runCatching { manager.connectionInfo?.bssid }.getOrNull()
                    ?.takeIf { DeviceIdentity.validAddress(it) }
                // Each system entry is mapped with this cycle's time, the session start, the
                // rejection time and the connected BSSID.
                val observations = results.map {
                    WifiScanMapper.toObservation(
                        it,
                        scanMonotonicUs,
                        collectionStartUs,
                        latestRejectedAt,
                        connectedBssid
                    )
                }
                // Every entry, cached ones included, reaches the collector as a device; only the
                // history and the OK reading use the fresh subset.
                observations.forEach { collector.observeDevice(it) }
                // Historię posilają TYLKO wpisy z tego skanu, nie pamięć systemu.
                observations.filter { !it.fromSystemCache && !it.scanRejected }.forEach { d ->
                    radioHistory.observe(
                        d.address.ifBlank { d.name },
                        d.observedAtNanos / 1000L,
                        d.rssiDbm,
                        d.categoryHint?.substringBefore(" —")?.let { "nazwa kategorii: $it" }
                    )
                }
                // Same filter as the history step, so the history and the reading agree on what
                // counts as fresh.
                val fresh = observations.filter { !it.fromSystemCache && !it.scanRejected }
                // No entries at all gives UNAVAILABLE; only cached or rejected entries gives
                // MEASURING with STALE evidence and the last scan failure's diagnostic attached.
                val r = if (fresh.isNotEmpty()) buildReading(
                    observations,
                    fresh,
                    radioHistory,
                    collectionStartUs = collectionStartUs,
                    nowMonotonicUs = scanMonotonicUs
                ) else reading(
                    value = null,
                    // Same wpisy z pamięci systemu to nie pomiar — status nie jest OK.
                    status = if (observations.isEmpty()) ReadingStatus.UNAVAILABLE else ReadingStatus.MEASURING,
                    detail = staleDetail(
                        notReady,
                        observations,
                        latestRejectedAt,
                        scanMonotonicUs,
                        newResultsArrived.get(),
                        latestScanFailure
                    )
                ).copy(
                    diagnosticCode = latestScanFailure?.code?.code,
                    diagnosticId = latestScanFailure?.id,
                    evidence = MeasurementEvidence(
                        physicalSource = id,
                        sampleCount = observations.size,
                        quality = DataQuality.STALE,
                        kind = EvidenceKind.CONTEXT,
                        qualityNote = "Wpisy z pamięci systemu; brak świeżego pomiaru w tej sesji."
                    )
                )
                // Nie wypuszczamy identycznej migawki co cykl; znacznik czasu nie bierze udziału w porównaniu.
                val withLastTimestamp = r.copy(
                    timestamp = lastPublished?.timestamp ?: r.timestamp
                )
                // The copy borrows the last sent timestamp, so a reading that differs only in time
                // compares equal and is skipped; with lastPublished null the comparison is against
                // null and the reading is always sent.
                if (withLastTimestamp != lastPublished) {
                    collector.update(r)
                    lastPublished = r
                }
                // Fixed three-second poll; about forty polls fall within one active-scan interval.
                delay(3_000)
            }
            } finally {
                // Runs on cancellation from stop or from the scope; runCatching absorbs the
                // exception Android throws if the receiver is not registered.
                runCatching { appContext.unregisterReceiver(scanReceiver) }
            }
        }
    }

    /**
     * Checks in order Wi-Fi on, fine-location permission, location services, returning the first
     * failing message; null means an active scan may be requested.
     */
    private fun readiness(): String? = when {
        !manager.isWifiEnabled -> "WiFi wyłączone. Włącz radio; połączenie z siecią nie jest wymagane."
        ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED ->
            "Brak dokładnej lokalizacji. Android wymaga ACCESS_FINE_LOCATION także dla startScan/getScanResults na Androidzie 13+."
        !locationEnabled() ->
            "Usługi lokalizacji wyłączone; Android nie udostępnia pełnego skanu WiFi."
        else -> null
    }

    @Suppress("DEPRECATION")
    private fun locationEnabled(): Boolean {
        val lm = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // API 28 and later use the single isLocationEnabled switch; older versions count location
        // as on if either the GPS or the network provider is enabled.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lm.isLocationEnabled
        } else {
            lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }
    }

    /**
     * Publishes an UNAVAILABLE reading with no value whose detail is the diagnostic code's action
     * text, tagged with the captured event's code and id.
     */
    private fun publishFailure(error: SecurityException, collector: Collector) {
        val event = DiagnosticRuntime.capture(DiagnosticCode.PERMISSION, id, error)
        collector.update(
            reading(null, ReadingStatus.UNAVAILABLE, event.code.action).copy(
                diagnosticCode = event.code.code,
                diagnosticId = event.id
            )
        )
    }

    private fun staleDetail(
        notReady: String?,
        observations: List<DeviceObservation>,
        latestRejectedAt: Long,
        nowMonotonicUs: Long,
        resultsUpdateReceived: Boolean,
        latestScanFailure: DiagnosticEvent?
    ): String {
        // With no entries, a recorded rejection takes priority over the broadcast flag in choosing
        // the message.
        if (observations.isEmpty()) {
            return if (latestRejectedAt > 0L) {
                "Żądanie skanu odrzucone lub ograniczone przez system i pusta pamięć wyników. "
            } else if (resultsUpdateReceived) {
                "System zgłosił nowe wyniki, ale nie ma w nich żadnego punktu dostępowego."
            } else {
                "Oczekuję na świeże wyniki WiFi."
            }
        }
        // Entries without an age are skipped; the largest remaining age is reported as the oldest.
        val ages = observations.mapNotNull { d -> d.ageSeconds }
        val oldest = ages.maxOrNull()
        val age = when {
            ages.isEmpty() -> "wiek nieznany — system nie podał czasu odczytu"
            oldest != null -> "najstarszy ${oldest} s temu"
            else -> "wiek nieznany"
        }
        // Each appended part ends in a space, so trim removes the trailing one.
        return buildString {
            append("Skan świeży niedostępny w tej sesji — pokazuję ${observations.size} ")
            append("sieci z pamięci systemu ($age). ")
            if (latestRejectedAt > 0L) append("Żądanie skanu zostało odrzucone lub ograniczone przez system. ")
            if (notReady != null) append(notReady).append(' ')
            append("Aby uzyskać świeży pomiar, uruchom tor Wi-Fi i pozostaw go włączony.")
        }.trim()
    }

    private fun buildReading(
        all: List<DeviceObservation>,
        fresh: List<DeviceObservation>,
        radioHistory: RadioObservationHistory,
        collectionStartUs: Long,
        nowMonotonicUs: Long
    ): SensorReading {
        // Highest RSSI among fresh entries that report one: -70, -45 and null give -45. If none
        // reports RSSI the first fresh entry is used and the value is null; the caller only calls
        // this with a non-empty fresh list, so first does not throw.
        val strongest = fresh.filter { it.rssiDbm != null }.maxByOrNull { it.rssiDbm!! }
            ?: fresh.first()
        // Takes the first token of length three or more from each name and counts them; the most
        // common is kept only if it appears more than once, e.g. two names starting with the same
        // token give a count of 2.
        val dominantFamily = fresh
            .mapNotNull { AccessPointClassifier.tokensOf(it.name).firstOrNull()?.takeIf { p -> p.length >= 3 } }
            .groupingBy { it }.eachCount().entries.maxByOrNull { it.value }
            ?.takeIf { it.value > 1 }
        val cameraLike = fresh.count { AccessPointClassifier.isCameraLike(it.name, it.address) }
        val iotLike = fresh.count { AccessPointClassifier.categorize(it.name, it.address) != null }
        // Counts every non-fresh entry, so entries from a rejected scan are included along with
        // cached ones.
        val systemCached = all.size - fresh.size
        // Oldest age across all entries, cached ones included, for the parenthetical below.
        val oldest = all.mapNotNull { it.ageSeconds }.maxOrNull()
        return reading(
            value = strongest.rssiDbm?.toDouble(),
            status = ReadingStatus.OK,
            detail = buildString {
                // Liczba na ekranie to wyniki zwrócone przez system, nie „realnie działające” punkty dostępowe.
                append("${fresh.size} świeżych punktów dostępowych · ${radioHistory.snapshot().size} w sesji · ")
                append("łącznie widzę ${all.size}")
                if (systemCached > 0) append(" (w tym $systemCached z pamięci systemu${oldest?.let { ", najstarszy ${it} s temu" } ?: ", wiek nieznany"})")
                strongest.rssiDbm?.let { append(" · najsilniejszy $it dBm") } ?: append(" · poziom nieudostępniony")
                dominantFamily?.let { (_, count) ->
                    append(" · $count nazwy wskazują tego samego dostawcę")
                }
                append(". ")
                if (cameraLike > 0) append("$cameraLike nazw wskazuje kategorię kamery/dzwonka. ")
                // The extra IoT count is the difference from the camera count, printed only when
                // positive.
                if (iotLike > cameraLike) append("${iotLike - cameraLike} kolejnych nazw wskazuje kategorię IoT/dom. ")
                append("Lista pokazuje WSZYSTKIE wpisy zwrócone przez system, także te bez adresu, bez poziomu i z pamięci systemu. ")
                append("Urządzenie będące klientem cudzej sieci, a nie punktem dostępowym, nie pojawi się w tym skanie.")
            }
        ).copy(
            evidence = MeasurementEvidence(
                physicalSource = id,
                windowStartNanos = collectionStartUs * 1_000L,
                acquiredAtNanos = strongest.observedAtNanos,
                sampleCount = fresh.size,
                quality = if (systemCached == 0) DataQuality.GOOD else DataQuality.DEGRADED,
                kind = EvidenceKind.CONTEXT,
                qualityNote = if (systemCached > 0) "$systemCached wpisów pochodzi z pamięci systemu, nie z żądania tej sesji." else null
            )
        )
    }

    /**
     * Fixes category, label and unit so every reading from this source differs only in value,
     * status and detail.
     */
    private fun reading(value: Double?, status: ReadingStatus, detail: String) =
        SensorReading(id, SensorCategory.RADIO, "WiFi", value, "dBm", status, detail)

    /**
     * Cancelling triggers the loop's finally block, and clearing the field lets start run again.
     */
    override fun stop() { job?.cancel(); job = null }
    /**
     * 120 s expressed in microseconds to match the elapsedRealtimeNanos / 1000 timestamps.
     */
    companion object { private const val ACTIVE_SCAN_INTERVAL_US = 120_000_000L }
}
