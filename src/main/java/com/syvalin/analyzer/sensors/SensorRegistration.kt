/*
 * Shares one platform listener registration per SensorManager and Sensor pair among many
 * listeners. Each Entry is the listener actually registered with the platform. Register and
 * unregister update an Entry's consumers and demanded periods under a single lock. The Entry is
 * re-bound whenever the fastest demanded period changes, and is released when no consumer remains.
 * Events arrive on the main looper and are fanned out through dispatch, which calls listeners
 * without holding the lock.
 */
package com.syvalin.analyzer.sensors

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper

import com.syvalin.analyzer.engine.SamplingPolicy
import com.syvalin.analyzer.engine.diagnostics.DiagnosticCode
import com.syvalin.analyzer.engine.diagnostics.DiagnosticPrivacy
import com.syvalin.analyzer.engine.diagnostics.DiagnosticRuntime

import java.util.IdentityHashMap

object SensorRegistration {
    private val lock = Any()
    private val managers = IdentityHashMap<SensorManager, IdentityHashMap<Sensor, Entry>>()
    /**
     * Platform callbacks for every Entry are delivered on the main thread.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun register(manager: SensorManager, listener: SensorEventListener, sensor: Sensor?, period: Int) {
        checkNotNull(sensor) { "Brak czujnika" }
        // Normalizing before taking the lock means a negative period throws before any state
        // changes.
        val normalized = SensorDemand.normalize(period)
        synchronized(lock) {
            val entries = managers.getOrPut(manager) { IdentityHashMap() }
            val entry = entries.getOrPut(sensor) { Entry(manager, sensor) }
            // Registering the same listener again replaces its consumer and period. The previous
            // values are kept so the catch block can restore them.
            val previousConsumer = entry.consumers.put(listener, Consumer(listener))
            val previousPeriod = entry.demand.put(listener, normalized)
            val registeredPeriod = entry.requestedPeriod
            try {
                val demandedPeriod = checkNotNull(entry.demand.fastestPeriodUs)
                // The Entry is re-bound only when the fastest demand changes. For example, if it
                // is bound at 200000, adding GAME rebinds at 20000, but then adding NORMAL changes
                // nothing.
                if (registeredPeriod == null || registeredPeriod != demandedPeriod) {
                    check(bind(entry, demandedPeriod)) { "Sensor registration rejected" }
                    entry.requestedPeriod = demandedPeriod
                }
            } catch (exception: Exception) {
                // Restore the state from before this registration attempt.
                entry.demand.remove(listener)
                previousPeriod?.let { entry.demand.put(listener, it) }
                if (previousConsumer == null) entry.consumers.remove(listener) else entry.consumers[listener] = previousConsumer
                // bind has already unregistered the old registration. So an Entry that still has
                // consumers is bound again at its old rate, and an Entry with no consumers is
                // removed.
                if (entry.consumers.isEmpty()) removeEntry(entry) else registeredPeriod?.let { previous ->
                    runCatching { check(bind(entry, previous)) { "Sensor rate rollback rejected" } }
                        .onFailure { diagnostic(entry, it) }
                }
                diagnostic(entry, exception)
                // The caller still sees the original failure. A failed rollback is only recorded.
                throw exception
            }
        }
    }

    fun unregister(manager: SensorManager, listener: SensorEventListener) {
        synchronized(lock) {
            // The values are copied to a list because removeEntry changes the map while the loop
            // runs.
            val entries = managers[manager]?.values?.toList() ?: return
            for (entry in entries) {
                // A listener may be attached to several sensors of the same manager, and it is
                // released from every one of them.
                if (entry.consumers.remove(listener) == null) continue
                entry.demand.remove(listener)
                val demandedPeriod = entry.demand.fastestPeriodUs
                if (demandedPeriod == null) {
                    removeEntry(entry)
                } else if (demandedPeriod != entry.requestedPeriod) {
                    try {
                        check(bind(entry, demandedPeriod)) { "Sensor rate update rejected" }
                        entry.requestedPeriod = demandedPeriod
                    } catch (exception: Exception) {
                        // The failure is only recorded, and requestedPeriod keeps its old value.
                        diagnostic(entry, exception)
                    }
                }
            }
        }
    }

    /**
     * The period is passed to SamplingPolicy.register, which supplies the rate actually used. Its
     * Boolean result tells the caller whether registration was accepted.
     */
    private fun bind(entry: Entry, period: Int): Boolean {
        // The platform rejects a listener that is already registered for the sensor, so a rate
        // change releases the current registration first.
        if (entry.requestedPeriod != null) entry.manager.unregisterListener(entry, entry.sensor)
        return SamplingPolicy.register(period) { rate ->
            try {
                entry.manager.registerListener(entry, entry.sensor, rate, mainHandler)
            } catch (exception: SecurityException) {
                // A SecurityException is recorded with the sensor type and then rethrown to the
                // caller of bind.
                DiagnosticRuntime.capture(DiagnosticPrivacy.classify(exception), "environment", exception, entry.sensor.type)
                throw exception
            }
        }
    }

