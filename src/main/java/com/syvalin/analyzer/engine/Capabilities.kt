/*
 * Builds a device capability inventory by asking system services (SensorManager, PackageManager,
 * CameraManager, BluetoothManager, TelephonyManager, NfcAdapter) what the hardware declares. probe
 * returns one Capability row per modality, each marked OK, LIMITED or MISSING, with user-facing
 * detail text. Lookups that throw or return null are turned into MISSING rows or "unread" wording
 * rather than errors, so one failing service does not stop the inventory. A separate path
 * (missingEnvironmentSensors, labelFor, missingReason) works on the short sensor ids in
 * ENVIRONMENT_SENSOR_IDS. Every call queries the services again; nothing is cached, so calls can
 * come in any order.
 */
package com.syvalin.analyzer.engine

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorDirectChannel
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.nfc.NfcAdapter
import android.telephony.TelephonyManager

/**
 * Capability probe — inventory, not judgement.
 * For every modality: does it exist, does the dashboard measure it, and what does
 * this modality NOT see. Absence is stated plainly — never faked with an estimate.
 */
object Capabilities {

    /**
     * MISSING means the modality is absent or its service is unavailable. LIMITED is used for
     * declared modalities whose readings depend on conditions beyond the declaration (light, BLE,
     * WiFi, cellular, USB host). OK is given only to the magnetometer, accelerometer and barometer
     * when present.
     */
    enum class CapStatus { OK, LIMITED, MISSING }

    /**
     * One inventory row. id is a short key and measures is what the modality reports. blind says
     * what the modality cannot capture; in this file it is null only for the camera row when no
     * back camera is declared.
     */
    data class Capability(
        val id: String,
        val label: String,
        val measures: String,
        val status: CapStatus,
        val detail: String,
        val blind: String? = null,       // what this modality does not capture
    )

    /** Sensor type paired with the stable sensor id used by labelFor and missingReason. */
    data class EnvSensorId(val type: Int, val sensorId: String)

    enum class Substitute { NONE, MAGNETOMETER, PRESSURE }

    /**
     * missingEnvironmentSensors filters this list, keeping its order. The sensorId strings are the
     * keys expected by labelFor and missingReason; those two also handle "thermo", which is not in
     * this list.
     */
    val ENVIRONMENT_SENSOR_IDS: List<EnvSensorId> = listOf(
        EnvSensorId(Sensor.TYPE_MAGNETIC_FIELD, "mag"),
        EnvSensorId(Sensor.TYPE_ACCELEROMETER, "accel"),
        EnvSensorId(Sensor.TYPE_GYROSCOPE, "gyro"),
        EnvSensorId(Sensor.TYPE_LIGHT, "light"),
        EnvSensorId(Sensor.TYPE_PROXIMITY, "proximity"),
        EnvSensorId(Sensor.TYPE_PRESSURE, "baro"),
    )

    /**
     * Returns 13 rows in a fixed order: four SensorManager sensors first, then the other
     * modalities. Some rows come from CapabilityDescriptions.
     */
    fun probe(context: Context): List<Capability> {
        // The as? cast yields null when the service is absent. Through sensor(), every sensor row
        // then reports MISSING instead of throwing.
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val pm = context.packageManager

        return listOf(
            magnetometer(sm),
            accelerometer(sm),
            barometer(sm),
            lightSensor(sm),

            microphone(pm),
            camera(context),
            bluetooth(context, pm),
            wifi(pm),
            cellular(context, pm),
            nfc(context, pm),
            usbHost(pm),
            emfProbe(),
            CapabilityDescriptions.nljd(),
        )

    }

    /**
     * With no SensorManager, the whole list counts as missing. Otherwise only entries without a
     * default sensor are kept; for example, a device lacking proximity and pressure sensors
     * returns the proximity and baro entries, in that order.
     */
    fun missingEnvironmentSensors(context: Context): List<EnvSensorId> {
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            ?: return ENVIRONMENT_SENSOR_IDS
        return ENVIRONMENT_SENSOR_IDS.filter { sensor(sm, it.type) == null }
    }

    fun substituteFor(sensorId: String): Substitute = when (sensorId) {
        "thermo" -> Substitute.NONE
        "mag" -> Substitute.NONE
        "baro" -> Substitute.NONE
        else -> Substitute.NONE
    }

    /**
     * An unknown id is returned unchanged, so callers always get non-empty text for a non-empty
     * id.
     */
    fun labelFor(sensorId: String): String = when (sensorId) {
        "mag" -> "Magnetometr"
        "accel" -> "Akcelerometr"
        "gyro" -> "Żyroskop"
        "light" -> "Natężenie światła"
        "proximity" -> "Czujnik zbliżeniowy"
        "baro" -> "Barometr"
        "thermo" -> "Termometr otoczenia"
        else -> sensorId
    }

