package com.syvalin.analyzer.engine

/**
 * Czysto statyczne reguły rozpoznawania urządzeń po nazwie sieci (SSID) i prefiksie MAC (OUI).
 *
 * Klasyfikacja łączy dwa niezależne sygnały:
 *  1. tokenizacja SSID i sprawdzenie przynależności całych tokenów do zbiorów tokenów - unika
 *     fałszywych trafień typu substring.
 *  2. wyszukiwanie prefiksu OUI BSSID (wbudowana mapa oraz indeks wgrany przez [installOuiIndex]).
 */
object AccessPointClassifier {

    enum class Category(val label: String) {
        CAMERA(""),
        DOORBELL(""),
        PRINTER("nazwa typu drukarka"),
        ROUTER(""),
        TV("nazwa typu telewizor"),
        IOT("nazwa typu urządzenie IoT"),
        ROBOT(""),
        SMART_HOME("nazwa typu inteligentny dom"),
        MEDIA("nazwa typu media/strumieniowanie"),
    }

    /** Indeks prefiksów OUI (HEX → producent). Null → tylko wbudowana mapa. */
    @Volatile private var ouiIndex: Map<String, String>? = null

    /** Wgraj indeks vendorów; klucze są normalizowane (bez ':' i wielkimi literami). */
    fun installOuiIndex(index: Map<String, String>) {
        ouiIndex = index.mapKeys { it.key.replace(":", "").uppercase() }
    }

    /** Parsuje linie "HEX\tVendor" (prefiks 6, 7 lub 9 znaków hex); puste linie i komentarze '#' są pomijane. */
    fun parseOuiIndex(lines: List<String>): Map<String, String> {
        val map = HashMap<String, String>(lines.size * 2)
        for (line in lines) {
            if (line.isBlank() || line.startsWith("#")) continue
            val tab = line.indexOf('\t')
            if (tab <= 0) continue
            val prefix = line.substring(0, tab).trim().uppercase()
            if (prefix.length !in setOf(6, 7, 9)) continue
            if (!prefix.all { it in "0123456789ABCDEF" }) continue
            map[prefix] = line.substring(tab + 1).trim()
        }
        return map
    }

    // Tokeny nazw kamer — porównywane z całymi tokenami SSID, nie z podciągami.
    private val cameraTokens = setOf(
        "", "CAMS", "CAMERA", "CAMERAS", "IPCAM", "IPCAMS", "", "IPCAMERA", "HDIPCAM",
        "NETCAM", "WEBCAM", "SPYCAM", "MINICAM", "MEGAPIXEL", "MYCAM", "EYECAM", "LINKCAM",
        "TAPO", "FOSCAM", "REOLINK", "WYZE", "AMCREST", "ANNKE", "SWANN", "LOREX",
        "HIKVISION", "", "", "IMOU", "UNIVIEW", "", "", "", "AZIOT", "GOOCLOUD", "",
        "HEDEF", "SANNCE", "", "KASA", "BLINK", "ARLO", "NEST", "RING",
        "SIMPLISAFE", "CAMHI", "XMEYE", "", "", "ESCAM", "", "WANSVIEW",
        "GADNIC", "DERICAM", "VSTARCAM", "MISECU", "CTRONICS", "WIFICAM",
        "ONVIF", "", "", "", "", "SURVEILLANCE", "", "HIDCAM", "MIPC",
        "SMARTCAM", "CAMERA360", "", "HDMINICAM", "ZIOT", "LOOKCAM", "",
        "HIDVCAM", "", "", "", "", "", "", "", "", "",
        "MIHOME", "ROBOROCK", "", "SMARTLIFE", "MERCURY"
    )

    private val doorbellTokens = setOf("DOORBELL", "", "", "INTERCOM", "VIDEO", "WIDEO")
    private val printerTokens = setOf(
        "PRINTER", "DRUKARKA", "PRINT", "HPPRINT", "CANON", "EPSON", "BROTHER", "XEROX",
        "LEXMARK", "KYOCERA", "RICOH", "DESKJET", "OFFICEJET", "LASERJET", "ENVY", "PIXMA",
        "WORKFORCE", "ECOTANK"
    )
    private val routerTokens = setOf(
        "NETGEAR", "ASUS", "DLINK", "FRITZ", "", "MERCUSYS", "TENDA", "",
        "UBIQUITI", "UNIFI", "MIKROTIK", "ROUTER", "FIBER", "", "VECTRA"
    )
    private val tvTokens = setOf(
        "", "TELEWIZOR", "BRAVIA", "SAMSUNGTV", "", "PHILIPS", "", "HISENSE",
        "TOSHIBA", "SHARP", "PANASONIC", "GOOGLETV", "APPLETV"
    )
    private val iotTokens = setOf(
        "", "", "", "SHELLY", "SONOFF", "TASMOTA", "",
        "SMARTLIFE", "BROADLINK", "SENSOR", "METER", "PLUG", "SWITCH", "BULB", "LAMP"
    )
    private val robotTokens = setOf("ROBOROCK", "ROOMBA", "VACUUM", "", "ROBOT")
    private val smartHomeTokens = setOf("SMARTHOME", "SMARTLIFE", "SMARTTHINGS", "APPLE", "GOOGLEHOME", "ALEXA")
    private val mediaTokens = setOf("SAMSUNGTV", "", "BRAVIA", "CHROMECAST", "ANDROIDTV", "FIRETV", "ROKU")

