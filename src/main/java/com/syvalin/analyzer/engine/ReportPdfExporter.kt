package com.syvalin.analyzer.engine

import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.syvalin.analyzer.R
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Generuje wielostronicowy raport PDF z modelu [Content]; rysowanie jest w [ReportPdfVisual]. Render w dwóch
 * przebiegach — najpierw liczy strony, potem rysuje ze stopką „X/N".
 *
 * Teksty raportu pochodzą z PdfStrings, inicjowanego kontekstem przy każdym eksporcie.
 */
object ReportPdfExporter {

    /** Jeden wiersz tekstowy sekcji: etykieta i wartość. */
    data class Row(val label: String, val value: String)

    enum class Tone { OK, WARN, CRIT, MUTED }

    data class Section(val title: String, val rows: List<Row>)

    /** Pasek matrycy toru (rysowany w [ReportPdfVisual]). */
    data class TrackBar(
        val label: String,
        val status: String,
        val kind: String,
        /** Wartość do wyświetlenia; „—" = brak wartości. */
        val value: String = "—",
        /** Jednostka wartości; domyślnie pusta. */
        val unit: String = "",
        /** Jakość odczytu; domyślnie pusta. */
        val quality: String = "",
        val samples: Int = 0,
    )

    data class Content(
        val verdictTitle: String,
        val verdictMeaning: String,
        val verdictAction: String,
        val needsAttention: Boolean,
        val sections: List<Section>,
        val disclaimers: List<String>,
        val basis: Basis,
        val sensors: List<SensorBar>,
        val tables: List<Table>,
        val scanning: Boolean,
        /** Obserwacje radiowe (Wi-Fi, Bluetooth) do widoków radia w raporcie. */
        val radioDevices: List<ObservedDevice> = emptyList(),
        /** Wynik zbiorczy z etykietą i notą; null = raport bez licznika wyniku. */
        val score: Int? = null,
        val scoreLevel: String? = null,
        val scoreNote: String? = null,
        /** Paski matrycy toru; pusta lista = matryca bez pasków. */
        val trackBars: List<TrackBar> = emptyList(),
        /** Oś czasu sesji: pary (czas, opis zdarzenia). */
        val timeline: List<Pair<Long, String>> = emptyList(),
    )

    data class Basis(val measured: Int, val total: Int, val unavailable: Int, val noData: Int) {
        /**
         * Returns 0 when total is 0 instead of dividing; for example 3 measured of 4 gives 0.75.
         */
        val ratio: Float get() = if (total > 0) measured.toFloat() / total else 0f
    }

    data class SensorBar(val label: String, val valueText: String, val level: Float, val tone: Tone, val hasValue: Boolean)

    /** Tabela: tytuł, notka, nagłówki kolumn z szerokościami i wiersze. */
    data class Table(
        val title: String,
        val note: String?,
        val headers: List<String>,
        val widths: List<Float>,
        val rows: List<TableRow>,
        val emptyText: String? = null,
    )

    data class TableRow(val cells: List<String>, val tone: Tone = Tone.OK)

    // Stałe rysowania i kolory — współdzielone z [ReportPdfVisual].
    const val A4_WIDTH = 595
    /**
     * A4 in PDF points (1/72 inch): 595 × 842.
     */
    const val A4_HEIGHT = 842
    const val MARGIN = 34f
    const val HEADER_H = 104f
    const val LINE = 12.5f
    /**
     * 595 − 2·34 = 527 pt of usable width.
     */
    val CONTENT_W: Float get() = A4_WIDTH - 2 * MARGIN
    /**
     * 842 − 48 = 794; the bottom 48 pt are left for the footer.
     */
    val CONTENT_BOTTOM: Float get() = A4_HEIGHT - 48f

    /** Adres e-mail do konsultacji raportu. */
    const val CONSULT_EMAIL = "konsultacje@raportownik.example"

