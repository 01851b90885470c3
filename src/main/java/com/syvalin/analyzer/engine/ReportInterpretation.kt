/*
 * Turns sensor readings into Polish report text, both for the whole session through conclude and
 * for single readings through meaning and action. Every decision rests on two checks. missing
 * treats measuring, unavailable, invalid or stale readings as absent, and anomaly keeps only
 * present MEASUREMENT readings in WARNING or CRITICAL status. conclude counts readings into
 * categories once. Then three when chains pick title, meaning and action in a fixed priority:
 * device-table criticals, anomaly sources, device-table highs, then missing data and scan
 * completeness.
 */
package com.syvalin.analyzer.engine

object ReportInterpretation {
    /**
     * MEASURING counts as missing here, so meaning and action test for it before their generic
     * missing branch.
     */
    fun missing(r: SensorReading): Boolean =
        r.status in setOf(ReadingStatus.UNAVAILABLE, ReadingStatus.MEASURING) ||
            r.evidence.quality in setOf(DataQuality.INVALID, DataQuality.STALE)

    /**
     * Readings of any other evidence kind never count, whatever their status, and neither do
     * missing ones.
     */
    private fun anomaly(r: SensorReading): Boolean =
        EvidencePolicy.kind(r) == EvidenceKind.MEASUREMENT &&
            !missing(r) &&
            r.status in setOf(ReadingStatus.WARNING, ReadingStatus.CRITICAL)

