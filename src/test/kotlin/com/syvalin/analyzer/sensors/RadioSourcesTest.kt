/*
 * Exercises the Wi-Fi, BLE, classic Bluetooth, cell, NFC and USB sources by setting up
 * Robolectric's radio shadows, starting one source through a SourceSession and polling the
 * collector's readings and devices. Sources whose loops run on Dispatchers.IO are waited on with
 * await or awaitUntil, which idle the main looper and sleep in real time between checks. Shadow
 * state is therefore prepared before start, and a callback or broadcast is injected only once the
 * source has registered for it. Each test stops its own session, and the USB test builds a
 * separate one on a Default-dispatcher scope.
 */
package com.syvalin.analyzer.sensors

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.nfc.NfcAdapter
import android.os.SystemClock
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.engine.RadioTransport
import com.syvalin.analyzer.engine.ReadingStatus
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.WifiScanResultBuilder

/** The radio sources, fed through the radios' shadows; their loops run on Dispatchers.IO. */
@RunWith(RobolectricTestRunner::class)
class RadioSourcesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit creates a new instance for each test, so each test gets a fresh session and collector.
     */
    private val session = SourceSession()
    /**
     * A getter, so every use looks the adapter up again instead of holding one instance.
     */
    private val bluetooth get() = app.getSystemService(BluetoothManager::class.java)!!.adapter

    /**
     * Runs before each test, so the location, Bluetooth and phone-state permissions are in place
     * before any source starts.
     */
    @Before fun permissions() {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_PHONE_STATE,
        )
    }

    /**
     * The frequency is 2437 MHz, in the 2.4 GHz band. ScanResult timestamps are in microseconds of
     * elapsedRealtime, hence the nanoseconds divided by 1000.
     */
    private fun accessPoint(bssid: String, ssid: String, rssi: Int) = WifiScanResultBuilder()
        .setBssid(bssid).setRssi(rssi).setFrequency(2437).build()
        .apply { SSID = ssid; timestamp = SystemClock.elapsedRealtimeNanos() / 1000 } // seen now

    @Test fun wifiReportsStrongestFreshAccessPointAndEachDevice() {
        val wifi = app.getSystemService(WifiManager::class.java)!!
        @Suppress("DEPRECATION") wifi.setWifiEnabled(true)
        // Wi-Fi and location are both switched on before start, and the scan results are set
        // before the source first asks for them.
        shadowOf(app.getSystemService(LocationManager::class.java)!!).setLocationEnabled(true)
        shadowOf(wifi).setScanResults(listOf(
            accessPoint("00:1A:2B:3C:4D:5E", "Dom", -48), accessPoint("00:1A:2B:3C:4D:5F", "Biuro", -71),
        ))
        session.start(WifiScanner(app))
        // The clock stands still, so the results are as fresh as the scan the source starts.
        session.await(stepMs = 0) { session.reading("wifi")?.status == ReadingStatus.OK }
        // Of −48 and −71 dBm the stronger is −48, which is the asserted value.
        assertEquals(-48.0, session.reading("wifi")!!.value!!, 0.0)
        session.stop()
        // The device list is read only after finish() on the collector, and it must hold both
        // SSIDs.
        session.collector.finish()
        assertEquals(setOf("Dom", "Biuro"), session.collector.devices.value.map { it.observation.name }.toSet())
    }

    @Test fun wifiScanRejectionEndsWithTheNextAcceptedRequest() {
        val wifi = app.getSystemService(WifiManager::class.java)!!
        @Suppress("DEPRECATION") wifi.setWifiEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java)!!).setLocationEnabled(true)
        // startScan is made to fail, so the source's detail should begin with the rejection
        // prefix.
        shadowOf(wifi).setStartScanSucceeds(false)
        session.start(WifiScanner(app))
        val rejected = { session.reading("wifi")?.detail?.startsWith("Żądanie skanu odrzucone") }
        // rejected() is null while there is no reading or no detail, so this wait needs a detail
        // that begins with the prefix.
        session.await(stepMs = 0) { rejected() == true }
        // The next request is due 120 s later, and the system accepts it.
        shadowOf(wifi).setStartScanSucceeds(true)
        // 121 s is one second past the 120 s interval, so the next request falls due on the
        // following poll. The second wait then needs a detail that no longer begins with the
        // prefix, not merely a missing one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(121))
        session.await(stepMs = 0) { rejected() == false }
        session.stop()
    }

    @Test fun bleAdvertisementBecomesDeviceAndWindowCount() {
        shadowOf(bluetooth).setEnabled(true)
        // Flags, then Apple (0x004C) manufacturer data of a Find My frame (type 0x12).
        val adv = byteArrayOf(2, 1, 6, 7, 0xFF.toByte(), 0x4C, 0, 0x12, 0x19, 0x10, 0)
        session.start(BleScanner(app))
        val scanner = shadowOf(bluetooth.bluetoothLeScanner)
        // The result can only be delivered to a callback the source has registered, so this waits
        // until one exists.
        awaitUntil { scanner.scanCallbacks.isNotEmpty() }
        // The advertisement comes after the window opened, on a clock that has moved on (as a phone's does).
        ShadowSystemClock.advanceBy(Duration.ofMillis(20))
        // single() fails unless exactly one scan callback is registered. The result is stamped
        // with the clock that has moved on 20 ms.
        scanner.scanCallbacks.single().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(
            ShadowBluetoothDevice.newInstance("C4:7C:8D:11:22:33"), ScanRecord.parseFromBytes(adv), -58,
            SystemClock.elapsedRealtimeNanos(),
        ))
        // The value counts devices seen in the window, so one advertisement gives 1.0.
        session.await { session.reading("ble")?.value == 1.0 }
        session.stop()
        val device = session.collector.devices.value.single().observation
        assertEquals(RadioTransport.BLE, device.transport)
        // The company set holds the one manufacturer ID carried in the advertisement.
        assertEquals(setOf(0x4C), device.companies)
        assertTrue(device.categoryHint!!.contains("lokalizator"))
        assertFalse(device.addressWithheld)
    }

    @Test fun classicDiscoveryWindowKeepsItsStartBeforeTheLastSighting() {
        shadowOf(bluetooth).setEnabled(true)
        session.start(ClassicBtScanner(app))
        // This polls until discovery has started on the shadow adapter, so the timestamp taken
        // next falls inside the window.
        awaitUntil { bluetooth.isDiscovering }
        val discovering = SystemClock.elapsedRealtimeNanos()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        // ACTION_FOUND carries the device and its RSSI as a short extra, the type the platform
        // uses for that extra.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC"))
            .putExtra(BluetoothDevice.EXTRA_RSSI, (-63).toShort()))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        // DISCOVERY_FINISHED one second after the sighting closes the window, after which the
        // reading is expected to turn OK.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        session.await { session.reading("bt_classic")?.status == ReadingStatus.OK }
        val r = session.reading("bt_classic")!!
        session.stop()
        assertEquals(1.0, r.value!!, 0.0)
        // The window opened before discovery ran, and before the device was seen 2 s later.
        assertTrue(r.evidence.windowStartNanos!! <= discovering)
        assertEquals(-63, session.collector.devices.value.single().observation.rssiDbm)
    }

    @Test fun cellInfoListsServingCell() {
        val telephony = app.getSystemService(TelephonyManager::class.java)!!
        // The phone type and the LTE cell list are both set before start, so the source's first
        // query already sees them.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM)
        shadowOf(telephony).setAllCellInfo(listOf(CellInfoLteBuilder.newBuilder()
            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setTac(1234).setCi(98765).setEarfcn(1300).build())
            .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build())
            .build()))
        session.start(CellInfoSource(app))
        // Any reading ends the wait. The value 1.0 counts the one cell, and the detail must begin
        // with its formatted identity and RSRP.
        session.await { session.reading("cell") != null }
        session.stop()
        val r = session.reading("cell")!!
        assertEquals(1.0, r.value!!, 0.0)
        assertTrue(r.detail, r.detail!!.startsWith("LTE (TAC 1234, CID 98765, EARFCN 1300) RSRP -95 dBm"))
    }

    @Test fun nfcReaderModeCountsTagsAndEndsOnStop() {
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        // Reader mode is enabled on an Activity, so Robolectric builds and sets up a real one.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = NfcAdapter.getDefaultAdapter(activity)
        shadowOf(adapter).setEnabled(true)
        session.start(NfcReader(activity))
        // This is checked without waiting, so start itself must publish MEASURING and enable
        // reader mode.
        assertEquals(ReadingStatus.MEASURING, session.reading("nfc")!!.status)
        assertTrue(shadowOf(adapter).isInReaderMode)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)) // the user brings a tag
        // Dispatch is synchronous, so the count of 1 and the OK status can be read straight after.
        shadowOf(adapter).dispatchTagDiscovered(ShadowNfcAdapter.createMockTag())
        assertEquals(1.0, session.reading("nfc")!!.value!!, 0.0)
        assertEquals(ReadingStatus.OK, session.reading("nfc")!!.status)
        session.stop()
        // Leaving reader mode is awaited instead of asserted at once, because stop may finish it
        // asynchronously.
        awaitUntil { !shadowOf(adapter).isInReaderMode }
    }

    @Test fun usbHostRecognisesSdrReceiverAsMonitorServiceRunsIt() {
        // MonitorService feeds a plain Collector from a Default-dispatcher scope.
        val monitor = SourceSession(Collector(), CoroutineScope(SupervisorJob() + Dispatchers.Default))
        // The positional arguments give the device path, vendor and product IDs, class fields,
        // names, version and serial. The host is expected to recognise this vendor and product
        // pair.
        val rtlSdr = UsbDevice.Builder("/dev/bus/usb/001/002", 0x0BDA, 0x2838, 0, 0, 0, "Realtek", "RTL2838UHIDIR",
            "1.00", emptyArray(), "00000001", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "00000001" })
        // The true argument marks permission as already granted, so the host can use the device
        // without a request.
        shadowOf(app.getSystemService(UsbManager::class.java)!!).addOrUpdateUsbDevice(rtlSdr, true)
        monitor.start(UsbSdrHost(app))
        monitor.await { monitor.reading("usb") != null }
        monitor.stop()
        // One recognised receiver gives the value 1.0 with status OK.
        assertEquals(1.0, monitor.reading("usb")!!.value!!, 0.0)
        assertEquals(ReadingStatus.OK, monitor.reading("usb")!!.status)
    }
}
