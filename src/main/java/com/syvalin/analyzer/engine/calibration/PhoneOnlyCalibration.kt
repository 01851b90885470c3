/*
 * Builds an ordered calibration plan from two fixed step lists, keeping only the steps whose
 * channel the caller reports as available. The phone-only steps need no outside stimulus. The lab
 * steps need one, and `plan` adds them in every mode except PHONE_ONLY. `mayVerifyResponse` is a
 * separate check that is true only in LAB_LAPTOP mode for a step that requires an external
 * stimulus.
 */
package com.syvalin.analyzer.engine.calibration

object PhoneOnlyCalibration {
    /**
     * Step ids here match channel ids exactly, and this list order is the order steps appear in a
     * plan.
     */
    private val phoneOnly = listOf(
        CalibrationStep("audio", "Tło audio", "Odłóż telefon i zachowaj ciszę.", requiresExternalStimulus = false),
        CalibrationStep("magnet", "Pole magnetyczne", "Połóż telefon nieruchomo z dala od metalu.", requiresExternalStimulus = false),
        CalibrationStep("motion", "Ruch i drgania", "Nie dotykaj telefonu podczas pomiaru.", requiresExternalStimulus = false),
        CalibrationStep("light", "Tło światła", "Nie zasłaniaj i nie oświetlaj telefonu w trakcie próby.", requiresExternalStimulus = false),
        CalibrationStep("camera", "Tło kamery", "Zostaw obiektyw nieruchomo i nie zasłaniaj go.", requiresExternalStimulus = false),
        CalibrationStep("ble", "Stan BLE", "Włącz Bluetooth, jeśli chcesz profilować skanowanie.", requiresExternalStimulus = false),
        CalibrationStep("wifi", "Stan Wi-Fi", "Włącz Wi-Fi, jeśli chcesz profilować świeżość skanów.", requiresExternalStimulus = false),
        CalibrationStep("cell", "Stan sieci komórkowej", "Pozostaw telefon nieruchomo; wynik zależy od zasięgu.", requiresExternalStimulus = false),
        CalibrationStep("nfc", "Stan NFC", "NFC może pozostać niezweryfikowane bez własnego taga.", requiresExternalStimulus = false),
    )
    /**
     * Each lab step id is an existing channel id plus "-response", which is what `plan` strips to
     * test availability.
     */
    private val labOnly = listOf(
        CalibrationStep("audio-response", "Odpowiedź audio", "Podaj kontrolowany bodziec z laptopa.", requiresExternalStimulus = true),
        CalibrationStep("ble-response", "Odpowiedź BLE", "Nadaj własny beacon z laptopa.", requiresExternalStimulus = true),
        CalibrationStep("camera-response", "Odpowiedź optyczna", "Podaj kontrolowany punkt/źródło testowe.", requiresExternalStimulus = true),
    )

    /**
     * Example: channels {"audio", "ble"} in PHONE_ONLY mode give [audio, ble]; in any other mode
     * they give [audio, ble, audio-response, ble-response]. Ids in the set that match no step are
     * ignored, and an empty set yields an empty plan.
     */
    fun plan(availableChannels: Set<String>, mode: CalibrationMode): List<CalibrationStep> {
        val base = phoneOnly.filter { it.channelId in availableChannels }
        if (mode == CalibrationMode.PHONE_ONLY) return base
        // A lab step is offered only when its underlying channel (id without "-response") is available.
        val lab = labOnly.filter { it.channelId.removeSuffix("-response") in availableChannels }
        // Base steps always come before lab steps in the result.
        return base + lab
    }

    /**
     * `plan` offers lab steps in any non-PHONE_ONLY mode, but only LAB_LAPTOP passes this check.
     */
    fun mayVerifyResponse(mode: CalibrationMode, step: CalibrationStep): Boolean =
        mode == CalibrationMode.LAB_LAPTOP && step.requiresExternalStimulus
}
