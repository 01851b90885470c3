/*
 * Loads the bundled identification assets. It first tries to install an OUI index into
 * AccessPointClassifier and ignores any failure there. It then reads the companies and services
 * tables into a BluetoothRegistry and pairs the registry with the license text.
 */
package com.syvalin.analyzer.ui

import android.content.Context
import com.syvalin.analyzer.engine.AccessPointClassifier
import com.syvalin.analyzer.engine.BluetoothRegistry

internal suspend fun loadRegistryResult(context: Context): Result<Pair<BluetoothRegistry, String>> {
    // Indeks OUI (oui_kamery.tsv) jest opcjonalny: błąd jego wczytania
    // nie przerywa ładowania rejestru Bluetooth.
    runCatching {
        val entries = context.assets.open("identification/oui_kamery.tsv")
            .bufferedReader(Charsets.UTF_8)
            .useLines { it.toList() }
        AccessPointClassifier.installOuiIndex(AccessPointClassifier.parseOuiIndex(entries))
    }
    // Any exception from opening, reading or parsing companies.tsv, services.tsv or
    // LICENSE-Nordic.txt becomes the returned failure; the OUI step above never affects this
    // result.
    return runCatching {
        val companies = context.assets.open("identification/companies.tsv")
            .bufferedReader(Charsets.UTF_8)
            .useLines { it.toList() }
        val services = context.assets.open("identification/services.tsv")
            .bufferedReader(Charsets.UTF_8)
            .useLines { it.toList() }
        val registry = BluetoothRegistry.parse(companies, services)
        val licenseText = context.assets.open("identification/LICENSE-Nordic.txt")
            .bufferedReader(Charsets.UTF_8)
            .use { it.readText() }
        registry to licenseText
    }
}
