package com.syvalin.analyzer.sensors

import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import com.syvalin.analyzer.AppDriver
import com.syvalin.analyzer.engine.Collector
import com.syvalin.analyzer.engine.SensorReading
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock

/**
 * Starts sources as MainActivity.startMonitoring does: through SourceRunner, on a main-thread
 * scope, into the session sink of a Collector that runs on the elapsedRealtime clock.
 */
internal class SourceSession(
    val collector: Collector = Collector(monotonicClock = { SystemClock.elapsedRealtimeNanos() }),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
) {
    init { AppDriver.closeLast() }
    private val sink = collector.sessionSink()
    private val runner = SourceRunner()

    fun start(vararg sources: SensorSource) = sources.forEach { runner.start(it, scope, sink) }
    fun reading(id: String): SensorReading? = collector.readings.value[id]
    fun stop() { runner.stopAll(); scope.cancel() }
    fun await(stepMs: Long = 20, done: () -> Boolean) = awaitUntil({ collector.readings.value.values }, stepMs, done)
}

/**
 * Lets time pass, in real time for the loops on Dispatchers.IO and by [stepMs] a turn on
 * Robolectric's clock, until [done] holds.
 */
internal fun awaitUntil(state: () -> Any? = { null }, stepMs: Long = 20, done: () -> Boolean) {
    repeat(500) {
        ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS)
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not reached: ${state()}")
}

internal fun SensorManager.addSensor(type: Int): Sensor =
    ShadowSensor.newInstance(type).also { shadowOf(it).setName("sensor $type"); shadowOf(this).addSensor(it) }

/** Sends [count] events [periodMs] apart, as a sensor hub would, the clock moving on with them. */
internal fun SensorManager.feed(sensor: Sensor, count: Int, periodMs: Long, values: (Int) -> FloatArray) =
    repeat(count) { i ->
        ShadowSystemClock.advanceBy(Duration.ofMillis(periodMs))
        shadowOf(this).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values(i))
                .setTimestamp(SystemClock.elapsedRealtimeNanos())
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build(),
            sensor,
        )
    }
