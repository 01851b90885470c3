package com.syvalin.analyzer.engine

import android.content.Context
import android.content.SharedPreferences

/**
 * Per-class detection sensitivity — one user gain per sensor class,
 * multiplied by the base gain of the active named profile (max / balanced /
 * battery). [threshold] turns a *nominal* threshold into the
 * sensitivity-adjusted effective threshold to compare against.
 */
object Sensitivity {

    private const val PREFS = "analyzer_sensitivity"
    private const val KEY_PROFILE = "profile"
    /**
     * Each class slider is stored under this prefix plus the sensor id, e.g. "gain_acoustic".
     */
    private const val KEY_GAIN_PREFIX = "gain_"

    /** Clamp for gains. */
    const val MIN_GAIN = 0.25
    /**
     * This bounds both the slider and the combined gain. Under MAX (1.6) any slider above 2.5
     * already reaches 4.0. threshold() therefore divides a nominal value by at most 4 (nominal 10
     * becomes 2.5) and at least 0.25 (nominal 10 becomes 40).
     */
    const val MAX_GAIN = 4.0

    /**
     * Named operating mode. [baseGain] scales ALL classes at once,
     * [maxHardware] asks for the highest hardware settings.
     */
    enum class Profile(
        val label: String,
        val description: String,
        val baseGain: Double,
        val maxHardware: Boolean,
    ) {
        /**
         * At slider 1.0, gain 1.6 lowers thresholds: nominal 8 becomes 5.
         */
        MAX(
            label = "Maksymalna",
            description = "Wszystkie czujniki na najwyższym możliwym próbkowaniu, " +
                "mikrofon bez obróbki, BLE w trybie niskiego opóźnienia, kamera " +
                "z długą ekspozycją. Grzeje i zjada baterię — do skanu w ręku, " +
                "nie do pracy w tle.",
            baseGain = 1.6,
            maxHardware = true,
        ),
        BALANCED(
            label = "Zrównoważona",
            description = "Pełna czułość sprzętowa tam, gdzie jest tania; progi " +
                "nominalne. Sensowny kompromis do dłuższego skanu.",
            baseGain = 1.0,
            maxHardware = true,
        ),
        /**
         * At slider 1.0, gain 0.7 raises thresholds: nominal 7 becomes 10.
         */
        BATTERY(
            label = "Oszczędna",
            description = "Niższe próbkowanie i wyższe progi. Do czuwania w tle " +
                "— wyłapie tylko sygnały wyraźne, słabe przepuści.",
            baseGain = 0.7,
            maxHardware = false,
        ),
    }

    fun profile(context: Context): Profile {
        val name = prefs(context).getString(KEY_PROFILE, null)
            ?: // No stored profile: default to MAX.
            return Profile.MAX
        // A stored name that matches no constant falls back to MAX instead of throwing.
        return runCatching { Profile.valueOf(name) }.getOrDefault(Profile.MAX)
    }

    fun setProfile(context: Context, profile: Profile) {
        // apply() persists asynchronously, but a following profile() call already sees the new
        // value.
        prefs(context).edit().putString(KEY_PROFILE, profile.name).apply()
    }

    /** User-set per-class multiplier, independent of the active profile. */
    fun userGain(context: Context, sensorId: String): Double =
        prefs(context).getFloat(KEY_GAIN_PREFIX + sensorId, 1f).toDouble()

    fun setUserGain(context: Context, sensorId: String, gain: Double) {
        // The slider is clamped when stored, and the product with baseGain is clamped again in
        // gain(). A stored value therefore always lies within MIN_GAIN..MAX_GAIN.
        prefs(context).edit()
            .putFloat(KEY_GAIN_PREFIX + sensorId, gain.coerceIn(MIN_GAIN, MAX_GAIN).toFloat())
            .apply()
    }

    /** Effective gain = profile base × user slider, clamped. */
    fun gain(context: Context, sensorId: String): Double =
        (profile(context).baseGain * userGain(context, sensorId))
            .coerceIn(MIN_GAIN, MAX_GAIN)

    /** Sensitivity-adjusted dimensional threshold. */
    fun threshold(context: Context, sensorId: String, nominal: Double): Double =
        nominal / gain(context, sensorId)

    /** See [Profile.maxHardware]. */
    fun maxHardware(context: Context): Boolean = profile(context).maxHardware

    /** Reset sliders AND profile to defaults. */
    fun reset(context: Context) {
        // This clears the whole preferences file, profile key included. Afterwards profile()
        // returns MAX and every userGain returns 1.0.
        prefs(context).edit().clear().apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Tunable class ids with their PL labels. */
    val TUNABLE: List<Pair<String, String>> = listOf(
        "acoustic" to "Mikrofon — ultradźwięki",
        "acscan" to "Pole 50 Hz (sieć)",
        "mag" to "Magnetometr — pole B",
        "magnet" to "Magnes / kotwica trackera",
        "vibspec" to "Widmo drgań",
        "ir" to "Kamera IR",
        "light" to "Światło / migotanie",
        "ble" to "Bluetooth LE",
        "wifi" to "WiFi",
        "tripwire" to "Tripwire (ruch)",
        "baro" to "Ciśnienie",
    )
}
