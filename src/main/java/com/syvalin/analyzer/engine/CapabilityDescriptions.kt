/*
 * Builds the fixed Polish descriptions of device capabilities shown to the user: each function
 * returns a Capability with an id, a label, what it measures, a status, detail text and blind-spot
 * text. Only declared system facts feed in, and DECLARATION is appended to the details to mark
 * them as not measured. declaredRate formats its numbers through fmt.
 */
package com.syvalin.analyzer.engine

import com.syvalin.analyzer.engine.Capabilities.CapStatus
import com.syvalin.analyzer.engine.Capabilities.Capability
import java.util.Locale
import kotlin.math.abs

object CapabilityDescriptions {
  const val DECLARATION = "Deklaracja systemu, nie wynik testu pomiarowego."

  /**
   * On-change reporting takes precedence over minDelay, and a zero or negative minDelay means no
   * declared rate. For example, a minDelayUs of 5000 gives 1_000_000/5000 = 200.0 samples per
   * second.
   */
  fun declaredRate(minDelayUs: Int, onChange: Boolean = false): String =
    if (onChange) "raportowanie przy zmianie; brak gwarantowanej stałej częstotliwości"
    else if (minDelayUs > 0) "minDelay ${minDelayUs} µs → deklarowany limit ${fmt(1_000_000.0 / minDelayUs)} próbek/s"
    else "częstotliwość próbkowania nieokreślona przez minDelay"

  fun microphone(present: Boolean, acceptedRates: List<Int>): Capability {
    if (!present) return Capability("mic", "Mikrofon", "próbki dźwięku PCM", CapStatus.MISSING, "System nie deklaruje mikrofonu.", "Brak zadeklarowanego toru wejściowego; aplikacja nie potwierdziła rejestracji audio.")
    // Non-positive and duplicate rates are dropped and the rest are listed highest first, so
    // [48000, 0, 192000, 48000] reads as 192000 Hz, 48000 Hz.
    val rates = acceptedRates.filter { it > 0 }.distinct().sortedDescending()
    val accepted = if (rates.isEmpty()) "Zapytanie o bufor dla 48/192 kHz nie potwierdziło konfiguracji." else "AudioRecord akceptuje zapytanie o bufor: ${rates.joinToString { "$it Hz" }}."
    return Capability("mic", "Mikrofon", "dźwięk; pasmo fizyczne wymaga weryfikacji", CapStatus.LIMITED, "$accepted $DECLARATION", "getMinBufferSize zwraca rozmiar bufora wejścia; pasmo mikrofonu weryfikuje próbka wzorcowa. Faktyczny tor, szum, przesterowanie i jakość sprawdzamy podczas kalibracji/skanu; czułość w konkretnym paśmie wymaga znanego sygnału odniesienia.")
  }

  fun nfc(present: Boolean, enabled: Boolean?): Capability {
    if (!present) return Capability("nfc", "NFC", "stan modułu NFC", CapStatus.MISSING, "System nie deklaruje NFC.", "Brak zadeklarowanego czytnika NFC.")
    // A null enabled state gets its own unread label instead of being treated as off.
    val label = when (enabled) { true -> "NFC włączone"; false -> "NFC wyłączone"; null -> "Stan NFC nieodczytany" }
    return Capability("nfc", "NFC", "czytnik znaczników przy otwartej aplikacji — odczyt tagu po zbliżeniu znacznika", CapStatus.LIMITED, "$label. $DECLARATION", "Aplikacja sprawdza stan adaptera i uruchamia odczyt tagów podczas skanu na ekranie. Znacznik trzeba fizycznie przyłożyć do telefonu.")
  }

  fun camera(detail: String): Capability = Capability(
    id = "ir",
    label = "Kamera · punkty świetlne",
    measures = "jasność i skupiska jasnych pikseli",
    status = CapStatus.LIMITED,
    detail = "$detail $DECLARATION",
    blind = "Skan korzysta z automatycznej ekspozycji. Filtr optyczny i matryca decydują o reakcji na bliską podczerwień. Odblask, LED i defekt matrycy mogą wyglądać podobnie."
  )

  /**
   * The status is fixed at MISSING whatever the hardware is.
   */
  fun nljd(): Capability = Capability(
    id = "nljd",
    label = "Detektor złącz nieliniowych",
    measures = "planowany tor odpowiedzi harmonicznych z sondy zewnętrznej",
    status = CapStatus.MISSING,
    detail = "Brak zaimplementowanego odbioru pomiarów z sondy NLJD w tej wersji.",
    blind = "Telefon nie wykonuje tutaj pomiaru NLJD; samo podłączenie sondy nie uruchomi tego toru. Ocena wyłączonej elektroniki w otoczeniu wymaga sondy EMF/NLJD; odczyt magnetometru zauważyć inną metodą. Odpowiedź NLJD również wymaga niezależnej interpretacji."
  )

  /**
   * Non-zero magnitudes below 1 use four significant digits, so 0.5 prints as 0.5000. Everything
   * else uses one decimal place, so 200.0 prints as 200.0 and 0.0 prints as 0.0.
   */
  fun fmt(value: Double): String = String.format(Locale.US, if (value != 0.0 && abs(value) < 1.0) "%.4g" else "%.1f", value)
}
