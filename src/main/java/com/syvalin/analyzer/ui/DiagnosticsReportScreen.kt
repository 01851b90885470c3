/*
 * Builds the scan report in two forms: a Compose screen and the content that ReportPdfExporter
 * turns into a PDF. DiagnosticsReportScreen reads the collector's readings, observations and
 * devices and narrows them to the scope. It then derives detection priorities, alerts and a
 * ReportConclusion, and passes them to DiagnosticsReportSurface together with a DiagnosticsReport
 * that is reloaded every 3 s. buildPdfContent works from the same kinds of inputs and appends
 * sections in a fixed order, followed by log-scaled sensor bars, four device and service tables,
 * the RiskEngine verdict, per-track bars and a timeline. The fixed sections, lastReadingsSection
 * and hasMeasuredWarning carry text and rules documented as common to screen and PDF, while
 * ReportSection, ReportRow and ProgressRow draw a titled card, a label–value row and an animated
 * progress row.
 */
package com.syvalin.analyzer.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.syvalin.analyzer.engine.Capabilities
import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.engine.DetectionPriority
import com.syvalin.analyzer.engine.DetectionPriorityPolicy
import com.syvalin.analyzer.engine.DeviceIdentity
import com.syvalin.analyzer.engine.DeviceReportText
import com.syvalin.analyzer.engine.EvidenceKind
import com.syvalin.analyzer.engine.EvidencePolicy
import com.syvalin.analyzer.engine.FamilyClosing
import com.syvalin.analyzer.engine.ObservedDevice
import com.syvalin.analyzer.engine.RadioTransport
import com.syvalin.analyzer.engine.ReadingPresentation
import com.syvalin.analyzer.engine.ReadingStatus
import com.syvalin.analyzer.engine.ReportConclusion
import com.syvalin.analyzer.engine.ReportInterpretation
import com.syvalin.analyzer.engine.ReportPdfExporter
import com.syvalin.analyzer.engine.RiskEngine
import com.syvalin.analyzer.engine.ScanScope
import com.syvalin.analyzer.engine.ScanSession
import com.syvalin.analyzer.engine.ScanStage
import com.syvalin.analyzer.engine.SensorReading
import com.syvalin.analyzer.engine.WifiRelation
import com.syvalin.analyzer.engine.WifiScanMapper
import com.syvalin.analyzer.engine.calibration.CalibrationProfileStore
import com.syvalin.analyzer.engine.diagnostics.DiagnosticHumanizer
import com.syvalin.analyzer.engine.diagnostics.DiagnosticRuntime
import com.syvalin.analyzer.engine.label
import com.syvalin.analyzer.engine.network.NetworkInspectionSession
import com.syvalin.analyzer.engine.network.NetworkInspectionState
import com.syvalin.analyzer.ui.theme.AnalyzerTheme
import com.syvalin.analyzer.ui.theme.cyan
import com.syvalin.analyzer.ui.theme.muted
import com.syvalin.analyzer.ui.theme.onBackground
import com.syvalin.analyzer.ui.theme.success
import com.syvalin.analyzer.ui.theme.surfaceHigh
import com.syvalin.analyzer.ui.theme.warning
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.log10

/**
 * Ten title prefixes. Nine of them open section titles that buildPdfContent builds (risk engine,
 * hardware inventory, calibration, local network, the two Wi-Fi titles, Bluetooth, error log and
 * technical annex), and the remaining one, "Tory pomiarowe", opens none of those titles. The match
 * is by string start, so changing a title's opening words in one place and not the other breaks
 * it.
 */
internal val SCREEN_SHARED_PREFIXES = listOf(
    "Wynik silnika ryzyka",
    "Tory pomiarowe",
    "Inwentarz sprzętu",
    "Kalibracja —",
    "Sieć lokalna —",
    "Wi-Fi — pełne parametry",
    "Wi-Fi — dlaczego",
    "Bluetooth — pełne parametry",
    "Dziennik błędów —",
    "Aneks techniczny —",
)

/**
 * Ekran raportu: wniosek bieżącej sesji skanu, stan diagnostyki telefonu i eksport PDF.
 * Stan diagnostyki odświeża się co 3 s.
 */
@Composable
fun DiagnosticsReportScreen(
    collector: Collector? = null,
    stage: ScanStage = ScanStage.PREPARE,
    onStartScan: (() -> Unit)? = null,
    onBack: () -> Unit,
    session: NetworkInspectionSession? = null,
    scopeId: String? = null,
    scopeLabel: String? = null,
    onDevices: (() -> Unit)? = null,
) {
    // The context is kept for the permission checks, the Wi-Fi snapshot and each
    // DiagnosticsReport.collect call below.
    val context = LocalContext.current
    // Catches the system back gesture while this screen is composed and routes it to onBack, so
    // the host's default back handling does not run instead.
    BackHandler { onBack() }
    // The first report is collected synchronously during the first composition. The MutableState
    // itself is kept, not just its value, because it is passed on as reportState, so the surface
    // reads and writes the same state that the polling loop replaces.
    val reportState = remember { mutableStateOf(DiagnosticsReport.collect(context)) }
    var report by reportState
    // Keyed on Unit, so the loop starts once when the screen enters composition and is cancelled
    // when it leaves. The delay comes before each collect, so the first refresh arrives 3 s after
    // the initial snapshot and further refreshes follow every 3 s after that.
    LaunchedEffect(Unit) {
        while (true) {
            delay(3000)
            report = DiagnosticsReport.collect(context)
        }
    }
    // Each collector flow is collected only when a collector exists; with a null collector the
    // screen works on an empty map, list or device list, and every count below is then zero.
    val readings = ScanScope.filterReadings(
        scopeId,
        collector?.readings?.collectAsState()?.value ?: emptyMap(),
    )
    val observations = ScanScope.filterReadingList(
        scopeId,
        collector?.observations?.collectAsState()?.value ?: emptyList(),
    )
    val devices = ScanScope.filterDevices(
        scopeId,
        collector?.devices?.collectAsState()?.value ?: emptyList(),
    )
    // One priority per device in the same order as devices. The zip below depends on that order to
    // pair each device with its own priority.
    val priorities = devices.map { DetectionPriorityPolicy.of(it.observation) }
    val criticalCount = priorities.count { it == DetectionPriority.CRITICAL }
    val highCount = priorities.count { it == DetectionPriority.HIGH }
    // Only priorities with isAlert produce alerts; every other device still counts toward the
    // priority list but yields no alert.
    val alerts = devices.zip(priorities)
        .filter { it.second.isAlert }
        .map { (device, priority) ->
            DetectionPriorityPolicy.toAlert(device.observation, priority)
        }
    // The Boolean tells the interpretation whether the scan stage is COMPLETE. In every other
    // stage, including STOPPED, the conclusion is built as for an unfinished session.
    val conclusion = ReportInterpretation.conclude(
        readings.values.toList(),
        observations,
        stage == ScanStage.COMPLETE,
        criticalCount,
        highCount,
    )
    // Readings that ReportInterpretation considers missing. The same filter feeds the "Czego nie
    // udało się sprawdzić" section when exporting.
    val missing = readings.values.filter { ReportInterpretation.missing(it) }
    // Null when there is no inspection session; the services table and the local network section
    // handle that case.
    val networkState = session?.state?.collectAsState()?.value
    // Migawka systemowej listy Wi-Fi, odświeżana razem z danymi diagnostyki.
    val systemDevices = remember(report) {
        // Keyed on report, so the system Wi-Fi snapshot is retaken each time the polling loop
        // replaces the report, about every 3 s. Entries are named "SYSTEM 1", "SYSTEM 2" and so on
        // by list position, each with an observation count of 1.
        WifiScanMapper.snapshot(context).first.mapIndexed { i, observation ->
            ObservedDevice("SYSTEM ${i + 1}", observation.observedAtNanos, observation, 1L)
        }
    }
    // Survives recompositions and starts as Idle; only the surface changes it.
    val exportState = remember { mutableStateOf<ExportState>(ExportState.Idle) }

    // DiagnosticsReportSurface returns a composable lambda that the trailing () invokes at once.
    // Its arguments are positional, so they must stay in this order.
    AnalyzerTheme {
        // The screen's body is the report surface: export card, sections, e-mail, consultation and
        // the diagnostic log, all fed from the values collected above.
        DiagnosticsReportSurface(
            scopeId, devices, networkState, conclusion, readings, alerts, criticalCount, highCount,
            context, missing, stage, observations, collector, onDevices, scopeLabel.orEmpty(), onBack,
            exportState, reportState,
        )()
    }
}

