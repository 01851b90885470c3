/*
 * Feeds synthetic sensor events into the sensor-driven sources and checks what each one publishes
 * to the collector. A custom shadow makes SensorManager list every added sensor under TYPE_ALL and
 * refuse a listener that is already registered for that sensor. Each test adds its sensors, starts
 * its sources through a SourceSession and pushes events with feed, which advances the clock before
 * each event and stamps it with elapsedRealtime. Every test calls stop(), and three of them then
 * assert that no listener remains.
 */
package com.syvalin.analyzer.sensors

import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.test.core.app.ApplicationProvider
import com.syvalin.analyzer.engine.EvidenceKind
import com.syvalin.analyzer.engine.ReadingStatus
import com.syvalin.analyzer.engine.Sensitivity
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensorManager
import org.robolectric.shadows.ShadowSystemClock

/**
 * The sensor-driven sources, fed through ShadowSensorManager. The app's own packages are
 * instrumented so that their System clock follows Robolectric's, which the feed advances.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    instrumentedPackages = ["com.syvalin.analyzer.engine", "com.syvalin.analyzer.sensors"],
    shadows = [SensorSourcesTest.PlatformSensorManager::class],
)
class SensorSourcesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val sm = app.getSystemService(SensorManager::class.java)!!
    private val session = SourceSession()

    /**
     * Behaves like AOSP's SystemSensorManager where Robolectric's shadow does not: TYPE_ALL lists
     * every sensor, and a listener already active for a sensor is refused.
     */
    @Implements(SensorManager::class)
    class PlatformSensorManager : ShadowSensorManager() {
        // all records every added sensor in order, so a TYPE_ALL query returns a copy of it, while
        // other types still go to the base shadow.
        private val all = mutableListOf<Sensor>()
        override fun addSensor(sensor: Sensor) { all += sensor; super.addSensor(sensor) }

        @Implementation
        override fun getSensorList(type: Int): List<Sensor> =
            if (type == Sensor.TYPE_ALL) all.toList() else super.getSensorList(type)

        // && short-circuits, so a refused registration returns false without reaching super and
        // adds nothing to the shadow's listener list.
        @Implementation
        override fun registerListener(listener: SensorEventListener, sensor: Sensor, rate: Int): Boolean =
            !hasListener(listener, sensor) && super.registerListener(listener, sensor, rate)
    }

    /**
     * One day is 86 400 s on the clock before any sensor is added, so event timestamps start far
     * from zero.
     */
    @Before fun clock() {
        // A phone's wall clock reads epoch time, far from zero.
        ShadowSystemClock.advanceBy(Duration.ofDays(1))
    }

    private fun xyz(x: Float, y: Float = 0f, z: Float = 0f) = floatArrayOf(x, y, z)

    @Test fun magnetometerOversampledFieldReachesCollector() {
        val mag = sm.addSensor(Sensor.TYPE_MAGNETIC_FIELD)
        session.start(MagSource(app))
        // Five events 100 ms apart carry (30, 40, 0), whose magnitude √(30² + 40²) = 50 µT is the
        // asserted value.
        sm.feed(mag, 5, 100) { xyz(30f, 40f) }
        val r = session.reading("mag")!!
        assertEquals(50.0, r.value!!, 1e-6)
        assertEquals(ReadingStatus.MEASURING, r.status) // background still being learned
        assertEquals(EvidenceKind.MEASUREMENT, r.evidence.kind)
        assertTrue(r.evidence.calibrated)
        session.stop()
        // An empty listener list after stop means every registration was undone.
        assertTrue(shadowOf(sm).listeners.isEmpty())
    }

    @Test fun environmentPublishesKnownAndExtraSensorsAndUnregistersAll() {
        val accel = sm.addSensor(Sensor.TYPE_ACCELEROMETER)
        val humidity = sm.addSensor(Sensor.TYPE_RELATIVE_HUMIDITY)
        session.start(EnvironmentSensors(app))
        // No gyroscope was added, so its reading is UNAVAILABLE right after start, before any
        // event.
        assertEquals(ReadingStatus.UNAVAILABLE, session.reading("gyro")!!.status)
        // The humidity sensor has no known id, so it appears under the one id beginning with
        // hardware_. single() fails if there is none or more than one.
        val extraId = session.collector.readings.value.keys.single { it.startsWith("hardware_") }
        assertEquals(ReadingStatus.MEASURING, session.reading(extraId)!!.status)
        sm.feed(accel, 1, 10) { xyz(3f, 4f) }
        sm.feed(humidity, 1, 10) { floatArrayOf(41f) }
        // (3, 4, 0) gives a magnitude of 5, and the extra sensor passes its single value 41
        // straight through.
        assertEquals(5.0, session.reading("accel")!!.value!!, 1e-6)
        assertEquals(41.0, session.reading(extraId)!!.value!!, 1e-6)
        session.stop()
        // The hardware_N listeners go through SensorRegistration too, so stop() removes them.
        assertTrue(shadowOf(sm).listeners.isEmpty())
    }

    @Test fun baroGuardCalibratesThenArms() {
        val baro = sm.addSensor(Sensor.TYPE_PRESSURE)
        session.start(BaroGuardSource(app))
        assertEquals(ReadingStatus.MEASURING, session.reading("baro_guard")!!.status)
        // 320 events 100 ms apart give 32 s of steady pressure, after which the guard reports OK
        // at 1013.2 hPa.
        sm.feed(baro, 320, 100) { floatArrayOf(1013.2f) }
        val r = session.reading("baro_guard")!!
        assertEquals(ReadingStatus.OK, r.status)
        assertEquals(1013.2, r.value!!, 0.01)
        session.stop()
    }

    @Test fun vibrationSpectrumFindsDominantFrequency() {
        val accel = sm.addSensor(Sensor.TYPE_ACCELEROMETER)
        session.start(VibrationSpectrumSource(app))
        // 1024 samples 5 ms apart give 200 Hz over 5.12 s, so the frequency bins are 200 / 1024 ≈
        // 0.2 Hz wide. The x axis carries a 20 Hz sine on top of 9.8, so the peak should land
        // within 0.5 Hz of 20.
        sm.feed(accel, 1024, 5) { i -> xyz(9.8f + sin(2 * PI * 20.0 * i / 200).toFloat(), 0.1f, 0.2f) }
        // Idles the main looper for one second so any work the source posted after the last event
        // runs before the reading is taken.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val r = session.reading("vibspectrum")!!
        assertEquals(ReadingStatus.OK, r.status)
        assertEquals(20.0, r.value!!, 0.5)
        assertEquals(200.0, r.evidence.sampleRateHz!!, 1.0)
        session.stop()
    }

    @Test fun acScanFindsMainsComponentAfterBaseline() {
        val mag = sm.addSensor(Sensor.TYPE_MAGNETIC_FIELD)
        session.start(AcScanSource(app))
        // 800 samples at 200 Hz last 4 s. x carries a 2 µT, 50 Hz ripple on a 40 µT offset, below
        // the 100 Hz Nyquist limit, so the peak found after the baseline is 50 Hz.
        sm.feed(mag, 800, 5) { i -> xyz(40f + 2f * sin(2 * PI * 50.0 * i / 200).toFloat(), 10f, -20f) }
        val r = session.reading("acscan_native")!!
        assertEquals(ReadingStatus.OK, r.status)
        assertEquals(50.0, r.evidence.peakHz!!, 1.0)
        session.stop()
    }

    @Test fun lightWatchAlarmsOnSuddenLightAfterDark() {
        val light = sm.addSensor(Sensor.TYPE_LIGHT)
        session.start(LightWatchSource(app))
        // Twelve 1 lx samples 50 ms apart (0.6 s) set up darkness and give OK. Twelve at 120 lx
        // then give CRITICAL with value 120.
        sm.feed(light, 12, 50) { floatArrayOf(1f) }
        assertEquals(ReadingStatus.OK, session.reading("lightwatch_native")!!.status)
        sm.feed(light, 12, 50) { floatArrayOf(120f) }
        val r = session.reading("lightwatch_native")!!
        assertEquals(ReadingStatus.CRITICAL, r.status)
        assertEquals(120.0, r.value!!, 0.01)
        session.stop()
    }

    @Test fun tripwireArmsAfterFiftyOversampledValues() {
        val mag = sm.addSensor(Sensor.TYPE_MAGNETIC_FIELD)
        session.start(TripwireSource(app))
        assertEquals(ReadingStatus.MEASURING, session.reading("tripwire_native")!!.status)
        // All 110 events have magnitude 50, so the source arms within them, and its detail reports
        // a baseline of 50.
        sm.feed(mag, 110, 100) { xyz(30f, 40f) }
        val r = session.reading("tripwire_native")!!
        assertEquals(ReadingStatus.OK, r.status)
        assertTrue(r.detail!!.contains("baseline 50"))
        session.stop()
    }

    @Test fun magnetWarnsOnSustainedStrongField() {
        val mag = sm.addSensor(Sensor.TYPE_MAGNETIC_FIELD)
        session.start(MagnetSource(app))
        // One event at magnitude 50 gives OK. Fifteen at 200 µT over 1.5 s then give WARNING with
        // value 200.
        sm.feed(mag, 1, 100) { xyz(30f, 40f) }
        assertEquals(ReadingStatus.OK, session.reading("magnet")!!.status)
        sm.feed(mag, 15, 100) { xyz(200f) }
        val r = session.reading("magnet")!!
        assertEquals(ReadingStatus.WARNING, r.status)
        assertEquals(200.0, r.value!!, 0.01)
        session.stop()
    }

    @Test
    fun secondConsumerAtFasterRateSharesTheSensor() {
        Sensitivity.setProfile(app, Sensitivity.Profile.BATTERY) // MagSource asks for GAME
        val mag = sm.addSensor(Sensor.TYPE_MAGNETIC_FIELD)
        // Both sources read the one magnetometer, and the shadow refuses a second registration of
        // the same listener for that sensor. The faster request therefore has to rebind the shared
        // registration, and the MagSource value must still arrive afterwards.
        session.start(MagSource(app), TripwireSource(app)) // Tripwire asks for FASTEST: a rebind
        assertEquals(ReadingStatus.MEASURING, session.reading("tripwire_native")!!.status)
        sm.feed(mag, 5, 100) { xyz(30f, 40f) }
        // The magnitude of (30, 40) is still 50 after the rebind, and after stop no listener is
        // left.
        assertEquals(50.0, session.reading("mag")!!.value!!, 1e-6)
        session.stop()
        assertTrue(shadowOf(sm).listeners.isEmpty())
    }
}
