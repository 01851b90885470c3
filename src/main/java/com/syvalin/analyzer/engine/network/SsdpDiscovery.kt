package com.syvalin.analyzer.engine.network

import android.net.ConnectivityManager
import android.net.Network
import android.os.SystemClock
import java.net.DatagramPacket
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * SSDP (UPnP) discovery on one Wi-Fi network: an M-SEARCH for all services is sent to the
 * protocol's multicast group, and the unicast replies are read until the deadline. Only what a
 * device declares in its reply headers is kept; its LOCATION is never fetched.
 */
internal class SsdpDiscovery(
    private val connectivity: ConnectivityManager,
    private val target: InetSocketAddress = SsdpDiscovery.target,
) {
    /** identity comes from the SERVER and USN headers, serviceType from ST. */
    data class Observation(val identity: String, val serviceType: String)

    @Volatile private var socket: MulticastSocket? = null
    @Volatile private var closed = false

    /**
     * deadline is in SystemClock.elapsedRealtime() milliseconds. Failures are reported through
     * onFailure with a code and end the run; close() ends it quietly.
     */
    suspend fun run(
        network: Network,
        deadline: Long,
        onStart: suspend () -> Unit,
        onService: suspend (address: String, observation: Observation) -> Unit,
        onFailure: suspend (code: String) -> Unit,
    ) = withContext(Dispatchers.IO) {
        // A run closed before it began sends nothing.
        if (closed) return@withContext
        val open = runCatching {
            MulticastSocket().also { s ->
                socket = s
                // Replies come back to this socket's own port, on the selected network only.
                network.bindSocket(s)
                s.timeToLive = 2
                connectivity.getLinkProperties(network)?.interfaceName
                    ?.let { NetworkInterface.getByName(it) }
                    ?.let { s.networkInterface = it }
            }
        }
        val s = open.getOrElse { error ->
            if (!closed) onFailure("E_NET_SSDP_SOCKET:${error.javaClass.simpleName}")
            close()
            return@withContext
        }
        try {
            val query = (
                "M-SEARCH * HTTP/1.1\r\n" +
                    "HOST: $MULTICAST_GROUP:$PORT\r\n" +
                    "MAN: \"ssdp:discover\"\r\n" +
                    "MX: 2\r\n" +
                    "ST: ssdp:all\r\n\r\n"
                ).toByteArray(Charsets.US_ASCII)
            // UDP may drop a datagram, so the query goes out twice, as UPnP advises.
            repeat(2) { s.send(DatagramPacket(query, query.size, target)) }
            onStart()
            val buffer = ByteArray(8 * 1024)
            while (isActive && !closed) {
                val remaining = deadline - SystemClock.elapsedRealtime()
                if (remaining <= 0) break
                // A short timeout lets the loop see the deadline and close() in time.
                s.soTimeout = remaining.coerceIn(1L, 500L).toInt()
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    s.receive(packet)
                } catch (_: SocketTimeoutException) {
                    continue
                }
                val observation = parse(String(packet.data, packet.offset, packet.length, Charsets.UTF_8))
                    ?: continue
                onService(packet.address.hostAddress.orEmpty(), observation)
            }
        } catch (error: CancellationException) { throw error
        } catch (error: Exception) {
            // After close() the socket error is the expected way out, not a failure.
            if (!closed) onFailure("E_NET_SSDP_IO:${error.javaClass.simpleName}")
        } finally {
            s.close()
        }
    }

    fun close() {
        closed = true
        socket?.close()
    }

    companion object {
        const val MULTICAST_GROUP = "239.255.255.250"
        const val PORT = 1900

        /**
         * Where the M-SEARCH goes: the protocol's group and port. A run or test on this machine may
         * point it at a local responder before the inspection starts.
         */
        @Volatile
        var target: InetSocketAddress = InetSocketAddress(MULTICAST_GROUP, PORT)

        /**
         * Only "HTTP/1.1 200" replies count; header names are matched without case. A reply with
         * neither SERVER nor USN nor ST declares nothing and is skipped.
         */
        fun parse(reply: String): Observation? {
            val lines = reply.split("\r\n", "\n")
            if (!lines.first().trim().startsWith("HTTP/1.1 200")) return null
            val headers = lines.drop(1).mapNotNull { line ->
                val colon = line.indexOf(':')
                if (colon <= 0) null else line.substring(0, colon).trim().uppercase() to line.substring(colon + 1).trim()
            }.toMap()
            val identity = listOfNotNull(headers["SERVER"], headers["USN"])
                .filter { it.isNotBlank() }.joinToString(" · ")
            val type = headers["ST"].orEmpty()
            if (identity.isBlank() && type.isBlank()) return null
            return Observation(
                NetworkInspectionPolicy.safeText(identity, 200),
                NetworkInspectionPolicy.safeText(type),
            )
        }
    }
}
