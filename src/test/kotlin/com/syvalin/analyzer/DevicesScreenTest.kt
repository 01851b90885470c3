/*
 * Checks the DEVICES screen with radios reported through Robolectric shadows: Wi-Fi scan results,
 * an LE scanner callback and a classic discovery broadcast. scanWithRadios calibrates and starts
 * the full scan. It then hands each Bluetooth result over only once the app has registered to
 * receive it. The tests read the merged list sorted by signal, the maker lines, the identifier
 * toggle and the details. Other tests cover the screen without a scan, the licence dialog, the
 * collector's device limit and an unreadable company list. That last case uses
 * CompaniesUnreadable, which fails one asset open and delegates all others.
 */
package com.syvalin.analyzer

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.res.AssetManager
import android.net.wifi.WifiManager
import android.os.SystemClock
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.engine.IdentificationData
import com.syvalin.analyzer.engine.WifiScanMapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowArscAssetManager10
import org.robolectric.shadows.ShadowArscAssetManager14
import java.io.FileNotFoundException
import android.bluetooth.le.ScanResult as BleResult
import android.net.wifi.ScanResult as WifiResult

/** Wi-Fi access point as the Wi-Fi service reports it, stamped now. */
internal fun accessPoint(ssid: String, bssid: String, level: Int) = WifiResult().apply {
    // The fields are set directly; frequency and capabilities are the same for every point.
    SSID = ssid; BSSID = bssid; this.level = level; frequency = 2437; capabilities = "[WPA2-PSK-CCMP][ESS]"
    // ScanResult.timestamp is in microseconds since boot, hence elapsedRealtimeNanos divided by
    // 1000.
    timestamp = SystemClock.elapsedRealtimeNanos() / 1000
}

/**
 * Calibrates, starts the full scan and lets the radios report: two access points, a BLE advertiser (Nordic company id,
 * Battery service) through the LE scanner's callback, and a discoverable classic device through discovery's broadcast.
 */
internal fun AppDriver.scanWithRadios(): AppDriver {
    tap("Start — kalibracja telefonu")
    // Runs up to 60 times for 1,000 while the scan start button is not yet shown; runUntil then
    // waits for it before tapping.
    repeat(60) { if (!shows("Start skanu (10 min)")) run(1_000) }
    runUntil { shows("Start skanu (10 min)") }.tap("Start skanu (10 min)")
    // Both access points are placed on the Wi-Fi shadow once the scan has started.
    shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(
        listOf(accessPoint("Dom", "3c:5a:b4:12:34:56", -48), accessPoint("Sasiad", "b8:27:eb:65:43:21", -77)),
    )
    val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    var ble = false
    var classic = false
    // A 40 s real-time bound; if it passes before both radios were fed, the function returns
    // anyway and the caller's assertions fail.
    val until = System.currentTimeMillis() + 40_000
    // The Bluetooth windows take turns in real time; the phone's clock moves slower meanwhile.
    while (!(ble && classic) && System.currentTimeMillis() < until) {
        // Each turn advances the app by 20 and sleeps 100 ms of real time, so the app's Bluetooth
        // windows get to open.
        run(20); Thread.sleep(100)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // The LE result goes out only once the app has registered a scan callback, and then to
        // every registered callback, at −61 dBm.
        if (!ble && scanner.scanCallbacks.isNotEmpty()) {
            val advert = byteArrayOf(2, 1, 6, 3, 3, 0x0F, 0x18, 5, -1, 0x59, 0, 1, 2)
            // The raw advertising bytes are parsed by ScanRecord.parseFromBytes into the record
            // the app receives.
            val result = BleResult(adapter.getRemoteDevice("F4:12:FA:00:00:01"), ScanRecord.parseFromBytes(advert), -61, SystemClock.elapsedRealtimeNanos())
            scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
            ble = true
        }
        // The classic device is broadcast only once a receiver listens for ACTION_FOUND; the RSSI
        // extra is a short, here −70.
        if (!classic && shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(BluetoothDevice.ACTION_FOUND) }) {
            val device = adapter.getRemoteDevice("00:1B:DC:00:00:02").also { shadowOf(it).setName("Głośnik") }
            app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, (-70).toShort()))
            classic = true
        }
    }
    return run(500)
}