/** Sections that hold no session data; the screen shows them as the PDF does. */
internal val REPORT_CONFIRMS_SECTION = ReportPdfExporter.Section(
    "Co potwierdza ten raport",
    listOf(
        ReportPdfExporter.Row(
            "Uruchomienie ekranu",
            "OK — raport przedstawia pomiary z tego telefonu i tej sesji.",
        ),
        ReportPdfExporter.Row(
            "Ograniczenia",
            "Sprzęt, uprawnienia, system i algorytmy; szczegóły w dzienniku poniżej.",
        ),
    ),
)

/**
 * Fixed text with no session data: it always reports that no physical reference measurement was
 * done.
 */
internal val PHYSICAL_VALIDATION_SECTION = ReportPdfExporter.Section(
    "Walidacja fizyczna",
    listOf(
        ReportPdfExporter.Row(
            "Kontrolowany bodziec",
            "Brak zapisanego potwierdzenia w tej sesji — wymagany osobny wzorzec",
        ),
        ReportPdfExporter.Row(
            "Wzorzec radiometryczny/RF",
            "NIE WYKONANO — poza możliwościami samego telefonu",
        ),
    ),
)

/**
 * Fixed hardware-limit rows that are the same for every session and every phone.
 */
internal val HARDWARE_LIMITS_SECTION = ReportPdfExporter.Section(
    "Ograniczenia sprzętowe telefonu",
    listOf(
        ReportPdfExporter.Row(
            "Magnetometr",
            "Pasmo ~10–50 Hz — zakres czułości: stałe pole magnetyczne (magnesy, kotwice trackerów GPS). Pole 50 Hz sieci elektrycznej i szybkie zmiany pola leżą poza tym pasmem — do nich służą tory ruchu i analiza widma.",
        ),
        ReportPdfExporter.Row(
            "Analiza widma RF",
            "Zakres telefonu: pasma Wi-Fi (2,4/5 GHz) i Bluetooth mierzy wbudowany odbiornik. Pełne widmo (GSM, ukryte nadajniki) obejmuje zestaw zewnętrzny — RTL-SDR, sonda EMF, NLJD; aplikacja wskazuje miejsca wymagające takiego pomiaru.",
        ),
        ReportPdfExporter.Row(
            "Kamera / podczerwień",
            "Filtr IR w obiektywie — rejestrowane są tylko jasne diody podczerwieni; czystego IR telefon nie zobaczy.",
        ),
        ReportPdfExporter.Row(
            "Mikrofon",
            "Pasmo do ~20 kHz — nie słyszy sygnałów radiowych ani ultradźwięków powyżej maksymalnego próbkowania.",
        ),
        ReportPdfExporter.Row(
            "Bluetooth / Wi-Fi",
            "Widoczne są tylko urządzenia, które nadają. Urządzenie wyłączone lub nieaktywne nie zostanie wykryte. Lokalizatory klasy AirTag nadają okresowo (anty-stalking), więc pojedynczy skan może ich nie złapać.",
        ),
    ),
)

/** The last reading of every track, in sensorId order: the screen's section and the PDF's. */
internal fun lastReadingsSection(readings: List<SensorReading>) = ReportPdfExporter.Section(
    "Ostatnie odczyty skanu",
    readings.sortedBy { it.sensorId }.map { reading ->
        val value = ReadingPresentation.value(reading)
        // The row value joins only the non-null parts with " · ". For example, a status "OK", a
        // null value and a meaning "X" give "OK · X", with no empty slot between them.
        ReportPdfExporter.Row(
            reading.label,
            listOfNotNull(
                ReadingPresentation.status(reading),
                value,
                ReportInterpretation.meaning(reading),
            ).joinToString(" · "),
        )
    },
)

/** Only MEASUREMENT evidence at WARNING or CRITICAL changes the recommendations, on screen and in the PDF. */
internal fun hasMeasuredWarning(readings: List<SensorReading>): Boolean = readings.any { reading ->
    !ReportInterpretation.missing(reading) &&
        EvidencePolicy.kind(reading) == EvidenceKind.MEASUREMENT &&
        reading.status in setOf(ReadingStatus.WARNING, ReadingStatus.CRITICAL)
}

/**
 * Buduje dokument PDF: sekcje raportu, paski odczytów, tabele urządzeń i usług,
 * wynik silnika ryzyka oraz oś czasu sesji.
 */
