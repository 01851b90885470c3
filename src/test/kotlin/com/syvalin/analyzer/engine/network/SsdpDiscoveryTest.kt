package com.syvalin.analyzer.engine.network

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** The inspection's SSDP step, pointed at a small responder on 127.0.0.1; nothing leaves this machine. */
@RunWith(RobolectricTestRunner::class)
class SsdpDiscoveryTest {
    private val responder = DatagramSocket(0, InetAddress.getLoopbackAddress())
    private val queries = CopyOnWriteArrayList<String>()
    private val reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n" +
        "USN: uuid:4d696e69-444c-164e-9d41-b827eb000001::urn:schemas-upnp-org:device:MediaRenderer:1\r\n" +
        "SERVER: Linux/5.10 UPnP/1.0 TestTV/1.0\r\nLOCATION: http://127.0.0.1:9/d.xml\r\n\r\n").toByteArray()

    init {
        thread(isDaemon = true) {
            val buffer = ByteArray(2048)
            runCatching {
                while (true) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    responder.receive(packet)
                    queries += String(packet.data, 0, packet.length)
                    responder.send(DatagramPacket(reply, reply.size, packet.socketAddress))
                }
            }
        }
        SsdpDiscovery.target = InetSocketAddress(InetAddress.getLoopbackAddress(), responder.localPort)
    }

    @After fun tearDown() {
        responder.close()
        SsdpDiscovery.target = InetSocketAddress(SsdpDiscovery.MULTICAST_GROUP, SsdpDiscovery.PORT)
    }

    @Test fun inspectionListsTheDeviceThatAnswersTheSearch() {
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(manager)
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED,
        ))
        val wifi = manager.activeNetwork!!
        connectivity.setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        connectivity.setLinkProperties(wifi, LinkProperties().apply { interfaceName = "wlan0" })

        val session = NetworkInspectionSession(app)
        session.refresh()
        assertEquals(NetworkInspectionStage.READY, session.state.value.stage)
        val scope = MainScope()
        session.start(scope, authorized = true)
        val end = System.currentTimeMillis() + 10_000
        while (session.state.value.services.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        val service = session.state.value.services.single()
        assertEquals("urn:schemas-upnp-org:device:MediaRenderer:1", service.type)
        assertEquals(listOf("127.0.0.1"), service.addresses)
        assertTrue("SSDP" in session.state.value.startedTypes)
        assertEquals(1, shadowOf(wifi).boundSocketCount())
        assertTrue(queries.first().startsWith("M-SEARCH * HTTP/1.1\r\n") && "MAN: \"ssdp:discover\"" in queries.first())

        // The 30 s window closes the run; the device found stays listed.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS)
        assertNotEquals(NetworkInspectionStage.RUNNING, session.state.value.stage)
        assertEquals(1, session.state.value.services.size)
        scope.cancel()
    }
}
