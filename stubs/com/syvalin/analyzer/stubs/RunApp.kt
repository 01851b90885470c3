// START COMMAND, not a test: runs the app on Robolectric, the host that stands in for a phone here (see README).
// MainActivity is started as the launcher starts it, on the phone that PhoneStandIn sets up; the texts on the screen
// are printed and a screenshot is saved under target/. -Dapp.taps="label1;label2" taps those texts in turn, with a
// screenshot after each; -Dapp.seconds=N lets the phone run N seconds first (default 4).
package com.syvalin.analyzer.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.syvalin.analyzer.AppDriver
import com.syvalin.analyzer.engine.network.SsdpDiscovery
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RunApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        val driver = AppDriver(compose)
        // The network inspection's SSDP search goes to this machine only, never to the LAN's multicast group.
        SsdpDiscovery.target = InetSocketAddress(InetAddress.getLoopbackAddress(), SsdpDiscovery.PORT)
        driver.launch((System.getProperty("app.seconds") ?: "4").toLong() * 1000)
        show(driver, "start")
        System.getProperty("app.taps").orEmpty().split(';').filter { it.isNotBlank() }.forEachIndexed { i, label ->
            driver.tap(label.trim()).run(800)
            show(driver, "tap${i + 1}")
        }
    }

    private fun show(driver: AppDriver, name: String) {
        println("=== screen: $name")
        driver.texts().forEach(::println)
        val root = driver.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/app-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screenshot: ${file.path}")
    }
}
