package com.syvalin.analyzer.engine

import android.Manifest
import android.hardware.Sensor
import android.os.Build

/**
 * Decides the state of each startup check:
 *
 * - SAMPLE means at least one valid value was received.
 * - NO_SAMPLE means registration succeeded, but no event arrived during the test.
 * - EXTERNAL means the sensor is vendor-only and gives no value through the
 *   regular Sensor API.
 *
 * No check is reported as sampled without an actual event.
 */
object StartupCheckPolicy {
    enum class State(val label: String) {
        CHECKING("Sprawdzanie"),
        SAMPLE("Odczyt potwierdzony"),
        AVAILABLE("Dostępny"),
        WAITING("Odczyt niepotwierdzony · wykonaj test"),
        EXTERNAL("Dostępny w aplikacji producenta · bez odczytu w Analyzerze"),
        NO_PERMISSION("Wymaga uprawnienia"),
        DISABLED("Wyłączony w systemie"),
        MISSING("Brak w tym telefonie"),
        ERROR("Nie udało się uruchomić"),
        NO_SAMPLE("Zarejestrowany · bez próbki w krótkim teście"),
    }

    /**
     * Rejects an empty array and any NaN or infinite component.
     */
    fun validSample(values: FloatArray): Boolean =
        values.isNotEmpty() && values.all { it.isFinite() }

    /**
     * True when every check outside the waiting/permission/external/missing/disabled
     * states has at least one sample. An empty list is never considered sampled.
     */
    fun allSampled(rows: List<StartupCheck>): Boolean {
        // These states do not block, but CHECKING, AVAILABLE, ERROR and NO_SAMPLE rows must each
        // have a sample.
        if (rows.isEmpty()) return false
        val nonBlockingStates = setOf(State.WAITING, State.NO_PERMISSION, State.EXTERNAL, State.MISSING, State.DISABLED)
        return rows.filterNot { it.state in nonBlockingStates }.all { it.samples > 0 }
    }

    fun sensorState(
        granted: Boolean,
        registered: Boolean,
        samples: Int,
        eventDriven: Boolean,
        invalidSamples: Int = 0,
        vendorOnly: Boolean = false,
    ): State = when {
        // Order matters: a missing grant outranks everything, and one valid sample outranks
        // invalid samples, vendor-only and failed registration.
        !granted -> State.NO_PERMISSION
        samples > 0 -> State.SAMPLE
        // Events arrived but none passed validSample, so this is an error rather than a silent
        // sensor.
        invalidSamples > 0 -> State.ERROR
        // A vendor-only sensor reads EXTERNAL even when registration failed.
        vendorOnly -> State.EXTERNAL
        !registered -> State.ERROR
        // Event-driven sensors stay silent until the user acts, so they wait for a test rather
        // than read NO_SAMPLE.
        eventDriven -> State.WAITING
        else -> State.NO_SAMPLE
    }

    /**
     * Checked in this order, so missing hardware is reported even when the grant is also missing.
     */
    fun accessState(hardware: Boolean, granted: Boolean, enabled: Boolean): State = when {
        !hardware -> State.MISSING
        !granted -> State.NO_PERMISSION
        !enabled -> State.DISABLED
        else -> State.AVAILABLE
    }

    /**
     * Motion sensor types left out of the motion group: significant motion,
     * step detector, step counter, tilt detector (22), wake gesture (23) and
     * device orientation (27).
     */
    val excludedMotionSensorTypes: Set<Int> = setOf(
        Sensor.TYPE_SIGNIFICANT_MOTION,
        Sensor.TYPE_STEP_DETECTOR,
        Sensor.TYPE_STEP_COUNTER,
        22,
        23,
        27,
    )

    /** Runtime permission that must be held for a sensor to deliver events. */
    fun sensorPermission(type: Int, sdk: Int): String? = when {
        // Step sensors need ACTIVITY_RECOGNITION only from Android 10 (Q); below that the result
        // is null.
        type in setOf(Sensor.TYPE_STEP_DETECTOR, Sensor.TYPE_STEP_COUNTER) &&
            sdk >= Build.VERSION_CODES.Q -> Manifest.permission.ACTIVITY_RECOGNITION
        type in setOf(Sensor.TYPE_HEART_RATE, Sensor.TYPE_HEART_BEAT) ->
            Manifest.permission.BODY_SENSORS
        else -> null
    }

    fun actionFor(type: Int): String = when (type) {
        Sensor.TYPE_LIGHT -> "Zasłoń i odsłoń czujnik światła przy górnej krawędzi ekranu."
        Sensor.TYPE_PROXIMITY -> "Zbliż dłoń do górnej krawędzi ekranu i ją odsuń."
        // Device orientation (27) and tilt detector (22).
        27, 22 -> "Obróć telefon do pionu, do poziomu i z powrotem."
        // Wake gesture.
        23 -> "Włącz gest wybudzenia w ustawieniach telefonu. Zgaś ekran, wykonaj skonfigurowany gest (np. uniesienie lub dwukrotne dotknięcie), potem odblokuj ekran. Test pozostaje aktywny."
        Sensor.TYPE_SIGNIFICANT_MOTION, Sensor.TYPE_STEP_DETECTOR, Sensor.TYPE_STEP_COUNTER ->
            "Zrób kilkanaście kroków z telefonem w dłoni, także w miejscu."
        else -> "Porusz i obróć telefon. Jeśli odczyt nie pojawi się, test pozostanie niepotwierdzony."
    }

    /**
     * Keeps the previous sample of the same check for up to five minutes when the
     * current run is waiting or has no sample, instead of downgrading it. The
     * detail states how old the retained sample is.
     */
    fun retainSamples(
        previous: List<StartupCheck>,
        current: List<StartupCheck>,
        nowMs: Long,
    ): List<StartupCheck> {
        // With duplicate ids in previous, the last one wins.
        val old = previous.associateBy { it.id }
        return current.map { check ->
            val prior = old[check.id]
            val priorAge = prior?.lastSampleAtMs?.let { nowMs - it }
            // Only WAITING or NO_SAMPLE rows with no sample this run fall back to a prior sample.
            val retainable = check.samples == 0 &&
                check.state in setOf(State.WAITING, State.NO_SAMPLE) &&
                prior != null &&
                prior.samples > 0 &&
                priorAge != null &&
                priorAge in 0L..300_000L
            if (!retainable) return@map check
            // Strips an earlier age suffix so suffixes don't stack when a sample is retained
            // again.
            val baseDetail = prior.detail
                .substringBefore(" · odczyt z bieżącego testu")
            // Truncates, so 299 999 ms shows as 299 s.
            val ageSeconds = priorAge / 1_000
            // Keeps the prior state, samples and lastSampleAtMs, so the age keeps counting from
            // the original sample.
            prior.copy(
                detail = "$baseDetail · odczyt z bieżącego testu sprzed ${ageSeconds} s",
                action = check.action,
            )
        }
    }
}
