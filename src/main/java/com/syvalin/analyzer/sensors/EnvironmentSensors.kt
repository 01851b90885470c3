/*
 * Turns the device's hardware sensors into SensorReading updates for a Collector. start first
 * builds converters for the ids in Capabilities.ENVIRONMENT_SENSOR_IDS. It registers each matching
 * default sensor at the fastest rate, or reports it as UNAVAILABLE. It then walks every other
 * sensor Android lists, checks any needed permission, and attaches a trigger or event listener
 * whose samples go through publish. The registered and triggers lists are filled by start and
 * emptied by stop, which undoes every registration recorded there.
 */
package com.syvalin.analyzer.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import android.os.Build
import com.syvalin.analyzer.engine.Capabilities
import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.engine.DataQuality
import com.syvalin.analyzer.engine.EvidenceKind
import com.syvalin.analyzer.engine.MeasurementEvidence
import com.syvalin.analyzer.engine.ReadingStatus
import com.syvalin.analyzer.engine.SensorCategory
import com.syvalin.analyzer.engine.SensorReading
import com.syvalin.analyzer.engine.StartupCheckPolicy
import com.syvalin.analyzer.engine.StartupDiagnostics
import kotlinx.coroutines.CoroutineScope

/**
 * Osobna kolekcja kontekstu środowiskowego.
 *
 * Sensorów fizycznie nieobecnych (np. termometr, barometr) NIE rejestrujemy w ogóle –
 * zostają oznaczone jako niedostępne.
 * Nie zgadujemy: brak sensora ⇒ brak danych.
 */
class EnvironmentSensors(context: Context) : SensorSource {
    /**
     * Application context kept for the permission checks on extra sensors.
     */
    private val appContext = context.applicationContext
    override val id = "environment"
    private val sensorManager =
        context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Holds listeners for both the known sensors and the extra ones so stop can unregister them.
     * Extra listeners are added before registration is attempted, so a refused one is still in the
     * list.
     */
    private val registered = mutableListOf<Pair<Sensor, SensorEventListener>>()
    /**
     * One-shot sensors are cancelled with cancelTriggerSensor, not unregistered, so they are
     * tracked apart from the event listeners.
     */
    private val triggers = mutableListOf<Pair<Sensor, TriggerEventListener>>()

    /**
     * Always true because a missing sensor is reported per reading as UNAVAILABLE rather than by
     * disabling the whole source.
     */
    override fun available(): Boolean = true

    /**
     * Binds an Android sensor type to the id, label and unit used for its readings, and to a
     * converter from raw event values.
     */
    private class Def(
        val type: Int,
        val sensorId: String,
        val label: String,
        val unit: String,
        val build: (FloatArray) -> SensorReading,
    ) {
        /**
         * Marks evidence as onChange only for on-change sensors. Continuous sensors pass through
         * with their evidence untouched.
         */
        fun apply(reading: SensorReading, sensor: Sensor): SensorReading =
            if (sensor.reportingMode == Sensor.REPORTING_MODE_ON_CHANGE) {
                reading.copy(evidence = reading.evidence.copy(onChange = true))
            } else {
                reading
            }
    }

