package com.syvalin.analyzer.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The parsers IdentificationData.load feeds with the bundled TSV files, and the lookups they install. */
class IdentificationParsingTest {
    @Test fun parsedRegistriesNameTheMaker() {
        val bluetooth = BluetoothRegistry.parse(
            listOf("76\tApple, Inc.", "", "1660\tTile, Inc."),
            listOf("FD44\tApple (Find My)", "180D\tHeart Rate"),
        )
        val oui = OuiRegistry.parse(listOf("3C5AB4\tGoogle, Inc.", "", "70B3D5123\tSmall Registrant"))
        val cameras = AccessPointClassifier.parseOuiIndex(listOf("# kamery", "A0BD1D\tExample Cam\r", "bez tabulatora"))
        DeviceIdentity.installRegistries(bluetooth, oui)
        AccessPointClassifier.installOuiIndex(cameras)

        assertEquals("Apple, Inc., Tile, Inc.", DeviceIdentity.companyText(setOf(1660, 76)))
        assertEquals("Heart Rate", bluetooth.service("0000180d-0000-1000-8000-00805f9b34fb"))
        assertEquals("Google, Inc.", DeviceIdentity.wifiManufacturer("3c:5a:b4:01:02:03"))
        // The longest prefix wins.
        assertEquals("Small Registrant", DeviceIdentity.wifiManufacturer("70:B3:D5:12:34:56"))
        assertEquals(AccessPointClassifier.Category.CAMERA, AccessPointClassifier.categorize("", "A0:BD:1D:00:00:01"))
        assertEquals("Example Cam", AccessPointClassifier.ouiVendor("A0:BD:1D:00:00:01"))
    }

    @Test fun malformedRegistryLineRejectsTheWholeFile() {
        assertThrows(IllegalArgumentException::class.java) {
            BluetoothRegistry.parse(listOf("76\tApple, Inc.\r"), emptyList())
        }
        assertThrows(IllegalArgumentException::class.java) {
            OuiRegistry.parse(listOf("3C5AB4\tGoogle, Inc.", "3c5ab4\tDuplicate"))
        }
    }
}
