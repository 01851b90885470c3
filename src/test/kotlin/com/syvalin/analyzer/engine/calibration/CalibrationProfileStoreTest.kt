package com.syvalin.analyzer.engine.calibration

import com.syvalin.analyzer.engine.Calibration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CalibrationProfileStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    /** What Calibration.run stores is what the scan reads back: the magnet threshold comes from it. */
    @Test fun storedProfileLoadsBackAndSetsTheMagnetThreshold() {
        val saved = CalibrationProfileStore.savePhoneOnly(
            context, System.currentTimeMillis(), audioFloorDbfs = -62.0, magBaselineUt = 48.0,
            magMadUt = 0.4, accNoise = 0.02, lightLx = 120.0, magHz = 100.0, accHz = 200.0,
        )
        assertEquals(saved, CalibrationProfileStore.load(context))
        // Baseline 48 + 12 x MAD (0.4 raised to 1.0), above half of the nominal 100.
        assertEquals(60.0 to true, Calibration.magnetThreshold(context, 100.0))
    }

    @Test fun profileOfAnotherInstallationOrWithoutChannelsIsRejected() {
        val saved = CalibrationProfileStore.savePhoneOnly(context, 1_000L, -60.0, null, null, null, null, null, null)
        assertFalse(CalibrationProfileStore.save(context, saved.copy(installationId = "inna-instalacja")))
        assertFalse(CalibrationProfileStore.save(context, saved.copy(channels = emptyMap())))
        // A spectrum that load would refuse is not stored over the good profile.
        val audio = saved.channels.getValue("audio").copy(spectralNoisePsd = List(25) { 1.0 })
        assertFalse(CalibrationProfileStore.save(context, saved.copy(channels = saved.channels + ("audio" to audio))))
        assertEquals(saved, CalibrationProfileStore.load(context))
    }
}
