/*
 * Checks how WifiScanMapper turns a platform ScanResult into a device observation, including the
 * cache and rejected-scan flags.
 */
package com.syvalin.analyzer.engine

import android.net.wifi.ScanResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WifiScanMapperTest {
    /**
     * ScanResult.timestamp is in microseconds since boot, so 40 000 000 means 40 s.
     */
    private fun result(timestampUs: Long) = ScanResult().apply {
        SSID = "Dom"
        BSSID = "3c:5a:b4:01:02:03"
        level = -48
        frequency = 2437
        timestamp = timestampUs
        capabilities = "[WPA2-PSK-CCMP][ESS]"
        channelWidth = ScanResult.CHANNEL_WIDTH_40MHZ
        centerFreq0 = 2447
    }

    @Test fun scanResultBecomesAnObservation() {
        // The result at 40 s against 50 s gives age 10 s and observedAtNanos 40 000 000 000. The
        // BSSID matches the last argument regardless of case, making it the current access point.
        val o = WifiScanMapper.toObservation(result(40_000_000L), 50_000_000L, 30_000_000L, 0L, "3C:5A:B4:01:02:03")
        assertEquals(RadioTransport.WIFI, o.transport)
        assertEquals(40_000_000_000L, o.observedAtNanos)
        assertEquals(-48, o.rssiDbm)
        assertEquals(2437, o.frequencyMhz)
        // 2437 MHz is 2.4 GHz channel 6.
        assertEquals(6, o.channel)
        assertEquals(WifiRelation.CURRENT_AP, o.wifiRelation)
        assertEquals(10L, o.ageSeconds)
        assertTrue(o.security!!.startsWith("WPA2"))
        assertEquals(40, o.channelWidthMhz)
        assertEquals(2447, o.centerFreqMhz)
        assertFalse(o.fromSystemCache || o.scanRejected || o.addressWithheld)

        // A result from before the session is the system's cache; one not newer than a rejected scan is marked.
        assertTrue(WifiScanMapper.toObservation(result(20_000_000L), 50_000_000L, 30_000_000L, 0L, null).fromSystemCache)
        // With no session start and a rejected scan at 45 s, a result from 40 s is not newer, so
        // it is marked rejected.
        assertTrue(WifiScanMapper.toObservation(result(40_000_000L), 50_000_000L, null, 45_000_000L, null).scanRejected)
    }
}
