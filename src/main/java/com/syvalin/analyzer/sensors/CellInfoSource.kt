/*
 * Polls the modem every six seconds on the IO dispatcher and publishes the number of visible
 * cells, with one description per cell, to a Collector. Each pass takes a snapshot of allCellInfo,
 * turns a SecurityException into an UNAVAILABLE reading, and then, on Q and later, asks for a cell
 * info update whose callback result is discarded. The running Job is kept so that stop can cancel
 * the loop.
 */
package com.syvalin.analyzer.sensors

import android.content.Context
import android.os.Build
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager
import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.engine.ReadingStatus
import com.syvalin.analyzer.engine.SensorCategory
import com.syvalin.analyzer.engine.SensorReading
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Informacje o sieci komórkowej — TYLKO ODCZYT. Co 6 s pokazuje liczbę komórek w zasięgu
 * oraz ich identyfikatory (CID, LAC/TAC) i moc sygnału (dBm).
 *
 * Bez uprawnień ACCESS_FINE_LOCATION / READ_PHONE_STATE zwraca komunikat o braku pomiaru.
 */
class CellInfoSource(context: Context) : SensorSource {
    override val id = "cell"
    private val telephony = context.applicationContext
        .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    private var job: Job? = null

    /**
     * Treats any device whose phone type is not PHONE_TYPE_NONE as having a modem.
     */
    override fun available(): Boolean =
        telephony.phoneType != TelephonyManager.PHONE_TYPE_NONE

    override fun start(scope: CoroutineScope, collector: Collector) {
        if (!available()) {
            collector.update(SensorReading(id, SensorCategory.RADIO, "Sieć komórkowa",
                null, "", ReadingStatus.UNAVAILABLE,
                "BRAK POMIARU — brak modemu komórkowego"))
            return
        }
        job = scope.launch(Dispatchers.IO) {
            while (isActive) {
                val reading = try {
                    snapshot()
                } catch (e: SecurityException) {
                    SensorReading(id, SensorCategory.RADIO, "Sieć komórkowa",
                        null, "", ReadingStatus.UNAVAILABLE,
                        "BRAK POMIARU — brak uprawnienia ACCESS_FINE_LOCATION / READ_PHONE_STATE")
                }
                collector.update(reading)
                // The request is made after publishing, so any refreshed data can only appear in a
                // later snapshot.
                requestFreshMeasurement()
                delay(6000)
            }
        }
    }

    override fun stop() {
        job?.cancel()
        job = null
    }

    private fun snapshot(): SensorReading {
        // orEmpty turns a null list into the empty case below.
        val cells = telephony.allCellInfo.orEmpty()
        // No cells is reported as OK with value 0, not as unavailable.
        if (cells.isEmpty()) {
            return SensorReading(id, SensorCategory.RADIO, "Sieć komórkowa",
                0.0, "komórek", ReadingStatus.OK,
                "0 komórek w zasięgu (tryb samolotowy lub brak SIM?)")
        }
        // Cell types other than LTE, WCDMA and GSM map to null and are dropped from the text but
        // still counted in the value.
        val parts = cells.mapNotNull { ci: CellInfo ->
            when (ci) {
                is CellInfoLte -> {
                    val id = ci.cellIdentity
                    val ss = ci.cellSignalStrength
                    val rsrp = ss?.dbm?.let { "RSRP $it dBm" } ?: "RSRP ?"
                    // Below Q the LTE entry shows only the signal strength, without identifiers.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        "LTE (TAC ${id.tac}, CID ${id.ci}, EARFCN ${id.earfcn}) $rsrp"
                    } else {
                        "LTE $rsrp"
                    }
                }
                is CellInfoWcdma -> {
                    val id = ci.cellIdentity
                    val lac = id.lac
                    val cid = id.cid
                    val ss = ci.cellSignalStrength
                    "WCDMA (LAC $lac, CID $cid) RSCP ${ss?.dbm} dBm"
                }
                is CellInfoGsm -> {
                    val id = ci.cellIdentity
                    val lac = id.lac
                    val cid = id.cid
                    val ss = ci.cellSignalStrength
                    "GSM (LAC $lac, CID $cid) ${ss?.dbm} dBm"
                }
                else -> null
            }
        }
        // For example, three cells with one of an unclassified type give a value of 3 and two
        // entries joined with " · "; if all three are unclassified, the text carries only the
        // count.
        val detail = if (parts.isEmpty()) "komórki nieklasyfikowane (${cells.size})" else parts.joinToString(" · ")
        return SensorReading(id, SensorCategory.RADIO, "Sieć komórkowa",
            cells.size.toDouble(), "komórek", ReadingStatus.OK, detail)
    }

    private fun requestFreshMeasurement() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Errors from the update request are swallowed so that polling continues.
            runCatching {
                // The callback does nothing, so it runs on the calling thread and no thread is made per pass.
                telephony.requestCellInfoUpdate(Runnable::run,
                    object : TelephonyManager.CellInfoCallback() {
                        override fun onCellInfo(cellInfo: List<CellInfo>) = Unit
                    })
            }
        }
    }
}
