package com.syvalin.analyzer.engine

/** Device identity, aliases, and safe text rendering. */
object DeviceIdentity {
    private data class Registries(val bluetooth: BluetoothRegistry, val oui: OuiRegistry)

    /**
     * Volatile so registries installed on one thread are seen by readers on other threads. Until
     * then, lookups fall back.
     */
    @Volatile
    private var registries: Registries? = null

    fun installRegistries(bluetooth: BluetoothRegistry, oui: OuiRegistry) {
        // One write replaces both registries together.
        registries = Registries(bluetooth, oui)
    }

    fun wifiManufacturer(address: String): String? = registries?.oui?.organization(address)

    fun manufacturerLabel(o: DeviceObservation): String = when {
        o.transport == RadioTransport.WIFI -> "Przydział adresu IEEE"
        o.companies.isNotEmpty() -> "Firma deklarowana w BLE"
        else -> "Producent po adresie MAC"
    }

    /** Declared manufacturer, else the OUI owner for Wi-Fi, else the advertised BLE companies. */
    fun manufacturerText(observation: DeviceObservation): String? = observation.manufacturer
        ?: if (observation.transport == RadioTransport.WIFI) wifiManufacturer(observation.address)
        else observation.companies.takeIf { it.isNotEmpty() }?.let(::companyText)

    /** List alias: name, then recognized manufacturer, then address suffix, then a numbered fallback. */
    fun listAlias(obs: DeviceObservation, serial: Int): String = obs.name.trim().ifEmpty {
        // Placeholder "nie rozpoznano" texts are skipped. takeLast(8) of "AA:BB:CC:DD:EE:FF" keeps
        // "DD:EE:FF".
        manufacturerText(obs)?.takeUnless { it.isBlank() || it.startsWith("nie rozpoznano") }
            ?: obs.address.trim().takeLast(8).ifEmpty { "Sieć $serial" }
    }

    /** Report and card alias; without identifiers falls back to manufacturer or transport label with position. */
    fun visibleAlias(device: ObservedDevice, identifiers: Boolean, position: Int): String =
        require(position > 0).let {
        // Throws IllegalArgumentException for position 0 or below, even when identifiers are
        // shown.
        if (identifiers) device.alias
        else manufacturerText(device.observation)?.takeUnless { it.isBlank() || it.startsWith("nie rozpoznano") }
            ?.let { "$it · ${device.observation.transport.label}" } ?: "${device.observation.transport.label} $position"
    }

    /** Removes control and format characters (including bidirectional controls) from untrusted text. */
    fun safeText(value: String, limit: Int = 120): String = buildString {
        value.forEach { ch ->
            if (!ch.isISOControl() && Character.getType(ch) != Character.FORMAT.toInt()) append(ch)
        }
    }.take(limit)

    fun validAddress(value: String): Boolean =
        value.matches(Regex("(?i)[0-9a-f]{2}(:[0-9a-f]{2}){5}")) &&
            value.uppercase() !in setOf("02:00:00:00:00:00", "00:00:00:00:00:00", "FF:FF:FF:FF:FF:FF")

    /**
     * Bit 0x02 of the first octet marks a locally administered address: "02:…" is local and "00:…"
     * is universal. validAddress runs first, so the hex parse cannot fail.
     */
    fun wifiAddressType(value: String): String = when {
        !validAddress(value) -> "nieudostępniony"
        (value.take(2).toInt(16) and 0x02) != 0 -> "lokalnie administrowany — bez rozpoznania firmy po MAC"
        else -> "uniwersalny — producent z prefiksu jeszcze nieustalony"
    }

    /**
     * Ids are sorted so the text is stable. An id missing from both lookups renders as four hex
     * digits, so 76 gives "nieznany wpis 0x004C".
     */
    fun companyText(ids: Set<Int>): String = ids.sorted().joinToString {
        registries?.bluetooth?.company(it) ?: BleClassifier.companyName(it) ?: "nieznany wpis 0x${it.toString(16).uppercase().padStart(4, '0')}"
    }
}
