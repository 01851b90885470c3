/*
 * Polls the system USB device list every 5 s on an IO coroutine and sends one SensorReading per
 * cycle to the Collector. Each cycle sorts the bus into one of three cases: a device matching a
 * known ID pair, an empty bus, or attached devices with no match. start launches the loop and stop
 * cancels it, and the job reference is the only state the two share.
 */
package com.syvalin.analyzer.sensors

import android.content.Context
import android.hardware.usb.UsbManager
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

/** Co 5 s sprawdza listę podłączonych urządzeń USB i zgłasza, czy któreś ma
 *  znany identyfikator (vendorId, productId) odbiornika SDR. Nie prowadzi
 *  akwizycji RF — raportuje tylko obecność sprzętu. */
class UsbSdrHost(context: Context) : SensorSource {
    override val id = "usb"
    private val usbManager = context.applicationContext.getSystemService(Context.USB_SERVICE) as UsbManager
    private var job: Job? = null

    /**
     * Each entry is a (vendorId, productId) pair, and a device matches only when both of its
     * numbers equal the same pair.
     */
    private val sdrIds = listOf(0x0BDA to 0x2832, 0x0BDA to 0x2838, 0x1D50 to 0x6089, 0x1D50 to 0x60A1)

    /**
     * Returns true unconditionally, so this source is started even when the USB manager lists
     * nothing.
     */
    override fun available(): Boolean = true

    override fun start(scope: CoroutineScope, collector: Collector) {
        job = scope.launch(Dispatchers.IO) {
            while (isActive) {
                val devices = usbManager.deviceList.values.toList()
                // Only the first match counts, so two matching receivers still give the value 1.0.
                val sdr = devices.firstOrNull { d -> sdrIds.any { it.first == d.vendorId && it.second == d.productId } }
                val reading = if (sdr != null) {
                    SensorReading(id, SensorCategory.USB, "USB / SDR", 1.0, "urządzeń", ReadingStatus.OK,
                        "rozpoznano urządzenie USB zgodne z identyfikatorem SDR; brak zaimplementowanej akwizycji RF. To gotowość sprzętu, nie pomiar widma")
                } else if (devices.isEmpty()) {
                    SensorReading(id, SensorCategory.USB, "USB / SDR", 0.0, "urządzeń", ReadingStatus.UNAVAILABLE,
                        "brak urządzeń USB; Wi-Fi/Bluetooth dostarczają dane protokołów, nie szerokopasmowy pomiar RF")
                } else {
                    // With devices attached but none matching, the value is the device count:
                    // three devices give 3.0 with status OK.
                    SensorReading(id, SensorCategory.USB, "USB / SDR", devices.size.toDouble(), "urządzeń", ReadingStatus.OK,
                        "${devices.size} urządzeń USB, brak znanego odbiornika SDR")
                }
                collector.update(reading)
                delay(5000)
            }
        }
    }

    /**
     * Safe to call twice or before start, because job is nullable and reset to null.
     */
    override fun stop() { job?.cancel(); job = null }
}
