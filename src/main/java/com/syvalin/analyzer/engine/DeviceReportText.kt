/*
 * Builds Polish report strings from a DeviceObservation or ObservedDevice, choosing wording by
 * transport (Wi-Fi or other), cache and scan-rejection flags, and whether the address is
 * available. Manufacturer wording comes from DeviceIdentity, and alert priority comes from
 * DetectionPriorityPolicy. full joins labelled fields into one " · "-separated line, and tableNote
 * condenses the same flags into a short comma list. Every function is stateless and reads only the
 * object passed in.
 */
package com.syvalin.analyzer.engine

/**
 * Opisy widoku raportu.
 */
object DeviceReportText {

    fun displayName(o: DeviceObservation): String = when {
        o.name.isNotBlank() -> o.name
        // A manufacturer text that starts with "nie rozpoznano" counts as no manufacturer, so such
        // devices fall through to the transport-based fallbacks below.
        !DeviceIdentity.manufacturerText(o).isNullOrBlank() &&
            !DeviceIdentity.manufacturerText(o)!!.startsWith("nie rozpoznano") ->
            "${DeviceIdentity.manufacturerText(o)} (nazwy nie rozgłasza)"
        o.transport == RadioTransport.WIFI -> "(nazwa ukryta przez sieć albo nieodczytana)"
        else -> "(nazwy nie rozgłasza)"
    }

    /**
     * Opis wieku odczytu. Przypadki: świeży odczyt tej sesji, pamięć systemu
     * z podanym wiekiem, pamięć systemu bez wieku, odczyt po odrzuconym
     * przez system żądaniu skanu.
     */
    fun ageText(o: DeviceObservation): String = when {
        // scanRejected is checked first, so it takes precedence over fromSystemCache. For example,
        // a rejected scan with ageSeconds 40 yields "...odrzuconym żądaniu skanu, ostatnio
        // widziany 40 s temu" whatever the cache flag says.
        o.scanRejected -> buildString {
            append("z pamięci systemu po odrzuconym żądaniu skanu")
            append(if (o.ageSeconds == null) ", wiek nieznany" else ", ostatnio widziany ${o.ageSeconds} s temu")
        }
        o.fromSystemCache && o.ageSeconds != null ->
            "z pamięci systemu, ostatnio widziany ${o.ageSeconds} s temu"
        o.fromSystemCache ->
            "z pamięci systemu, wiek nieznany (system nie podał czasu)"
        else -> "świeży odczyt z tej sesji"
    }

    fun relationText(o: DeviceObservation): String = when (o.wifiRelation) {
        WifiRelation.CURRENT_AP ->
            "sieć, z którą telefon jest połączony"
        WifiRelation.OTHER_VISIBLE_AP ->
            "inny punkt dostępowy w zasięgu (przynależności do LAN nie ustalono)"
        WifiRelation.UNKNOWN ->
            "przynależność do bieżącej sieci nieustalona"
    }

    /** Pełny opis punktu w jednej linii. */
    fun full(d: ObservedDevice): String {
        val o = d.observation
        val lines = ArrayList<String>()
        lines += if (o.addressWithheld) "Adres: NIEDOSTĘPNY w tym API (nie znaczy, że go nie ma)"
        else "Adres MAC: ${o.address}"
        lines += "Typ adresu: ${o.addressType}"
        // Nagłówek alertu, gdy priorytet punktu jest alertem.
        val priority = DetectionPriorityPolicy.of(o)
        // The priority header is added only when the policy marks the priority as an alert. It
        // sits right after the address lines, so it appears early in the joined text.
        if (priority.isAlert) {
            val alert = DetectionPriorityPolicy.toAlert(o, priority)
            lines += "PRIORYTET: ${priority.label} — ${alert.what}"
        }
        if (o.transport == RadioTransport.WIFI) {
            lines += "Przydział adresu IEEE: ${DeviceIdentity.manufacturerText(o) ?: "nie ustalono"}"
            lines += "Pasmo: ${WifiScanMapper.bandLabel(o.frequencyMhz)}"
            o.channelWidthMhz?.let { lines += "Szerokość kanału: $it MHz" }
            o.centerFreqMhz?.let { lines += "Częstotliwość środkowa: $it MHz" }
            lines += "Zabezpieczenia: ${o.security ?: "system nie podał"}"
            lines += "Standard: ${o.standard ?: "system nie podał w tym API"}"
            lines += "Passpoint/venue: ${o.passpointName ?: "nie"}"
            lines += "Punkt operatora: ${o.carrierName ?: "nie"}"
            // rttResponder is a nullable Boolean, giving three outcomes: "tak", "nie", or the
            // no-answer text for null.
            lines += "Odpowiada na 802.11mc (RTT): ${o.rttResponder?.let { if (it) "tak" else "nie" } ?: "system nie podał"}"
            lines += relationText(o)
        } else {
            lines += "${DeviceIdentity.manufacturerLabel(o)}: ${DeviceIdentity.manufacturerText(o) ?: "nie rozpoznano"}"
            lines += "Deklarowane usługi: ${if (o.services.isEmpty()) "brak w rozgłoszeniu" else o.services.joinToString()}"
            o.frequencyMhz?.let { lines += "Kanał rozgłoszenia: $it MHz" }
        }
        lines += "Poziom sygnału: ${o.rssiDbm?.let { "$it dBm" } ?: "nieudostępniony (system zwrócił wartość zastępczą)"}"
        lines += "Wiek: ${ageText(o)}"
        lines += "Liczba obserwacji w sesji: ${d.observations}"
        // History is shown only with at least two readings. For example, [-60, -55] prints as "-60
        // → -55 dBm".
        if (d.signalHistory.size >= 2) {
            lines += "Historia siły (ostatnie ${d.signalHistory.size}): ${d.signalHistory.joinToString(" → ") { "$it" }} dBm"
        }
        o.categoryHint?.let { lines += "Wskazówka typu: $it" }
        return lines.joinToString(" · ")
    }

    /** Krótka adnotacja do wiersza listy (co warto zauważyć na pierwszy rzut oka). */
    fun tableNote(o: DeviceObservation): String = buildList {
        // When no flag applies, the list joins to an empty string and ifBlank substitutes the
        // current-session note.
        if (o.addressWithheld) add("adres niedostępny")
        // A null level and the value -127 both count as an unavailable level here.
        if (o.rssiDbm == null || o.rssiDbm == -127) add("poziom niedostępny")
        if (o.fromSystemCache) add("z pamięci systemu")
        if (o.scanRejected) add("po odrzuconym skanie")
    }.joinToString(", ").ifBlank { "odczyt bieżącej sesji" }
}
