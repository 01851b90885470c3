/*
 * BLE address kinds, each with a Polish display label saying how stable the address is.
 */
package com.syvalin.analyzer.engine

enum class BleAddressKind(val label: String) {
    PUBLIC("publiczny (stały)"),
    RANDOM("losowy/prywatny — może się zmieniać w czasie"),
    ANONYMOUS("anonimowy — nadawca ukrywa adres (typowa rotacja)"),
    UNKNOWN("nieustalony przez to API");
}
