package com.syvalin.analyzer

import android.app.Application
import android.content.Intent
import android.hardware.SensorManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.lifecycleScope
import com.syvalin.analyzer.stubs.PhoneStandIn
import kotlinx.coroutines.cancel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity as the launcher does, on the stand-in phone, and drives it as a user would (tests and RunApp). */
class AppDriver(private val compose: ComposeTestRule, grantAll: Boolean = true) {
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    init { closeLast(); PhoneStandIn.setUp(app, grantAll) }

    /** Starts MainActivity and lets the phone run [ms] (the startup check). */
    fun launch(ms: Long = 3_000): AppDriver {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, MainActivity::class.java.name)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { last = it }
        return checked().run(ms)
    }

    /**
     * Waits until the startup check (at launch, or restarted by a tap or a permission answer) has ended: it first
     * loads the identification data on a real IO thread, which a slow machine may not finish within the phone's
     * simulated clock.
     */
    fun checked(): AppDriver = runUntil { shows("Uprawnienia:") && !shows("Sprawdzam uprawnienia") }

    /** Waits until a restarted startup check, past that same load, listens to the sensors: its window starts there. */
    fun sampling(): AppDriver = runUntil { shadowOf(app.getSystemService(SensorManager::class.java)).listeners.isNotEmpty() }

    /** Launches and passes the startup check to the dashboard. */
    fun dashboard(): AppDriver = launch().tap("Przejdź do dashboardu")

    /** Lets the phone (sensors, main looper) run for [ms]. */
    fun run(ms: Long): AppDriver { PhoneStandIn.run(app, ms); compose.waitForIdle(); return this }

    /** Lets the phone run in 20 ms steps until [done], for at most 10 s of real time (for work on real threads). */
    fun runUntil(done: () -> Boolean): AppDriver {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { run(20); Thread.sleep(20) }
        return this
    }

    fun tap(text: String, substring: Boolean = false): AppDriver {
        compose.onNodeWithText(text, substring = substring).performScrollTo().performClick()
        return run(200)
    }

    /** Every text on the screen now, in tree order (lazy lists: only what is composed). */
    fun texts(): List<String> {
        compose.waitForIdle()
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return out
    }

    fun shows(text: String): Boolean = texts().any { text in it }

    companion object {
        private var last: ActivityController<MainActivity>? = null

        /**
         * Ends the coroutines (scans, radio windows) of the activity that an earlier test left running: they run
         * on in real time and share static state with the next test, such as the Bluetooth radio's lock.
         */
        fun closeLast() {
            last?.get()?.lifecycleScope?.cancel()
            last = null
        }
    }
}
