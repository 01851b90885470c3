/*
 * Checks SsdpDiscovery in two ways under Robolectric. First, parse takes raw reply text and must
 * return null unless the reply has a 200 status line and a header that declares something. Second,
 * run is aimed at a loopback UDP socket standing in for the discovery target, with the current
 * elapsedRealtime as its deadline. All callbacks append to one list, and the socket is then
 * drained to count the queries that actually went out.
 */
package com.syvalin.analyzer.engine.network

import android.net.ConnectivityManager
import android.os.SystemClock
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowNetwork

/** What the NETWORK screen test does not reach: reply parsing, the run's own deadline, close before run. */
@RunWith(RobolectricTestRunner::class)
class SsdpDiscoveryTest {
    /**
     * The first three cases are rejected: a 404 status, a NOTIFY request instead of a response,
     * and a 200 whose USN is empty. The accepted case shows that header names match in any case,
     * bare \n line ends work and a missing space after the colon is tolerated. It also shows that
     * SERVER and USN join with " · " while ST fills the second field.
     */
    @Test fun onlyA200ReplyThatDeclaresSomethingCounts() {
        assertNull(SsdpDiscovery.parse("HTTP/1.1 404 Not Found\r\nST: upnp:rootdevice\r\n\r\n"))
        assertNull(SsdpDiscovery.parse("NOTIFY * HTTP/1.1\r\nNT: upnp:rootdevice\r\nUSN: uuid:1\r\n\r\n"))
        assertNull(SsdpDiscovery.parse("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nUSN: \r\n\r\n"))
        assertEquals(
            SsdpDiscovery.Observation("TV/1.0 · uuid:1", "upnp:rootdevice"),
            SsdpDiscovery.parse("HTTP/1.1 200 OK\nserver: TV/1.0\nUsn: uuid:1\nst:upnp:rootdevice\n"),
        )
    }

    @Test fun aPassedDeadlineEndsTheRunAfterTheQueryAndAClosedOneSendsNothing() = runBlocking {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val network = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI)
        // The responder binds an ephemeral loopback port, and its 300 ms timeout is what ends the
        // drain loop once no more datagrams arrive.
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { responder ->
            responder.soTimeout = 300
            val target = responder.localSocketAddress as InetSocketAddress
            val events = mutableListOf<String>()
            // Both runs share the events list. The single "start" asserted below therefore means
            // no service was reported and the third callback received nothing from either run.
            suspend fun run(discovery: SsdpDiscovery) = discovery.run(
                network, SystemClock.elapsedRealtime(), { events += "start" }, { _, _ -> events += "service" },
                { events += it },
            )
            run(SsdpDiscovery(connectivity, target))
            // close() comes before run, so this instance must return without calling back or
            // sending.
            run(SsdpDiscovery(connectivity, target).apply { close() })
            assertEquals(listOf("start"), events)
            var received = 0
            // Each received datagram is one query, and the SocketTimeoutException is the normal
            // exit once the socket falls quiet.
            try { while (true) { responder.receive(DatagramPacket(ByteArray(512), 512)); received++ } } catch (_: SocketTimeoutException) {}
            // The first run sends its M-SEARCH twice; the closed one sends nothing.
            assertEquals(2, received)
        }
    }
}
