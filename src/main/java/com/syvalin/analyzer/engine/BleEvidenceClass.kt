/*
 * Lists the evidence categories for BLE devices, each pairing a Polish display label with an
 * explanation, and every value names a metadata pattern rather than an identity.
 */
package com.syvalin.analyzer.engine

/**
 * Klasyfikacja BLE = CECHA/wzorzec metadanych, nigdy dowód tożsamości osoby,
 * intencji, właściciela ani faktu śledzenia. Etykieta = kategoria + wyjaśnienie.
 */
enum class BleEvidenceClass(val label: String, val explanation: String) {
    KNOWN("znane (zadeklarowane przez użytkownika)", "urządzenie oznaczone ręcznie przez użytkownika; nie podlega ocenie"),
    /**
     * Its explanation sets it apart from POSSIBLE_TRACKER by many consistent frames or a
     * locator-network pattern, not a single frame.
     */
    LIKELY_TRACKER("prawdopodobny lokalizator", "wiele zgodnych ramek/wzorzec sieci lokalizatorów; to nadal KATEGORIA, nie dowód śledzenia"),
    POSSIBLE_TRACKER("możliwy lokalizator", "pojedyncza ramka lub słaba wskazówka wzorca lokalizatora; wymaga potwierdzenia"),
    GENERIC_BLE("typowe urządzenie BLE", "rozpoznany nadawca/usługa, bez cech lokalizatora"),
    UNKNOWN_BLE("nierozpoznane radio BLE", "brak nazwy, brak znanego producenta i usług — samo istnienie nie jest zagrożeniem"),
}