    fun conclude(
        readings: List<SensorReading>,
        history: List<SensorReading>,
        complete: Boolean,
        deviceCritical: Int = 0,
        deviceHigh: Int = 0
    ): ReportConclusion {
        // primary is true when at least one measurement is present; without it the conclusion can
        // never reach the all-clear title.
        val primary = readings.any { EvidencePolicy.kind(it) == EvidenceKind.MEASUREMENT && !missing(it) }
        // History is included, so an anomaly from earlier in the session keeps flagging. distinct
        // counts each physical source once, so three warning readings from one source give a
        // sources.size of 1.
        val sources = (readings + history).filter(::anomaly).map(EvidencePolicy::physicalSource).distinct()
        val unavailable = readings.count(::missing)
        val noReadings = readings.isEmpty()
        val measurementCount = readings.count { EvidencePolicy.kind(it) == EvidenceKind.MEASUREMENT && !missing(it) }
        // Context readings with no value and no positive sample count are left out, so an empty
        // context lane does not count as an observation.
        val observed = readings.count { EvidencePolicy.kind(it) == EvidenceKind.CONTEXT && !missing(it) &&
            !(it.value == null && (it.evidence.sampleCount ?: 0) <= 0) }
        val unsupported = readings.count { missing(it) && it.status == ReadingStatus.UNAVAILABLE }
        val measuring = readings.count { it.status == ReadingStatus.MEASURING }
        val noHardware = readings.count { it.status == ReadingStatus.UNAVAILABLE }
        // Branch order sets priority: device-table criticals outrank anomaly sources, which
        // outrank device-table highs. A missing primary measurement is handled before the
        // completeness check.
        val title = when {
            deviceCritical > 0 -> "Sprawdź teraz — możliwy lokalizator lub kamera"
            sources.isNotEmpty() -> "Sprawdź wskazane sygnały"
            deviceHigh > 0 -> "Sieć lub nadajnik wymaga sprawdzenia"
            !primary && measuring > 0 -> "Zbieram dane do oceny"
            // Reached only when nothing is measuring, some lanes report unavailable and context
            // observations exist; any other case without a primary measurement falls to the same
            // waiting title.
            !primary && noHardware > 0 && observed > 0 -> "Ten telefon zmierzył, ile mógł"
            !primary -> "Zbieram dane do oceny"
            !complete -> "Wynik częściowy — dokończ skan"
            else -> "Nie zaobserwowano nietypowych sygnałów"
        }
        val meaning = when {
            deviceCritical > 0 -> "Liczba wpisów o priorytecie KRYTYCZNYM w tabeli urządzeń: $deviceCritical. Cechy sygnału pasują do kategorii lokalizatora lub kamery. Potwierdzenie wymaga rozpoznania urządzenia na miejscu."
            sources.isNotEmpty() -> "Liczba źródeł nietypowych pomiarów w tej sesji: ${sources.size}."
            deviceHigh > 0 -> "Liczba wpisów o priorytecie WYSOKIM w tabeli urządzeń: $deviceHigh. Ukryta sieć lub nieznany nadajnik wymaga sprawdzenia na miejscu."
            // With measuring 0, noHardware 1 and observed 3, analyzing is false and the next
            // branch reports the saved observations. With noHardware 0 it is true, and the text
            // asks the user to wait.
            !primary && analyzing(measuring, noHardware, observed) -> buildString {
                append("Telefon zbiera pomiary otoczenia. ")
                if (measuring > 0) append("Aktywne pomiary: $measuring. ")
                if (observed > 0) append("Obserwacje sieci i czujników są już dostępne w raporcie. ")
                append("Poczekaj na zakończenie skanu, żeby zobaczyć wynik.")
            }
            !primary && observed > 0 -> buildString {
                append("Zapisano obserwacje sieci i czujników z $observed pozycji. ")
                append("Sprawdź dostępność pozostałych pomiarów w szczegółach raportu.")
            }
            // Reached only when analyzing is false and there are no usable context observations.
            !primary && noReadings -> "Nie uruchomiono jeszcze żadnego toru pomiarowego. Naciśnij Start skanu, a po jego zakończeniu zobaczysz wynik."
            !primary -> "Telefon nie zebrał jeszcze pomiarów potrzebnych do wyniku. Sprawdź wskazane ustawienia i uruchom skan ponownie."
            // Reached only with a primary measurement present; unlike title and action, this chain
            // does not check complete.
            unavailable > 0 -> buildString {
                append("Wynik oparty na pomiarach z Twojego telefonu. ")
                append("Pomiary otoczenia: $measurementCount; dodatkowe obserwacje: $observed. ")
                if (unsupported > 0) append("Ten model obsługuje dostępny dla niego zestaw czujników. ")
                append("Szczegóły odczytów znajdziesz poniżej, a metodologię w dokumentacji.")
            }
            else -> "Wynik oparty na pomiarach z Twojego telefonu i historii tej sesji. Nie zaobserwowano nietypowych sygnałów."
        }
        val action = when {
            // && binds tighter than ||, so device-table highs take this branch only when there is
            // no anomaly source; otherwise the next branch wins, matching the title order.
            deviceCritical > 0 || deviceHigh > 0 && sources.isEmpty() -> "Otwórz tabelę urządzeń i sprawdź wpisy o wskazanym priorytecie. Porównaj je ze znanymi urządzeniami w pobliżu, a następnie powtórz skan."
            sources.isNotEmpty() -> "Rozwiń wskazane odczyty i historię. Porównaj pomiar w innym miejscu, a potem powtórz go w pierwotnym miejscu. Sprawdź zwykłe źródła sygnału."
            // Uses the same analyzing test as meaning, so the wait advice and the wait explanation
            // appear together.
            !primary && analyzing(measuring, noHardware, observed) -> {
                "Poczekaj do końca skanu (lub naciśnij „Zatrzymaj i pokaż raport”, żeby zamknąć go wcześniej). Wynik powstanie z torów, które zdążą dostarczyć pomiar."
            }
            !complete -> "Zakończ pełny skan, a następnie przeczytaj nowy raport."
            unavailable > 0 -> "Rozwiń „Czego nie udało się sprawdzić”, żeby zobaczyć, które tory nie dały danych. Tory sprzętowo niedostępne wskazuje lista zakresu telefonu; powtórzenie pomiaru i porównanie z innym miejscem wzmacnia podstawę wyniku."
            !primary -> "Naciśnij Start skanu, żeby uruchomić pomiary. Lista zakresu wskazuje tory, których ten model nie obsługuje."
            else -> "Zapisz raport. Jeśli chcesz sprawdzić konkretne miejsce dokładniej, porównaj pomiary w drugim miejscu lub skonsultuj raport ze specjalistą."
        }
        // needsAttention is false only for a complete scan with a present measurement, no
        // device-table entries, no anomaly source and no missing reading.
        return ReportConclusion(title, meaning, action, deviceCritical > 0 || deviceHigh > 0 || sources.isNotEmpty() ||
            !primary || !complete || unavailable > 0)
    }