    override fun start(scope: CoroutineScope, collector: Collector) {
        // mapNotNull drops every id without a converter here, including "mag" and any unknown id,
        // so those get no reading at all from this loop.
        val defs = Capabilities.ENVIRONMENT_SENSOR_IDS.mapNotNull { sensor ->
            when (sensor.sensorId) {
                "accel" -> Def(Sensor.TYPE_ACCELEROMETER, "accel", "Akcelerometr", "m/s²") {
                    // Vector length of all axes, e.g. (0, 0, 9.81) gives 9.81 m/s² with the device
                    // lying flat.
                    val g = magnitude(it)
                    SensorReading("accel", SensorCategory.ENVIRONMENT, "Akcelerometr", g, "m/s²",
                        ReadingStatus.OK, "Przyspieszenie %.2f m/s²".format(g))
                }
                "gyro" -> Def(Sensor.TYPE_GYROSCOPE, "gyro", "Żyroskop", "rad/s") {
                    val rot = magnitude(it)
                    SensorReading("gyro", SensorCategory.ENVIRONMENT, "Żyroskop", rot, "rad/s",
                        ReadingStatus.OK, "Rotacja %.2f rad/s".format(rot))
                }
                "proximity" -> Def(Sensor.TYPE_PROXIMITY, "proximity", "Czujnik zbliżeniowy", "cm") {
                    // The first value is distance. A value of 1.0 cm or less, such as 0.0, gives
                    // WARNING with a fixed message, while 5.0 gives OK with "Odległość 5.0 cm".
                    val d = it[0].toDouble()
                    SensorReading(
                        "proximity", SensorCategory.ENVIRONMENT, "Czujnik zbliżeniowy", d, "cm",
                        if (d <= 1.0) ReadingStatus.WARNING else ReadingStatus.OK,
                        if (d <= 1.0) "Coś znajduje się bardzo blisko telefonu"
                        else "Odległość %.1f cm".format(d),
                    )
                }
                "light" -> Def(Sensor.TYPE_LIGHT, "light", "Natężenie światła", "lx") {
                    val lx = it[0].toDouble()
                    SensorReading("light", SensorCategory.ENVIRONMENT, "Natężenie światła", lx, "lx",
                        ReadingStatus.OK, "Oświetlenie %.0f lx".format(lx))
                }
                "baro" -> Def(Sensor.TYPE_PRESSURE, "baro", "Barometr", "hPa") {
                    val p = it[0].toDouble()
                    SensorReading("baro", SensorCategory.ENVIRONMENT, "Barometr", p, "hPa",
                        ReadingStatus.OK, "Ciśnienie %.1f hPa".format(p))
                }
                "thermo" -> Def(Sensor.TYPE_AMBIENT_TEMPERATURE, "thermo", "Termometr", "°C") {
                    val t = it[0].toDouble()
                    // The comparisons are strict, so 35.0 is OK, 40.0 is WARNING, exactly 45.0 is
                    // still WARNING, and 46.0 is CRITICAL.
                    val status = when {
                        t > 45.0 -> ReadingStatus.CRITICAL
                        t > 35.0 -> ReadingStatus.WARNING
                        else -> ReadingStatus.OK
                    }
                    SensorReading(
                        "thermo", SensorCategory.ENVIRONMENT, "Termometr", t, "°C",
                        status,
                        "Temperatura %.1f °C".format(t),
                    )
                }
                // Magnetometr nie jest tu obsługiwany.
                "mag" -> null
                else -> null
            }
        }

        defs.forEach { def ->
            val sensor = sensorManager.getDefaultSensor(def.type)
            if (sensor == null) {
                // Niedostępny fizycznie – bez rejestrowania, z jasnym statusem.
                collector.update(
                    SensorReading(
                        def.sensorId, SensorCategory.ENVIRONMENT, def.label, null, def.unit,
                        ReadingStatus.UNAVAILABLE, "sensor niedostępny",
                    ),
                )
                return@forEach
            }
            val listener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) {
                    // Each event builds a fresh reading from event.values and then applies the
                    // on-change flag. The collector only ever receives the converted value.
                    collector.update(def.apply(def.build(event.values), sensor))
                }

                override fun onAccuracyChanged(s: Sensor?, a: Int) = Unit
            }
            try {
                // Registered at the fastest delay. Only a successful call reaches the add below,
                // so a refused sensor is never unregistered later.
                SensorRegistration.register(
                    sensorManager,
                    listener,
                    sensor,
                    SensorManager.SENSOR_DELAY_FASTEST,
                )
                registered.add(sensor to listener)
            } catch (e: IllegalStateException) {
                collector.update(
                    SensorReading(
                        def.sensorId, SensorCategory.ENVIRONMENT, def.label, null, def.unit,
                        ReadingStatus.UNAVAILABLE, "System odmówił uruchomienia czujnika",
                    ),
                )
            }
        }

        // Known sensors that registered, plus the default magnetometer. The magnetometer is added
        // so it is also skipped in the loop below, even though it has no converter.
        val primary = (
            registered.map { it.first }.toSet() +
                listOfNotNull(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD))
        )

        // Pozostałe sensory raportowane przez Androida, poza już obsłużonymi
        // i wykluczonymi typami ruchu.
        sensorManager.getSensorList(Sensor.TYPE_ALL).forEachIndexed { index, sensor ->
            if (sensor in primary || sensor.type in StartupCheckPolicy.excludedMotionSensorTypes) {
                return@forEachIndexed
            }
            // The index comes from the full sensor list, skipped entries included, so ids can have
            // gaps. For example, the fourth listed sensor becomes "hardware_3".
            val id = "hardware_$index"
            // A null permission id means this sensor type needs no runtime permission on this SDK
            // level.
            val permissionId = StartupCheckPolicy.sensorPermission(sensor.type, Build.VERSION.SDK_INT)
            if (permissionId != null && !StartupDiagnostics.granted(appContext, permissionId)) {
                collector.update(
                    SensorReading(
                        id, SensorCategory.ENVIRONMENT, sensor.name, null, "",
                        ReadingStatus.UNAVAILABLE,
                        "Wymaga zgody: ${StartupDiagnostics.permissionLabel(permissionId)}",
                        evidence = MeasurementEvidence(
                            kind = EvidenceKind.CONTEXT,
                        ),
                    ),
                )
                return@forEachIndexed
            }
            try {
                // One-shot sensors cannot take a `SensorEventListener` and need
                // `requestTriggerSensor` instead. Both branches tell whether the system accepted the
                // sensor, which picks MEASURING or UNAVAILABLE below.
                val available = if (sensor.reportingMode == Sensor.REPORTING_MODE_ONE_SHOT) {
                    val listener = object : TriggerEventListener() {
                        override fun onTrigger(event: TriggerEvent) {
                            publish(collector, id, sensor, event.values, event.timestamp)
                        }
                    }
                    // Recorded before the request, so stop also cancels a trigger the system
                    // declined.
                    triggers += sensor to listener
                    sensorManager.requestTriggerSensor(listener, sensor)
                } else {
                    val listener = object : SensorEventListener {
                        override fun onSensorChanged(event: SensorEvent) {
                            publish(collector, id, sensor, event.values, event.timestamp)
                        }

                        override fun onAccuracyChanged(ignored: Sensor?, accuracy: Int) = Unit
                    }
                    registered += sensor to listener
                    // The normal delay is used here, unlike the fastest delay for the known
                    // sensors.
                    try { SensorRegistration.register(sensorManager, listener, sensor, SensorManager.SENSOR_DELAY_NORMAL); true } catch (e: IllegalStateException) { false }
                }
                // MEASURING is a placeholder under the same id. The first publish call replaces it
                // with an OK reading.
                collector.update(
                    SensorReading(
                        id, SensorCategory.ENVIRONMENT, sensor.name, null, "",
                        if (available) ReadingStatus.MEASURING else ReadingStatus.UNAVAILABLE,
                        if (available) "Dostępny · oczekiwanie na próbkę lub zdarzenie"
                        else "Android odmówił rejestracji sensora",
                        evidence = MeasurementEvidence(
                            kind = EvidenceKind.CONTEXT,
                        ),
                    ),
                )
            } catch (exception: RuntimeException) {
                // Covers runtime failures from either registration path, and names only the
                // exception class in the message.
                collector.update(
                    SensorReading(
                        id, SensorCategory.ENVIRONMENT, sensor.name, null, "",
                        ReadingStatus.UNAVAILABLE,
                        "Odczyt zablokowany: ${exception.javaClass.simpleName}",
                        evidence = MeasurementEvidence(
                            kind = EvidenceKind.CONTEXT,
                        ),
                    ),
                )
            }
        }
    }

    // Wyrejestrowuje wszystkie słuchacze i anuluje sensory wyzwalane.
    override fun stop() {
        // Event listeners are unregistered before triggers are cancelled, and both lists are
        // cleared so a later stop has nothing left to undo.
        registered.forEach { SensorRegistration.unregister(sensorManager, it.second) }
        registered.clear()
        triggers.forEach { sensorManager.cancelTriggerSensor(it.second, it.first) }
        triggers.clear()
    }

    /**
     * Euclidean norm over every element of the array, not just three axes. Each square is computed
     * in Float and only then widened to Double.
     */
    private fun magnitude(v: FloatArray): Double {
        var sum = 0.0
        for (c in v) sum += (c * c).toDouble()
        return kotlin.math.sqrt(sum)
    }

    private fun publish(
        collector: Collector,
        id: String,
        sensor: Sensor,
        values: FloatArray,
        timestampNanos: Long,
    ) {
        // At most six values, each to three decimals, e.g. [1.0, 2.5] gives "1.000, 2.500".
        val previewValues = values.take(6).joinToString { "%.3f".format(it) }
        collector.update(
            SensorReading(
                id, SensorCategory.ENVIRONMENT, sensor.name, values.firstOrNull()?.toDouble(), "",
                ReadingStatus.OK, "${sensor.vendor} · ${sensor.stringType} · $previewValues",
                evidence = MeasurementEvidence(
                    kind = EvidenceKind.CONTEXT,
                    physicalSource = sensor.stringType,
                    acquiredAtNanos = timestampNanos,
                    sampleCount = 1,
                    onChange = sensor.reportingMode != Sensor.REPORTING_MODE_CONTINUOUS,
                    quality = DataQuality.GOOD,
                ),
            ),
        )
    }
}