internal fun buildPdfContent(
    conclusion: ReportConclusion,
    readings: List<SensorReading>,
    missing: List<SensorReading>,
    observationCount: Int,
    readingCount: Int,
    scanStage: ScanStage,
    devices: List<ObservedDevice>,
    networkState: NetworkInspectionState?,
    report: DiagnosticsData,
    observations: List<SensorReading>,
    context: Context,
): ReportPdfExporter.Content {
    // Sections are appended in the order they should appear in the PDF, so moving an append moves
    // that section in the document.
    val sections = mutableListOf<ReportPdfExporter.Section>()
    val total = readings.size
    // A reading counts as measured when it is not missing and is either MEASUREMENT evidence, has
    // a value or has at least one sample. Missing readings are never counted here, whatever their
    // kind.
    val measured = readings.count { reading ->
        !ReportInterpretation.missing(reading) &&
            (EvidencePolicy.kind(reading) == EvidenceKind.MEASUREMENT ||
                reading.value != null ||
                (reading.evidence.sampleCount ?: 0) > 0)
    }
    val contextOnly = readings.count { reading ->
        EvidencePolicy.kind(reading) == EvidenceKind.CONTEXT &&
            !ReportInterpretation.missing(reading) &&
            (reading.value != null || (reading.evidence.sampleCount ?: 0) > 0)
    }
    // Only missing readings whose status is UNAVAILABLE count as unsupported. Because measured
    // readings are never missing, the two counts never overlap.
    val unsupported = readings.count {
        ReportInterpretation.missing(it) && it.status == ReadingStatus.UNAVAILABLE
    }
    // noData is whatever remains. For example, 10 readings with 6 measured and 3 unsupported leave
    // 1. That one is either a missing reading with another status or a present reading with no
    // value, no samples and non-MEASUREMENT evidence.
    val basis = ReportPdfExporter.Basis(
        measured = measured,
        total = total,
        unavailable = unsupported,
        noData = (total - measured - unsupported).coerceAtLeast(0),
    )

    // Paski skalowane logarytmicznie względem największej wartości w sesji.
    val maxLog = readings.mapNotNull { reading ->
        val value = reading.value
        if (value != null && value.isFinite() && !ReportInterpretation.missing(reading)) {
            // Adding 1 before log10 maps 0 to 0 and keeps values under 1 from giving negative
            // logs. For example, a value of 999 gives 3.0 and a value of 9 gives 1.0.
            log10(abs(value) + 1.0)
        } else {
            null
        }
    }.maxOrNull() ?: 0.0
    // Bars are built only for non-missing readings with a finite value, which is the same set
    // maxLog was taken from, and they are sorted by sensorId.
    val sensorBars = readings
        .filter { it.value?.isFinite() == true && !ReportInterpretation.missing(it) }
        .sortedBy { it.sensorId }
        .map { reading ->
            val value = reading.value
            val hasValue = value != null && value.isFinite() && !ReportInterpretation.missing(reading)
            ReportPdfExporter.SensorBar(
                reading.label,
                if (hasValue) ReadingPresentation.value(reading) ?: "—" else "bez odczytu",
                if (hasValue && maxLog > 0.0) (log10(abs(value!!) + 1.0) / maxLog).toFloat() else 0f,
                when (reading.status) {
                    ReadingStatus.WARNING -> ReportPdfExporter.Tone.WARN
                    ReadingStatus.CRITICAL -> ReportPdfExporter.Tone.CRIT
                    ReadingStatus.UNAVAILABLE, ReadingStatus.MEASURING -> ReportPdfExporter.Tone.MUTED
                    ReadingStatus.OK -> ReportPdfExporter.Tone.OK
                },
                hasValue,
            )
        }

    sections += ReportPdfExporter.Section(
        "Sesja pomiarowa",
        listOf(
            ReportPdfExporter.Row(
                "Stan",
                when (scanStage) {
                    // Only COMPLETE is reported as a finished session; STOPPED and SCANNING are
                    // described as partial, and any other stage as a scan not done.
                    ScanStage.COMPLETE -> "Zakończono ${ScanSession.DURATION_LABEL} sesję."
                    ScanStage.STOPPED -> "Przerwano ręcznie — raport częściowy."
                    ScanStage.SCANNING -> "Pomiar trwał w chwili eksportu; wyniki nie są końcowe."
                    else -> "Nie zakończono skanu w tej sesji."
                },
            ),
            ReportPdfExporter.Row(
                "Odczyty",
                "$readingCount wierszy, ${missing.size} bez użytecznego pomiaru; wiersze nie są niezależnymi sensorami.",
            ),
            ReportPdfExporter.Row(
                "Zdarzenia",
                "$observationCount zapisanych zmian na WARNING/CRITICAL; także sygnały, które zniknęły.",
            ),
        ),
    )
    // The section is added only when something is missing. Its summary row is followed by one row
    // per missing reading, giving its meaning and next step.
    if (missing.isNotEmpty()) {
        sections += ReportPdfExporter.Section(
            "Czego nie udało się sprawdzić",
            listOf(
                ReportPdfExporter.Row(
                    "Podsumowanie",
                    "${missing.size} pozycji bez użytecznego pomiaru. To nie liczba zagrożeń ani niezależnych sensorów.",
                ),
            ) + missing.map { reading ->
                ReportPdfExporter.Row(
                    reading.label,
                    ReportInterpretation.meaning(reading) + " Co teraz: " + ReportInterpretation.action(reading),
                )
            },
        )
    }
    if (readings.isNotEmpty()) {
        sections += lastReadingsSection(readings)
    }
    // Observations are listed in the order the collector delivered them, each with its status,
    // detail and next step.
    if (observations.isNotEmpty()) {
        sections += ReportPdfExporter.Section(
            "Historia obserwacji",
            observations.map { reading ->
                ReportPdfExporter.Row(
                    reading.label,
                    "${ReadingPresentation.status(reading)}: ${reading.detail.orEmpty()} Co teraz: " +
                        ReportInterpretation.action(reading),
                )
            },
        )
    }
    sections += ReportPdfExporter.Section(
        "Aplikacja",
        listOf(
            ReportPdfExporter.Row("Uruchomienie UI", report.launch),
            ReportPdfExporter.Row("Build", report.build),
        ),
    )
    // Permission, hardware and calibration counts come straight from the DiagnosticsReport passed
    // in, not from a fresh check.
    sections += ReportPdfExporter.Section(
        "Postęp diagnostyki",
        listOf(
            ReportPdfExporter.Row("Uprawnienia", "${report.permissionGranted}/${report.permissionTotal}"),
            ReportPdfExporter.Row(
                "Dostępność sprzętu (nie wynik testu)",
                "${report.hardwareReady}/${report.hardwareTotal} bez ograniczeń w inwentaryzacji",
            ),
            ReportPdfExporter.Row(
                "Kalibracja",
                "${report.calibratedChannels}/${report.calibrationTotal} sprofilowanych; kalibracja opisuje profil tła wybranych kanałów",
            ),
        ),
    )

    val wifiCount = devices.count { it.observation.transport == RadioTransport.WIFI }
    // Every transport other than WIFI is counted as Bluetooth here and in the Bluetooth table.
    val bluetoothCount = devices.count { it.observation.transport != RadioTransport.WIFI }
    // Fine location is checked at export time; the Wi-Fi and Bluetooth rows below depend on it.
    val location = granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
    sections += ReportPdfExporter.Section(
        "Stan dostępu do kanałów",
        listOf(
            ReportPdfExporter.Row(
                "Lokalizacja",
                if (location) "przyznana — ta zgoda otwiera też Wi-Fi i Bluetooth"
                else "BRAK — bez niej Wi-Fi i Bluetooth nie zadziałają",
            ),
            ReportPdfExporter.Row(
                "Wi-Fi",
                when {
                    // The permission branch comes first, so without location access the row says
                    // there is no access, even if devices were recorded earlier in the session.
                    !location -> "brak dostępu — Android wymaga do skanu zgody na lokalizację"
                    wifiCount > 0 -> "działa — $wifiCount punktów dostępowych w tej sesji"
                    else -> "dostęp jest — brak punktów dostępowych w tej sesji"
                },
            ),
            ReportPdfExporter.Row(
                "Bluetooth",
                when {
                    !location -> "brak dostępu — Android wymaga do skanu zgody na lokalizację"
                    bluetoothCount > 0 -> "działa — $bluetoothCount urządzeń w tej sesji"
                    else -> "dostęp jest — brak urządzeń w tej sesji"
                },
            ),
            ReportPdfExporter.Row("NFC", "moduł zadeklarowany — Android nie ma dla NFC osobnej zgody"),
            ReportPdfExporter.Row(
                "Mikrofon",
                if (granted(context, Manifest.permission.RECORD_AUDIO)) "przyznana" else "BRAK",
            ),
            ReportPdfExporter.Row(
                "Kamera",
                if (granted(context, Manifest.permission.CAMERA)) "przyznana" else "BRAK",
            ),
            ReportPdfExporter.Row(
                "Uprawnienia administratora urządzenia",
                "nie dodają żadnego czujnika — to zarządzanie polityką urządzenia, a nie dostęp do sprzętu",
            ),
        ),
    )
    // One row per permission from the report, plus a fixed row saying that Wi-Fi and Bluetooth
    // scans depend on the location permission.
    sections += ReportPdfExporter.Section(
        "Uprawnienia",
        report.permissions.map { ReportPdfExporter.Row(it.label, it.result) } +
            ReportPdfExporter.Row(
                "Wi-Fi i Bluetooth",
                "Nie mają osobnej zgody w systemie. Oba skany wymagają zgody na lokalizację (tak działa Android). Bez niej lista sieci i urządzeń Bluetooth pozostaje pusta.",
            ),
    )
    sections += ReportPdfExporter.Section(
        "Sprzęt",
        listOf(ReportPdfExporter.Row("Inwentarz sensorów", report.hardware)),
    )
    sections += ReportPdfExporter.Section(
        "Profil tła tego telefonu",
        listOf(ReportPdfExporter.Row("Profil", report.calibration)),
    )
    // The three fixed sections always appear, in this order, after the hardware and background
    // profile sections.
    sections += REPORT_CONFIRMS_SECTION
    sections += PHYSICAL_VALIDATION_SECTION
    sections += HARDWARE_LIMITS_SECTION

    // Reads the event list's current value once, so the summary, entries and raw annex all
    // describe the same list.
    val events = DiagnosticRuntime.events.value
    // The phone description comes from the first event only. With no events the string is empty
    // and the row says no events were saved.
    val device = events.firstOrNull()?.device.orEmpty()
    sections += ReportPdfExporter.Section(
        "Dziennik błędów — podsumowanie",
        listOf(
            ReportPdfExporter.Row("Stan dziennika", DiagnosticHumanizer.summary(events)),
            ReportPdfExporter.Row(
                "Telefon",
                if (device.isBlank()) "brak zapisanych zdarzeń w tej instalacji"
                else DiagnosticHumanizer.deviceSummary(device),
            ),
            ReportPdfExporter.Row(
                "Jak to czytać",
                "Wpisy opisują wyłącznie techniczny przebieg pomiaru. Sam brak wpisu nie jest potwierdzeniem, że pomiar był poprawny — zakres badania opisuje osobna sekcja.",
            ),
        ) + DiagnosticHumanizer.entries(events).map { (title, text) -> ReportPdfExporter.Row(title, text) },
    )
    sections += ReportPdfExporter.Section(
        "Aneks techniczny — dziennik surowy (dla wsparcia)",
        listOf(ReportPdfExporter.Row("Zapis surowy", DiagnosticHumanizer.rawAnnex(events, device))),
    )

    // A fresh system Wi-Fi snapshot taken at export time, separate from the one the screen keeps.
    val systemDevices = WifiScanMapper.snapshot(context).first.mapIndexed { i, observation ->
        ObservedDevice("SYSTEM ${i + 1}", observation.observedAtNanos, observation, 1L)
    }
    val sessionWifi = devices.filter { it.observation.transport == RadioTransport.WIFI }
    val sessionAddresses = sessionWifi.mapNotNull { it.observation.address }.toSet()
    // Sieci znane systemowi, których nie zarejestrowano w tej sesji.
    val systemOnly = systemDevices.filter { it.observation.address !in sessionAddresses }
    // Each device section is added only when it has entries. Titles carry the count, such as
    // "(3)".
    if (sessionWifi.isNotEmpty()) {
        sections += ReportPdfExporter.Section(
            "Wi-Fi — pełne parametry każdego punktu dostępowego (${sessionWifi.size})",
            sessionWifi.map { wifi ->
                ReportPdfExporter.Row(
                    "${shortId(wifi.alias)} ${wifi.observation.name.ifBlank { "(nazwa ukryta)" }}",
                    DeviceReportText.full(wifi),
                )
            },
        )
    }
    if (systemOnly.isNotEmpty()) {
        sections += ReportPdfExporter.Section(
            "Wi-Fi — sieci tylko z pamięci systemu, poza sesją (${systemOnly.size})",
            systemOnly.map { wifi ->
                ReportPdfExporter.Row(
                    "${shortId(wifi.alias)} ${wifi.observation.name.ifBlank { "(nazwa ukryta)" }}",
                    DeviceReportText.full(wifi),
                )
            },
        )
    }
    val sessionBluetooth = devices.filter { it.observation.transport != RadioTransport.WIFI }
    if (sessionBluetooth.isNotEmpty()) {
        sections += ReportPdfExporter.Section(
            "Bluetooth — pełne parametry każdego urządzenia (${sessionBluetooth.size})",
            sessionBluetooth.map { ble ->
                ReportPdfExporter.Row(
                    "${shortId(ble.alias)} ${ble.observation.name.ifBlank { "(nazwa ukryta)" }}",
                    DeviceReportText.full(ble),
                )
            },
        )
    }
    // Added only when there is no Wi-Fi at all, from the session or from the system. A new
    // snapshot supplies the system's reason as its second component, with a fixed sentence when
    // that is null.
    if (systemOnly.isEmpty() && sessionWifi.isEmpty()) {
        val reason = WifiScanMapper.snapshot(context).second ?: "System nie podał powodu."
        sections += ReportPdfExporter.Section(
            "Wi-Fi — dlaczego nie ma listy sieci",
            listOf(ReportPdfExporter.Row("Powód", reason)),
        )
    }
    // All four tables are always passed on, even when empty; each table brings its own text for
    // the empty case.
    val tables = listOf(
        wifiAccessPointTable(devices),
        wifiSnapshotTable(systemOnly),
        bluetoothDeviceTable(devices),
        servicesTable(networkState),
    )

    // Priorities and alerts are recomputed from devices in the same way as on the screen, so the
    // verdict does not depend on screen state.
    val priorities = devices.map { DetectionPriorityPolicy.of(it.observation) }
    val automaticAlerts = devices.zip(priorities)
        .filter { it.second.isAlert }
        .map { (observed, priority) -> DetectionPriorityPolicy.toAlert(observed.observation, priority) }
    val verdict = RiskEngine.evaluate(
        readings,
        automaticAlerts,
        priorities.count { it == DetectionPriority.CRITICAL },
        priorities.count { it == DetectionPriority.HIGH },
    )
    sections += ReportPdfExporter.Section(
        "Wynik silnika ryzyka — pełne liczby (${verdict.score}/100)",
        listOf(
            ReportPdfExporter.Row("Poziom", "${verdict.level} — ${verdict.title}"),
            ReportPdfExporter.Row("Wskaźnik sygnałów", "${verdict.score}/100 na podstawie pomiarów z alertem."),
            ReportPdfExporter.Row(
                "Liczby silnika",
                "${verdict.measuredSources} grup źródeł z pomiarem · ${verdict.independentSources} grup niezależnych · " +
                    "${verdict.auditWarnings} ostrzeżeń audytu · ${verdict.contextWarnings} ostrzeżeń kontekstu. " +
                    "To liczby GRUP SENSORÓW (np. jeden telefon ma akcelerometr i żyroskop w jednej grupie ruchu), " +
                    "dlatego nie muszą równać się liczbie pozycji w werdykcie — obie liczby opisują ten sam zbiór inaczej.",
            ),
            ReportPdfExporter.Row("Opis", verdict.description),
        ) + verdict.alerts.map { alert ->
            ReportPdfExporter.Row(
                "Alert: ${alert.what}",
                "Gdzie: ${alert.where} · Jak silne: ${alert.strength} · Co teraz: ${alert.action}",
            )
        },
    )
    // Labels of readings whose status is WARNING or CRITICAL.
    val flaggedLabels = readings
        .filter { it.status in setOf(ReadingStatus.WARNING, ReadingStatus.CRITICAL) }
        .map { it.label }
    // Conclusions are numbered from 1 in the order FamilyClosing returns them.
    sections += ReportPdfExporter.Section(
        "Wnioski końcowe",
        FamilyClosing.sessionConclusions(conclusion).mapIndexed { index, text ->
            ReportPdfExporter.Row("${index + 1}.", text)
        },
    )
    // Observations are included, so an event saved at WARNING or CRITICAL changes the
    // recommendations even when every latest reading is back to OK.
    sections += ReportPdfExporter.Section(
        "Zalecenia",
        FamilyClosing.recommendations(hasMeasuredWarning(readings + observations)).mapIndexed { index, text ->
            ReportPdfExporter.Row("${index + 1}.", text)
        },
    )
    // One full record per track, sorted by sensorId, including missing readings. Optional evidence
    // fields are appended only when present.
    if (readings.isNotEmpty()) {
        sections += ReportPdfExporter.Section(
            "Aneks techniczny — pełny rekord każdego toru (${readings.size})",
            readings.sortedBy { it.sensorId }.map { reading ->
                val evidence = reading.evidence
                val acquiredAt = evidence.acquiredAtNanos
                ReportPdfExporter.Row(
                    reading.label,
                    buildString {
                        append(
                            if (reading.value != null) "${reading.value} ${reading.unit}"
                            else "brak wartości (${reading.unit})",
                        )
                        append(" · status: ${reading.status}")
                        append(" · rodzaj dowodu: ${EvidencePolicy.kind(reading)}")
                        append(" · jakość: ${evidence.quality.label}")
                        evidence.qualityNote?.let { append(" ($it)") }
                        append(" · próbki: ${evidence.sampleCount ?: 0}")
                        evidence.droppedSamples?.let { if (it > 0) append(" · odrzucone próbki: $it") }
                        // String.format uses the default locale, so the decimal separator may be a
                        // comma on a Polish device.
                        evidence.clippingFraction?.let { append(" · przesterowanie: ${"%.3f".format(it)}") }
                        evidence.sampleRateHz?.let { append(" · próbkowanie: ${"%.1f".format(it)} Hz") }
                        evidence.peakHz?.let { append(" · szczyt widma: ${"%.1f".format(it)} Hz") }
                        evidence.accuracy?.let { append(" · dokładność: $it") }
                        if (evidence.calibrated) append(" · skalibrowany: tak")
                        if (evidence.onChange) append(" · tryb: on-change")
                        evidence.sessionId?.let { append(" · sesja: $it") }
                        append(" · podstawa czasu: ${evidence.timestampBasis}")
                        append(" · źródło fizyczne: ${EvidencePolicy.physicalSource(reading)}")
                        // The window is measured in whole seconds, with truncation: 2.7e9 ns gives
                        // 2 s. A window start later than the acquisition time is clamped to 0.
                        if (acquiredAt != null && evidence.windowStartNanos != null) {
                            append(
                                " · okno: ${((acquiredAt - evidence.windowStartNanos) / 1_000_000_000L).coerceAtLeast(0L)} s",
                            )
                        }
                        evidence.receivedAtNanos?.let { received ->
                            if (acquiredAt != null) {
                                // The delay is truncated to whole milliseconds, so 1_500_000 ns
                                // gives 1 ms. It is shown only when both times exist.
                                append(" · opóźnienie dostarczenia: ${(received - acquiredAt) / 1_000_000L} ms")
                            }
                        }
                        // The timestamp is compared with System.currentTimeMillis, so it is read
                        // as milliseconds since the epoch. A timestamp of 0 or below skips the
                        // age, and negative ages are clamped to 0.
                        if (reading.timestamp > 0L) {
                            append(
                                " · rekord: ${((System.currentTimeMillis() - reading.timestamp) / 1000).coerceAtLeast(0L)} s temu",
                            )
                        }
                        // Shown only when a code exists. A null diagnosticId leaves the text after
                        // the slash empty.
                        reading.diagnosticCode?.let { code ->
                            append(" · kod: $code/${reading.diagnosticId.orEmpty()}")
                        }
                        reading.detail?.let { append(" · opis: $it") }
                    },
                )
            },
        )
    }
    // These three capability ids are left out of the inventory list; the title count is taken
    // after that filtering.
    val capabilities = Capabilities.probe(context)
        .filter { it.id !in setOf("usb", "emfprobe", "nljd") }
    sections += ReportPdfExporter.Section(
        "Inwentarz sprzętu — pełna lista (${capabilities.size})",
        capabilities.map { capability ->
            ReportPdfExporter.Row(
                "${capability.label} [${capability.status}]",
                "${capability.measures} — ${capability.detail}" +
                    (capability.blind?.let { " Ograniczenie: $it" } ?: ""),
            )
        },
    )
    // A null profile and a profile with no channels both skip the calibration section.
    val channels = CalibrationProfileStore.load(context)?.channels.orEmpty()
    if (channels.isNotEmpty()) {
        sections += ReportPdfExporter.Section(
            "Kalibracja — profil per kanał (${channels.size})",
            channels.map { (key, channel) ->
                ReportPdfExporter.Row(
                    key,
                    buildString {
                        append("stan: ${channel.state}")
                        if (channel.route != null) append(" · tor: ${channel.route}")
                        channel.measuredNoise?.let {
                            append(" · szum: $it ${channel.measuredNoiseUnit.orEmpty()}")
                        }
                        channel.referenceValue?.let { append(" · odniesienie: $it") }
                        if (channel.usefulBandMinHz != null && channel.usefulBandMaxHz != null) {
                            append(" · pasmo użyteczne: ${channel.usefulBandMinHz}–${channel.usefulBandMaxHz} Hz")
                        }
                        channel.responseMetric?.let {
                            append(" · odpowiedź: $it ${channel.responseUnit.orEmpty()}")
                        }
                        channel.falseAlarmRate?.let { append(" · fałszywe alarmy: $it") }
                        append(" · próbki: ${channel.sampleCount}")
                        if (channel.dropoutCount > 0) append(" · przerwy: ${channel.dropoutCount}")
                    },
                )
            },
        )
    }
    // The local network section exists only when an inspection state was passed in.
    networkState?.let { state ->
        val rows = listOf(
            ReportPdfExporter.Row("Etap", state.stage.name),
            ReportPdfExporter.Row("Opis", state.detail),
            ReportPdfExporter.Row("Sieć", state.networkLabel),
            ReportPdfExporter.Row(
                "Wykryte typy usług",
                if (state.startedTypes.isEmpty()) "nie uruchomiono żadnego typu"
                else state.startedTypes.joinToString(),
            ),
            ReportPdfExporter.Row(
                "Nieudane typy",
                if (state.failedTypes.isEmpty()) "brak"
                else state.failedTypes.entries.joinToString { "${it.key}: ${it.value}" },
            ),
            ReportPdfExporter.Row(
                "Lista skrócona",
                if (state.truncated) "TAK — wyników było więcej niż limit; pokazujemy pierwsze wpisy" else "nie",
            ),
            ReportPdfExporter.Row("Zmiany sieci w trakcie", state.networkRevision.toString()),
        )
        val services = state.services.map { service ->
            val addresses = service.addresses.joinToString().ifBlank { "nieudostępnione" }
            val port = service.port ?: "nieudostępniony"
            val presentAtEnd = if (service.presentAtEnd) "tak" else "nie"
            // Czasy liczone od pierwszej obserwacji dowolnej usługi.
            val firstSeen = (service.firstObservedMs - state.services.minOfOrNull { it.firstObservedMs }!!) / 1000
            val lastSeen = (service.lastObservedMs - state.services.minOfOrNull { it.firstObservedMs }!!) / 1000
            ReportPdfExporter.Row(
                service.name,
                "typ: ${service.type} · adresy: $addresses · port: $port · obecna na końcu okna: $presentAtEnd" +
                    " · pierwszy raz: $firstSeen s · ostatni raz: $lastSeen s",
            )
        }
        sections += ReportPdfExporter.Section("Sieć lokalna — pełny stan inspekcji", rows + services)
    }

    // Unlike sensorBars, this covers every reading, including missing ones and those without a
    // value, in their given order.
    val trackBars = readings.map { reading ->
        val value = reading.value
        val valueText = if (value != null) {
            val whole = value.toLong()
            // A whole value prints without decimals: 42.0 gives "42", while 3.14 gives "3.1".
            if (value == whole.toDouble()) whole.toString() else "%.1f".format(value)
        } else {
            "—"
        }
        ReportPdfExporter.TrackBar(
            reading.label,
            reading.status.name,
            EvidencePolicy.kind(reading).name,
            valueText,
            reading.unit,
            reading.evidence.quality.label,
            reading.evidence.sampleCount ?: 0,
        )
    }
    // Each entry pairs a timestamp with a short label, with reading labels cut to 18 characters
    // and event labels to 14. The export entry is added last with the current time, and the list
    // is not sorted here.
    val timeline = buildList {
        readings.forEach { add(it.timestamp to "odczyt: ${it.label.take(18)}") }
        observations.forEach { add(it.timestamp to "zdarzenie: ${it.label.take(14)}") }
        add(System.currentTimeMillis() to "eksport raportu")
    }

    // Content takes its arguments by position. The device list joins session devices with the
    // whole system snapshot, not only the systemOnly part.
    return ReportPdfExporter.Content(
        conclusion.title,
        conclusion.meaning,
        conclusion.action,
        conclusion.needsAttention,
        sections,
        ReportPdfExporter.DISCLAIMERS,
        basis,
        sensorBars,
        tables,
        scanStage == ScanStage.SCANNING,
        devices + systemDevices,
        verdict.score,
        "${verdict.level} — ${verdict.title}",
        verdict.description,
        trackBars,
        timeline,
    )
}

