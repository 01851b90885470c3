// STAND-IN for a phone's hardware, not the app's code: under Robolectric (the host that runs the app here) the
// sensors and radios are Robolectric's shadows. This sets them up the way a phone would have them (magnetometer,
// accelerometer, light and pressure sensors, Wi-Fi with two access points in range, Bluetooth switched on) and
// delivers sensor events while the main looper's clock advances, for the start command and the screen tests.
package com.syvalin.analyzer.stubs

import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit
import kotlin.math.sin

object PhoneStandIn {
    /** Sensor type to the resting value it reports (µT, m/s², lx, hPa). */
    private val resting = mapOf(
        Sensor.TYPE_MAGNETIC_FIELD to floatArrayOf(22f, -8f, 41f),
        Sensor.TYPE_ACCELEROMETER to floatArrayOf(0.02f, 0.05f, 9.81f),
        Sensor.TYPE_LIGHT to floatArrayOf(180f),
        Sensor.TYPE_PRESSURE to floatArrayOf(1013.2f),
    )

    fun setUp(app: Application, grantAll: Boolean = true) {
        val pm = shadowOf(app.packageManager)
        listOf(
            PackageManager.FEATURE_WIFI, PackageManager.FEATURE_BLUETOOTH, PackageManager.FEATURE_BLUETOOTH_LE,
            "android.hardware.microphone", "android.hardware.location.gps",
        ).forEach { pm.setSystemFeature(it, true) }
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        resting.keys.forEach { type ->
            val sensor = ShadowSensor.newInstance(type)
            shadowOf(sensor).setName("Stand-in sensor $type")
            ReflectionHelpers.setField(sensor, "mVendor", "Robolectric")
            sensors.addSensor(sensor)
        }
        val wifi = app.getSystemService(WifiManager::class.java)!!
        wifi.isWifiEnabled = true
        shadowOf(wifi).setScanResults(
            listOf(accessPoint("Dom", "3c:5a:b4:12:34:56", -48, 2437), accessPoint("Sasiad", "b8:27:eb:65:43:21", -77, 5180)),
        )
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        if (grantAll) {
            val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
            shadowOf(app).grantPermissions(*declared.orEmpty())
        }
    }

    /** Advances the main looper by [ms], each sensor reporting every 20 ms with a little noise. */
    fun run(app: Application, ms: Long) {
        val manager = shadowOf(app.getSystemService(SensorManager::class.java))
        val sensors = app.getSystemService(SensorManager::class.java)!!.getSensorList(Sensor.TYPE_ALL)
        repeat((ms / STEP_MS).toInt()) { step ->
            for (sensor in sensors) {
                val base = resting[sensor.type] ?: continue
                val values = FloatArray(base.size) { base[it] + 0.05f * sin(step * 0.7f + it).toFloat() }
                manager.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
                        .setTimestamp(SystemClock.elapsedRealtimeNanos()).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build(),
                    sensor,
                )
            }
            ShadowLooper.idleMainLooper(STEP_MS, TimeUnit.MILLISECONDS)
        }
    }

    private fun accessPoint(ssid: String, bssid: String, level: Int, frequency: Int) = ScanResult().apply {
        SSID = ssid; BSSID = bssid; this.level = level; this.frequency = frequency; capabilities = "[WPA2-PSK-CCMP][ESS]"
        timestamp = SystemClock.elapsedRealtimeNanos() / 1000
    }

    private const val STEP_MS = 20L
}
