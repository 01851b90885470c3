/*
 * Builds report content in memory, runs ReportPdfExporter.export on the Robolectric application
 * and checks the written file's folder, name and page count. Native graphics mode is used because
 * the exporter draws real pages, which PDFBox then opens.
 */
package com.syvalin.analyzer.engine

import com.syvalin.analyzer.engine.ReportPdfExporter.Tone
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReportPdfExportTest {
    @Test fun exportWritesAMultiPagePdfIntoTheCacheReportsFolder() {
        val ctx = RuntimeEnvironment.getApplication()
        // Eighty table rows, each valued at three times its index, are more than one page holds,
        // so the table must break across pages.
        val rows = (1..80).map { ReportPdfExporter.TableRow(listOf("Tor $it", "${it * 3} µT", "OK"), Tone.OK) }
        val content = ReportPdfExporter.Content(
            verdictTitle = "Brak oznak", verdictMeaning = "Pomiar nie wykazał anomalii", verdictAction = "Nic nie rób",
            needsAttention = false,
            sections = listOf(ReportPdfExporter.Section("Sesja", listOf(ReportPdfExporter.Row("Czas", "10 min")))),
            disclaimers = emptyList(), basis = ReportPdfExporter.Basis(3, 4, 1, 0),
            sensors = listOf(ReportPdfExporter.SensorBar("Magnetometr", "48 µT", 0.4f, Tone.OK, true)),
            tables = listOf(ReportPdfExporter.Table("Odczyty", null, listOf("Tor", "Wartość", "Stan"), listOf(2f, 1f, 1f), rows)),
            scanning = false,
        )
        // The app version only reaches the document's content; the checks below concern the file.
        val file = ReportPdfExporter.export(ctx, content, appVersion = "4.0.43")
        // The file lands in a folder named raporty, with a name starting analyzer-raport- and
        // ending .pdf.
        assertEquals("raporty", file.parentFile!!.name)
        assertTrue(file.name.startsWith("analyzer-raport-") && file.name.endsWith(".pdf"))
        // PDFBox loading the file shows it is a readable PDF, and more than one page shows the
        // table was split.
        Loader.loadPDF(file).use { assertTrue(it.numberOfPages > 1) }
    }
}
