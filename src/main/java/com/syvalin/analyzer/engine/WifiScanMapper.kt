package com.syvalin.analyzer.engine

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat

/**
 * Tłumaczy wyniki skanu Wi-Fi z systemu Android ([ScanResult]) na rekordy
 * pomiaru ([DeviceObservation]).
 */
object WifiScanMapper {

    /** Maksymalny wiek wyniku uznanego za świeży (mikrosekundy). */
    const val FRESH_MAX_AGE_US = 45_000_000L

    /**
     * Tłumaczy pojedynczy [ScanResult] na [DeviceObservation].
     *
     * `nowUs` to bieżący czas od rozruchu w mikrosekundach. Wyniki starsze niż
     * [sessionStartUs] nie są świeże, wyniki nie nowsze niż [rejectedAtUs]
     * są oznaczane jako odrzucone, a [connectedBssid] wyznacza AP zalogowany.
     */
    fun toObservation(
        result: ScanResult,
        nowUs: Long,
        sessionStartUs: Long?,
        rejectedAtUs: Long,
        connectedBssid: String?,
    ): DeviceObservation {
        // A timestamp of zero or below counts as unstamped: the time falls back to nowUs, ageSec
        // is null and the result is never fresh.
        val stamped = result.timestamp > 0
        // result.timestamp to czas od rozruchu w mikrosekundach;
        // mnożymy ×1000, by dostać nanosekundy.
        val timeNs = if (stamped) 1000L * result.timestamp else 1000L * nowUs
        // Age is clamped at zero. With nowUs 50_000_000 and timestamp 20_000_000 the age is 30 s,
        // which fits the 45 s fresh window.
        val ageSec = if (stamped) ((nowUs - result.timestamp) / 1_000_000L).coerceAtLeast(0) else null
        val mac = result.BSSID.orEmpty()
        // Any BSSID that validAddress rejects, including an empty one, is treated as randomized,
        // so neither address type nor manufacturer is derived from it.
        val randomizedMac = !DeviceIdentity.validAddress(mac)
        // Świeży tylko gdy ma prawdziwy znacznik czasu, nie pochodzi sprzed
        // początku sesji i mieści się w oknie FRESH_MAX_AGE_US.
        val fresh = stamped &&
            (sessionStartUs == null || result.timestamp >= sessionStartUs) &&
            ageSec?.let { it * 1_000_000L <= FRESH_MAX_AGE_US } == true

        return DeviceObservation(
            transport = RadioTransport.WIFI,
            address = mac,
            observedAtNanos = timeNs,
            name = result.SSID ?: "",
            rssiDbm = result.level,
            frequencyMhz = result.frequency,
            addressType = if (!randomizedMac) DeviceIdentity.wifiAddressType(mac) else
                "nieudostępniony przez system — adresu nie ma w tym API",
            categoryHint = AccessPointClassifier.categorize(result.SSID, result.BSSID)?.let { category ->
                val vendor = AccessPointClassifier.ouiVendor(result.BSSID)
                // The OUI vendor wording is used only when the SSID is hidden; otherwise the label
                // warns that the network name can be set freely.
                if (vendor != null && result.SSID.isNullOrBlank()) {
                    "${category.label} po OUI $vendor (ukryty SSID)"
                } else {
                    "${category.label} — nazwę sieci można ustawić dowolnie; to wskazówka typu"
                }
            },
            wifiRelation = when {
                // Without a connected BSSID, or with a blank one for this result, the relation
                // stays UNKNOWN rather than OTHER_VISIBLE_AP.
                connectedBssid.isNullOrBlank() -> WifiRelation.UNKNOWN
                mac.isBlank() -> WifiRelation.UNKNOWN
                // BSSIDs are compared ignoring case, so hex letters in either case still match.
                connectedBssid.equals(mac, ignoreCase = true) -> WifiRelation.CURRENT_AP
                else -> WifiRelation.OTHER_VISIBLE_AP
            },
            ageSeconds = ageSec,
            fromSystemCache = !fresh,
            addressWithheld = randomizedMac,
            security = result.capabilities?.let { securityLabel(it) },
            standard = standardLabel(result),
            channelWidthMhz = channelWidthMhz(result.channelWidth),
            centerFreqMhz = result.centerFreq0.takeIf { it > 0 },
            passpointName = passpointLabel(result),
            rttResponder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Below Android 11 this stays null rather than false.
                result.is80211mcResponder
            } else {
                null
            },
            scanRejected = rejectedAtUs > 0 && (!stamped || result.timestamp <= rejectedAtUs),
            channel = channelOf(result.frequency),
            // Producent z OUI.
            manufacturer = if (!randomizedMac) DeviceIdentity.wifiManufacturer(mac) else null,
        )
    }

    /**
     * Jednorazowo czyta ostatnie wyniki skanu Wi-Fi zapisane przez system.
     *
     * Zwraca parę (obserwacje, komunikat o braku danych albo null).
     */
    fun snapshot(context: Context, connectedBssid: String? = null): Pair<List<DeviceObservation>, String?> {
        // Every early return gives an empty list with a reason; the message is null only when
        // results were mapped.
        val wifi = context.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            ?: return emptyList<DeviceObservation>() to "System nie udostępnia menedżera Wi-Fi."
        if (!wifi.isWifiEnabled) {
            return emptyList<DeviceObservation>() to
                "Radio Wi-Fi jest WYŁĄCZONE, więc system nie ma czego pokazać."
        }
        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            return emptyList<DeviceObservation>() to
                "Brak zgody na dokładną lokalizację — Android nie udostępnia wtedy listy sieci."
        }

        // Microseconds since boot, the same base as ScanResult.timestamp.
        val nowUs = SystemClock.elapsedRealtimeNanos() / 1000
        // BSSID sieci, do której telefon jest obecnie zalogowany.
        val connected: String? = connectedBssid
            ?: runCatching { @Suppress("DEPRECATION") wifi.connectionInfo?.bssid }.getOrNull()
        // This can still throw SecurityException after the permission check passes, so the throw
        // becomes a message, not a crash.
        val wifiResults = try {
            wifi.getScanResults() ?: emptyList<ScanResult>()
        } catch (e: SecurityException) {
            return emptyList<DeviceObservation>() to
                "System odmówił dostępu do listy sieci (brak zgody albo wyłączona lokalizacja)."
        }
        if (wifiResults.isEmpty()) {
            return emptyList<DeviceObservation>() to
                "System nie ma zapisanych żadnych wyników skanu Wi-Fi. Uruchom tor Wi-Fi, żeby je wytworzyć."
        }
        // There is no session start and rejectedAtUs is 0, so freshness rests only on age and no
        // result is marked rejected.
        return wifiResults.map { toObservation(it, nowUs, null, 0L, connected) } to null
    }

    /** Zamienia pole capabilities z [ScanResult] na czytelny opis zabezpieczeń. */
    fun securityLabel(capabilities: String): String {
        // Open means an ESS entry with no WPA, RSN or WEP marker.
        val open = capabilities.contains("[ESS]") &&
            !capabilities.contains("WPA") &&
            !capabilities.contains("RSN") &&
            !capabilities.contains("WEP")
        // Labels are joined with " · " and the raw string is appended. For "[WPA2-PSK-CCMP][ESS]"
        // this gives "WPA2 · klucz współdzielony  [[WPA2-PSK-CCMP][ESS]]". If nothing matched, the
        // raw string is returned alone.
        return buildList {
            if (open) add("OTWARTA (bez szyfrowania)")
            // Protocol names form one "/" item, so SAE plus RSN shows as "WPA3/WPA2".
            buildList {
                if ("WPA3" in capabilities || "SAE" in capabilities) add("WPA3")
                if ("WPA2" in capabilities || "RSN" in capabilities) add("WPA2")
                if ("WPA-" in capabilities || "WPA-PSK" in capabilities) add("WPA")
                if ("WEP" in capabilities) add("WEP (przestarzałe)")
                if ("OWE" in capabilities) add("OWE (otwarta, ale szyfrowana)")
            }.takeIf { it.isNotEmpty() }?.let { add(it.joinToString("/")) }
            if ("WPS" in capabilities) add("WPS")
            if ("ENTERPRISE" in capabilities) add("Enterprise (serwer uwierzytelniania)")
            if ("PSK" in capabilities) add("klucz współdzielony")
        }.ifEmpty { return capabilities }
            .joinToString(" · ") + "  [$capabilities]"
    }

    /** Standard PHY Wi-Fi (Android 11+) albo null na starszych wersjach. */
    fun standardLabel(result: ScanResult): String? = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        null
    } else {
        // Codes this Android version does not name are kept as the raw number.
        when (val std = result.wifiStandard) {
            ScanResult.WIFI_STANDARD_LEGACY -> "802.11 a/b/g (starszy)"
            ScanResult.WIFI_STANDARD_11N -> "802.11n — Wi-Fi 4"
            ScanResult.WIFI_STANDARD_11AC -> "802.11ac — Wi-Fi 5"
            ScanResult.WIFI_STANDARD_11AX -> "802.11ax — Wi-Fi 6"
            ScanResult.WIFI_STANDARD_11AD -> "802.11ad — WiGig 60 GHz"
            else -> "standard $std (nienazwany w tej wersji Androida)"
        }
    }

    /** Kod szerokości kanału z [ScanResult] w MHz; null dla nieznanego kodu. */
    fun channelWidthMhz(width: Int): Int? = when (width) {
        ScanResult.CHANNEL_WIDTH_20MHZ -> 20
        ScanResult.CHANNEL_WIDTH_40MHZ -> 40
        ScanResult.CHANNEL_WIDTH_80MHZ -> 80
        // 80+80 MHz is reported as its 160 MHz total.
        ScanResult.CHANNEL_WIDTH_160MHZ, ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ -> 160
        else -> null
    }

    /** Numer kanału z MHz (2,4/5/6 GHz). null poza znanymi pasmami. */
    fun channelOf(frequencyMhz: Int): Int? = when (frequencyMhz) {
        // Channel 14 and 6 GHz channel 2 (5935 MHz) break the 5 MHz spacing, so they are matched
        // before the ranges. Examples: 2412 → 1, 5180 → 36, 5955 → 1.
        2484 -> 14
        5935 -> 2
        in 2412..2472 -> (frequencyMhz - 2407) / 5
        in 5000..5895 -> (frequencyMhz - 5000) / 5
        in 5925..7125 -> (frequencyMhz - 5950) / 5 // 6 GHz: kanał 1 = 5955 MHz
        else -> null
    }

    /** Czytelne pasmo i kanał z częstotliwości w MHz. */
    fun bandLabel(frequencyMhz: Int?): String = when (frequencyMhz) {
        in 2412..2472, 2484 -> "2,4 GHz · kanał ${channelOf(frequencyMhz!!)}"
        in 5000..5895 -> "5 GHz · kanał ${channelOf(frequencyMhz!!)}"
        in 5925..7125 -> "6 GHz · kanał ${channelOf(frequencyMhz!!)}"
        in 5945..7105 -> "6 GHz · kanał ${channelOf(frequencyMhz!!)}"
        // Returned only when no frequency is known.
        null -> "pasmo nieudostępnione"
        else -> "$frequencyMhz MHz · kanał ${channelOf(frequencyMhz) ?: "?"}"
    }

    /** Opis sieci Passpoint (miejsce / operator) albo null. */
    private fun passpointLabel(result: ScanResult): String? {
        // Non-Passpoint networks give null; Passpoint networks always get a non-blank label.
        if (!result.isPasspointNetwork) return null
        val venue = result.venueName?.toString()
        val operator = result.operatorFriendlyName?.toString()
        return listOfNotNull(venue.takeIf { !it.isNullOrBlank() }, operator.takeIf { !it.isNullOrBlank() })
            .joinToString(" / ").ifBlank { "sieć Passpoint (nazwy nie podano)" }
    }
}