    /**
     * The when has no else branch, so adding a Substitute value will not compile until a label is
     * added here.
     */
    fun substituteLabel(s: Substitute): String = when (s) {
        Substitute.NONE -> "brak"
        Substitute.MAGNETOMETER -> "magnetometr (pole magnetyczne — inne zjawisko, ograniczona czułość)"
        Substitute.PRESSURE -> "barometr (wnioskowanie o zmianach ciśnienia)"
    }

    /**
     * Only baro, light, proximity and thermo get a specific explanation. Every other id, including
     * mag, accel and gyro, gets the generic sentence that refers to SensorManager.
     */
    fun missingReason(sensorId: String): String = when (sensorId) {
        "baro" -> "Ten egzemplarz nie deklaruje barometru. Bez niego nie ma pomiaru zmian ciśnienia."
        "light" -> "Ten egzemplarz nie deklaruje czujnika światła. Jasność obrazu z aparatu to inny tor."
        "proximity" -> "Ten egzemplarz nie deklaruje czujnika zbliżenia."
        "thermo" -> "Ten egzemplarz nie deklaruje czujnika temperatury otoczenia. Telefon mierzy temperaturę ogniwa i procesora, nie powietrza — to inna wielkość fizyczna."
        else -> "Ten egzemplarz nie deklaruje tego czujnika w SensorManager."
    }

    /**
     * Rows with status OK are counted by neither helper; for example, statuses OK, LIMITED,
     * MISSING, MISSING give missingCount 2 and limitedCount 1.
     */
    fun missingCount(caps: List<Capability>) = caps.count { it.status == CapStatus.MISSING }
    fun limitedCount(caps: List<Capability>) = caps.count { it.status == CapStatus.LIMITED }

    /**
     * A null manager short-circuits through ?. to null. Any exception from getDefaultSensor is
     * also mapped to null, so a failed lookup looks the same as an absent sensor.
     */
    private fun sensor(sm: SensorManager?, type: Int): Sensor? = runCatching { sm?.getDefaultSensor(type) }.getOrNull()

    /**
     * Joins the sensor name, a declared-rate phrase built from minDelay and whether reporting is
     * on-change, and resolution and maximum range with the unit. It closes with a note that these
     * are system declarations, not measured results.
     */
    private fun sensorDetail(s: Sensor, unit: String) =
        "${s.name} · ${CapabilityDescriptions.declaredRate(s.minDelay, s.reportingMode == Sensor.REPORTING_MODE_ON_CHANGE)} · rozdzielczość ${CapabilityDescriptions.fmt(s.resolution.toDouble())} $unit · zakres ${CapabilityDescriptions.fmt(s.maximumRange.toDouble())} $unit. Deklaracja systemu, nie wynik testu pomiarowego."

    /**
     * Appends two declarations to a detail string: whether a default sensor of the uncalibrated
     * type exists, and whether the sensor supports a memory-file direct channel. If the
     * direct-channel query throws, the text says "nieodczytany" instead of yes or no.
     */
    private fun variants(sm: SensorManager?, s: Sensor, uncalibratedType: Int): String {
        val unc = if (sensor(sm, uncalibratedType) != null) "deklarowany" else "brak deklaracji"
        val direct = when (runCatching { s.isDirectChannelTypeSupported(SensorDirectChannel.TYPE_MEMORY_FILE) }.getOrNull()) {
            true -> "deklarowany"; false -> "brak deklaracji"; null -> "nieodczytany"
        }
        return " Wariant nieskalibrowany: $unc; kanał bezpośredni: $direct."
    }

    /**
     * The magnetometer row is OK whenever a default sensor exists. Its detail includes the
     * uncalibrated and direct-channel variants.
     */
    private fun magnetometer(sm: SensorManager?): Capability {
        val s = sensor(sm, Sensor.TYPE_MAGNETIC_FIELD) ?: return Capability(
            "mag", "Magnetometr", "pole magnetyczne w µT", CapStatus.MISSING,
            "Brak dostępnego czujnika pola w SensorManager.",
            "Brak tego toru pomiarowego.")
        return Capability(
            "mag", "Magnetometr", "wektor pola magnetycznego w µT", CapStatus.OK,
            sensorDetail(s, "µT") + variants(sm, s, Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED),
            "Rzeczywista częstotliwość i jakość wynikają z próbek.")
    }

