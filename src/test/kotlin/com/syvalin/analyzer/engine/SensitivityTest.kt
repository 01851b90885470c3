package com.syvalin.analyzer.engine

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SensitivityTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun profileAndSliderAreStoredCombinedAndReset() {
        assertEquals(Sensitivity.Profile.MAX, Sensitivity.profile(ctx))
        Sensitivity.setProfile(ctx, Sensitivity.Profile.BATTERY)
        Sensitivity.setUserGain(ctx, "mag", 10.0)
        assertEquals(Sensitivity.Profile.BATTERY, Sensitivity.profile(ctx))
        assertEquals(Sensitivity.MAX_GAIN, Sensitivity.userGain(ctx, "mag"), 1e-6)
        assertEquals(0.7 * Sensitivity.MAX_GAIN, Sensitivity.gain(ctx, "mag"), 1e-6)
        Sensitivity.reset(ctx)
        assertEquals(Sensitivity.Profile.MAX, Sensitivity.profile(ctx))
        assertEquals(1.6, Sensitivity.gain(ctx, "mag"), 1e-6)
    }
}
