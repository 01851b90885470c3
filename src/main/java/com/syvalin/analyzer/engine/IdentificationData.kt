/*
 * Reads the bundled identification tables from the app assets once and installs the parsed indexes
 * into DeviceIdentity and AccessPointClassifier.
 */
package com.syvalin.analyzer.engine

import android.content.Context

/**
 * Jednorazowe załadowanie 3 bundlowanych rejestrów identyfikacyjnych do
 * indeksów [DeviceIdentity] i [AccessPointClassifier].
 */
object IdentificationData {
    @Volatile
    private var loaded = false

    @Synchronized
    fun load(context: Context) {
        // The method is synchronized and the flag volatile, so later calls return at once. If
        // parsing throws, the flag stays false and the next call retries the load.
        if (loaded) return
        val bt = BluetoothRegistry.parse(
            loadLines(context, "companies.tsv"),
            loadLines(context, "services.tsv"),
        )
        val oui = OuiRegistry.parse(loadLines(context, "oui_all.tsv"))
        val camOui = AccessPointClassifier.parseOuiIndex(loadLines(context, "oui_kamery.tsv"))
        DeviceIdentity.installRegistries(bt, oui)
        AccessPointClassifier.installOuiIndex(camOui)
        loaded = true
    }

    /**
     * The reader is closed by use even if reading fails.
     */
    private fun loadLines(context: Context, fileName: String): List<String> =
        context.assets.open("identification/$fileName").bufferedReader().use { it.readLines() }
}
