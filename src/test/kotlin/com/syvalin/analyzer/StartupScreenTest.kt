/*
 * Launches the app under Robolectric and checks its startup hardware check: sensor and permission
 * counts, the automatic and repeated permission requests, and system-settings shortcuts. It also
 * covers camera choice, the thermal-imaging launcher, and the dashboard button that stays disabled
 * until each sensor has a sample. Extension helpers on AppDriver shape the phone before launch.
 * silentGyroscope adds a sensor that is listed but sends nothing, and feed later pushes events to
 * it in 20 ms steps. answerPermissions plays the system's part: it takes the pending permission
 * request, grants or denies everything it names and delivers the result to the activity.
 */
package com.syvalin.analyzer

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class StartupScreenTest {
    /**
     * Keys of the permission-request intent and its result, as
     * ActivityResultContracts.RequestMultiplePermissions writes and reads them.
     */
    private companion object {
        const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        const val RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    }

    @get:Rule val compose = createEmptyComposeRule()

    /** Scrolls the startup list until a node with [text] is composed. */
    private fun AppDriver.find(text: String): AppDriver {
        // performScrollToNode fails when no item matches, so find also asserts the item exists. It
        // returns the driver for chaining.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
        return this
    }

    /** A gyroscope that the stand-in phone lists but never feeds. */
    private fun AppDriver.silentGyroscope(): Sensor =
        ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE).also {
            shadowOf(it).setName("Żyroskop testowy")
            // Registering the sensor makes the check list count it while no events ever arrive,
            // giving one sensor without a reading.
            shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(it)
        }

    /**
     * Sends one event per 20 ms of driver time, so feeding 2 000 ms sends 100 samples with rising
     * timestamps.
     */
    private fun AppDriver.feed(sensor: Sensor, ms: Long) = repeat((ms / 20).toInt()) {
        shadowOf(app.getSystemService(SensorManager::class.java)).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(0.01f, 0f, 0f))
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build(),
            sensor,
        )
        run(20)
    }

    /** Answers the open permission request as the system would, granting or denying all it asks for. */
    private fun AppDriver.answerPermissions(grant: Boolean): Array<String> {
        // The permission launcher starts an activity for result, and its intent lists the names
        // asked for.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        val asked = request.getStringArrayExtra(NAMES)!!
        // Granting in the shadow application first makes later permission checks agree with the
        // delivered result.
        if (grant) shadowOf(app).grantPermissions(*asked)
        val results = IntArray(asked.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra(NAMES, asked).putExtra(RESULTS, results))
        checked()
        return asked
    }

    @Test fun checkRunsOnStartAndListsSensorsInterfacesAndPermissions() {
        val app = AppDriver(compose).launch()
        // AppDriver grants all permissions unless grantAll = false. The default phone's four
        // sensors must each give a reading, and all six permissions count as granted.
        assertTrue(app.shows("4 sensorów · 4 z odczytem"))
        assertTrue(app.shows("Uprawnienia: 6 z 6 przyznanych"))
        assertTrue(app.find("Dokładna lokalizacja · Wi-Fi, BLE i modem").shows("Zgoda przyznana"))
        assertTrue(app.find("Bluetooth LE · AirTag i inne beacony").shows("Wi-Fi: włączone"))
        assertTrue(app.find("Stand-in sensor 2").shows("Robolectric · android.sensor.magnetic_field"))
        assertTrue(app.shows("Odczyt potwierdzony"))
    }

    @Test fun missingPermissionsAreAskedForOnceAutomaticallyAndAgainOnRequest() {
        val app = AppDriver(compose, grantAll = false).launch()
        // The first request comes on launch without any tap. Its names must include at least the
        // microphone and Bluetooth scanning.
        assertTrue(app.answerPermissions(grant = false).toList().containsAll(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_SCAN)))
        // After a denial no second request follows until the user asks for one.
        assertNull(shadowOf(app.activity).nextStartedActivityForResult)
        assertTrue(app.shows("Uprawnienia: 0 z 6 przyznanych"))

        app.tap("Nadaj brakujące uprawnienia").answerPermissions(grant = true)
        assertTrue(app.shows("Uprawnienia: 6 z 6 przyznanych"))
    }

    @Test fun settingsButtonOpensTheAppDetails() {
        val app = AppDriver(compose).launch().tap("Przejdź do Ustawień")
        val intent = shadowOf(app.app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        // The settings intent targets this app through a package: URI built from its own package
        // name.
        assertEquals(Uri.parse("package:${app.app.packageName}"), intent.data)
    }

    @Test fun guidedRecheckWaitsSixtySecondsForASilentSensorEvenAcrossSettings() {
        val app = AppDriver(compose)
        app.silentGyroscope()
        app.launch()
        assertTrue(app.shows("Test niekompletny"))
        // After 30 s of sampling, a pause and resume, as when visiting Settings, must not restart
        // the wait. At 50 s it is still updating, and at 61 s it has given up.
        app.tap("Ponów test po wykonaniu czynności").sampling().run(30_000)
        app.controller.pause().resume()
        app.run(20_000)
        assertTrue(app.shows("Aktualizuję status..."))
        app.run(11_000)
        assertTrue(app.shows("Test niekompletny"))
        // The elapsed seconds are cut from the permissions line, between "test " and the no-break
        // space before the unit. 60 or 61 shows the pause did not reset the count.
        val seconds = app.texts().first { it.startsWith("Uprawnienia:") }.substringAfter("test ").substringBefore('\u00a0').toLong()
        assertTrue(seconds in 60L..61L)
    }

    @Test fun choosingACameraStoresItsId() {
        val app = AppDriver(compose)
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        // A back-facing camera with id "1" is added, so the list shows it as "Aparat 1 · tylny".
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(app.app.getSystemService(CameraManager::class.java)).addCamera("1", back)
        app.launch().find("Aparat 1 · tylny").tap("Wybierz ten aparat do skanu").checked()
        // The choice is kept in the analyzer_hardware preferences under camera_id.
        assertEquals("1", app.app.getSharedPreferences("analyzer_hardware", Context.MODE_PRIVATE).getString("camera_id", null))
        assertTrue(app.find("Aparat 1 · tylny").shows("Wybrany do skanu."))
    }

    @Test fun eachRadioSetupActionOpensItsSystemSettings() {
        val app = AppDriver(compose).launch()
        listOf(
            "Wi-Fi" to Settings.ACTION_WIFI_SETTINGS,
            "Bluetooth LE · AirTag i inne beacony" to Settings.ACTION_BLUETOOTH_SETTINGS,
            "Bluetooth klasyczny" to Settings.ACTION_BLUETOOTH_SETTINGS,
            "NFC" to Settings.ACTION_NFC_SETTINGS,
            "Modem komórkowy" to Settings.ACTION_LOCATION_SOURCE_SETTINGS,
            "GNSS / GPS" to Settings.ACTION_LOCATION_SOURCE_SETTINGS,
        ).forEach { (label, action) ->
            app.find("Otwórz ustawienia: $label").tap("Otwórz ustawienia: $label")
            // The label is the assertion message, so a failure names the row. Both Bluetooth rows
            // expect Bluetooth settings, and modem and GNSS both expect location-source settings.
            assertEquals(label, action, shadowOf(app.app).nextStartedActivity.action)
        }
    }

    @Test fun thermalActionOpensTheVendorAppOnlyWhileItIsInstalled() {
        val app = AppDriver(compose)
        val pm = shadowOf(app.app.packageManager)
        // A package with a MAIN/LAUNCHER activity is installed so the package manager can resolve
        // a launch intent for it.
        pm.installPackage(PackageInfo().apply { packageName = "com.infisense.eco"; applicationInfo = ApplicationInfo().apply { packageName = "com.infisense.eco" } })
        val main = ComponentName("com.infisense.eco", "com.infisense.eco.MainActivity")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        app.launch().find("Uruchom termowizję producenta").tap("Uruchom termowizję producenta")
        assertEquals(main, shadowOf(app.app).nextStartedActivity.component)
        pm.clearIntentFilterForActivity(main)
        pm.removePackage("com.infisense.eco")
        app.tap("Uruchom termowizję producenta")
        // Once the package and its launcher filter are removed, the same tap starts nothing.
        assertNull(shadowOf(app.app).nextStartedActivity)
    }

    @Test fun dashboardOpensOnlyOnceEverySensorHasASample() {
        val app = AppDriver(compose)
        val gyroscope = app.silentGyroscope()
        app.launch()
        // The silent gyroscope leaves exactly one sensor without a reading.
        assertTrue(app.shows("DO WYKONANIA · 1 sensorów bez odczytu"))
        app.find("Przejdź do dashboardu")
        compose.onNodeWithText("Przejdź do dashboardu").assertIsNotEnabled()
        app.tap("Ponów test po wykonaniu czynności").sampling()
        // A hundred samples over 2 s give the gyroscope its reading, which is what enables the
        // button.
        app.feed(gyroscope, 2_000)
        app.find("Przejdź do dashboardu")
        compose.onNodeWithText("Przejdź do dashboardu").assertIsEnabled()
        app.tap("Przejdź do dashboardu")
        assertTrue(app.shows("Start — kalibracja telefonu"))
    }
}
