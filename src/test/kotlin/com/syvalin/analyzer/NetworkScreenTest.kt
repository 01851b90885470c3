/*
 * Checks the NETWORK screen: what the start button needs (Wi-Fi, no VPN, consent), a 30 s
 * discovery window listing mDNS services from the NsdManager shadow and SSDP replies, its report,
 * and the ways a run ends early. Each test instance opens a loopback UDP socket whose thread
 * records every query's text and answers it with one fixed SSDP reply. It also points
 * SsdpDiscovery.target at that socket until tearDown restores the multicast group. network and
 * wifi add connected networks to the ConnectivityManager shadow, and listening counts the
 * discovery listeners registered for the policy's service types.
 */
package com.syvalin.analyzer

import android.app.Activity
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.syvalin.analyzer.engine.network.NetworkInspectionPolicy
import com.syvalin.analyzer.engine.network.SsdpDiscovery
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** NETWORK through MainActivity; SSDP goes to a responder on 127.0.0.1, mDNS through Robolectric's NsdManager. */
@RunWith(RobolectricTestRunner::class)
class NetworkScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context = RuntimeEnvironment.getApplication()
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
    private val nsd = shadowOf(context.getSystemService(NsdManager::class.java))
    private val tv = "urn:schemas-upnp-org:device:MediaRenderer:1"
    /**
     * Port 0 lets the system pick a free port on the loopback address.
     */
    private val responder = DatagramSocket(0, InetAddress.getLoopbackAddress())
    /**
     * A copy-on-write list because the responder thread appends while the test reads.
     */
    private val queries = CopyOnWriteArrayList<String>()

    init {
        // The reply names the MediaRenderer type as its ST and inside its USN.
        val reply = "HTTP/1.1 200 OK\r\nST: $tv\r\nUSN: uuid:1::$tv\r\nSERVER: Linux UPnP/1.0 TestTV/1.0\r\n\r\n".toByteArray()
        thread(isDaemon = true) {
            // receive throws once tearDown closes the socket, and runCatching then ends the thread
            // quietly.
            runCatching {
                while (true) {
                    val packet = DatagramPacket(ByteArray(2048), 2048)
                    responder.receive(packet)
                    queries += String(packet.data, 0, packet.length)
                    responder.send(DatagramPacket(reply, reply.size, packet.socketAddress))
                }
            }
        }
        // Set in init, so every test instance sends discovery to its own responder.
        SsdpDiscovery.target = InetSocketAddress(InetAddress.getLoopbackAddress(), responder.localPort)
    }

    @After fun tearDown() {
        responder.close()
        // Restores the multicast group and port so no later code is left aiming at the closed
        // socket.
        SsdpDiscovery.target = InetSocketAddress(SsdpDiscovery.MULTICAST_GROUP, SsdpDiscovery.PORT)
    }

    /**
     * Registers a connected network with the given transport and interface name; the last test
     * changes that name to simulate a network change.
     */
    private fun network(type: Int, transport: Int, iface: String) = ShadowNetwork.newInstance(type).also { net ->
        shadowOf(connectivity).addNetwork(net, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(connectivity).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(transport)
        })
        shadowOf(connectivity).setLinkProperties(net, LinkProperties().apply { interfaceName = iface })
    }

    private fun wifi() = network(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI, "wlan0").also {
        // Also makes the new network the active network info.
        shadowOf(connectivity).setActiveNetworkInfo(connectivity.getNetworkInfo(it))
    }

    /** Taps a text the dashboard's lazy list may not have composed yet. */
    private fun AppDriver.reach(text: String) = apply {
        // Uses the first scrollable node, then taps the text once it is composed.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))
    }.tap(text)
    private fun open() = AppDriver(compose).dashboard().reach("Usługi w tej sieci Wi-Fi")
    /**
     * Each expected text need only be a substring of some shown text; the failure message lists
     * them all.
     */
    private fun AppDriver.sees(vararg text: String) = texts().let { all ->
        text.forEach { t -> assertTrue("$t not in $all", all.any { t in it }) }
    }
    /**
     * Clicks the consent switch, the screen's toggleable node; onNode fails if there are several.
     */
    private fun consent() = compose.onNode(isToggleable()).performClick()
    private fun startButton() = compose.onNodeWithText("Rozpocznij sprawdzanie")
    /**
     * Sums discovery listeners over every service type of the policy; a type with none counts as
     * 0.
     */
    private fun listening() = NetworkInspectionPolicy.serviceTypes.sumOf { nsd.getDiscoveryListeners(it).orEmpty().size }

    @Test fun withoutWifiOrWithVpnItCannotStartAndSaysWhy() {
        val app = open()
        consent()
        app.sees("Najpierw połącz Wi-Fi", "Najpierw wybierz i połącz Wi-Fi w ustawieniach systemu.")
        startButton().assertIsNotEnabled()
        // Step 1: the system's Wi-Fi panel; coming back from it (here on Wi-Fi with a VPN) checks the network again.
        app.tap("Otwórz ustawienia Wi-Fi")
        val panel = shadowOf(context).nextStartedActivity
        assertEquals(Settings.Panel.ACTION_WIFI, panel.action)
        wifi()
        val vpn = network(17, NetworkCapabilities.TRANSPORT_VPN, "tun0")
        // Delivering a result for the panel's intent makes the screen check the network again, now
        // Wi-Fi plus a VPN.
        shadowOf(app.activity).receiveResult(panel, Activity.RESULT_OK, null)
        app.run(200)
        consent()
        app.sees("Ograniczenie: aktywny VPN", "Aktywny VPN: discovery nie zostało uruchomione.")
        startButton().assertIsNotEnabled()
        shadowOf(connectivity).removeNetwork(vpn)
        // With the VPN removed, pausing and resuming triggers another check, after which the
        // screen is ready.
        app.controller.pause().resume()
        app.run(200).sees("Gotowe do sprawdzania")
        // Nothing is listened for or sent before the start tap.
        assertEquals(0, listening() + queries.size)
        // Where no Wi-Fi panel can open, the screen says so.
        shadowOf(context).checkActivities(true)
        app.tap("Otwórz ustawienia Wi-Fi").sees("Nie udało się otworzyć ustawień Wi-Fi")
    }

    @Test fun afterConsentStartListsMdnsAndSsdpServicesFor30sAndTheReportShowsThem() {
        val wifi = wifi()
        val app = open()
        startButton().assertIsNotEnabled()
        consent()
        // Taken before the start so the shown countdown can be compared with the elapsed clock.
        val t0 = SystemClock.elapsedRealtime()
        app.tap("Rozpocznij sprawdzanie")
        app.sees("Trwa odkrywanie usług", "Pozostało 30 s")
        // One discovery listener per policy service type while the window runs.
        assertEquals(NetworkInspectionPolicy.serviceTypes.size, listening())
        val printer = NsdServiceInfo().apply { serviceName = "Drukarka biuro"; serviceType = "_ipp._tcp"; network = wifi }
        // The listener is registered under the type with a trailing dot.
        nsd.getDiscoveryListeners("_ipp._tcp.")!!.single().onServiceFound(printer)
        // The found service is looked up; the answer gives its address and port.
        nsd.getResolveListeners(printer)!!.single().onServiceResolved(NsdServiceInfo().apply {
            serviceName = printer.serviceName; serviceType = printer.serviceType; host = InetAddress.getLoopbackAddress(); port = 631
        })
        // Two services: the resolved printer and the responder's renderer.
        app.runUntil { app.shows("Zaobserwowane usługi: 2.") }
        assertTrue(queries.first().startsWith("M-SEARCH * HTTP/1.1\r\n"))
        app.run(10_000)
        val left = app.texts().first { it.startsWith("Pozostało") }.filter(Char::isDigit).toInt()
        val seconds = (SystemClock.elapsedRealtime() - t0) / 1000
        // The remaining seconds must be 30 minus the elapsed seconds, within one either way: after
        // 11 s elapsed, 18 to 20 are accepted.
        assertTrue("$left s left after $seconds s", left in 29 - seconds..31 - seconds)
        app.sees("Uruchomione kanały: 7. Zaobserwowane usługi: 2.")
        // Another 20 s passes the end of the 30 s window, after which no discovery listener may
        // remain.
        app.run(20_000)
        // Scrolls so the lazy list composes the resolved address.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("127.0.0.1"))
        app.sees("Okno badania zakończone", "Okno 30 s zakończone.", "Drukarka biuro", "_ipp._tcp.", "127.0.0.1 · port 631", tv)
        assertEquals(0, listening())

        app.reach("← Wróć").reach("Pokaż raport")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Drukarka biuro", substring = true))
        // The report shows the completed state along with the printer's address and port.
        app.sees("Sieć lokalna — pełny stan inspekcji", "COMPLETE", "adresy: 127.0.0.1 · port: 631")
    }

    @Test fun stopPauseLeavingAndANetworkChangeEndTheRun() {
        wifi()
        val app = open()
        consent()
        app.tap("Rozpocznij sprawdzanie").tap("Zatrzymaj")
        app.sees("Badanie przerwane")
        assertEquals(0, listening())
        app.tap("Rozpocznij sprawdzanie")
        // Pausing the activity must unregister discovery at once.
        app.controller.pause()
        assertEquals(0, listening())
        app.controller.resume()
        // After resume the run stays interrupted instead of restarting.
        app.run(200).sees("Badanie przerwane")
        app.tap("Rozpocznij sprawdzanie")
        // Leaving the screen with back also ends the run.
        app.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(0, listening())

        // Back on the dashboard, the screen is opened again and consent given anew.
        app.reach("Usługi w tej sieci Wi-Fi")
        consent()
        app.tap("Rozpocznij sprawdzanie")
        // Renaming the active network's interface to wlan1 counts as a network change and
        // invalidates the result.
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, LinkProperties().apply { interfaceName = "wlan1" })
        app.run(300).sees("Zmiana sieci — wynik unieważniony")
        assertEquals(0, listening())
        // The screen's once-a-second check sees the new network and drops the consent.
        compose.mainClock.advanceTimeBy(1_100)
        compose.onNode(isToggleable()).assertIsOff()
        startButton().assertIsNotEnabled()
        consent()
        startButton().assertIsEnabled()
    }
}
