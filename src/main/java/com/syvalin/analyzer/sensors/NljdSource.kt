package com.syvalin.analyzer.sensors

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.engine.ReadingStatus
import com.syvalin.analyzer.engine.SensorCategory
import com.syvalin.analyzer.engine.SensorReading
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Detektor nieliniowy (NLJD) — HONEST STUB, gating na prawdzie fizycznej.
 *
 * Nieliniowy detektor złączy (NLJD) wykrywa ukrytą elektronikę i rdzę przez
 * transmisję z harmoniczną z obudowy: nadajnik w rękojeści wysyła sygnał,
 * detektor szuka 2./3. harmonicznej wytwarzanej wyłącznie przez obwód
 * nieliniowy (półprzewodnik). Telefon nie emituje takiego sygnału — bez
 * zewnętrznej sondy nie ma czego wykryć.
 *
 * Ten driver NIE udaje detekcji: zawsze raportuje UNAVAILABLE z uczciwym
 * wyjaśnieniem. Czysta logika interpretacji (próg, elektronika vs korozja,
 * werdykt) zostaje na wypadek, gdyby kiedykolwiek pojawiła się realna sonda NLJD.
 */
class NljdSource(private val context: Context) : SensorSource {
    override val id = "nljd"
    private var job: Job? = null

    /**
     * Only checks for BLE hardware; a connected probe is never required, so this can be true while
     * every reading is UNAVAILABLE.
     */
    override fun available(): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)

    override fun start(scope: CoroutineScope, collector: Collector) {
        // Repeats every POLL_MS so Bluetooth being switched on or off shows up within about 10 s.
        job = scope.launch {
            while (isActive) {
                collector.update(probeState())
                delay(POLL_MS)
            }
        }
    }

    /** Stan gotowości: brak BLE, wyłączony Bluetooth albo brak sondy NLJD — nie ma czego zmierzyć. */
    internal fun probeState(): SensorReading {
        if (!available()) {
            return reading(ReadingStatus.UNAVAILABLE,
                "brak Bluetooth LE — detektora NLJD nie da się podłączyć", null)
        }
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = manager?.adapter
        // A failing isEnabled call, e.g. a SecurityException, counts as Bluetooth off instead of
        // ending the polling job.
        val btOn = runCatching { adapter?.isEnabled == true }.getOrDefault(false)
        if (!btOn) {
            return reading(ReadingStatus.UNAVAILABLE,
                "Bluetooth wyłączony — włącz go, aby podłączyć detektor NLJD", null)
        }
        // BLE jest, ale żaden zewnętrzny detektor nie jest dostępny jako urządzenie.
        return reading(ReadingStatus.UNAVAILABLE,
            "brak sondy NLJD. Bez niej NIE WYKRYJEMY elektroniki wyłączonej ani z wyjętą " +
                "baterią — żaden inny czujnik w tym telefonie tego nie potrafi.", null)
    }

    /** Czysta interpretacja odpowiedzi NLJD (do podpięcia, gdy dodasz sondę). */
    fun interpret(harmonicDb: Double, stable: Boolean): SensorReading = when {
        // The threshold is strict: exactly 3.0 dB already counts as a nonlinear response.
        harmonicDb < DETECT_DB ->
            reading(ReadingStatus.OK,
                "brak odpowiedzi nieliniowej (${fmt(harmonicDb)} dB ponad szumem)", harmonicDb)
        // clamp turns CRITICAL into WARNING, so both response branches report WARNING and never
        // CRITICAL.
        stable -> reading(clamp(ReadingStatus.CRITICAL),
            "silna, stabilna 2./3. harmoniczna (${fmt(harmonicDb)} dB) — najpewniej " +
                "złącze półprzewodnikowe, czyli elektronika. To NIE dowodzi podsłuchu: " +
                "tak samo odpowie pilot, zasilacz czy czujnik dymu. Obejrzyj to miejsce.",
            harmonicDb)
        else -> reading(clamp(ReadingStatus.CRITICAL),
            "słaba odpowiedź nieliniowa (${fmt(harmonicDb)} dB), zmienna przy ruchu — " +
                "to typowy obraz korozji lub brudnego styku, nie elektroniki. Przetrzyj " +
                "i przesuń metal: jeśli sygnał zniknie, to rdza.", harmonicDb)
    }

    // Detektor nie dowodzi podsłuchu — nie pozwalamy na CRITICAL.
    private fun clamp(status: ReadingStatus): ReadingStatus =
        if (status == ReadingStatus.CRITICAL) ReadingStatus.WARNING else status

    /**
     * The unit is "dB" only when a value exists; readiness readings carry no value and an empty
     * unit.
     */
    private fun reading(status: ReadingStatus, detail: String, value: Double?) =
        SensorReading(id, SensorCategory.RADIO, LABEL, value, if (value != null) "dB" else "", status, detail)

    /**
     * Locale.US keeps a dot decimal separator on Polish devices, e.g. 3.14 becomes "3.1".
     */
    private fun fmt(v: Double) = String.format(Locale.US, "%.1f", v)

    override fun stop() {
        job?.cancel()
        job = null
    }

    companion object {
        /** Próg odpowiedzi nieliniowej ponad szumem otoczenia (~+3 dB). */
        const val DETECT_DB = 3.0
        /**
         * Polls every 10 s, because the readiness state changes only when Bluetooth is switched.
         */
        private const val POLL_MS = 10_000L
        private const val LABEL = "NLJD — złącza nieliniowe"
    }
}