    // Prefiksy OUI (pierwsze trzy oktety) producentów kamer.
    internal val cameraOui = mapOf(
        "" to "Hikvision", "" to "Hikvision", "" to "Hikvision",
        "" to "Hikvision", "" to "Hikvision", "" to "Smart Innovation",
        "" to "", "" to "", "" to "", "" to "",
        "" to "Reolink", "" to "Jovision", "" to "Tercel",
        "" to "Uniview", "" to "Amcrest", "" to "Nest",
        "" to "Ring", "" to "Wyze",
    )

    private val TOKEN_SPLIT = Regex("")

    /**
     * Kategoria na podstawie tokenów SSID; gdy żaden token nie pasuje, kamera wg prefiksu OUI BSSID,
     * w przeciwnym razie null.
     */
    fun categorize(ssid: String, bssid: String? = null): Category? {
        val upperSsid = ssid.uppercase()
        // 1) Najpierw tokeny SSID.
        val tokens = tokensOf(ssid)
        if (tokens.isNotEmpty()) {
            when {
                tokens.any { it in doorbellTokens } -> return Category.DOORBELL
                tokens.any { it in cameraTokens } -> return Category.CAMERA
                "TP-LINK" in upperSsid || "TP_LINK" in upperSsid -> return Category.ROUTER
                tokens.any { it in printerTokens } -> return Category.PRINTER
                tokens.any { it in routerTokens } -> return Category.ROUTER
                tokens.any { it in tvTokens } -> return Category.TV
                tokens.any { it in robotTokens } -> return Category.ROBOT
                tokens.any { it in iotTokens } -> return Category.IOT
                tokens.any { it in smartHomeTokens } -> return Category.SMART_HOME
                tokens.any { it in mediaTokens } -> return Category.MEDIA
            }
        }
        // 2) Potem prefiks OUI kamery.
        return if (ouiLooksCamera(bssid)) Category.CAMERA else null
    }

    /** Czy prefiks OUI BSSID jest w mapie kamer albo w zainstalowanym indeksie. */
    fun ouiLooksCamera(bssid: String?): Boolean {
        if (bssid.isNullOrBlank() || isLocallyAdministered(bssid)) return false
        val vendor = bssid.uppercase().split(*charArrayOf()).take(3).joinToString(":")
        if (cameraOui.containsKey(vendor)) return true
        return if (ouiIndex != null) indexHit(bssid) != null else false
    }

    /** Bit locally-administered (0x02) pierwszego oktetu — adres losowy, bez prawdziwego OUI. */
    fun isLocallyAdministered(bssid: String?): Boolean {
        if (bssid.isNullOrBlank()) return false
        val first = bssid.uppercase().take(2).toIntOrNull(16) ?: return false
        return (first and 0x02) != 0
    }

    // Najdłuższy pasujący prefiks (9, 7, potem 6 znaków hex) w zainstalowanym indeksie.
    private fun indexHit(bssid: String?): Pair<String, String>? {
        val idx = ouiIndex ?: return null
        if (bssid == null) return null
        val hex = bssid.uppercase().replace(":", "")
        for (w in listOf(9, 7, 6)) {
            if (hex.length >= w) idx[hex.take(w)]?.let { return hex.take(w) to it }
        }
        return null
    }

    /** Nazwa producenta: indeks OUI, potem mapa kamer, potem [DeviceIdentity]; null gdy brak. */
    fun ouiVendor(bssid: String?): String? {
        if (bssid.isNullOrBlank() || isLocallyAdministered(bssid)) return null
        val vendor = bssid.uppercase().split(*charArrayOf()).take(3).joinToString(":")
        indexHit(bssid)?.let { return it.second }
        return cameraOui[vendor] ?: DeviceIdentity.wifiManufacturer(bssid)
    }

    fun isCameraLike(ssid: String, bssid: String? = null): Boolean = when (categorize(ssid, bssid)) {
        Category.CAMERA, Category.DOORBELL -> true
        else -> false
    }

    fun tokensOf(ssid: String): List<String> =
        ssid.uppercase().split(TOKEN_SPLIT).filter { it.isNotEmpty() }
}