private fun granted(context: Context, perm: String): Boolean =
    ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED

// ================ Składnia sekcji ================

@Composable
internal fun ReportSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // A full-width card with rounded corners; the title sits above a padded column that runs the
    // caller's content in ColumnScope.
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = surfaceHigh),
        shape = RoundedCornerShape(12.dp),
    ) {
        Text(
            title,
            color = cyan,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        )
        Column(Modifier.padding(horizontal = 12.dp, vertical = 4.dp), content = content)
    }
}

@Composable
internal fun ReportRow(label: String, value: String) {
    // Label and value share the width 38/62 through weights, and both are top-aligned, so a long
    // wrapping value does not shift its label.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            label, color = onBackground, fontSize = 12.sp,
            modifier = Modifier.weight(0.38f),
        )
        Text(
            value, fontSize = 12.sp,
            modifier = Modifier.weight(0.62f),
            color = when {
                // Colour is picked from the start of the value, case-sensitively. That is why some
                // report texts open with upper-case "BRAK" or "NIE" (warning) or "OK" (success). A
                // lower-case "nie …" stays in the default colour.
                value.startsWith("OK") -> success
                value.startsWith("BRAK") || value.startsWith("NIE") -> warning
                else -> onBackground
            },
        )
    }
}

@Composable
internal fun ProgressRow(label: String, fraction: Float, value: String) {
    // The target is clamped, so 1.4 draws as full and −0.2 as empty. Changing the fraction
    // animates from the bar's previous value instead of jumping, and the label names the animation
    // after the row.
    val progress by animateFloatAsState(
        targetValue = fraction.coerceIn(0f, 1f),
        label = label,
    )
    Column(Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                label,
                color = onBackground,
                fontSize = 12.sp,
                modifier = Modifier.weight(1f),
            )
            Text(value, color = muted, fontSize = 12.sp)
        }
        // The colour follows the animated value, so a bar turns to the success colour only as the
        // animation nearly reaches full. The 0.999 threshold tolerates float rounding.
        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier.fillMaxWidth().height(8.dp).padding(top = 3.dp),
            color = if (progress >= 0.999f) success else cyan,
            trackColor = surfaceHigh,
        )
    }
}