    /**
     * Same pattern as the magnetometer, but the row id is "acc", not the "accel" used in
     * ENVIRONMENT_SENSOR_IDS.
     */
    private fun accelerometer(sm: SensorManager?): Capability {
        val s = sensor(sm, Sensor.TYPE_ACCELEROMETER) ?: return Capability(
            "acc", "Akcelerometr", "przyspieszenie i ruch", CapStatus.MISSING,
            "Akcelerometr niedostępny w tym telefonie.", "Tor ruchu poza zakresem tego modelu — mierzone są pozostałe dostępne sensory.")
        return Capability(
            "acc", "Akcelerometr", "przyspieszenie i ruch", CapStatus.OK, sensorDetail(s, "m/s²") + variants(sm, s, Sensor.TYPE_ACCELEROMETER_UNCALIBRATED),
            "Częstotliwość, przerwy i filtracja wynikają z próbek i kontaktu telefonu z powierzchnią.")
    }

    /**
     * The barometer detail has no variants suffix; only the base declaration is reported.
     */
    private fun barometer(sm: SensorManager?): Capability {
        val s = sensor(sm, Sensor.TYPE_PRESSURE) ?: return Capability(
            "baro", "Barometr", "ciśnienie w hPa", CapStatus.MISSING,
            "Brak dostępnego barometru.", "Brak tego toru pomiaru zmian ciśnienia.")
        return Capability(
            "baro", "Barometr", "ciśnienie w hPa", CapStatus.OK, sensorDetail(s, "hPa"),
            "Na zmianę ciśnienia wpływają m.in. wysokość i wentylacja.")
    }

    /**
     * A present light sensor is still LIMITED, not OK.
     */
    private fun lightSensor(sm: SensorManager?): Capability {
        val s = sensor(sm, Sensor.TYPE_LIGHT) ?: return Capability(
            "light", "Czujnik światła", "natężenie oświetlenia w lx", CapStatus.MISSING,
            "Brak dostępnego czujnika światła.", "Kamera analizuje inny tor pomiarowy.")
        return Capability(
            "light", "Czujnik światła", "natężenie oświetlenia w lx", CapStatus.LIMITED, sensorDetail(s, "lx"),
            "Przy raportowaniu na zmianę zwykle obserwujemy zmiany oświetlenia.")
    }

