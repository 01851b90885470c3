/*
 * Lists the three radio transports, each with a Polish display label.
 */
package com.syvalin.analyzer.engine

enum class RadioTransport(val label: String) {
    WIFI("Wi-Fi · punkt dostępowy"),
    BLE("Bluetooth LE"),
    CLASSIC("Bluetooth klasyczny"),
}
