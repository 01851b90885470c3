/*
 * Turns diagnostic events into Polish text for the user. severity sorts each code into a weight.
 * sourceLabel, stageLabel and timeLabel turn raw event fields into readable labels. summary,
 * entries and rawAnnex build their text from an event list by reusing those helpers. The object
 * holds no mutable state, so calls can come in any order, and every call to timeLabel builds its
 * own date formatter.
 */
package com.syvalin.analyzer.engine.diagnostics

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Tłumaczy zdarzenia diagnostyczne na język użytkownika: łączy je w grupy po
 * (kod, źródło, etap), ocenia wagę i opisuje, co zrobić dalej.
 */
object DiagnosticHumanizer {

    /**
     * Each label is the Polish word shown in entry titles; entries sorts by its own explicit list,
     * not by the order of these constants.
     */
    enum class Severity(val label: String) {
        CRITICAL("KRYTYCZNE"),
        PROBLEM("PROBLEM"),
        INFO("INFORMACJA"),
        TEST("KONTROLA"),
    }

    /**
     * The branches are tested top to bottom, so a code whose string starts with "PKW-I" is INFO
     * even if it is also in the critical set below, and SELF_TEST wins over both.
     */
    fun severity(code: DiagnosticCode): Severity = when {
        code == DiagnosticCode.SELF_TEST -> Severity.TEST
        // Kody PKW-I to informacje, nie awarie.
        code.code.startsWith("PKW-I") -> Severity.INFO
        // Krytyczne: awaria, wyjście procesu, zapis danych i konto.
        code in setOf(
            DiagnosticCode.CRASH,
            DiagnosticCode.PROCESS_EXIT,
            DiagnosticCode.STORAGE,
            DiagnosticCode.ACCOUNT,
        ) -> Severity.CRITICAL
        // Pozostałe kody to problemy, nie awarie aplikacji.
        else -> Severity.PROBLEM
    }

    /** Polskie nazwy źródeł rejestracji. */
    private val SOURCE_LABELS = mapOf(
        "app" to "aplikacja", "audio" to "mikrofon", "ir" to "aparat (ogniwa świetlne)",
        "wifi" to "Wi-Fi", "ble" to "Bluetooth LE", "bt_classic" to "Bluetooth klasyczny",
        "environment" to "czujniki otoczenia", "mag" to "magnetometr",
        "magnet" to "magnetometr", "accel" to "akcelerometr",
        "gyro" to "żyroskop", "light" to "czujnik światła",
        "proximity" to "czujnik zbliżenia", "baro" to "barometr",
        "thermo" to "termometr", "usb" to "port USB (SDR)",
        "nfc" to "NFC", "emfprobe" to "sonda pola (brak sprzętu)",
        "nljd" to "detektor nieliniowości (brak sprzętu)",
        "cell" to "sieć komórkowa", "baro_guard" to "barometr — drzwi i okna",
        "vibspectrum" to "widmo drgań", "acscan_native" to "skan przewodów AC",
        "lightwatch_native" to "tryb ciemni", "tripwire_native" to "tripwire magnetyczny",
        "calibration" to "kalibracja", "benchmark" to "test porównawczy",
        "storage" to "zapis danych", "account" to "konto",
    )

    /**
     * An unknown source key is returned unchanged, so a new source still shows up, just
     * untranslated.
     */
    fun sourceLabel(source: String): String = SOURCE_LABELS[source] ?: source

    /**
     * The when is an expression over the enum with no else branch, so adding a stage fails
     * compilation until it gets a label here.
     */
    fun stageLabel(stage: DiagnosticStage): String = when (stage) {
        DiagnosticStage.STARTUP -> "uruchomienie"
        DiagnosticStage.IDLE -> "bezczynność"
        DiagnosticStage.CALIBRATION -> "kalibracja"
        DiagnosticStage.READY -> "gotowość do skanu"
        DiagnosticStage.SCAN -> "skan"
        DiagnosticStage.STOP -> "zatrzymanie"
        DiagnosticStage.REPORT -> "raport"
        DiagnosticStage.BENCHMARK -> "test porównawczy"
    }

    /**
     * A fresh formatter is made on each call, so no SimpleDateFormat instance is shared between
     * callers; with no time zone set, it uses the device default.
     */
    private fun stamp(pattern: String) = SimpleDateFormat(pattern, Locale("pl", "PL"))

    /**
     * Any failure, for example an invalid pattern, yields the fallback text instead of breaking
     * the whole list.
     */
    fun timeLabel(timestamp: Long, pattern: String = "dd.MM HH:mm:ss"): String =
        try { stamp(pattern).format(Date(timestamp)) } catch (_: Throwable) { "czas niedostępny" }

    fun summary(events: List<DiagnosticEvent>): String {
        if (events.isEmpty()) {
            return "Brak zapisanych zdarzeń. To dobry wynik: dziennik jest pusty."
        }
        // A severity with no events has no key in this map, which is why each count below falls
        // back to 0.
        val counts = events.groupingBy { severity(it.code) }.eachCount()
        val sessions = events.map { it.session }.distinct().size
        // Sorting lets first and last give the time range, e.g. 5000, 1000, 3000 gives 1000 to
        // 5000; the early return above makes first() safe.
        val ts = events.map { it.timestamp }.sorted()
        return buildString {
            append("Zdarzeń: ${events.size} · ")
            append("krytycznych: ${counts[Severity.CRITICAL] ?: 0} · ")
            append("problemów: ${counts[Severity.PROBLEM] ?: 0} · ")
            append("informacji: ${counts[Severity.INFO] ?: 0} · ")
            append("kontrola raportowania: ${counts[Severity.TEST] ?: 0}. ")
            append("Zakres: ${timeLabel(ts.first())} – ${timeLabel(ts.last())}. ")
            append(if (sessions == 1) "Jedna sesja." else "Sesje: $sessions.")
        }
    }