    /**
     * Stale and invalid quality are checked before MEASURING, so a measuring reading with such
     * quality gets the quality text. Radio sensor IDs are matched before the general CONTEXT
     * branch, and anomaly is tested only after every missing and kind case.
     */
    fun meaning(r: SensorReading): String = when {
        missing(r) && r.evidence.quality == DataQuality.STALE -> "Odczyt jest nieaktualny — uruchom ponowny pomiar tego czujnika."
        missing(r) && r.evidence.quality == DataQuality.INVALID -> "Odczyt obarczony zakłóceniami — powtórz pomiar tego czujnika w innym miejscu i porównaj wyniki."
        r.status == ReadingStatus.MEASURING -> "Tor wciąż zbiera próbki — to nie jest wynik ujemny ani brak pomiaru."
        missing(r) -> "Ten tor nie dostarczył pomiaru. Przyczynę podano poniżej, jeśli system ją udostępnił."
        EvidencePolicy.kind(r) == EvidenceKind.READINESS -> "Sprawdzono dostępność modułu."
        r.sensorId in setOf("wifi", "ble", "bt_classic", "cell") -> "To obserwacja otoczenia radiowego."
        EvidencePolicy.kind(r) == EvidenceKind.CONTEXT -> "Ten czujnik opisuje warunki pomiaru."
        anomaly(r) -> "Wystąpiło odchylenie wymagające sprawdzenia."
        else -> "Algorytm nie zgłosił anomalii dla tego odczytu."
    }

    /**
     * The permission code matters only for missing readings. MEASURING must come before the
     * generic missing branch, which would otherwise capture it because missing includes MEASURING.
     */
    fun action(r: SensorReading): String = when {
        missing(r) && r.diagnosticCode == "PKW-E002" ->
            "Przyznaj wymagane uprawnienie w ustawieniach aplikacji i powtórz skan."
        r.status == ReadingStatus.MEASURING ->
            "Nie zatrzymuj skanu — ten tor dokończy pomiar przed jego końcem."
        missing(r) ->
            "Przeczytaj przyczynę w szczegółach. Jeśli blokuje pomiar uprawnienie lub inna aplikacja, usuń przeszkodę i powtórz skan. Brakującego sensora nie da się włączyć programowo."
        r.sensorId in setOf("audio", "acoustic") ->
            "Porównaj odczyt przy ciszy i w innym miejscu. Głośnik, wentylator lub zasilacz mogą tworzyć tony."
        // Matched by physical source rather than sensor ID, so any reading mapped to that source
        // gets this advice.
        EvidencePolicy.physicalSource(r) == "magnetometer" ->
            "Porównaj odczyt z dala od magnesów, głośników i metalowych przedmiotów. Zachowaj podobne ułożenie telefonu."
        // The cell sensor is absent here, unlike in meaning, so cell readings fall through to the
        // generic advice.
        r.sensorId in setOf("wifi", "ble", "bt_classic") ->
            "Otwórz obserwacje Wi-Fi i Bluetooth. Porównaj listę ze swoimi urządzeniami. Badaj tylko sieci, do których masz uprawnienie."
        EvidencePolicy.kind(r) == EvidenceKind.READINESS -> "Sprawdź opis możliwości tego modułu."
        else -> "Odczytaj szczegóły i wymagane działania. Porównania wykonuj przy podobnym ułożeniu telefonu i warunkach otoczenia."
    }

    /**
     * True while any lane is measuring, or while context observations exist and no lane lacks
     * hardware (then the scan has measured what it can).
     */
    private fun analyzing(measuring: Int, noHardware: Int, contextData: Int): Boolean =
        measuring > 0 || contextData > 0 && noHardware == 0
}
