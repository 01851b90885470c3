/*
 * Sorts a BLE advertisement into one Verdict using its name, company ids, manufacturer payloads,
 * service UUIDs and service data. classify tries its rules in a fixed order: a tracker brand in
 * the name, then an Apple payload whose first byte is a listed Find My type, then a known locator
 * service or FEAA frame, then any named company. The helper checks are public and can also be used
 * alone. All state is fixed lookup tables, so calls need no set order.
 */
package com.syvalin.analyzer.engine

object BleClassifier {

    /**
     * Result of classify, coming from the first rule that matches.
     */
    sealed class Verdict {
        data class Tracker(val company: String? = null) : Verdict()

        object FindMyCompatible : Verdict()

        object FindMyFrame : Verdict()

        data class Manufacturer(val company: String) : Verdict()

        object None : Verdict()
    }

    fun classify(
        name: String,
        companyIds: Set<Int>,
        manufacturerPayload: Map<Int, ByteArray> = emptyMap(),
        serviceUuids: List<String> = emptyList(),
        serviceData: Map<String, ByteArray> = emptyMap()
    ): Verdict {
        // The name check runs first, so a device named "Tile Mate" becomes a Tracker with no
        // company even when it also carries an Apple payload.
        if (matchesTrackerName(name)) return Verdict.Tracker()

        // A type byte of 0x18 gives FindMyCompatible, and 0x12 or 0x07 gives FindMyFrame.
        val fmType = findMyType(companyIds, manufacturerPayload)
        if (fmType == FIND_MY_COMPATIBLE) return Verdict.FindMyCompatible
        if (fmType != null) return Verdict.FindMyFrame

        trackerService(serviceUuids, serviceData)?.let { return Verdict.Tracker(it) }

        // Ids are sorted, so the lowest known id wins: {2243, 76} gives Apple, not Chipolo.
        val company = companyIds.sorted().firstNotNullOfOrNull { companyName(it) }
        if (company != null) return Verdict.Manufacturer(company)

        return Verdict.None
    }

    fun isFindMyFrame(companyIds: Set<Int>, manufacturerPayload: Map<Int, ByteArray>): Boolean =
        findMyType(companyIds, manufacturerPayload) != null

    /**
     * Returns the unsigned first byte of the Apple payload when it is in FIND_MY_TYPES. It needs
     * the Apple id in companyIds and a payload of at least four bytes.
     */
    fun findMyType(companyIds: Set<Int>, manufacturerPayload: Map<Int, ByteArray>): Int? {
        if (APPLE_COMPANY_ID !in companyIds) return null
        val payload = manufacturerPayload[APPLE_COMPANY_ID] ?: return null
        if (payload.size < FIND_MY_MIN_PAYLOAD + 1) return null
        val type = payload[0].toInt() and 0xFF
        return if (type in FIND_MY_TYPES) type else null
    }

    // AirTag-likely heuristic: brak nazwy, Apple FindMy advertising typ 0x12.
    fun airTagLikely(name: String, companyIds: Set<Int>, manufacturerPayload: Map<Int, ByteArray>): Boolean {
        if (name.isNotBlank()) return false
        if (findMyType(companyIds, manufacturerPayload) != FIND_MY_NEARBY) return false
        val payload = manufacturerPayload[APPLE_COMPANY_ID] ?: return false
        // Bytes 1 and 2 are read only after the 27-byte length check, and byte 2 is tested only on
        // its 0x18 bits.
        return payload.size >= 27 &&
            (payload[1].toInt() and 0xFF) == 0x19 &&
            (payload[2].toInt() and 0x18) == 0x10
    }

    fun matchesTrackerName(name: String?): Boolean = matchesTrackerBrand(name) != null

    /** Token nazwy urządzenia pasujący do znanej marki trackera (null gdy nie pasuje). */
    fun matchesTrackerBrand(name: String?): String? {
        if (name.isNullOrBlank()) return null
        // The name is uppercased and split on each run of non-alphanumerics, so "tile-mate 2"
        // gives TILE, MATE and 2 and matches TILE. A brand must be a whole token, so "Pixie Tag"
        // does not match PIXIETAG.
        val tokens = name.uppercase().split(Regex("[^A-Z0-9]+"))
        return tokens.firstOrNull { it in trackerNames }
    }