// ================ Narzędzia pomocnicze ================

private fun shortId(alias: String) = "#${alias.removePrefix("Sieć ")}"

/** Czytelne pasmo z częstotliwości urządzenia: "2,4 GHz · kanał 6". */
private fun bandLabel(freqMhz: Int?): String {
    // A null frequency gives "—". A frequency outside every band is printed as is, so 900 gives
    // "900 MHz".
    val f = freqMhz ?: return "—"
    // Channel = (f − base) / 5 with integer division. For example, 2437 gives channel 6, 5180
    // gives 36 and 5955 gives 1. Channel 14 (2484) breaks the spacing.
    return when (f) {
        // 2484 must be tested first: it also falls inside 2412..2484, where the formula would give
        // (2484 − 2407) / 5 = 15.
        2484 -> "2,4 GHz · kanał 14"
        in 2412..2484 -> "2,4 GHz · kanał " + ((f - 2407) / 5)
        in 5160..5885 -> "5 GHz · kanał " + ((f - 5000) / 5)
        in 5955..7115 -> "6 GHz · kanał " + ((f - 5950) / 5)
        else -> "$f MHz"
    }
}

// ================ Tabele PDF ================

/** Punkty dostępowe Wi-Fi z sesji, od najsilniejszego sygnału. */
private fun wifiAccessPointTable(devices: List<ObservedDevice>): ReportPdfExporter.Table {
    // Strongest signal first. A null RSSI sorts as Int.MIN_VALUE and therefore ends up last.
    val wifi = devices.filter { it.observation.transport == RadioTransport.WIFI }
        .sortedByDescending { it.observation.rssiDbm ?: Int.MIN_VALUE }
    val headers = listOf(
        "Id", "Nazwa sieci (SSID)", "Adres (BSSID)", "Pasmo / kanał",
        "RSSI", "Wiek odczytu", "Relacja", "Przydział IEEE",
    )
    // Column weights add up to 1.0 and pair one-to-one with the eight headers and the eight cells
    // built below.
    val colWeights = listOf(0.04f, 0.14f, 0.14f, 0.10f, 0.06f, 0.19f, 0.14f, 0.19f)
    val rows = wifi.map { d ->
        val o = d.observation
        // A blank name is replaced by a note, which also mentions the hidden address when the
        // address is withheld.
        val nametext = o.name.ifBlank { if (o.addressWithheld) "(nazwa i adres ukryte)" else "(nazwa ukryta)" }
        val adrtext = if (o.addressWithheld) "nieudostępniony" else o.address
        val pasmo = bandLabel(o.frequencyMhz)
        val rssi = o.rssiDbm?.let { "$it dBm" } ?: "—"
        val wiek = DeviceReportText.ageText(o)
        val role = when (o.wifiRelation) {
            WifiRelation.CURRENT_AP -> "sieć telefonu"
            WifiRelation.OTHER_VISIBLE_AP -> "inna w zasięgu"
            else -> "nieustalona"
        }
        val producent = DeviceIdentity.manufacturerText(o) ?: "nie ustalono"
        val cells = listOf(shortId(d.alias), nametext, adrtext, pasmo, rssi, wiek, role, producent)
        // Only the phone's current access point gets the OK tone; every other row is muted.
        val tone = if (o.wifiRelation == WifiRelation.CURRENT_AP)
            ReportPdfExporter.Tone.OK
        else
            ReportPdfExporter.Tone.MUTED
        ReportPdfExporter.TableRow(cells, tone)
    }
    return ReportPdfExporter.Table(
        title = "Wi-Fi — sieci widoczne w zasięgu",
        note = "WSZYSTKIE wpisy zwrócone przez system, także z pamięci systemu i bez adresu. Kolumna „Wiek” mówi, czy odczyt pochodzi z tej sesji, czy z cache — nic nie jest ukrywane.",
        headers = headers,
        widths = colWeights,
        rows = rows,
        emptyText = "W tej sesji nie zarejestrowano żadnej sieci Wi-Fi. Sprawdź tabelę „Wi-Fi — odczyt z systemu w chwili tworzenia raportu” niżej: jeżeli system ma zapisane sieci, pokażemy je tam mimo braku pomiaru w sesji. Skan wymaga włączonego modułu Wi-Fi, zgody na lokalizację i włączonych usług lokalizacji.",
    )
}

