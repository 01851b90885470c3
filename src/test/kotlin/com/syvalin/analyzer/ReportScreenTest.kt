/*
 * Drives the real main activity under Robolectric and Compose to check the diagnostic report
 * screen. It covers the report's contents after a scan, a report scoped to one sensor, the PDF,
 * mail and share actions, and the error log opened from the dashboard banner. afterScan reaches
 * into MainActivity by reflection, writes readings and one device into its collector, and only
 * then sets the scan stage. The helpers see, tap and click find nodes by text. tap and click then
 * run the driver for 200 ms so the screen settles before the next assertion.
 */
package com.syvalin.analyzer

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.engine.DataQuality
import com.syvalin.analyzer.engine.DeviceObservation
import com.syvalin.analyzer.engine.MeasurementEvidence
import com.syvalin.analyzer.engine.RadioTransport
import com.syvalin.analyzer.engine.ReadingStatus
import com.syvalin.analyzer.engine.ScanStage
import com.syvalin.analyzer.engine.SensorCategory
import com.syvalin.analyzer.engine.SensorReading
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import android.content.ClipboardManager
import android.content.Intent
import com.syvalin.analyzer.engine.diagnostics.DiagnosticCode
import com.syvalin.analyzer.engine.diagnostics.DiagnosticRuntime
import com.syvalin.analyzer.engine.diagnostics.exportText
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.onNodeWithText
import androidx.core.content.FileProvider
import com.syvalin.analyzer.engine.SensorProbe
import java.io.File
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1600dp") // room for the report's list under its export card, so taps land on what they aim at
class ReportScreenTest {
    /**
     * The rule starts no activity of its own. Each test gets its activity through AppDriver, which
     * is handed this rule so both act on the same composition.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Every reading is stamped now on the elapsed-realtime clock, so the collector counts it as
     * fresh when it is written.
     */
    private fun reading(id: String, label: String, value: Double?, status: ReadingStatus) = SensorReading(
        id, SensorCategory.ENVIRONMENT, label, value, "µT", status,
        evidence = MeasurementEvidence(acquiredAtNanos = SystemClock.elapsedRealtimeNanos(), quality = DataQuality.GOOD),
    )

    /** The dashboard after a scan that fed the activity's collector, ended in [stage]. */
    private fun afterScan(stage: ScanStage): AppDriver {
        val app = AppDriver(compose).dashboard()
        // The collector is a private field of MainActivity. It is read by reflection so the test's
        // data lands in the same instance the report screen reads.
        val collector = MainActivity::class.java.getDeclaredField("collector").apply { isAccessible = true }.get(app.activity) as Collector
        // Writes go through a session sink. A sink from an ended session no longer writes, so a
        // new one is taken here.
        val sink = collector.sessionSink()
        // One critical magnetometer, one unavailable NFC and one strong Wi-Fi device give what the
        // first test expects: 72/100, a magnetometer alert, a radio-transmitter alert and NFC
        // under what could not be checked.
        sink.update(reading("mag", "Magnetometr", 140.0, ReadingStatus.CRITICAL))
        sink.update(reading("nfc", "NFC", null, ReadingStatus.UNAVAILABLE))
        sink.observeDevice(DeviceObservation(RadioTransport.WIFI, "AA:BB:CC:00:11:22", SystemClock.elapsedRealtimeNanos(), rssiDbm = -40))
        // The stage is set after the data is in. STOPPED produces the manual-interruption
        // partial-report note, while COMPLETE produces "Zakończono".
        stage(app).value = stage
        return app
    }