    /** Wiersz urządzenia (pary klucz=wartość rozdzielone średnikami) po ludzku. */
    fun deviceSummary(deviceLine: String): String {
        // Only the first '=' splits a token, so "a=b=c" becomes a to "b=c". Tokens with no '=' or
        // a leading '=' are dropped, and toMap keeps the last value of a repeated key.
        val p = deviceLine.split(';')
            .mapNotNull { token ->
                val i = token.indexOf('=')
                if (i <= 0) null else token.substring(0, i).trim() to token.substring(i + 1).trim()
            }.toMap()
        // Keys are case-sensitive, so "android=14" would not fill the Android field.
        val model = p["model"] ?: "telefon nieznany"
        val android = p["Android"] ?: "?"
        val api = p["API"] ?: "?"
        val version = p["version"] ?: "?"
        val code = p["code"] ?: "?"
        return "$model · Android $android (API $api) · aplikacja $version (wydanie $code)"
    }

    /**
     * Lista zdarzeń dziennika: zwinięte duplikaty (licznik, pierwsze/
     * ostatnie wystąpienie), uporządkowane według wagi, a w obrębie wagi
     * najnowsze najwyżej. Każda grupa daje parę: [czas · waga · co się
     * stało] i [co zrobić dalej wraz ze szczegółami].
     */
    fun entries(events: List<DiagnosticEvent>): List<Pair<String, String>> {
        if (events.isEmpty()) return emptyList()
        val order = listOf(Severity.CRITICAL, Severity.PROBLEM, Severity.INFO, Severity.TEST)
        // Every group is non-empty, and all its events share one code, so reading the first
        // event's code gives the whole group's weight.
        val groups = events.groupBy { Triple(it.code, it.source, it.stage) }
        // Weights come out in the listed order. Within a weight, the group with the most recent
        // event comes first.
        return order.flatMap { weight ->
            groups.values
                .filter { severity(it.first().code) == weight }
                .sortedByDescending { group -> group.maxOf { it.timestamp } }
                .map { group ->
                    val newest = group.maxBy { it.timestamp }
                    // The oldest event serves only for the repetition range. Title and details
                    // come from the newest event, so older duplicates' native codes and
                    // breadcrumbs are not shown.
                    val oldest = group.minBy { it.timestamp }
                    val where = "${sourceLabel(newest.source)} — ${newest.code.title}"
                    val title = "${timeLabel(newest.timestamp, "HH:mm:ss")} · ${weight.label} · $where [${newest.code.code}]"
                    val body = buildString {
                        append("Co zrobić: ${newest.code.action} ")
                        newest.nativeCode?.let { append("Kod systemowy: $it. ") }
                        // A single occurrence shows no count or range.
                        if (group.size > 1) {
                            append("Powtórzeń: ${group.size} ")
                            append("(od ${timeLabel(oldest.timestamp, "dd.MM HH:mm:ss")} ")
                            append("do ${timeLabel(newest.timestamp, "dd.MM HH:mm:ss")}). ")
                        }
                        if (newest.breadcrumbs.isNotEmpty()) {
                            append("Ostatnie kroki: ")
                            // Only the last three steps are kept, e.g. [a, b, c, d] gives "b → c →
                            // d".
                            append(newest.breadcrumbs.takeLast(3).joinToString(" → "))
                            append(". ")
                        }
                        append("Etap: ${stageLabel(newest.stage)} · sesja ${newest.session}")
                    }
                    title to body
                }
        }
    }

    /**
     * Surowy aneks do wklejenia do zgłoszenia do wsparcia: nagłówek, wiersz
     * urządzenia i najwyżej [maxEvents] zdarzeń ze szczegółami technicznymi,
     * w kolejności listy wejściowej.
     */
    fun rawAnnex(events: List<DiagnosticEvent>, deviceLine: String, maxEvents: Int = 8): String {
        if (events.isEmpty()) return "Brak zdarzeń do pokazania."
        return buildString {
            appendLine("Aneks dla wsparcia — kolejność: najnowsze najpierw. Pełny zapis: ekran „Dziennik błędów”.")
            appendLine(deviceLine)
            // Events keep their input order and only the first maxEvents are printed; a negative
            // maxEvents makes take throw.
            events.take(maxEvents).forEach { e ->
                appendLine("")
                appendLine("${e.code.code} / ${e.id} — ${timeLabel(e.timestamp)} (UTC epoch ms=${e.timestamp}; source=${e.source}; stage=${e.stage}; session=${e.session})")
                // A missing native code is printed as "none" so the line layout stays fixed.
                appendLine("exception=${e.exceptionType}; nativeCode=${e.nativeCode ?: "none"}")
                appendLine("Przebieg: ${e.breadcrumbs.joinToString(" > ")}")
            }
            // The note appears only when events were cut, e.g. 12 events with the default 8 gives
            // "pokazano 8 z 12".
            if (events.size > maxEvents) {
                appendLine("")
                appendLine("(pokazano $maxEvents z ${events.size} zdarzeń; pozostałe w pełnym eksporcie dziennika)")
            }
        }
    }

}
