/*
 * Runs a time-limited discovery of local services on the phone's active Wi-Fi and publishes its
 * progress and findings as a StateFlow. It uses SSDP on every API level and DNS-SD service types
 * only on API 33 and up. refresh() tracks the active Wi-Fi, any VPN and the link signature, and
 * bumps a revision on each change. start() pins one network, opens a generation token and launches
 * a main-thread loop that checks validity and the remaining time. Result callbacks pass through
 * accept(), and finish() ends the generation, stops discovery and lookups, cancels the job and
 * writes the end state.
 */
package com.syvalin.analyzer.engine.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.SystemClock
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class NetworkInspectionSession(context: Context) {
    private val app = context.applicationContext
    /**
     * The non-null assertion makes construction throw if the system returns no
     * ConnectivityManager, while a missing NsdManager only fails later, inside the runCatching
     * blocks that call nsd!!.
     */
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    private val nsd = app.getSystemService(NsdManager::class.java)
    /**
     * NSD discovery callbacks and resolve answers are run on this main-thread executor, which is
     * the same thread as the Main.immediate loop in start().
     */
    private val executor = ContextCompat.getMainExecutor(app)

    private val mutableState = MutableStateFlow(
        NetworkInspectionState()
    )
    val state: StateFlow<NetworkInspectionState> = mutableState.asStateFlow()

    /**
     * begin() in start() hands out a token, end() in finish() closes it, and accepts(token)
     * decides whether a callback still belongs to the current run.
     */
    private val generation = NetworkSessionGeneration()
    /**
     * Discovery listeners registered for the current run; finish() stops each one and then clears
     * the list.
     */
    private val listeners = mutableListOf<NsdManager.DiscoveryListener>()
    /**
     * Pending resolve requests; finish() clears this list, so a late answer fails lookups.remove()
     * and is ignored.
     */
    private val lookups = mutableListOf<NsdManager.ResolveListener>()
    private var job: Job? = null
    private var ssdp: SsdpDiscovery? = null
    /**
     * Network pinned by start(); validNetwork() compares the live network against it together with
     * selectedLinks.
     */
    private var selected: Network? = null
    private var selectedLinks: String? = null
    /**
     * Last values seen by refresh(), kept only to detect a change between calls.
     */
    private var observedNetwork: Network? = null
    private var observedVpn = false
    private var observedLinks: String? = null
    /**
     * Grows by one on each observed change; start() compares it before and after refresh() to
     * detect that consent was given for an older network.
     */
    private var revision = 0L
    /**
     * Replaced with a new ledger at each start() so that results from different runs never mix.
     */
    internal var ledger = NetworkServiceLedger()

    private fun currentWifi(): Network? {
        // A cellular or other non-Wi-Fi active network gives null, the same as having no network.
        val network = connectivity.activeNetwork ?: return null
        val caps = connectivity.getNetworkCapabilities(network) ?: return null
        return network.takeIf { caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) }
    }

    /**
     * Checks every network, not only the active one, so a VPN running in the background also
     * blocks discovery.
     */
    private fun hasVpn(): Boolean = connectivity.allNetworks.any { network ->
        connectivity.getNetworkCapabilities(network)
            ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
    }

    private fun linkSignature(network: Network): String? =
        connectivity.getLinkProperties(network)?.let { links ->
            "${links.interfaceName}:${links.linkAddresses.map { it.toString() }.sorted().joinToString()}"
        }

    private fun validNetwork(): Boolean = runCatching {
        // The return is non-local because runCatching is inline; any exception from the system
        // calls makes the check false.
        val network = selected ?: return false
        currentWifi() == network && !hasVpn() && linkSignature(network) == selectedLinks
    }.getOrDefault(false)

    fun refresh() {
        runCatching {
            val wifi = currentWifi()
            val vpn = hasVpn()
            val links = wifi?.let(::linkSignature)
            // Any difference in network, VPN presence or addresses counts as a change, even one
            // seen while idle.
            val changed = wifi != observedNetwork || vpn != observedVpn || links != observedLinks
            if (changed) {
                revision++
                observedNetwork = wifi
                observedVpn = vpn
                observedLinks = links
            }
            // During a run, refresh() never rebuilds the state. It can only end the run, clearing
            // results, when the pinned network is no longer valid.
            if (mutableState.value.stage == NetworkInspectionStage.RUNNING) {
                if (!validNetwork()) {
                    finish(
                        NetworkInspectionStage.NETWORK_CHANGED,
                        "Połączenie zmieniło się lub włączono VPN. Wyniki poprzedniej sieci unieważniono.",
                        clear = true,
                    )
                }
                return
            }
            val label = wifi?.let { "Aktywne Wi-Fi telefonu (nazwa sieci nie jest odczytywana)" }
                ?: "Brak aktywnego połączenia Wi-Fi"
            // The stage is recomputed on a change or from an idle stage. An end stage such as
            // COMPLETE stays shown until the connection changes.
            if (changed || mutableState.value.stage in setOf(
                    NetworkInspectionStage.READY,
                    NetworkInspectionStage.NEED_WIFI,
                    NetworkInspectionStage.VPN_BLOCKED,
                )
            ) {
                // VPN is checked first, so Wi-Fi with a VPN gives VPN_BLOCKED rather than READY.
                val stage = when {
                    vpn -> NetworkInspectionStage.VPN_BLOCKED
                    wifi == null -> NetworkInspectionStage.NEED_WIFI
                    else -> NetworkInspectionStage.READY
                }
                // Builds a fresh state, which drops services, failures and counters left from an
                // earlier run.
                mutableState.value = NetworkInspectionState(
                    stage = stage,
                    networkLabel = label,
                    networkRevision = revision,
                    detail = when (stage) {
                        NetworkInspectionStage.VPN_BLOCKED ->
                            "Aktywny VPN: discovery nie zostało uruchomione. Nie obchodzimy polityki VPN."
                        NetworkInspectionStage.NEED_WIFI ->
                            "Najpierw wybierz i połącz Wi-Fi w ustawieniach systemu."
                        else -> "Gotowe. Potwierdź upoważnienie i rozpocznij osobne sprawdzanie sieci."
                    },
                )
            }
        }.onFailure { failure ->
            finish(
                NetworkInspectionStage.START_FAILED,
                "E_NET_STATE:${failure.javaClass.simpleName}. Nie można potwierdzić sieci.",
                clear = true,
            )
        }
    }

    fun start(scope: CoroutineScope, authorized: Boolean = false) {
        if (mutableState.value.stage == NetworkInspectionStage.RUNNING) return
        // Example: the revision is 4 and the Wi-Fi switched since consent, so refresh() raises it
        // to 5 and start() stops here until the user confirms again.
        val expectedRevision = revision
        refresh()
        if (expectedRevision != revision) {
            mutableState.value = mutableState.value.copy(
                detail = "Połączenie zmieniło się. Potwierdź ponownie zgodę dla aktualnej sieci.",
            )
            return
        }
        if (!authorized) {
            mutableState.value = mutableState.value.copy(
                detail = "Potwierdź, że masz zgodę na sprawdzenie tej sieci.",
            )
            return
        }
        if (!scope.isActive) {
            finish(
                NetworkInspectionStage.START_FAILED,
                "E_NET_SCOPE: ekran nie jest aktywny. Otwórz go ponownie.",
            )
            return
        }
        // Wi-Fi with a VPN, no Wi-Fi, or an exception all give null. The early return below then
        // starts nothing and leaves selected null, so validNetwork() is false.
        val network = runCatching { currentWifi()?.takeUnless { hasVpn() } }.getOrNull()
        selected = network
        if (network == null) return
        selectedLinks = linkSignature(network)
        // Without a signature the network cannot be checked for changes during the run, so the run
        // does not start.
        if (selectedLinks == null) {
            finish(NetworkInspectionStage.START_FAILED, "E_NET_LINKS: system nie podał interfejsu sieci.")
            return
        }
        ledger = NetworkServiceLedger()
        // The new token makes callbacks from any earlier run fail generation.accepts().
        val token = generation.begin()
        // elapsedRealtime is monotonic, so wall-clock changes do not shorten or lengthen the
        // window.
        val startMs = SystemClock.elapsedRealtime()
        mutableState.value = NetworkInspectionState(
            stage = NetworkInspectionStage.RUNNING,
            networkLabel = "Wybrane aktywne Wi-Fi telefonu",
            networkRevision = revision,
            detail = if (Build.VERSION.SDK_INT >= 33) {
                "SSDP oraz wybrane usługi mDNS; bez skanowania portów."
            } else {
                "SSDP. mDNS z przypisaniem do jednej sieci wymaga Androida 13 lub nowszego."
            },
        )
        // The loop shares the main thread with the NSD callbacks, so the state, ledger and lists
        // are touched from one thread.
        job = scope.launch(Dispatchers.Main.immediate) {
            try {
                if (Build.VERSION.SDK_INT >= 33) {
                    NetworkInspectionPolicy.serviceTypes.forEach { type ->
                        beginNsd(type, network, token)
                    }
                }
                // Kept in a field so that finish() can close it from outside this coroutine.
                val discovery = SsdpDiscovery(connectivity).also { ssdp = it }
                // A child coroutine, so SSDP runs beside the polling loop and is cancelled along
                // with the job.
                launch {
                    runCatching {
                        discovery.run(
                            network = network,
                            deadline = startMs + NetworkInspectionPolicy.DURATION_MS,
                            onStart = {
                                withContext(Dispatchers.Main.immediate) {
                                    if (accept(token)) started("SSDP")
                                }
                            },
                            onService = { address, observation ->
                                withContext(Dispatchers.Main.immediate) {
                                    if (accept(token)) {
                                        // Address plus identity keeps the same identity reported
                                        // by two hosts as two entries.
                                        val key = "$address/${observation.identity}"
                                        ledger.found(
                                            name = key,
                                            type = observation.serviceType,
                                            nowMs = SystemClock.elapsedRealtime(),
                                            displayName = "Usługa SSDP — deklaracja urządzenia",
                                        )
                                        // The service is recorded as resolved at once with its
                                        // sender's address and port 0.
                                        ledger.resolved(key, observation.serviceType, listOf(address), 0)
                                        publish()
                                    }
                                }
                            },
                            onFailure = { errorCode ->
                                withContext(Dispatchers.Main.immediate) {
                                    if (accept(token)) failed("SSDP", errorCode)
                                }
                            },
                        )
                    }.onFailure { error ->
                        if (error is CancellationException) throw error
                        if (accept(token)) failed("SSDP", "E_NET_SSDP:${error.javaClass.simpleName}")
                    }
                }
                // Polls the selected network every 200 ms until the discovery window closes.
                while (isActive && generation.accepts(token)) {
                    if (!validNetwork()) {
                        finish(
                            NetworkInspectionStage.NETWORK_CHANGED,
                            "Sieć zmieniła się lub włączono VPN. Wyniki unieważniono.",
                            clear = true,
                        )
                        break
                    }
                    val remaining = NetworkInspectionPolicy.remainingSeconds(
                        startMs,
                        SystemClock.elapsedRealtime(),
                    )
                    mutableState.value = mutableState.value.copy(remainingSeconds = remaining)
                    // When time runs out, completion() compares started, failed and found counts
                    // against the expected channels: 1 for SSDP, plus one per service type on API
                    // 33 and up.
                    if (remaining == 0) {
                        val current = mutableState.value
                        finish(
                            NetworkInspectionPolicy.completion(
                                started = current.startedTypes.size,
                                failed = current.failedTypes.size,
                                services = current.services.size,
                                expected = 1 + if (Build.VERSION.SDK_INT >= 33) {
                                    NetworkInspectionPolicy.serviceTypes.size
                                } else {
                                    0
                                },
                            ),
                            "Okno 30 s zakończone.",
                        )
                        break
                    }
                    delay(200L)
                }
            } finally {
                // Reached after cancellation from outside, such as the scope ending. If finish()
                // already ran, the generation is closed and the run is not marked INTERRUPTED a
                // second time.
                if (generation.accepts(token)) {
                    finish(NetworkInspectionStage.INTERRUPTED, "Sprawdzanie przerwane; wynik częściowy.")
                }
            }
        }
    }

    /**
     * Has a side effect: a network change found here ends the run with NETWORK_CHANGED and clears
     * the results.
     */
    internal fun accept(token: Long): Boolean {
        if (!generation.accepts(token)) return false
        if (!validNetwork()) {
            finish(
                NetworkInspectionStage.NETWORK_CHANGED,
                "Zmiana sieci: wyniki unieważniono.",
                clear = true,
            )
            return false
        }
        return true
    }

    internal fun started(type: String) {
        mutableState.value = mutableState.value.copy(startedTypes = mutableState.value.startedTypes + type)
    }

    internal fun failed(type: String, code: String) {
        mutableState.value = mutableState.value.copy(
            failedTypes = mutableState.value.failedTypes + (type to code),
        )
    }

    internal fun publish() {
        mutableState.value = mutableState.value.copy(
            services = ledger.snapshot(),
            truncated = ledger.truncated,
        )
    }

    @RequiresApi(33)
    private fun beginNsd(type: String, wifi: Network, token: Long) {
        // Lets a failed stop be retried once, which prevents an endless stop/fail loop.
        var stopRetried = false
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {
                // A start confirmed after its run ended stops the listener straight away.
                if (accept(token)) started(type) else stopListener(this)
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                listeners.remove(this)
                if (accept(token)) failed(type, "E_NET_NSD_START:$errorCode")
            }

            // A stop while the generation still accepts happened before the run ended. finish()
            // closes the generation before stopping listeners, so planned stops are not reported.
            override fun onDiscoveryStopped(serviceType: String) {
                listeners.remove(this)
                if (generation.accepts(token)) {
                    failed(type, "E_NET_NSD_EARLY_STOP")
                }
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                if (generation.accepts(token)) {
                    failed(type, "E_NET_NSD_STOP:$errorCode")
                }
                if (!stopRetried) {
                    stopRetried = true
                    stopListener(this)
                }
            }

            override fun onServiceFound(info: NsdServiceInfo) {
                // Ignores services reported for any network other than the pinned Wi-Fi.
                if (!accept(token) || info.network != wifi) return
                val entry = ledger.found(
                    name = info.serviceName.orEmpty(),
                    type = type,
                    nowMs = SystemClock.elapsedRealtime(),
                )
                publish()
                // A service the ledger dropped (past the limit, or without a name) is not looked up.
                if (entry != null) resolve(info, type, token)
            }

            override fun onServiceLost(info: NsdServiceInfo) {
                if (!accept(token) || info.network != wifi) return
                ledger.lost(info.serviceName.orEmpty(), type)
                publish()
            }
        }
        // Registered before discoverServices so that finish() can stop it even if callbacks start
        // arriving at once.
        listeners += listener
        runCatching {
            // A null nsd throws here and is reported as a start failure for this type, like any
            // other exception.
            nsd!!.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, wifi, executor, listener)
        }.onFailure { error ->
            listeners -= listener
            failed(type, "E_NET_NSD_START:${error.javaClass.simpleName}")
        }
    }

    /**
     * Looks up the address and port of a found service. Answers arrive on NSD's own thread, so they
     * move to the main thread, and one that comes after its run ended fails accept(). A failed
     * lookup leaves the entry as it is.
     */
    @RequiresApi(33)
    private fun resolve(info: NsdServiceInfo, type: String, token: Long) {
        val listener = object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) =
                executor.execute { lookups.remove(this) }

            override fun onServiceResolved(resolved: NsdServiceInfo) = executor.execute {
                // remove() is false once finish() has cleared the lookups, so an answer from an
                // ended run is dropped.
                if (!lookups.remove(this) || !accept(token)) return@execute
                // API 34 and later can report several addresses; earlier levels give at most the
                // single host.
                val hosts = if (Build.VERSION.SDK_INT >= 34) resolved.hostAddresses else listOfNotNull(resolved.host)
                ledger.resolved(info.serviceName.orEmpty(), type, hosts.mapNotNull { it.hostAddress }, resolved.port)
                publish()
            }
        }
        lookups += listener
        runCatching { nsd!!.resolveService(info, listener) }.onFailure { lookups -= listener }
    }

    /**
     * Gives null on success or on IllegalArgumentException, which is thrown for a listener that is
     * not registered. Any other error becomes a code for the end-state detail.
     */
    private fun stopListener(listener: NsdManager.DiscoveryListener): String? = runCatching {
        nsd!!.stopServiceDiscovery(listener)
        null
    }.getOrElse { error ->
        when (error) {
            is IllegalArgumentException -> null
            else -> "E_NET_NSD_STOP:${error.javaClass.simpleName}"
        }
    }

    private fun finish(
        stage: NetworkInspectionStage,
        detail: String,
        clear: Boolean = false,
    ) {
        // Ending the generation first means callbacks set off by the stops below see a closed run
        // and record nothing.
        generation.end()
        ssdp?.close()
        ssdp = null
        // Works on a copy, then clears the list. Identical error codes from several listeners are
        // reported once.
        val cleanupErrors = listeners.toList().mapNotNull(::stopListener).distinct()
        listeners.clear()
        // Lookups end with the run; Android 13 cannot stop one, and its late answer is dropped.
        if (Build.VERSION.SDK_INT >= 34) lookups.forEach { runCatching { nsd!!.stopServiceResolution(it) } }
        lookups.clear()
        // When finish() is called from inside the loop, this cancels the loop's own coroutine; the
        // loop then breaks, and its finally block finds the generation closed.
        job?.cancel()
        job = null
        // A clean result with any unconfirmed stop is downgraded to PARTIAL, so the user learns a
        // channel may still be running.
        val terminal = if (
            stage in setOf(
                NetworkInspectionStage.COMPLETE,
                NetworkInspectionStage.NO_RESPONSES,
            ) && cleanupErrors.isNotEmpty()
        ) {
            NetworkInspectionStage.PARTIAL
        } else {
            stage
        }
        mutableState.value = mutableState.value.copy(
            stage = terminal,
            remainingSeconds = if (stage in setOf(
                    NetworkInspectionStage.COMPLETE,
                    NetworkInspectionStage.NO_RESPONSES,
                    NetworkInspectionStage.PARTIAL,
                    NetworkInspectionStage.TIMED_OUT,
                )
            ) {
                0
            } else {
                mutableState.value.remainingSeconds
            },
            services = if (clear) emptyList() else mutableState.value.services,
            detail = detail + if (cleanupErrors.isEmpty()) {
                ""
            } else {
                " Niepotwierdzone zatrzymanie kanału: ${cleanupErrors.joinToString()}."
            },
            networkRevision = revision,
        )
    }

    /**
     * Does nothing unless a run is active, so calling it repeatedly does not overwrite an end
     * state.
     */
    fun stop() {
        if (mutableState.value.stage == NetworkInspectionStage.RUNNING) {
            finish(
                NetworkInspectionStage.INTERRUPTED,
                "Zatrzymano na żądanie; wynik częściowy.",
            )
        }
    }
}