    /**
     * scanStage is a Compose-delegated property, so its MutableState lives in the field named
     * scanStage$delegate. The cast is unchecked because the generic type is erased at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    private fun stage(app: AppDriver) = MainActivity::class.java.getDeclaredField("scanStage\$delegate")
        .apply { isAccessible = true }.get(app.activity) as MutableState<ScanStage>

    /** Scrolls the report's list to the text and checks it is on screen. */
    private fun see(vararg texts: String) = texts.forEach { t ->
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(t, substring = true))
    }

    /** Taps the first node with the text, scrolling the screen's list to it first. */
    private fun tap(app: AppDriver, t: String, substring: Boolean = true) {
        // The first scrollable node is used in case the screen holds more than one. Scrolling
        // first makes sure a lazily composed target exists before it is clicked.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(t, substring))
        // With substring = false a caller can hit a label such as "Kopiuj" exactly, even when
        // longer labels contain the same word.
        compose.onAllNodesWithText(t, substring).onFirst().performClick()
        app.run(200)
    }

    /**
     * For nodes already on screen, such as dialog buttons. onNodeWithText fails if the text
     * matches no node or more than one.
     */
    private fun click(app: AppDriver, t: String) { compose.onNodeWithText(t).performClick(); app.run(200) }

    @Test fun reportAfterAFullScanShowsTheCollectorsData() {
        // This tap is AppDriver's own method on the returned driver, not the helper above.
        val app = afterScan(ScanStage.STOPPED).tap("Pokaż raport")
        assertTrue(app.shows("Raport diagnostyczny"))
        // "1 z 2" follows from the two readings afterScan wrote. The alerts come from the critical
        // magnetometer and the Wi-Fi device at -40 dBm.
        see("Twój wynik", "Sprawdź wskazane sygnały", "Wskaźnik sygnałów: 72/100",
            "Czego nie udało się sprawdzić", "NFC", "Przerwano ręcznie — raport częściowy.", "1 z 2",
            "Wynik silnika ryzyka", "Alert: Podejrzany nadajnik radiowy", "Alert: Magnetometr",
            "Historia obserwacji", "Uprawnienia", "Inwentarz sensorów", "Profil tła tego telefonu",
            "Wnioski końcowe", "Zalecenia", "Powtórz skan zagrożonego toru")
        // The open report follows the stage state live, so switching to COMPLETE shows the
        // finished status without reopening it.
        stage(app).value = ScanStage.COMPLETE
        see("Zakończono")
    }

    @Test fun singleSensorRunGivesAReportScopedToThatSensor() {
        val app = AppDriver(compose).dashboard()
        // The first tap opens the single-track choice and the second starts it. The heading check
        // below shows the track is the magnetometer.
        tap(app, "Skanuj pojedynczy tor"); tap(app, "Skanuj ten tor")
        // Three seconds of driver time let the single-track scan collect samples before it is
        // ended.
        app.run(3_000)
        click(app, "Zakończ i pokaż raport")
        // The heading is built from SensorProbe.label, so the test follows the label's source
        // rather than a copied string.
        assertTrue(app.shows("Raport toru: ${SensorProbe.label("mag")}"))
        assertTrue(app.shows("Ten raport dotyczy wyłącznie toru"))
        see("Zakończono", "1 z 1", "Magnetometr", "Wnioski końcowe", "Zalecenia")
    }

    @Test fun exportSaveShareMailConsultLinkDevicesAndBack() {
        val app = afterScan(ScanStage.COMPLETE).tap("Pokaż raport")
        // Mail and share start Intent.ACTION_CHOOSER wrapping the real intent. This takes the next
        // started activity, asserts it is a chooser and unwraps EXTRA_INTENT.
        fun chooser(): Intent {
            val started = shadowOf(app.app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, started.action)
            return started.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        }
        // Each PDF is made off the main thread, so its button shows the progress meanwhile.
        tap(app, "WYŚLIJ RAPORT NA MÓJ E-MAIL")
        // The progress label is checked straight after the tap, while the PDF is still being made.
        assertTrue(app.shows("Przygotowuję raport…"))
        app.runUntil { app.shows("Otworzyłem pocztę") }
        // Mailing to oneself leaves EXTRA_EMAIL empty so the user picks the address, but the PDF
        // still goes as EXTRA_STREAM.
        chooser().let { assertNull(it.getStringArrayExtra(Intent.EXTRA_EMAIL)); assertTrue(it.hasExtra(Intent.EXTRA_STREAM)) }
        tap(app, "PRZEŚLIJ RAPORT DO EKSPERTA — 50 ZŁ")
        assertTrue(app.shows("Przygotowuję raport…"))
        app.runUntil { app.shows("Otworzyłem aplikację pocztową") }
        // The paid expert route prefills exactly one recipient.
        assertEquals(listOf("konsultacje@raportownik.example"), chooser().getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        tap(app, "Szczegóły wyników i bezpiecznego trybu testu")
        // The details action starts a plain view of the documentation address, not a chooser.
        assertEquals("https://docs.example/dokumentacja.html", shadowOf(app.app).nextStartedActivity.dataString)
        tap(app, "Urządzenia radiowe z tej sesji")
        assertTrue(app.shows("Urządzenia radiowe"))
        // Back from the devices screen returns to the dashboard, which is why the report is opened
        // again below.
        app.activity.onBackPressedDispatcher.onBackPressed(); app.run(200)

        val folder = File(app.app.cacheDir, "raporty")
        // Files already in the folder are remembered, so the new PDF is found as the set
        // difference. single() fails if none or several files were added.
        val before = folder.listFiles()!!.toSet()
        tap(app, "Pokaż raport"); click(app, "POBIERZ RAPORT PDF")
        assertTrue(app.shows("Tworzę PDF…"))
        app.runUntil { app.shows("Gotowe — ") }
        val file = (folder.listFiles()!!.toSet() - before).single()
        // More than one page shows the report's content flowed past the first page.
        Loader.loadPDF(file).use { assertTrue(it.numberOfPages > 1) }
        assertTrue(app.shows("Gotowe — ${file.name}") && app.shows("Plik zapisany w Pobranych: ${file.name}"))
        // The Downloads copy goes through MediaStore. The last insert must target the Downloads
        // collection under the same file name as the cached PDF.
        val download = shadowOf(app.app.contentResolver).insertStatements.last()
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, download.uri)
        assertEquals(file.name, download.contentValues.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        click(app, "UDOSTĘPNIJ")
        // Sharing must hand out the FileProvider content URI for the cached file. getUriForFile
        // itself needs an authority the app declares.
        val uri = FileProvider.getUriForFile(app.app, "com.syvalin.analyzer.fileprovider", file)
        assertEquals(uri, chooser().getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        click(app, "Wróć")
        assertTrue(app.shows("Pokaż raport"))
    }

    @Test fun capturedErrorShowsTheBannerWhichOpensTheLogThatCopiesShowsClearsAndSelfTests() {
        val app = AppDriver(compose).dashboard()
        // Clearing first means the counts below start from zero regardless of earlier tests.
        DiagnosticRuntime.clear()
        // A REGISTRATION capture is expected to show as code PKW-E003 on both the banner and the
        // log.
        val event = DiagnosticRuntime.capture(DiagnosticCode.REGISTRATION, "mag", IllegalStateException("boom"))
        app.run(200)
        assertTrue(app.shows("Wykryto błąd — aplikacja działa") && app.shows("Kod: PKW-E003"))
        click(app, "Szczegóły / kopiuj")
        assertTrue(app.shows("Raport diagnostyczny") && app.shows("Kod: PKW-E003"))
        val clipboard = app.app.getSystemService(ClipboardManager::class.java)!!
        // The first item of the primary clip holds the copied text. The !! fails if nothing was
        // copied.
        fun clip() = clipboard.primaryClip!!.getItemAt(0).text.toString()
        tap(app, "Kopiuj pełny raport")
        assertTrue(clip().startsWith("ANALYZER — diagnostyka") && event.id in clip())
        // An exact "Kopiuj" copies the single event, which must equal its own exportText rather
        // than the full report.
        see("Skopiowano raport"); tap(app, "Kopiuj", substring = false)
        assertEquals(event.exportText(), clip())
        tap(app, "Szczegóły techniczne"); see("Ukryj techniczne")
        // The self-test writes its own event, PKW-T001. That makes two events, which the cancelled
        // clear below must leave untouched.
        tap(app, "Test techniczny lokalnego dziennika"); see("PKW-T001")
        tap(app, "Wyczyść"); click(app, "Anuluj")
        assertEquals(2, DiagnosticRuntime.events.value.size)
        // Confirming the clear empties the log and also removes the dashboard banner.
        tap(app, "Wyczyść"); click(app, "Usuń")
        see("Brak zapisanych zdarzeń")
        assertTrue(DiagnosticRuntime.events.value.isEmpty() && !app.shows("Wykryto błąd"))
    }
}
