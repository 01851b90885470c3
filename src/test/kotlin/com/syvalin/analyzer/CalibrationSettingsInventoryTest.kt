/*
 * Drives the whole app under Robolectric through AppDriver as a user would. The tests cover
 * calibration during a running full scan with monitoring on, the comparison bench, the sensitivity
 * settings, and the sensor inventory with its actions. The helpers scroll the screen's list to a
 * label before tapping, press back through the dispatcher, and step the phone, the compose clock
 * and real time together until a text appears. Besides visible texts, the tests check what
 * Calibration and Sensitivity stored and which MonitorService starts and stops happened.
 */
package com.syvalin.analyzer

import android.media.AudioRecord
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import com.syvalin.analyzer.engine.Calibration
import com.syvalin.analyzer.engine.ScanSession
import com.syvalin.analyzer.engine.Sensitivity
import com.syvalin.analyzer.service.MonitorService
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class CalibrationSettingsInventoryTest {
    /**
     * The empty rule composes nothing itself; AppDriver launches MainActivity, and the rule only
     * finds and drives its nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /** Scrolls the screen's list to [label]: lazy lists compose only what is visible. */
    private fun AppDriver.scrollTo(label: String, substring: Boolean = true): AppDriver {
        // Takes the first node that can scroll to a child and scrolls it until a node matching the
        // text is composed; only that first list is scrolled.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(label, substring))
        return this
    }

    /**
     * tap also scrolls, but only among nodes already composed, so the list is scrolled to the
     * label first.
     */
    private fun AppDriver.open(label: String, substring: Boolean = false): AppDriver = scrollTo(label).tap(label, substring)

    /**
     * Back goes through the activity's OnBackPressedDispatcher as a system back would, then runs
     * 200 ms so the screen settles.
     */
    private fun AppDriver.back(): AppDriver { activity.onBackPressedDispatcher.onBackPressed(); return run(200) }

    /**
     * Keeps the phone running in 20 ms steps until [text] shows, the screen's own clock (its coroutines'
     * delays) with it; the microphone is read off the main thread in real time.
     */
    private fun AppDriver.until(text: String, realMs: Long = 20): AppDriver {
        val end = System.currentTimeMillis() + 120_000
        while (!shows(text)) {
            assertTrue("no \"$text\" in ${texts()}", System.currentTimeMillis() < end)
            // Each step sleeps realMs of real time for the microphone thread, then moves the
            // compose clock and the phone 20 ms each; with realMs 0 only simulated time moves.
            Thread.sleep(realMs); compose.mainClock.advanceTimeBy(20); run(20)
        }
        return this
    }

    /**
     * The test reads this window flag as the sign that a scan is running.
     */
    private fun keepsScreenOn(app: AppDriver) =
        app.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    @Test fun calibrationStopsScanAndMonitorShowsStepsHoldsBackAndEndsWithTheStoredProfile() {
        // The phone's clock moves only with its steps, each with its sensors' events: a screen frame would otherwise
        // move it 15 ms with none, and the calibration refuses sensor timing with such gaps.
        ShadowChoreographer.setFrameDelay(Duration.ZERO)
        // A steady tone at -33 dBFS; the phone's clock runs with the test's steps.
        var n = 0L
        // Every AudioRecord reads from this source. n counts samples across calls, so at 48000
        // samples per second each 1000 Hz cycle spans 48 samples and the phase carries on between
        // buffers.
        ShadowAudioRecord.setSourceProvider { _: AudioRecord ->
            object : ShadowAudioRecord.AudioRecordSource {
                // Fills the whole requested span and reports it all read, whatever blocking is.
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    for (i in 0 until size) data[offset + i] = (1036 * sin(2 * PI * 1000 * n++ / 48_000)).toInt().toShort()
                    return size
                }
            }
        }
        // A full scan runs (after the dashboard's own calibration) with background monitoring started before it.
        val app = AppDriver(compose).dashboard().tap("Start — kalibracja telefonu")
            .until("mierzę pole magnetyczne").until("Start skanu", 0).open("Monitorowanie w tle")
        // The monitoring button's start is read back from the shadow application's queue of
        // started services.
        assertEquals(MonitorService::class.java.name, shadowOf(app.app).nextStartedService.component!!.className)
        app.scrollTo("Start skanu (${ScanSession.DURATION_LABEL})", substring = false).tap("Start skanu (${ScanSession.DURATION_LABEL})")
        assertTrue(keepsScreenOn(app))

        // This is the profile saved by the dashboard's own calibration; the new profile's
        // timestamp must be later.
        val before = Calibration.load(app.app)!!.timestamp
        app.open("Czułość i kalibracja").open("PROFIL TELEFONU JEST GOTOWY")
        app.open("Kalibruj ten telefon")
        // Starting calibration ends the scan, which clears the screen-on flag, and stops
        // MonitorService.
        assertFalse("the scan is stopped", keepsScreenOn(app))
        assertEquals(MonitorService::class.java.name, shadowOf(app.app).nextStoppedService.component!!.className)
        assertTrue(app.shows("Pomiar w toku…") && app.shows("Szacowany czas do końca") && app.shows("mierzę stabilne tło audio"))
        assertTrue("Back is held", app.back().shows("Kalibracja i pomiar"))

        // The stages must appear in this order; only the first wait sleeps in real time, for the
        // audio stage still running.
        app.until("mierzę pole magnetyczne").until("mierzę ruch", 0).until("mierzę światło", 0)
            .until("Zapisano profil tła:", 0)
        // All four channels are stored and shown, and no text on screen contains "brak".
        assertTrue(app.texts().toString(), app.shows("Zapisano profil tła: 4/4 kanałów") && app.shows("-33.0 dBFS") &&
            app.shows("47.2 µT") && app.shows("180 lx") && !app.shows("brak") && !app.shows("Pomiar w toku…"))
        // The stand-in's field (22, -8, 41) µT, its light 180 lx, and a phone lying still.
        val profile = Calibration.load(app.app)!!
        assertTrue(profile.timestamp > before)
        // sqrt(22² + 8² + 41²) = sqrt(2229) ≈ 47.21, which is 47.2 µT within 0.1.
        assertEquals(47.2, profile.magBaselineUt!!, 0.1)
        assertEquals(180.0, profile.lightLx!!, 0.1)
        assertTrue(profile.accNoise!! < 0.15)
        assertTrue(app.back().shows("PROFIL TELEFONU JEST GOTOWY"))
    }

    @Test fun comparisonBenchListsMicrophoneSensorRatesAndBleModes() {
        val app = AppDriver(compose).dashboard().open("Czułość i kalibracja").open("TEN TELEFON NIE JEST SKALIBROWANY")
            .open("Uruchom pomiar porównawczy")
        assertTrue(app.shows("mikrofon: tor domyślny i surowy…"))
        // The microphone stage runs in real time, so these steps sleep 100 ms; the remaining
        // stages then run without real waits until the bench reports that it has ended.
        app.until("czujnik pola: próbkowanie…", realMs = 100).until("Pomiar porównawczy zakończony", 0)
        for (row in listOf("Mikrofon — podłoga szumu", "Magnetometr — próbkowanie", "Akcelerometr — próbkowanie",
            "Czujnik światła — próbkowanie", "Bluetooth LE — identyfikatory")) {
            assertTrue(row, app.scrollTo(row).shows(row))
        }
    }

    @Test fun settingsStoresProfileAndReleasedSliderResetsBoth() {
        val app = AppDriver(compose).dashboard().open("Czułość i kalibracja").open("Oszczędna")
        // Tapping "Oszczędna" stores the BATTERY profile at once.
        assertEquals(Sensitivity.Profile.BATTERY, Sensitivity.profile(app.app))
        // The first node with ProgressBarRangeInfo is driven, and its gain is read back under
        // "acoustic".
        val slider = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).onFirst()
        // Swiping to a point past the right edge pins the slider at its maximum.
        slider.performScrollTo().performTouchInput { swipeRight(endX = right + width) }
        app.run(200)
        assertEquals(Sensitivity.MAX_GAIN, Sensitivity.userGain(app.app, "acoustic"), 1e-6)
        assertTrue(app.shows("×4.00"))
        // A tap on the track stores the gain it shows, not the one before it.
        slider.performTouchInput { click(centerLeft) }
        app.run(200)
        assertTrue(app.shows("×0.25"))
        assertEquals(0.25, Sensitivity.userGain(app.app, "acoustic"), 1e-6)
        // The reset sets the profile back to MAX and the gain to 1.0, so "×4.00" disappears.
        app.open("Przywróć domyślne")
        assertEquals(Sensitivity.Profile.MAX, Sensitivity.profile(app.app))
        assertEquals(1.0, Sensitivity.userGain(app.app, "acoustic"), 1e-6)
        assertFalse(app.shows("×4.00"))
    }

    @Test fun inventoryShowsCapabilitiesMissingSensorsCalibrationAndItsActions() {
        val app = AppDriver(compose).dashboard().open("Moje czujniki")
        assertTrue(app.shows("Sprzęt tego telefonu · 10 kanałów"))
        assertTrue(app.scrollTo("Brak profilu tła").shows("Brak profilu tła — detektory używają progów nominalnych."))
        assertTrue(app.scrollTo("Żyroskop — brak").scrollTo("Czujnik zbliżeniowy — brak").shows("Czujnik zbliżeniowy — brak"))
        // Saving straight through Calibration.save lets later visits show a stored profile without
        // running a calibration.
        Calibration.save(app.app, Calibration.Profile(System.currentTimeMillis(), Calibration.deviceModel(),
            -60.0, 40.0, 0.2, null, 120.0, 50.0, 50.0))
        // Each action is paired with a text expected on the screen it opens.
        for ((action, shown) in listOf("Skalibruj ponownie" to "Kalibracja i pomiar", "Raport" to "Raport do zapisania",
            "Ustawienia" to "Przywróć domyślne", "Kontynuuj to urządzenie" to "Start — kalibracja telefonu")) {
            // Back is pressed until the dashboard's start label shows, so each action begins from
            // the same place.
            while (!app.shows("Start — kalibracja telefonu")) app.back()
            app.open("Moje czujniki")
            if (action == "Skalibruj ponownie") assertTrue(app.scrollTo("Profil tła zapisany").shows("Profil tła zapisany: mikrofon, magnetometr, światło"))
            app.scrollTo(action, substring = false)
            // onFirst is used because the label can match several nodes, which would make a
            // single-node lookup fail.
            compose.onAllNodesWithText(action).onFirst().performClick()
            // The target text may already be showing or may need scrolling into composition.
            assertTrue(action, app.run(200).shows(shown) || app.scrollTo(shown).shows(shown))
        }
    }
}
