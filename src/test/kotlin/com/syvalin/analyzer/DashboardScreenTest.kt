/*
 * Drives the SCAN dashboard through the activity under Robolectric: calibration that fails on a
 * silent phone and then succeeds, a full ten-minute scan, stopping from the card or the footer,
 * single-sensor scans, links to other screens, the acoustic mask and background monitoring. A
 * shadow microphone, installed before every test, writes a 1 kHz sine at the current level. While
 * clocked is true it also moves the system clock on by each read's duration, so audio steps end
 * without real waiting. The helpers reach, press and click find list or pinned nodes and tap them,
 * and calibrate polls the screen until one of two end states appears. Private activity state is
 * read by reflection on delegate fields and methods.
 */
package com.syvalin.analyzer

import android.app.Notification
import android.content.pm.PackageManager
import android.media.AudioTrack
import androidx.compose.runtime.State
import androidx.compose.ui.test.assertAll
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.syvalin.analyzer.engine.Calibration
import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.engine.ScanScope
import com.syvalin.analyzer.engine.SensorProbe
import com.syvalin.analyzer.engine.diagnostics.DiagnosticCode
import com.syvalin.analyzer.service.MonitorService
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock

/** The SCAN dashboard, driven through MainActivity on the stand-in phone as a new user would. */
@RunWith(RobolectricTestRunner::class)
class DashboardScreenTest {
    /**
     * The rule launches nothing itself; each test hands it to AppDriver and launches through that
     * driver.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Assigned inside each test; close() checks isInitialized so a test that fails before
     * assigning it still tears down.
     */
    private lateinit var app: AppDriver

    /** The microphone's level (a 1 kHz tone; 0 is silence) and whether each read moves the clock on by its length. */
    @Volatile private var level = 8192.0
    @Volatile private var clocked = true