/** Sieci Wi-Fi z pamięci systemu, których nie zarejestrowano w tej sesji. */
private fun wifiSnapshotTable(snapshot: List<ObservedDevice>): ReportPdfExporter.Table {
    // Same eight columns and weights as the session table, but rows keep the snapshot's order and
    // are always muted.
    val headers = listOf(
        "Id", "Nazwa sieci (SSID)", "Adres (BSSID)", "Pasmo / kanał",
        "RSSI", "Wiek w pamięci systemu", "Relacja", "Przydział IEEE",
    )
    val colWeights = listOf(0.04f, 0.14f, 0.14f, 0.10f, 0.06f, 0.19f, 0.14f, 0.19f)
    val rows = snapshot.map { d ->
        val o = d.observation
        val nametext = o.name.ifBlank { if (o.addressWithheld) "(nazwa i adres ukryte)" else "(nazwa ukryta)" }
        val adrtext = if (o.addressWithheld) "nieudostępniony" else o.address
        val pasmo = bandLabel(o.frequencyMhz)
        val rssi = o.rssiDbm?.let { "$it dBm" } ?: "—"
        val wiek = DeviceReportText.ageText(o)
        val role = when (o.wifiRelation) {
            WifiRelation.CURRENT_AP -> "sieć telefonu"
            WifiRelation.OTHER_VISIBLE_AP -> "inna w zasięgu"
            else -> "nieustalona"
        }
        val producent = DeviceIdentity.manufacturerText(o) ?: "nie ustalono"
        val cells = listOf(shortId(d.alias), nametext, adrtext, pasmo, rssi, wiek, role, producent)
        ReportPdfExporter.TableRow(cells, ReportPdfExporter.Tone.MUTED)
    }
    return ReportPdfExporter.Table(
        title = "Wi-Fi — odczyt z systemu w chwili tworzenia raportu",
        note = "Stan PAMIĘCI systemu, nie pomiar tej sesji. Powód: telefon pokazywał sieci, których raport nie miał, bo zbierał wyłącznie z działającego toru. Wiek każdego wpisu podany jest jawnie.",
        headers = headers,
        widths = colWeights,
        rows = rows,
        emptyText = "System nie ma teraz żadnych zapisanych wyników skanu Wi-Fi. Telefon nie widzi więc nic, czego raport mógłby nie pokazać.",
    )
}