    // Paleta: grafit + cyjan.
    val CYAN = Color.parseColor("#5DE1E6")
    val CYAN_SOFT = Color.parseColor("#A3F1F2")
    val GRAPHITE = Color.parseColor("#0B1015")
    val SURFACE = Color.parseColor("#111A22")
    val SURFACE_HIGH = Color.parseColor("#1B2732")
    val DANGER = Color.parseColor("#F87171")
    val WARNING = Color.parseColor("#FBBF24")
    val SUCCESS = Color.parseColor("#34D399")
    val MUTED = Color.parseColor("#B0BEC9")
    val ON_BG = Color.parseColor("#EDF3F6")

    val INK = ON_BG          // tekst główny (jasny — podkład grafitowy)
    val INK_SOFT = MUTED
    val TRACK = Color.parseColor("#2C3C4A")
    val CARD = Color.parseColor("#101B25")
    val CARD_LINE = Color.parseColor("#2C3C4A")
    val WARN_BG = Color.parseColor("#2A2416")
    val ROW_ALT = Color.parseColor("#16222C")
    val PAGE_BG = GRAPHITE

    // Kolory pasm radiowych i Bluetooth.
    val BAND_24 = WARNING
    val BAND_5 = CYAN
    val BAND_6 = SUCCESS
    val BAND_BLE = Color.parseColor("#C4A7FF")
    val BAND_CLASSIC = DANGER   // klasyczne Bluetooth

    val DISCLAIMERS: List<String> = emptyList()

    /**
     * Each call reads the clock again, so separate calls can differ by a minute.
     */
    private fun timestamp(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date())

    /** Generuje plik PDF raportu w katalogu cache; przy błędzie zapisu usuwa niepełny plik. */
    @Throws(IOException::class)
    fun export(context: Context, content: Content, appVersion: String): File {
        // Strings must be initialised before either pass, because rendering reads them.
        PdfStrings.init(context)
        // Locale.US keeps the digits in the file name ASCII whatever the device locale is.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date())
        val dir = File(context.cacheDir, "raporty").apply { mkdirs() }
        // Pierwszy przebieg liczy strony, drugi rysuje z prawdziwą stopką „X/N".
        val (firstPass, pageCount) = renderPass(content, appVersion, totalPages = null)
        // Only the page count from the first pass is kept, so that document is released before the
        // second render.
        firstPass.close()
        val pdf = renderPass(content, appVersion, totalPages = pageCount).first
        // The finally block closes the document even if the temp file cannot be created or
        // written.
        try {
            // createTempFile appends a unique suffix, so two exports in the same minute get
            // different names.
            val file = File.createTempFile("analyzer-raport-$stamp-", ".pdf", dir)
            try {
                file.outputStream().use { pdf.writeTo(it) }
            } catch (e: Throwable) {
                // The partial file is removed so the cache never keeps a truncated PDF; the error
                // is still rethrown.
                file.delete(); throw e
            }
            return file
        } finally {
            pdf.close()
        }
    }