    /**
     * Callers already hold the lock. The identity check ignores an Entry that is no longer the
     * current one for its sensor.
     */
    private fun removeEntry(entry: Entry) {
        val entries = managers[entry.manager] ?: return
        if (entries[entry.sensor] !== entry) return
        entries.remove(entry.sensor)
        if (entries.isEmpty()) managers.remove(entry.manager)
        entry.consumers.clear()
        runCatching { entry.manager.unregisterListener(entry, entry.sensor) }.onFailure { diagnostic(entry, it) }
    }

    /**
     * A snapshot is taken under the lock, and callbacks run outside it, so a slow listener does
     * not block register or unregister on other threads.
     */
    private fun dispatch(entry: Entry, callback: (SensorEventListener) -> Unit) {
        val consumers = synchronized(lock) {
            if (managers[entry.manager]?.get(entry.sensor) !== entry) return
            entry.consumers.values.toList()
        }
        for (consumer in consumers) {
            // Skip consumers that were unregistered while earlier ones were being called.
            val active = synchronized(lock) {
                // Every register call creates a new Consumer. So a listener that was unregistered
                // and registered again during this loop fails the identity check and is skipped
                // for this event.
                managers[entry.manager]?.get(entry.sensor) === entry && entry.consumers[consumer.listener] === consumer
            }
            if (!active) continue
            try {
                callback(consumer.listener)
            } catch (exception: Exception) {
                DiagnosticRuntime.capture(DiagnosticCode.SOURCE, "environment", exception, entry.sensor.type)
                // A listener that throws is removed from every sensor of this manager, and the
                // remaining consumers still receive the event.
                unregister(entry.manager, consumer.listener)
            }
        }
    }

    private fun diagnostic(entry: Entry, error: Throwable) {
        DiagnosticRuntime.capture(DiagnosticPrivacy.classify(error, DiagnosticCode.REGISTRATION), "environment", error, entry.sensor.type)
    }

    private class Consumer(val listener: SensorEventListener)

    private class Entry(val manager: SensorManager, val sensor: Sensor) : SensorEventListener {
        val consumers = IdentityHashMap<SensorEventListener, Consumer>()
        val demand = SensorDemand<SensorEventListener>()
        var requestedPeriod: Int? = null
        /**
         * The values are restored before each listener and again after the last one, so the
         * platform's event object is left unchanged afterwards.
         */
        override fun onSensorChanged(event: SensorEvent) {
            // Every listener sees the original event, even if an earlier listener modified it.
            val values = event.values.copyOf()
            val timestamp = event.timestamp
            val accuracy = event.accuracy
            val eventSensor = event.sensor
            try {
                dispatch(this) { listener ->
                    values.copyInto(event.values)
                    event.timestamp = timestamp
                    event.accuracy = accuracy
                    event.sensor = eventSensor
                    listener.onSensorChanged(event)
                }
            } finally {
                values.copyInto(event.values)
                event.timestamp = timestamp
                event.accuracy = accuracy
                event.sensor = eventSensor
            }
        }
        /**
         * Accuracy changes pass their arguments straight through, with nothing to copy or restore.
         */
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) =
            dispatch(this) { it.onAccuracyChanged(sensor, accuracy) }
    }
}