    private fun microphone(pm: PackageManager): Capability {
        // Keep the sample rates for which a mono 16-bit buffer size is reported.
        val rates = listOf(48000, 192000).filter { rate ->
            runCatching {
                // getMinBufferSize returns a negative error code for an unsupported configuration,
                // so a positive size marks the rate as usable. A device accepting only 48 kHz
                // gives [48000]; an exception counts as unsupported.
                AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0
            }.getOrDefault(false)
        }
        return CapabilityDescriptions.microphone(pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE), rates)
    }

    /**
     * There are four outcomes: no camera service gives MISSING; an unreadable id list gives a
     * described row with a warning; unreadable characteristics for some cameras leave a missing
     * back camera unconfirmed; and only when all cameras were read and none faces back is the row
     * MISSING.
     */
    private fun camera(context: Context): Capability {
        val cm = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: return Capability(
            "ir", "Kamera · punkty świetlne", "jasność obrazu", CapStatus.MISSING,
            "Usługa kamery niedostępna.", "Brak dostępnego toru obrazu; nie wykonano testu odpowiedzi optycznej.")
        val ids = runCatching { cm.cameraIdList }.getOrNull() ?: return CapabilityDescriptions.camera(
            "Nie udało się odczytać listy kamer; dostęp niepotwierdzony.")
        // Cameras whose characteristics throw are dropped here. The size comparison below uses
        // this to tell "not found" apart from "not checked".
        val chars = ids.mapNotNull { runCatching { cm.getCameraCharacteristics(it) }.getOrNull() }
        val back = chars.firstOrNull { it.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK }
            ?: return if (chars.size < ids.size) CapabilityDescriptions.camera("Charakterystyka części kamer niedostępna; tylny aparat niepotwierdzony.") else Capability("ir", "Kamera · punkty świetlne", "jasność obrazu", CapStatus.MISSING, "Brak deklarowanego tylnego aparatu używanego przez ten skan.", null)
        val caps = back.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
        // A null capability array counts as no MANUAL_SENSOR.
        val manual = caps?.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) == true
        val iso = back.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
        val exposure = back.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)
        val detail = buildString {
            append("Tylny aparat deklarowany; MANUAL_SENSOR: ${if (manual) "tak" else "nie"}.")
            if (iso != null) append(" Deklarowany zakres ISO ${iso.lower}–${iso.upper}.")
            // The exposure range is in nanoseconds, so dividing by 1_000_000 gives milliseconds;
            // for example, an upper bound of 1_000_000_000 ns is shown as 1000 ms.
            if (exposure != null) append(" Deklarowana maks. ekspozycja ${CapabilityDescriptions.fmt(exposure.upper.toDouble() / 1_000_000)} ms.")
        }
        return CapabilityDescriptions.camera(detail)
    }

    private fun bluetooth(context: Context, pm: PackageManager): Capability {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        // Both the BLE feature flag and a non-null adapter are required. Either one missing gives
        // MISSING.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || adapter == null) return Capability(
            "ble", "Bluetooth LE", "odebrane rozgłoszenia BLE", CapStatus.MISSING,
            "Brak dostępnego adaptera BLE.", "Brak tego toru obserwacji rozgłoszeń.")
        fun yesNo(b: Boolean?) = when (b) { true -> "tak"; false -> "nie"; null -> "nieodczytane" }
        // Each adapter query is wrapped on its own, so one that throws shows "nieodczytane" while
        // the others are still reported. The row stays LIMITED either way.
        val enabled = runCatching { adapter.isEnabled }.getOrNull()
        val extended = runCatching { adapter.isLeExtendedAdvertisingSupported }.getOrNull()
        val coded = runCatching { adapter.isLeCodedPhySupported }.getOrNull()
        return Capability(
            "ble", "Bluetooth LE", "odebrane rozgłoszenia BLE", CapStatus.LIMITED,
            "Włączony: ${yesNo(enabled)} · deklaracja extended: ${yesNo(extended)} · Coded PHY: ${yesNo(coded)}. Deklaracja systemu, nie wynik testu pomiarowego.",
            "Zakres odbioru zależy od zezwoleń, ustawień skanu, nadajnika i zakłóceń. RSSI nie jest odległością.")
    }

    private fun wifi(pm: PackageManager): Capability {
        // WiFi presence is judged only by the system feature flag; no scan or service call is
        // made.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_WIFI)) return Capability("wifi", "WiFi", "widoczne punkty dostępowe",
            CapStatus.MISSING, "System nie deklaruje WiFi.", "Brak toru listy punktów dostępowych WiFi.")
        return Capability("wifi", "WiFi", "listy punktów dostępowych i RSSI", CapStatus.LIMITED,
            "WiFi deklarowane. Android 9+ domyślnie ogranicza aktywne skany aplikacji na pierwszym planie do 4/2 min.",
            "Uprawnienia, lokalizacja, pamięć podręczna i limity systemowe wpływają na świeżość; nie ma gwarantowanego czasu odświeżenia.")
    }

    private fun cellular(context: Context, pm: PackageManager): Capability {
        if (!pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) return Capability("cell", "Sieć komórkowa", "informacje komórkowe udostępnione przez system",
            CapStatus.MISSING, "System nie deklaruje telefonii.", "Brak tego toru informacji o sieci komórkowej.")
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // A null TelephonyManager counts as SIM not ready (false). Only an exception from simState
        // gives null, which shows as "stan nieodczytany".
        val ready = runCatching { tm != null && tm.simState == TelephonyManager.SIM_STATE_READY }.getOrNull()
        val readyLabel = when (ready) { true -> "tak"; false -> "nie"; null -> "stan nieodczytany" }
        return Capability("cell", "Sieć komórkowa", "informacje komórkowe udostępnione przez system", CapStatus.LIMITED,
            "Telefonia deklarowana · SIM gotowa: $readyLabel.",
            "Dostęp do danych zależy od SIM, uprawnień i systemu — odczyt komórkowy pojawia się po spełnieniu tych warunków.")
    }

    private fun nfc(context: Context, pm: PackageManager): Capability {
        // The value is null both when there is no default adapter and when the call throws. The
        // text built from it cannot tell those two cases apart.
        val enabled = runCatching { NfcAdapter.getDefaultAdapter(context)?.isEnabled }.getOrNull()
        return CapabilityDescriptions.nfc(pm.hasSystemFeature(PackageManager.FEATURE_NFC), enabled)
    }

    private fun usbHost(pm: PackageManager): Capability {
        // Only the USB host feature flag decides between LIMITED and MISSING; no attached device
        // is checked.
        val host = pm.hasSystemFeature(PackageManager.FEATURE_USB_HOST)
        return Capability("usb", "USB host", "deklaracja hosta i identyfikacja akcesoriów", if (host) CapStatus.LIMITED else CapStatus.MISSING,
            if (host) "Tryb host zadeklarowany; inwentarz nie sprawdza tutaj połączenia odbiornika." else "System nie deklaruje trybu USB host.",
            "Ta wersja nie realizuje pomiaru widma SDR.")
    }

    /**
     * A fixed MISSING row that queries nothing on the device. Its blind text separates
     * magnetometer and RSSI readings from electric-field measurement.
     */
    private fun emfProbe(): Capability = Capability(
        "emfprobe", "Sonda EMF (zewnętrzna)", "planowany tor pola elektrycznego i pomiaru RF z sondy",
        CapStatus.MISSING, "Brak zaimplementowanego odbioru pomiarów z sondy EMF w tej wersji.",
        "Magnetometr mierzy inne zjawisko niż pole elektryczne w V/m. RSSI WiFi/BLE opisuje odebrany sygnał protokołu.")

}
