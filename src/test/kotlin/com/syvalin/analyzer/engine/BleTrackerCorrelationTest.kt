/*
 * Checks that clustering keeps a timeline's KNOWN classification, so a device declared known is
 * not raised to a likely tracker.
 */
package com.syvalin.analyzer.engine

import org.junit.Assert.assertEquals
import org.junit.Test

class BleTrackerCorrelationTest {
    @Test fun clusterOfADeclaredKnownDeviceIsNotALikelyTracker() {
        // Three frames one second apart share one public address, name and manufacturer payload,
        // so they form one cluster.
        val frames = (1..3).map { i ->
            BleFrame(i * 1_000_000_000L, "C4:11:22:33:44:55", BleAddressKind.PUBLIC, -60, "Słuchawki", setOf(0x004C),
                mapOf(0x004C to byteArrayOf(0x10, 0x05)), emptyList(), emptyMap(), null, null, "h$i")
        }
        val known = BleClassification(BleEvidenceClass.KNOWN, 90, listOf("urządzenie oznaczone jako znane"))
        val cluster = BleTrackerCorrelation.cluster(listOf(BleTimeline("C4:11:22:33:44:55", "urządzenie 1", known, frames))).single()
        assertEquals(BleEvidenceClass.KNOWN, cluster.evidenceClass)
    }
}
