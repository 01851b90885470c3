/*
 * Maps hardware-address prefixes to organization names. parse turns tab-separated prefix/name
 * lines into an immutable map, and organization looks an address up by its longest matching
 * prefix.
 */
package com.syvalin.analyzer.engine

import java.util.Locale

class OuiRegistry private constructor(private val entries: Map<String, String>) {
    val size: Int get() = entries.size

    fun organization(address: String): String? {
        if (!DeviceIdentity.validAddress(address)) return null
        // Group addresses (lowest bit of the first octet set) and locally administered addresses
        // always yield null.
        if (AccessPointClassifier.isLocallyAdministered(address) || (address.take(2).toInt(16) and 1) != 0) return null
        val hex = address.replace(":", "").uppercase(Locale.ROOT)
        // The longest prefix wins: 00:1B:C5:0A:12:34 becomes 001BC50A1234, and the keys 001BC50A1,
        // 001BC50 and then 001BC5 are tried in that order.
        return listOf(9, 7, 6).firstNotNullOfOrNull { entries[hex.take(it)] }
    }

    companion object {
        fun parse(lines: List<String>): OuiRegistry {
            require(lines.size <= 100_000)
            val result = LinkedHashMap<String, String>()
            for (line in lines.filter(String::isNotBlank)) {
                val parts = line.split('\t')
                require(parts.size == 2)
                val key = parts[0].uppercase(Locale.ROOT)
                require(key.length in setOf(6, 7, 9) && key.all { it in "0123456789ABCDEF" })
                val name = parts[1]
                require(name.isNotBlank() && name.length <= 240 && DeviceIdentity.safeText(name, 240) == name)
                // A prefix that repeats, compared after uppercasing, fails instead of overwriting
                // the earlier name.
                require(result.put(key, name) == null)
            }
            return OuiRegistry(result.toMap())
        }
    }
}
