package com.syvalin.analyzer

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun checkRunsOnStartAndOpensTheDashboardOnceEverySensorHasASample() {
        val app = AppDriver(compose).launch()
        assertTrue(app.shows("4 sensorów · 4 z odczytem"))
        app.tap("Przejdź do dashboardu")
        assertTrue(app.shows("Start — kalibracja telefonu"))
    }
}