    fun trackerManufacturer(companyIds: Set<Int>): String? =
        companyIds.sorted().firstNotNullOfOrNull { trackerCompanyIds[it] }

    // Krótki UUID usługi → sieć/marka lokalizatora. Dane usługi FEAA rozpoznawane
    // jako ramka sieci lokalizującej Google po rozmiarze i pierwszym bajcie.
    fun trackerService(services: List<String>, serviceData: Map<String, ByteArray> = emptyMap()): String? {
        // The length check runs before data[0] is read. Any FEAA entry that passes returns the
        // Google label before any UUID lookup.
        if (serviceData.any { (uuid, data) ->
                shortUuid(uuid) == "feaa" &&
                    data.size in setOf(21, 22, 33, 34) &&
                    (data[0].toInt() and 0xFF) in setOf(0x40, 0x41)
            }
        ) {
            return "Google Find Hub (ramka sieci lokalizującej)"
        }
        // Advertised UUIDs are checked before service-data keys, and the first one that shortens
        // to a known code wins.
        return (services + serviceData.keys)
            .firstNotNullOfOrNull { shortUuid(it)?.let(trackerServiceShorts::get) }
    }

    private fun shortUuid(uuid: String): String? {
        if (uuid.isBlank()) return null
        val u = uuid.lowercase().replace("-", "")
        // A full base UUID such as 0000FEAA-0000-1000-8000-00805F9B34FB reduces to "feaa".
        // Otherwise only a bare four-hex-digit string is kept, and anything else gives null.
        if (u.length >= 8 && u.startsWith("0000") && u.endsWith("00805f9b34fb")) return u.substring(4, 8)
        return u.takeIf { it.isHex() && it.length == 4 }
    }

    private fun String.isHex() = all { it in '0'..'9' || it in 'a'..'f' }

    /**
     * Names Apple and two makers that are absent from trackerCompanyIds, so a device can get a
     * Manufacturer verdict without counting as a tracker maker.
     */
    fun companyName(id: Int): String? = when (id) {
        APPLE_COMPANY_ID -> "Apple"
        1660 -> "Tile"
        2243 -> "Chipolo"
        1762 -> "Alango Technologies"
        538 -> "Blue Speck Labs"
        else -> null
    }

    private const val APPLE_COMPANY_ID = 0x004C
    /**
     * Because one is added to it, findMyType needs a payload of at least four bytes.
     */
    private const val FIND_MY_MIN_PAYLOAD = 3
    private const val FIND_MY_NEARBY = 0x12
    private const val FIND_MY_COMPATIBLE = 0x18
    private val FIND_MY_TYPES = setOf(FIND_MY_NEARBY, 0x07, FIND_MY_COMPATIBLE)

    private val trackerNames = listOf(
        "TILE",
        "AIRTAG",
        "CHIPOLO",
        "ITAG",
        "SMARTTAG",
        "TRACKER",
        "FINDMY",
        "SAMSUNGTAG",
        "SMARTTHINGS",
        "SMARTTAG",
        "SMARTTAG2",
        "CUBE",
        "MOTOTAG",
        "MOTO",
        "PIXIETAG",
        "ATUVOS",
        "EUFY",
        "EKSTER",
        "PECCIA",
        "ROLLO",
        "KEYFINDER",
        "LOCATOR",
        "AIRBEAN",
        "NEUTAG",
        "TORCUS",
        "FUNDOT",
        "SEALSTAG",
        "TOLLMOO",
        "TOLLMO",
        "BAANOOL",
        "NUTALE"
    )

    /**
     * Only these two ids count for trackerManufacturer, which picks the lowest matching id.
     */
    private val trackerCompanyIds = mapOf(
        1660 to "Tile",
        2243 to "Chipolo"
    )

    /**
     * Keys are lowercase four-hex-digit codes, the form that shortUuid returns.
     */
    private val trackerServiceShorts = mapOf(
        "fd44" to "sieć Find My (akcesoria certyfikowane)",
        "feed" to "Tile (usługa producenta)",
        "fe33" to "znaczniki/lokalizatory (Chipolo i pokrewne)",
        "fd5a" to "Samsung SmartTag"
    )
}
