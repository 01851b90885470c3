/*
 * Fixed catalogue of diagnostic codes, each pairing a report code string with a Polish title and a
 * suggested user action. Every `code` value is distinct. The letter after "PKW-" separates the
 * self-test (T), informational (I) and error (E) entries. The error numbers follow the subsystems
 * in the entry names: 0xx for general sampling, permission and registration; 1xx for audio; 2xx
 * for radio scans; 3xx for camera; 4xx for calibration and storage; 5xx for a source module; 6xx
 * for account; 9xx for crashes.
 */
package com.syvalin.analyzer.engine.diagnostics

enum class DiagnosticCode(val code: String, val title: String, val action: String) {
    /**
     * Exists only to exercise reporting, and its title marks it as not a measurement error.
     */
    SELF_TEST("PKW-T001", "Test zapisu diagnostyki — nie błąd pomiaru", "Ten wpis służy wyłącznie sprawdzeniu raportowania."),
    UNAVAILABLE("PKW-I001", "Tor bez pomiaru", "Sprawdź dostępność sprzętu, stan radia i uprawnienia."),
    SAMPLING("PKW-E001", "Odmowa szybkiego próbkowania", "Ponów pomiar; system może ograniczać szybkość czujnika."),
    PERMISSION("PKW-E002", "Brak uprawnienia", "Zezwól na wymagany dostęp w ustawieniach aplikacji."),
    REGISTRATION("PKW-E003", "Nie uruchomiono czujnika", "Ponów skan; jeśli błąd wraca, skopiuj raport."),
    AUDIO_OPEN("PKW-E101", "Nie otwarto mikrofonu", "Zakończ inne nagrywanie i sprawdź przełącznik mikrofonu."),
    AUDIO_READ("PKW-E102", "Błąd odczytu mikrofonu", "Ponów pomiar i przekaż raport diagnostyczny."),
    BLE_SCAN("PKW-E201", "Błąd skanowania Bluetooth LE", "Sprawdź Bluetooth i zgodę na urządzenia w pobliżu; ponów później."),
    WIFI_SCAN("PKW-E202", "Skan Wi-Fi bez nowych danych", "Włącz lokalizację i Wi-Fi; odczekaj na limit skanów Androida."),
    CAMERA("PKW-E301", "Błąd kamery", "Zamknij inne aplikacje aparatu i sprawdź zgodę na kamerę."),
    CALIBRATION("PKW-E401", "Nie zakończono kalibracji", "Połóż telefon nieruchomo, zachowaj ciszę i ponów kalibrację."),
    STORAGE("PKW-E402", "Nie zapisano danych", "Sprawdź wolne miejsce. Nie kasuj danych aplikacji przed skopiowaniem raportu."),
    SOURCE("PKW-E501", "Błąd modułu pomiarowego", "Pozostałe kanały mogą działać. Skopiuj raport dla autora aplikacji."),
    ACCOUNT("PKW-E601", "Błąd połączenia z kontem", "Sprawdź połączenie; nie dołączaj hasła do zgłoszenia."),
    CRASH("PKW-E900", "Awaria poprzedniego uruchomienia", "Skopiuj raport przed ponownym testem; podaj ostatnio naciśnięty przycisk."),
    /**
     * Unlike CRASH, this entry carries system-recorded exit information and not a full stack.
     */
    PROCESS_EXIT("PKW-E901", "System odnotował awarię lub ANR", "Skopiuj raport. To informacja systemowa, nie pełny stos awarii."),
}
