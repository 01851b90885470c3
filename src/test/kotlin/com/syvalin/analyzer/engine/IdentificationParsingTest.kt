/*
 * Checks how the identification registries parse their text lines, both lenient and strict.
 */
package com.syvalin.analyzer.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * What the DEVICES screen test does not reach: the longest OUI prefix, the lenient camera index, and a malformed file.
 */
class IdentificationParsingTest {
    @Test fun longestOuiPrefixWinsAndTheCameraIndexSkipsWhatItCannotRead() {
        // The blank line is accepted. The nine-character prefix 70B3D5123 beats the six-character
        // 70B3D5 for address 70:B3:D5:12:34:56.
        val oui = OuiRegistry.parse(listOf("70B3D5\tIEEE Registration Authority", "", "70B3D5123\tSmall Registrant"))
        assertEquals("Small Registrant", oui.organization("70:B3:D5:12:34:56"))
        // The camera index skips the comment and the line without a tab, and it accepts a trailing
        // carriage return.
        val cameras = AccessPointClassifier.parseOuiIndex(listOf("# kamery", "A0BD1D\tExample Cam\r", "bez tabulatora"))
        AccessPointClassifier.installOuiIndex(cameras)
        assertEquals(AccessPointClassifier.Category.CAMERA, AccessPointClassifier.categorize("", "A0:BD:1D:00:00:01"))
        assertEquals("Example Cam", AccessPointClassifier.ouiVendor("A0:BD:1D:00:00:01"))
    }

    @Test fun malformedRegistryLineRejectsTheWholeFile() {
        assertThrows(IllegalArgumentException::class.java) {
            BluetoothRegistry.parse(listOf("76\tApple, Inc.\r"), emptyList())
        }
        assertThrows(IllegalArgumentException::class.java) {
            // A prefix repeated in another letter case still counts as a duplicate, so the whole
            // file is rejected.
            OuiRegistry.parse(listOf("3C5AB4\tGoogle, Inc.", "3c5ab4\tDuplicate"))
        }
    }
}