    private fun renderPass(content: Content, appVersion: String, totalPages: Int?): Pair<PdfDocument, Int> {
        val pdf = PdfDocument()
        val footer = "Raportownik.example $appVersion · Przykład · ${timestamp()}"
        val w = ReportPdfVisual.Writer(pdf, footer, totalPages)
        ReportPdfVisual.header(w, appVersion, timestamp())
        // Content starts 16 pt below the header, at 104 + 16 = 120.
        w.at(HEADER_H + 16f)
        ReportPdfVisual.verdictCard(w, content)
        // Licznik wyniku z etykietą — tylko gdy wynik jest podany.
        content.score?.let { value ->
            ReportPdfVisual.scoreGauge(w, value, content.scoreLevel ?: "", content.scoreNote ?: "")
        }
        ReportPdfVisual.basisPanel(w, content.basis)
        ReportPdfVisual.sensorChart(w, content.sensors)
        // Widoki radia (wskaźniki, widmo kanałów, ranking, mapa) tylko gdy są obserwacje radiowe.
        val radio = content.radioDevices
        if (radio.isNotEmpty()) {
            // Every entry that is not Wi-Fi is counted as Bluetooth.
            val apCount = radio.count { it.observation.transport == RadioTransport.WIFI }
            val btCount = radio.size - apCount
            // Wpisy z bieżącej sesji: ani z bufora systemu, ani odrzucone przez skan.
            val sessionEntries = radio.count { !it.observation.fromSystemCache && !it.observation.scanRejected }
            // The filter guarantees that the !! below always sees a value. The result is null when
            // no entry has an RSSI, and it is shown as "brak".
            val strongest = radio
                .filter { it.observation.rssiDbm != null }
                .maxByOrNull { it.observation.rssiDbm!! }
                ?.observation?.rssiDbm
            ReportPdfVisual.kpiStrip(
                w,
                listOf(
                    Triple(apCount.toString(), PdfStrings.get(R.string.pdf_punktow_dostepowych_wi_fi_w_zasiegu_sieci_nie_ur, "AP Wi-Fi w zasięgu"), BAND_5),
                    Triple(btCount.toString(), PdfStrings.get(R.string.pdf_urzadzen_bluetooth_w_zasiegu, "Bluetooth w zasięgu"), BAND_BLE),
                    Triple(sessionEntries.toString(), PdfStrings.get(R.string.pdf_wpisow_z_biezacej_sesji_reszte_podano_z_wiekiem, "Wpisy z tej sesji"), CYAN),
                    Triple(strongest?.let { "$it dBm" } ?: "brak",
                        PdfStrings.get(R.string.pdf_najsilniejszy_odczyt_w_tej_chwili, "Najsilniejszy w zbiorze"), SUCCESS),
                ),
            )
            ReportPdfVisual.trackMatrix(w, content.trackBars)
            ReportPdfVisual.sessionTimeline(w, content.timeline)
            ReportPdfVisual.channelSpectrum(w, radio)
            ReportPdfVisual.signalRanking(w, radio)
            ReportPdfVisual.networkMap(w, radio)
        } else {
            // Without radio data only the matrix and timeline are drawn; with radio data they
            // follow the KPI strip.
            ReportPdfVisual.trackMatrix(w, content.trackBars)
            ReportPdfVisual.sessionTimeline(w, content.timeline)
        }
        // Sekcje „ANEKS” idą na koniec dokumentu, po pozostałych sekcjach i tabelach.
        val (aneksSections, mainSections) = content.sections.partition { it.title.uppercase().startsWith("ANEKS") }
        mainSections.forEach { ReportPdfVisual.sectionBlock(w, it) }
        content.tables.forEach { ReportPdfVisual.tableBlock(w, it) }
        aneksSections.forEach { ReportPdfVisual.sectionBlock(w, it) }
        ReportPdfVisual.disclaimersBlock(w, content.disclaimers)
        ReportPdfVisual.conclusionsBlock(w, content)
        w.finish()
        // After finish(), pageNo is the total number of pages.
        return pdf to w.pageNo
    }