/**
 * The tall screen qualifier gives the composed list more room.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class DevicesScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun listsTheRadiosDevicesWithMeterAndMakerThenStopOpensTheReport() {
        val app = AppDriver(compose).dashboard().scanWithRadios().tap("Urządzenia radiowe w pobliżu")
        // Strongest first, Wi-Fi, BLE and classic alike, each fresh on its meter.
        assertEquals(listOf(-48, -61, -70, -77), app.texts().filter { it.startsWith("Sygnał ") }.map { it.split(' ')[1].toInt() })
        assertEquals(4, app.texts().count { it.contains("dBm • świeży odczyt") })
        // Makers from the shipped identification data: IEEE OUI and Bluetooth SIG company id.
        assertTrue(app.shows("Przydział adresu IEEE: Google, Inc."))
        assertTrue(app.shows("Firma deklarowana w BLE: Nordic Semiconductor ASA"))
        // Before the toggle no MAC line is shown.
        assertTrue(app.shows("Bluetooth klasyczny 3") && !app.shows("MAC: "))

        // The screen's only toggleable node reveals identifiers; the second click hides them
        // again.
        compose.onNode(isToggleable()).performClick()
        assertTrue(app.shows("MAC: 3c:5a:b4:12:34:56") && app.shows("Nazwa: Głośnik") && app.shows("Identyfikatory są jawne"))
        compose.onNode(isToggleable()).performClick()
        assertFalse(app.shows("MAC: "))

        // The screen loads the bundled Bluetooth data off the main thread.
        compose.waitUntil(5_000) { app.shows("Źródło danych i licencja bazy Bluetooth SIG") }
        // Index 1 is the second details button, which belongs to the BLE device at −61 in the
        // signal order.
        compose.onAllNodesWithText("Pokaż szczegóły")[1].performClick()
        assertTrue(app.shows("Deklarowane usługi: Battery (0000180f-0000-1000-8000-00805f9b34fb)"))
        compose.onNodeWithText("Ukryj szczegóły").performClick()
        assertFalse(app.shows("Deklarowane usługi"))

        compose.onNodeWithText("Zatrzymaj skanowanie").performClick()
        app.run(500)
        assertTrue(app.texts().toString(), app.shows("Raport diagnostyczny") && app.shows("Wynik częściowy — dokończ skan"))
        // A BLE window open at the stop ends on its own IO thread once the scan's job is cancelled.
        val scanner = shadowOf(app.app.getSystemService(BluetoothManager::class.java)!!.adapter.bluetoothLeScanner)
        // runUntil waits for the LE callbacks to be unregistered after the stop.
        app.runUntil { scanner.scanCallbacks.isEmpty() }
        assertTrue(scanner.scanCallbacks.isEmpty())
    }

    @Test fun noticesAndLicenceWithoutAScan() {
        val app = AppDriver(compose).dashboard().tap("Urządzenia radiowe w pobliżu")
        // With no scan the empty-list notice shows and the limit warning does not.
        assertTrue(app.shows("Brak urządzeń. Uruchom skanowanie") && !app.shows("przekroczyły limit"))
        compose.waitUntil(5_000) { app.shows("Źródło danych i licencja bazy Bluetooth SIG") }

        // The dialog must show the bundled licence file's whole text as one node.
        val licence = app.app.assets.open("identification/LICENSE-Nordic.txt").bufferedReader().readText()
        app.tap("Źródło danych i licencja bazy Bluetooth SIG")
        compose.onNodeWithText(licence).assertIsDisplayed()
        compose.onNodeWithText("Zamknij").performClick()
        compose.onNodeWithText(licence).assertDoesNotExist()

        // 257 access points, one more than the collector keeps.
        val wifi = app.app.getSystemService(WifiManager::class.java)!!
        // Addresses run from 00:40:8c:00:00:00 to 00:40:8c:00:01:00; for index 256 the format gets
        // 256/256 = 1 and 256%256 = 0.
        shadowOf(wifi).setScanResults(List(257) { accessPoint("AP$it", "00:40:8c:00:%02x:%02x".format(it / 256, it % 256), -60) })
        // The activity's private collector is fed directly, bypassing the Wi-Fi scan path.
        val collector = MainActivity::class.java.getDeclaredField("collector").apply { isAccessible = true }.get(app.activity) as Collector
        val nowUs = SystemClock.elapsedRealtimeNanos() / 1000
        wifi.scanResults.forEach { collector.observeDevice(WifiScanMapper.toObservation(it, nowUs, null, 0L, null)) }
        app.run(200)
        // The limit warning shows instead of the empty-list notice.
        assertTrue(app.shows("Obserwowane urządzenia przekroczyły limit pamięci") && !app.shows("Brak urządzeń"))
    }

    @Test @Config(shadows = [CompaniesUnreadable::class])
    fun unreadableDictionaryIsReportedByTheStartupCheckAndTheDevicesScreen() {
        // IdentificationData's static loaded field is set to false before launch, so the data are
        // read again under this test's shadow.
        IdentificationData::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(null, false)
        // launch stops at the startup check, whose report names the exception; the taps then go on
        // through the dashboard to DEVICES.
        val app = AppDriver(compose).launch()
        assertTrue(app.shows("Słownik producentów niedostępny: FileNotFoundException"))
        app.tap("Przejdź do dashboardu").tap("Urządzenia radiowe w pobliżu")
        compose.waitUntil(5_000) { app.shows("Nie udało się wczytać bundlowanych danych") }
        assertTrue(app.shows("Rejestr Bluetooth SIG nie jest aktywny") && app.shows("Licencja bundlowanej bazy Bluetooth SIG"))
    }
}

/** The packaged assets, with the Bluetooth SIG company list unreadable. */
@Implements(AssetManager::class)
class CompaniesUnreadable : ShadowArscAssetManager14() {
    /**
     * Robolectric calls this static method in place of AssetManager's native asset open.
     */
    companion object {
        @JvmStatic @Implementation(methodName = "nativeOpenAsset")
        fun openAsset(ptr: Long, fileName: String, accessMode: Int): Long {
            // Only the companies list fails, with a FileNotFoundException carrying its name.
            if (fileName == "identification/companies.tsv") throw FileNotFoundException(fileName)
            // Every other asset goes through ShadowArscAssetManager10's private static
            // nativeOpenAsset, called by reflection with the same arguments.
            return ShadowArscAssetManager10::class.java
                .getDeclaredMethod("nativeOpenAsset", Long::class.java, String::class.java, Int::class.java)
                .apply { isAccessible = true }.invoke(null, ptr, fileName, accessMode) as Long
        }
    }
}