/** Urządzenia Bluetooth z sesji, od najsilniejszego sygnału. */
private fun bluetoothDeviceTable(devices: List<ObservedDevice>): ReportPdfExporter.Table {
    // Every non-WIFI device goes into this table, sorted by signal as in the Wi-Fi table.
    val ble = devices.filter { it.observation.transport != RadioTransport.WIFI }
        .sortedByDescending { it.observation.rssiDbm ?: Int.MIN_VALUE }
    val headers = listOf(
        "Id", "Nazwa", "Adres", "Typ adresu", "RSSI",
        "Firma (numer producenta)", "Usługi", "Obs.",
    )
    // Weights add up to 1.0 across the eight columns. The last cell is the observation count,
    // turned into a string.
    val colWeights = listOf(0.06f, 0.15f, 0.15f, 0.18f, 0.07f, 0.18f, 0.13f, 0.08f)
    val rows = ble.map { d ->
        val o = d.observation
        val nametext = o.name.ifBlank { "(bez nazwy)" }
        val rssi = o.rssiDbm?.let { "$it dBm" } ?: "—"
        val producent = DeviceIdentity.manufacturerText(o) ?: "brak deklaracji"
        val services = if (o.services.isEmpty()) "brak" else o.services.joinToString(", ")
        val cells = listOf(shortId(d.alias), nametext, o.address, o.addressType, rssi,
            producent, services, d.observations.toString())
        // No tone is passed, so the row takes the default defined by ReportPdfExporter.
        ReportPdfExporter.TableRow(cells)
    }
    return ReportPdfExporter.Table(
        title = "Bluetooth — urządzenia zidentyfikowane w eterze",
        note = "Identyfikacja z tego, co urządzenie samo rozgłasza: nazwa, adres, numery firmowe, UUID usług. Typ adresu lokalnie administrowany oznacza, że producenta nie da się ustalić z prefiksu MAC.",
        headers = headers,
        widths = colWeights,
        rows = rows,
        emptyText = "W tej sesji nie zarejestrowano żadnego urządzenia Bluetooth. Skan BLE wymaga włączonego Bluetooth i uprawnienia do lokalizacji.",
    )
}