    /**
     * Zapis pliku PDF do publicznego katalogu Pobrane (API 29+ przez MediaStore; starsze — bezpośredni dostęp).
     * Zwraca nazwę pliku, gdy się uda.
     */
    fun saveToDownloads(context: Context, file: File): String? = runCatching {
        // Any exception in this block, including failed checks, ends up as a null result through
        // getOrNull.
        val fileName = file.name
        // Q is API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(
                    MediaStore.Downloads.MIME_TYPE,
                    PdfStrings.get(R.string.pdf_application_pdf, "application/pdf"),
                )
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                // IS_PENDING = 1 hides the entry from other apps until the copy has finished.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val resolver = context.contentResolver
            val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: return null
            try {
                // checkNotNull turns a null stream into an exception, so the entry is cleaned up
                // in the catch.
                file.inputStream().use { input -> checkNotNull(resolver.openOutputStream(uri)).use { input.copyTo(it) } }
                values.clear()
                values.put(MediaStore.Downloads.IS_PENDING, 0)
                // Publishing counts as done only if exactly one row was updated; anything else
                // throws and the entry is deleted.
                check(resolver.update(uri, values, null, null) == 1)
            } catch (e: Throwable) {
                // Removes the pending entry so a half-written download is not left behind.
                resolver.delete(uri, null, null)
                throw e
            }
            fileName
        } else {
            // If the directory cannot be created, check throws and the save returns null.
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .apply { if (!exists()) check(mkdirs()) }
            var target = File(dir, fileName)
            // createNewFile nie nadpisuje istniejącego pliku; przy kolizji nazwy powstaje plik tymczasowy.
            if (!target.createNewFile()) target = File.createTempFile("analyzer-raport-", ".pdf", dir)
            try {
                file.inputStream().use { input -> target.outputStream().use { input.copyTo(it) } }
            } catch (e: Throwable) {
                target.delete()
                throw e
            }
            // The returned name can differ from the source name after a name collision.
            target.name
        }
    }.getOrNull()

    /** Udostępnia PDF przez systemowy picker — użytkownik sam wybiera zapis lub wysyłkę. */
    fun share(context: Context, file: File) {
        // getUriForFile throws if the file lies outside the paths configured for this provider
        // authority.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "Raport Raportownik.example — ${timestamp()}")
            // The read grant applies to URIs in data or clipData; EXTRA_STREAM alone does not
            // carry it to the receiving app.
            clipData = ClipData.newRawUri("raport", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(
            intent,
            PdfStrings.get(R.string.pdf_zapisz_lub_wyslij_raport_pdf, "Zapisz lub wyślij raport PDF"),
        ).apply {
            // The chooser carries the grant as well. NEW_TASK is needed because the context may
            // not be an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
    }

    /**
     * Płatna konsultacja raportu: otwiera wybór aplikacji z gotową wiadomością, adresem do konsultacji
     * i plikiem PDF w załączniku.
     */
    fun consult(context: Context, file: File) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            // Pre-fills the consultation recipient; emailToSelf deliberately leaves the recipient
            // empty.
            putExtra(Intent.EXTRA_EMAIL, arrayOf(CONSULT_EMAIL))
            putExtra(Intent.EXTRA_SUBJECT, "Konsultacja raportu Raportownik.example — ${timestamp()}")
            putExtra(
                Intent.EXTRA_TEXT,
                "Dzień dobry,\n\nproszę o konsultację mojego raportu z aplikacji Raportownik.example " +
                    "(plik PDF w załączniku).\nKoszt konsultacji: 50 zł.\n\n— wysłane z aplikacji Raportownik.example",
            )
            putExtra(Intent.EXTRA_STREAM, uri)
            clipData = ClipData.newRawUri("raport", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(
            intent,
            PdfStrings.get(R.string.pdf_wyslij_raport_do_konsultacji, "Wyślij raport do konsultacji"),
        ).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
    }

    /**
     * Wysyłka raportu na własny adres e-mail: picker z gotową wiadomością bez odbiorcy i plikiem PDF
     * w załączniku.
     */
    fun emailToSelf(context: Context, file: File) {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_SUBJECT, "Mój raport Raportownik.example — ${timestamp()}")
            putExtra(
                Intent.EXTRA_TEXT,
                "Raport aplikacji Raportownik.example w załączniku (PDF).\n" +
                    "Wyślij tę wiadomość na swój adres e-mail, aby zachować kopię raportu.\n\n" +
                    "— wysłane z aplikacji Raportownik.example",
            )
            putExtra(Intent.EXTRA_STREAM, uri)
            clipData = ClipData.newRawUri("raport", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(
            intent,
            PdfStrings.get(R.string.pdf_wyslij_raport_na_e_mail, "Wyślij raport na e-mail"),
        ).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(chooser)
    }

}