    /**
     * The sample counter n lives across reads, so consecutive buffers continue one sine with no
     * phase jump; it restarts at 0 for every test because this runs before each one.
     */
    @Before fun microphone() {
        var n = 0L
        ShadowAudioRecord.setSourceProvider { record ->
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                    // Each sample is level·sin(2π·1000·n/sampleRate); at level 8192 samples swing
                    // between about −8192 and 8192, and at level 0 every sample is 0.
                    for (i in 0 until size) data[offset + i] = (level * sin(2 * PI * 1000 * n++ / record.sampleRate)).toInt().toShort()
                    // A clocked read advances the clock by size/sampleRate seconds, so 441 samples
                    // at 44,100 Hz move it 10,000,000 ns, or 10 ms; an unclocked read leaves the
                    // clock alone and blocks 10 ms of real time instead.
                    if (clocked) ShadowSystemClock.advanceBy(Duration.ofNanos(size * 1_000_000_000L / record.sampleRate)) else Thread.sleep(10)
                    // Reports the whole request as filled, so the recorder never sees a short
                    // read.
                    return size
                }
            }
        }
    }

    /** Ends the activity and lets its cancelled sources finish, so none holds the shared radio into later tests. */
    @After fun close() {
        // Pause, stop and destroy run in lifecycle order, as for a real activity being torn down.
        if (::app.isInitialized) app.controller.pause().stop().destroy()
        // Runs whatever the teardown posted to the main looper before the real-time sleep gives
        // background work time to finish.
        ShadowLooper.idleMainLooper()
        Thread.sleep(200)
    }

    /**
     * Reads the activity's private backing field for the delegated screen property by reflection
     * and returns its State value's toString, which the tests compare with names such as REPORT or
     * DEVICES.
     */
    private fun screen() = MainActivity::class.java.getDeclaredField("screen\$delegate")
        .apply { isAccessible = true }.get(app.activity).let { (it as State<*>).value.toString() }

    /** Scrolls the dashboard's list to [text] (lazy items are composed only once reached). */
    private fun reach(text: String, substring: Boolean = false): AppDriver {
        // The single scrollable node is scrolled until a node matching the text exists; onNode
        // fails if there are no scrollables or several. A failure is rethrown with the current
        // screen and every shown text, keeping the original as its cause.
        try {
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring))
        } catch (e: AssertionError) { throw AssertionError("${screen()}: ${app.texts()}", e) }
        return app
    }

    /** Taps [text] where it stands (outside the list: the pinned footer, the fullscreen radar). */
    private fun click(text: String): AppDriver {
        // assertIsDisplayed fails before the tap if the node exists but is off-screen, which is
        // why this helper serves only nodes outside the list.
        compose.onNodeWithText(text).assertIsDisplayed().performClick()
        // Returns the driver after app.run(200) so calls can be chained.
        return app.run(200)
    }

    /** Reaches [text] in the list and taps it. */
    private fun press(text: String) = reach(text).tap(text)

    /**
     * Goes through the activity's back dispatcher as a system back press would, then runs the app
     * for 200.
     */
    private fun back() { app.activity.onBackPressedDispatcher.onBackPressed(); app.run(200) }

    /**
     * Taps the calibration start and lets it run to its end: the microphone on its own clock, then
     * the sensors, fed by the phone or silent. Returns every text the screen showed meanwhile.
     */
    private fun calibrate(feed: Boolean = true, during: () -> Unit = {}): Set<String> {
        // The audio step's reads must move the clock, or that step would only end in real time.
        clocked = true
        press("Start — kalibracja telefonu")
        // The hook runs right after the start tap, while calibration is still in progress; the
        // first test uses it to check that two navigation buttons are disabled.
        during()
        // Scrolling to OTOCZENIE composes the card whose texts the loop reads.
        reach("OTOCZENIE")
        val seen = mutableSetOf<String>()
        // At most 400 polls; non-audio polls each advance at most 200 ms, so the test gives up
        // after about 80 s of app time with an AssertionError listing the texts.
        repeat(400) {
            val texts = app.texts().also { seen += it }
            // Either end state stops the loop. clocked is cleared so later microphone reads sleep
            // instead of moving the clock, and every text seen at any poll is returned.
            if ("KROK 2 / 2 • GOTOWE DO SKANU" in texts || "KALIBRACJA WYMAGA POWTÓRZENIA" in texts) { clocked = false; return seen }
            when {
                // While the audio background is measured, the reads move the clock themselves, so
                // the loop only waits 50 ms of real time.
                texts.any { it.startsWith("mierzę stabilne tło audio") } -> Thread.sleep(50)
                // With feed the driver runs for 200; without it only the main looper advances 200
                // ms, which is the silent case of the first test.
                feed -> app.run(200)
                else -> ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
            }
        }
        throw AssertionError("calibration did not end: ${app.texts()}")
    }

    /**
     * First a silent microphone with no sensor input ends calibration in the repeat state and
     * shows the CALIBRATION diagnostic line. Then a level of 8192 with fed sensors ends it ready,
     * with four measured channels.
     */
    @Test fun calibrationFailsWithoutInputShowingCodeIdActionThenEndsReady() {
        app = AppDriver(compose).dashboard()
        level = 0.0 // a silent microphone and sensors that deliver nothing
        val failing = calibrate(feed = false) {
            reach("Usługi w tej sieci Wi-Fi")
            compose.onNodeWithText("Usługi w tej sieci Wi-Fi").assertIsNotEnabled()
            compose.onNodeWithText("Urządzenia radiowe w pobliżu").assertIsNotEnabled()
        }
        // Both the step header and the time estimate must have appeared at some poll, not
        // necessarily at the end.
        assertTrue("KROK 1 / 2 • KALIBRACJA" in failing && "Szacowany czas do końca" in failing)
        val code = DiagnosticCode.CALIBRATION
        // The line must be the code, a slash, one token without spaces, a colon and the action
        // text; escaping keeps any regex characters in the action literal.
        assertTrue(app.texts().any { Regex("${code.code} / \\S+: ${Regex.escape(code.action)}").matches(it) })

        level = 8192.0
        val steps = calibrate()
        listOf("mierzę stabilne tło audio", "mierzę pole magnetyczne", "mierzę ruch", "mierzę światło").forEach { step ->
            assertTrue(step, steps.any { it.startsWith(step) })
        }
        // The !! makes the test fail with an exception if no profile was saved.
        val profile = Calibration.load(app.activity)!!
        assertEquals(4, profile.measuredChannelCount)
        // The expected line is built from the saved profile's own completion message, so it
        // follows whatever the profile reports.
        assertTrue(app.shows("${profile.completionMessage()} Teraz naciśnij Start skanu (10 min)."))
    }

    @Test fun fullScanShowsItsCardsUpdatesAndEndsCompleteAtTheDeadline() {
        app = AppDriver(compose)
        // The camera feature is declared before dashboard() so the app finds a camera and shows
        // the camera source's cards.
        shadowOf(app.app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        app.dashboard()
        calibrate()
        // After 8 s of a 10-minute scan the remaining time still shows 09: minutes, which the
        // assertion below checks.
        press("Start skanu (10 min)").run(8_000)
        compose.mainClock.advanceTimeBy(300) // the countdown's own refresh, every 250 ms
        assertTrue(app.texts().toString(), app.shows("Pozostało do końca skanu") && app.shows("Pozostało 09:"))
        reach("Radar obserwacji")
        reach("WYNIK")
        assertTrue(app.shows("Wskaźnik: "))
        // substring is true because the magnetometer line carries its value after the prefix.
        reach("Magnetometr: ", substring = true)
        // The camera source: its preview card and the optical step the user declares.
        reach("Podgląd punktów świetlnych")
        reach("Oględziny aparatem")
        press("Wykonałem")
        assertTrue(app.shows("Zadeklarowano: wykonane"))
        // No single sensor and no acoustic mask while the full scan measures.
        press("+ Skanuj pojedynczy tor")
        assertTrue(app.shows("Trwa pełny skan."))
        // assertAll fails if any single-sensor start button is enabled while the full scan runs.
        compose.onAllNodesWithText("Skanuj ten tor").assertAll(isNotEnabled())
        reach("URUCHOM MASKĘ")
        compose.onNodeWithText("URUCHOM MASKĘ").assertIsNotEnabled()
        // The live meter link opens DEVICES.
        press("Szukaj urządzeń BLE")
        // The link leads to DEVICES; back returns to the dashboard.
        assertEquals("DEVICES", screen())
        back()

        // Idling ten minutes of looper time passes the scan's deadline; the following run lets the
        // report screen open.
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES)
        app.run(200)
        assertEquals(app.texts().toString(), "REPORT", screen())
        // ScanScope.title with no scope and no label is the title expected on the full-scan
        // report.
        assertTrue(app.shows(ScanScope.title(null, null)))
        back()
        // Back on the dashboard the scan is shown as finished, not interrupted.
        assertTrue(app.shows("SKAN ZAKOŃCZONY"))
    }

    @Test fun stopInTheCardAndInThePinnedFooterEndTheScanStoppedAndOpenTheReport() {
        app = AppDriver(compose).dashboard()
        // Each round uses a different stop: first the button in the scan card, then the one in the
        // pinned footer; click asserts that each is on screen before tapping it.
        for (stop in listOf("Zatrzymaj i pokaż raport", "Zatrzymaj skanowanie")) {
            // Every round calibrates again before starting its scan.
            calibrate()
            press("Start skanu (10 min)").run(1_000)
            click(stop)
            assertEquals("REPORT", screen())
            back()
            // A stopped scan is shown as interrupted with a partial report, unlike the deadline
            // case.
            assertTrue(app.shows("SKAN PRZERWANY — RAPORT CZĘŚCIOWY"))
        }
    }

    @Test fun singleSensorFillsTheScreenMayBeReplacedAndItsStopOpensTheScopedReport() {
        app = AppDriver(compose).dashboard()
        // Opens the single-sensor options straight away, without calibrating.
        press("+ Skanuj pojedynczy tor")
        val texts = app.texts()
        // The stand-in phone has no NFC: that option says why; the magnetometer's can start.
        assertEquals("Niedostępny: ten telefon nie udostępnia tego modułu", texts[texts.indexOf("NFC") + 1])
        assertEquals("Skanuj ten tor", texts[texts.indexOf("Magnetometr — pole B w µT (wzmocniony programowo)") + 1])
        // Taps the first single-sensor start button; the next assertion expects that to be the
        // magnetometer's.
        compose.onAllNodesWithText("Skanuj ten tor").onFirst().performScrollTo().performClick()
        app.run(1_000)
        // A single-sensor scan shows its own header and no environment card OTOCZENIE.
        assertTrue(app.shows("SKAN POJEDYNCZEGO TORU") && app.shows("Magnetometr: ") && !app.shows("OTOCZENIE"))
        // Another single sensor replaces the running one, as the options list starts it.
        MainActivity::class.java.getDeclaredMethod("requestSingleSensor", String::class.java)
            .apply { isAccessible = true }.invoke(app.activity, "environment")
        // The private requestSingleSensor was invoked by reflection with "environment"; running
        // 500 lets that sensor replace the magnetometer.
        app.run(500)
        assertTrue(app.shows("Ruch, światło, zbliżenie, temperatura") && !app.shows("Magnetometr: "))
        click("Zakończ i pokaż raport")
        assertEquals("REPORT", screen())
        // The report title is scoped to the environment sensor and its label.
        assertTrue(app.shows(ScanScope.title("environment", SensorProbe.label("environment"))))
    }

    @Test fun otherCardsDetectSensorsLeadToTheirScreensAndShowTheVersion() {
        app = AppDriver(compose).dashboard()
        press("+ Co ten telefon może zmierzyć")
        assertTrue(app.shows("Gotowe tory: "))
        reach("Przygotuj miejsce pomiaru")
        // Each button must open its screen, identified by the screen state's name, and back
        // returns to the dashboard before the next pair.
        for ((button, target) in listOf(
            "Usługi w tej sieci Wi-Fi" to "NETWORK", "Urządzenia radiowe w pobliżu" to "DEVICES",
            "Czułość i kalibracja" to "SETTINGS", "Moje czujniki" to "INVENTORY",
        )) {
            press(button)
            assertEquals(target, screen())
            back()
        }
        // Fails if no list item carries BuildConfig.VERSION_NAME.
        reach("Wersja ${BuildConfig.VERSION_NAME}")
    }

    @Test fun acousticMaskPlaysCappedStopsAndStopsItselfAtTheSessionEnd() {
        // Every AudioTrack write is recorded together with its track, so the test can inspect the
        // generated PCM.
        val written = mutableListOf<Pair<AudioTrack, ByteArray>>()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { track, data, _ -> written += track to data }
        // The listener is registered statically on ShadowAudioTrack and removed at the end of the
        // test.
        ShadowAudioTrack.addAudioDataListener(listener)
        fun peak(data: ByteArray): Int {
            // Reads the bytes as little-endian 16-bit samples; limit is the sample count, half the
            // byte count.
            val pcm = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            // maxOf throws on an empty buffer, so an empty write would fail the test here.
            return (0 until pcm.limit()).maxOf { abs(pcm.get(it).toInt()) }
        }
        app = AppDriver(compose).dashboard()
        press("URUCHOM MASKĘ")
        // Two seconds of 16-bit mono at 44.1 kHz, looped, speech-band noise at the slider's 70 %.
        assertEquals(app.texts().toString(), 1, written.size)
        val (track, mask) = written.single()
        // 44,100 samples per second × 2 s × 2 bytes = 176,400 bytes.
        assertEquals(176_400, mask.size)
        // 0.7 × 32,767 = 22,936.9, truncated to 22,936, which must be the exact peak.
        assertEquals((0.7 * Short.MAX_VALUE).toInt(), peak(mask))
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.playState)
        press("ZATRZYMAJ (STOP)")
        assertTrue(track.playState != AudioTrack.PLAYSTATE_PLAYING && app.shows("URUCHOM MASKĘ"))

        // Chooses the 17.5 kHz tone before the mask is started again.
        press("TON 17,5 kHz")
        press("URUCHOM MASKĘ")
        // The tone is held at its own 0.25 ceiling, whatever the slider says.
        assertTrue(peak(written.last().second) in 8_000..(0.25 * Short.MAX_VALUE).toInt())
        // The session's 15 minutes pass: the engine stops itself (the screen is not read after such a jump:
        // Compose under Robolectric does not settle after it).
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES)
        // The last written track belongs to the tone session, and its play state must have left
        // PLAYING.
        assertTrue(written.last().first.playState != AudioTrack.PLAYSTATE_PLAYING)
        // Reads the lazy delegate behind the jammer property by reflection; its value, cast to
        // JammerEngine, must report active as false.
        val jammer = MainActivity::class.java.getDeclaredField("jammer\$delegate").apply { isAccessible = true }
        assertTrue(!((jammer.get(app.activity) as Lazy<*>).value as com.syvalin.analyzer.jammer.JammerEngine).active)
        // Removing the listener keeps later tests from appending to this list.
        ShadowAudioTrack.removeAudioDataListener(listener)
    }

    @Test fun backgroundMonitoringStartsFromSettingsFeedsItsCollectorAndCalibrationStopsIt() {
        // Cleared before launch so microphone reads during this test sleep in real time rather
        // than move the clock.
        clocked = false
        app = AppDriver(compose).dashboard()
        press("Monitorowanie w tle")
        // nextStartedService returns the intent the app passed to start a service; its component
        // must name MonitorService.
        val intent = shadowOf(app.app).nextStartedService
        assertEquals(MonitorService::class.java.name, intent.component!!.className)
        // Robolectric only records a started service, so it is built here with that same intent
        // and run through create and startCommand with flags 0 and start id 1.
        val service = Robolectric.buildService(MonitorService::class.java, intent).create().startCommand(0, 1)
        // The service's private collector, read by reflection.
        val collector = MonitorService::class.java.getDeclaredField("collector")
            .apply { isAccessible = true }.get(service.get()) as Collector
        // Polls at most 100 times, each running the app for 100 and sleeping 20 ms of real time,
        // until the readings hold an entry.
        repeat(100) { if (collector.readings.value.isEmpty()) { app.run(100); Thread.sleep(20) } }
        assertTrue(collector.readings.value.isNotEmpty())
        val notification = shadowOf(service.get()).lastForegroundNotification
        // The foreground notification must carry this title and the ongoing flag.
        assertEquals("Analyzer — Nic nietypowego", notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)

        // Starting calibration must stop the service; nextStoppedService returns the intent passed
        // to stop it.
        press("Start — kalibracja telefonu")
        assertEquals(MonitorService::class.java.name, shadowOf(app.app).nextStoppedService.component!!.className)
        // Ends the service built by this test.
        service.destroy()
    }
}