/** Usługi mDNS wykryte w sieci lokalnej: nazwa, typ, adresy i port. */
private fun servicesTable(state: NetworkInspectionState?): ReportPdfExporter.Table {
    // A null state gives no rows, and the empty text then names "brak aktywnego Wi-Fi" instead of
    // a network.
    val services = state?.services.orEmpty()
    val rows = services.map { s ->
        val addr = s.addresses.joinToString(", ").ifBlank { "—" }
        val port = s.port?.toString() ?: "—"
        ReportPdfExporter.TableRow(
            listOf(s.name, s.type, addr, port, if (s.presentAtEnd) "tak" else "zniknęła"),
        )
    }
    return ReportPdfExporter.Table(
        title = "Usługi widoczne w Twojej sieci (mDNS)",
        note = "Usługi rozgłaszane w Twojej sieci: nazwa, typ, adresy i port.",
        headers = listOf("Nazwa", "Typ", "Adresy", "Port", "Na koniec obecna"),
        widths = listOf(0.30f, 0.22f, 0.26f, 0.09f, 0.13f),
        rows = rows,
        emptyText = "Nie wykryto usług w tej sesji (sieć: ${state?.networkLabel ?: "brak aktywnego Wi-Fi"}). Sprawdzenie usług uruchamia się osobno i wymaga połączenia z Wi-Fi.",
    )
}
