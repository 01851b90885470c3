/*
 * Collects sensor readings and device observations for one session, checks each reading, and
 * republishes a risk verdict through StateFlows. update() and observeDevice() fill the stores,
 * RiskEngine.evaluate combines readings with device alerts, and publishStable() holds back a level
 * change until it persists for stableMillis before emitVerdict() publishes it and records history.
 * tick() must be called periodically to expire stale readings and flush throttled device lists.
 * finish() freezes the session and reset() starts a new generation. A child from sessionSink()
 * forwards into its parent tagged with the parent's generation, so its input is dropped after a
 * reset().
 */
package com.syvalin.analyzer.engine

import com.syvalin.analyzer.engine.diagnostics.DiagnosticCode
import com.syvalin.analyzer.engine.diagnostics.DiagnosticRuntime
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Kolekcjonuje odczyty czujników i obserwacje urządzeń oraz przelicza werdykt.
 * Odczyty są kluczowane [SensorReading.sensorId], więc nowy odczyt tego samego
 * czujnika zastępuje poprzedni.
 */
class Collector(
    private val stableMillis: Long = STABLE_VERDICT_MS,
    internal var monotonicClock: () -> Long = System::nanoTime,
    internal var clock: () -> Long = System::currentTimeMillis,
) {
    private val _readings = MutableStateFlow<Map<String, SensorReading>>(emptyMap())
    val readings: StateFlow<Map<String, SensorReading>> = _readings.asStateFlow()
    private val _verdict = MutableStateFlow(Verdict.initial())
    val verdict: StateFlow<Verdict> = _verdict.asStateFlow()
    private val _history = MutableStateFlow<List<HistoryEntry>>(emptyList())
    val history: StateFlow<List<HistoryEntry>> = _history.asStateFlow()

    /**
     * Session counter: reset() increments it, update() stamps it into reading evidence, and
     * forwarders compare against it to drop input from an older session.
     */
    private var generation = 0L
    /**
     * Set to false by finish() and back to true only by reset(). While false, update,
     * observeDevice, tick and requireUserAction do nothing.
     */
    private var accepting = true
    /**
     * Non-null only on children built by sessionSink(). update() then delegates before touching
     * any of this instance's own state.
     */
    private var forward: ((SensorReading) -> Unit)? = null
    private var forwardDevice: ((DeviceObservation) -> Unit)? = null
    var startedAtEpochMs = clock(); private set
    var finishedAtEpochMs: Long? = null; private set
    val sessionId: Long get() = generation
    private val deviceStore = DeviceObservationStore()
    private val _devices = MutableStateFlow<List<ObservedDevice>>(emptyList())
    val devices: StateFlow<List<ObservedDevice>> = _devices.asStateFlow()
    private val _deviceLimitReached = MutableStateFlow(false)
    val deviceLimitReached: StateFlow<Boolean> = _deviceLimitReached.asStateFlow()
    /**
     * Measured on monotonicClock, not wall time, so the 250 ms throttle is unaffected by
     * wall-clock changes.
     */
    private var lastDevicePublishNanos = 0L
    private var deviceAlerts: List<Alert> = emptyList()
    private var deviceCritical = 0
    private var deviceHigh = 0
    private val _manualActions = MutableStateFlow<Map<String, ManualAction>>(emptyMap())
    val manualActions: StateFlow<Map<String, ManualAction>> = _manualActions.asStateFlow()
    @Synchronized fun requireUserAction(action: ManualAction) {
        // A repeated id keeps the first request, so a later call cannot overwrite a state already
        // declared.
        if (accepting && action.id !in _manualActions.value) {
            _manualActions.value = _manualActions.value + (action.id to action)
        }
    }

    @Synchronized fun declareUserAction(id: String, state: ManualActionState) {
        // Unknown ids are ignored. There is no accepting check, so actions can still be declared
        // after finish().
        val action = _manualActions.value[id] ?: return
        _manualActions.value = _manualActions.value + (
            id to action.copy(state = state, declaredAtEpochMs = clock())
        )
    }
    private val _observations = MutableStateFlow<List<SensorReading>>(emptyList())
    val observations: StateFlow<List<SensorReading>> = _observations.asStateFlow()
    /**
     * State for the debounce in publishStable: the last published level, the candidate level and
     * when it was first seen.
     */
    private var stabilizedLevel = Verdict.initial().level
    private var pendingLevel: VerdictLevel? = null
    private var pendingSince = 0L
    private var lastNoteLevel: VerdictLevel? = null

    /**
     * The child's own flows stay at their initial values, because its update() and observeDevice()
     * delegate first. If the parent resets, sinkGeneration no longer matches and forwarded input
     * is dropped.
     */
    @Synchronized fun sessionSink(): Collector {
        val sinkGeneration = generation
        return Collector(stableMillis, monotonicClock, clock).also { child ->
            child.forward = { reading -> updateFrom(sinkGeneration, reading) }
            child.forwardDevice = { observation -> observeDeviceFrom(sinkGeneration, observation) }
        }
    }

    private fun observeDeviceFrom(session: Long, observation: DeviceObservation) {
        synchronized(this) { if (session == generation) observeDevice(observation) }
    }

    @Synchronized fun observeDevice(observation: DeviceObservation) {
        // When forwarding, the lambda's Unit result is returned and local state is not touched.
        forwardDevice?.let { return it(observation) }
        val now = monotonicClock()
        // Rejects observations stamped more than one second ahead of the monotonic clock. For
        // example, with now at 5_000_000_000 ns, a stamp of 6_200_000_000 ns is dropped.
        if (!accepting || observation.observedAtNanos > now + 1_000_000_000L) return
        val inserted = deviceStore.add(observation)
        // Lista urządzeń jest publikowana najwyżej co 250 ms (pierwsza od razu).
        if (inserted && (_devices.value.isEmpty() || now - lastDevicePublishNanos >= 250_000_000L)) {
            publishDevices(now)
            publishStable(RiskEngine.evaluate(_readings.value.values.toList(), deviceAlerts, deviceCritical, deviceHigh))
        }
        // Refreshed even when nothing was inserted, so the overflow flag follows the store.
        _deviceLimitReached.value = deviceStore.overflow
    }

    /** Publishes the stored devices with their alerts and priority counts. */
    private fun publishDevices(now: Long) {
        _devices.value = deviceStore.snapshot()
        // This list is parallel to _devices.value, so zip pairs each device with its own priority.
        val priorities = _devices.value.map { DetectionPriorityPolicy.of(it.observation) }
        deviceAlerts = _devices.value.zip(priorities)
            .filter { it.second.isAlert }
            .map { (device, priority) -> DetectionPriorityPolicy.toAlert(device.observation, priority) }
        deviceCritical = priorities.count { it == DetectionPriority.CRITICAL }
        deviceHigh = priorities.count { it == DetectionPriority.HIGH }
        lastDevicePublishNanos = now
    }

    private fun updateFrom(session: Long, reading: SensorReading) {
        synchronized(this) { if (session == generation) update(reading) }
    }

    @Synchronized fun finish() {
        if (!accepting) return
        // tick() runs first so stale readings expire and held-back devices are published before
        // the session is finalized.
        tick()
        publishDevices(monotonicClock())
        _readings.value = SessionFinalizer.finalize(_readings.value)
        accepting = false
        finishedAtEpochMs = clock()
        // Published directly, without debounce or history, so the final verdict is never left
        // pending.
        emitVerdict(RiskEngine.evaluate(
            _readings.value.values.toList(), deviceAlerts, deviceCritical, deviceHigh
        ), false)
    }

    /** Przeterminowuje stare odczyty; czujniki `onChange` zachowują status, z adnotacją o czasie bez zmian. */
    @Synchronized fun tick() {
        if (!accepting) return
        val now = monotonicClock()
        val current = _readings.value
        // Devices that the 250 ms throttle held back in observeDevice() are published here.
        if (_devices.value != deviceStore.snapshot()) {
            publishDevices(now)
            publishStable(RiskEngine.evaluate(current.values.toList(), deviceAlerts, deviceCritical, deviceHigh))
        }
        // Example: a reading that is not onChange, has status OK and is 12_000 ms old, where
        // ttlMillis returns 10_000, becomes UNAVAILABLE with quality STALE and a "12 s" detail.
        val expired = current.mapValues { (_, r) ->
            val age = EvidencePolicy.ageMillis(r, now)
            when {
                // onChange readings never expire. Unless UNAVAILABLE or MEASURING, they keep their
                // status and get the unchanged-time note.
                r.evidence.onChange && r.status !in setOf(ReadingStatus.UNAVAILABLE, ReadingStatus.MEASURING) ->
                    r.copy(detail = onChangeDetail(r.detail, age))
                // A null age never expires a reading. UNAVAILABLE and MEASURING readings are left
                // as they are.
                r.status !in setOf(ReadingStatus.UNAVAILABLE, ReadingStatus.MEASURING) &&
                    age != null && age > EvidencePolicy.ttlMillis(r) -> r.copy(
                    status = ReadingStatus.UNAVAILABLE,
                    detail = "Dane przeterminowane (${age / 1_000} s). Poprzedni odczyt nie jest świeżym pomiarem.",
                    evidence = r.evidence.copy(quality = DataQuality.STALE),
                )
                else -> r
            }
        }
        // Map equality decides this. Because the onChange note carries the elapsed seconds, the
        // note changes each second and triggers a re-evaluation.
        if (expired != current) {
            _readings.value = expired
            emitVerdict(RiskEngine.evaluate(
                expired.values.toList(), deviceAlerts, deviceCritical, deviceHigh
            ), false)
        }
    }

    @Synchronized fun update(reading: SensorReading) {
        // reset() atomowo zmienia generację oraz wszystkie kolekcje; starzy producenci
        // nie mogą zmutować nowej sesji.
        forward?.let { return it(reading) }
        if (!accepting) return
        val previous = _readings.value[reading.sensorId]
        val monotonicNow = monotonicClock()
        // Readings with no session id are accepted and stamped below. A mismatched id is dropped.
        reading.evidence.sessionId?.let { if (it != generation) return }
        // Kolejność obserwacji ma sens tylko w obrębie jednego źródła zegara.
        val nextMonotonic = reading.evidence.acquiredAtNanos
            ?.takeIf { reading.evidence.timestampBasis == "elapsedRealtime" }
        val previousMonotonic = previous?.evidence
            ?.let { it.acquiredAtNanos?.takeIf { _ -> it.timestampBasis == "elapsedRealtime" } }
        // Drops a sample whose elapsedRealtime stamp is equal to or older than the stored one,
        // unless it reports UNAVAILABLE. For example, a previous stamp of 2_000_000_000 and a new
        // one of 1_999_000_000 is discarded.
        if (nextMonotonic != null && previousMonotonic != null &&
            nextMonotonic <= previousMonotonic && reading.status != ReadingStatus.UNAVAILABLE
        ) return
        val invalidValue = reading.value?.let { it.isInfinite() || it.isNaN() } == true
        // Negative stamps, or stamps more than 1 s past now, are invalid.
        val invalidTime = nextMonotonic?.let { it < 0L || it > monotonicNow + 1_000_000_000L } == true
        // Świeży odczyt żyroskopu lub akcelerometru wskazujący ruch telefonu.
        val movementReference = _readings.value.values.firstOrNull { candidate ->
            val age = EvidencePolicy.ageMillis(candidate, monotonicNow)
            // Counts as movement when the gyro exceeds 0.35, or when the accel differs from
            // 9.80665 by more than 1.0 (for example, 11.2 gives 1.39). A missing value is treated
            // as rest.
            age != null && age <= 1_000 && when (candidate.sensorId) {
                "gyro" -> (candidate.value ?: 0.0) > 0.35
                "accel" -> abs((candidate.value ?: 9.80665) - 9.80665) > 1.0
                else -> false
            }
        }
        val invalid = invalidValue || invalidTime
        // Only magnetometer-sourced readings are degraded by movement. Invalid readings always
        // count as influenced but get INVALID quality first.
        val influenced = invalid || movementReference?.let {
            EvidencePolicy.physicalSource(reading) == "magnetometer"
        } == true
        val validated = reading.copy(
            status = if (invalid) ReadingStatus.UNAVAILABLE else reading.status,
            evidence = reading.evidence.copy(
                sessionId = generation,
                // The acquisition time of a valid elapsedRealtime stamp is kept, so a batched or
                // late reading does not push the order check past the samples that follow it.
                acquiredAtNanos = nextMonotonic?.takeUnless { invalidTime } ?: monotonicNow,
                quality = when {
                    invalid -> DataQuality.INVALID
                    influenced -> DataQuality.DEGRADED
                    else -> reading.evidence.quality
                },
                qualityNote = when {
                    invalidTime -> "Nieprawidłowa wartość lub podstawa czasu"
                    invalidValue -> "Nieprawidłowa wartość lub podstawa czasu"
                    influenced -> "Ruch telefonu; powtórz w spoczynku"
                    else -> reading.evidence.qualityNote
                },
            ),
        )
        val validatedWithDiagnostic = if (
            validated.status == ReadingStatus.UNAVAILABLE && validated.diagnosticCode == null
        ) {
            // While a sensor stays UNAVAILABLE, the earlier diagnostic code and id are reused
            // instead of capturing a new diagnostic for each repeat.
            val diagnostic = if (previous?.status == ReadingStatus.UNAVAILABLE && previous.diagnosticCode != null) null
            else DiagnosticRuntime.capture(DiagnosticCode.UNAVAILABLE, reading.sensorId)
            validated.copy(
                diagnosticCode = diagnostic?.code?.code ?: previous?.diagnosticCode,
                diagnosticId = diagnostic?.id ?: previous?.diagnosticId,
            )
        } else validated
        // Logs only transitions into WARNING or CRITICAL, newest first, keeping at most 100.
        if (validatedWithDiagnostic.status in setOf(ReadingStatus.WARNING, ReadingStatus.CRITICAL) &&
            validatedWithDiagnostic.status != previous?.status
        ) {
            _observations.update { (listOf(validatedWithDiagnostic) + it).take(100) }
        }
        // The first reading of a session bypasses the debounce, so a verdict appears immediately
        // and is recorded in history.
        val first = _readings.value.isEmpty()
        _readings.update { it + (reading.sensorId to validatedWithDiagnostic) }
        val raw = RiskEngine.evaluate(
            _readings.value.values.toList(), deviceAlerts, deviceCritical, deviceHigh
        )
        if (first) emitVerdict(raw) else publishStable(raw)
    }

    @Synchronized
    private fun publishStable(raw: Verdict) {
        val now = clock()
        // Same level: any pending change is cancelled, and score or text changes are published
        // without a history entry.
        if (raw.level == stabilizedLevel) {
            pendingLevel = null
            if (raw != _verdict.value) emitVerdict(raw, false)
            return
        }
        // Nothing here is timer-driven, so a pending level is published only by a later call
        // arriving at least stableMillis after it first appeared. For example, with 1_000 ms a
        // level seen at 0 and again at 600 stays pending, and is emitted at 1_100.
        if (pendingLevel == raw.level) {
            if (now - pendingSince >= stableMillis) emitVerdict(raw)
        } else {
            pendingLevel = raw.level
            pendingSince = now
        }
    }

    private fun emitVerdict(raw: Verdict, recordHistory: Boolean = true) {
        // Any direct emission also cancels a pending level, so the debounce restarts from the
        // published level.
        stabilizedLevel = raw.level; pendingLevel = null
        _verdict.value = raw
        // History records only a change of level, never NOTHING, and lastNoteLevel stops the same
        // level from being logged twice in a row.
        if (recordHistory && raw.level != lastNoteLevel && raw.level != VerdictLevel.NOTHING) {
            lastNoteLevel = raw.level
            note(HistoryEntry(clock(), raw.level, raw.score, raw.title))
        }
    }

    fun note(entry: HistoryEntry) {
        // Newest entries first, capped at 200. update() retries atomically, so concurrent callers
        // do not lose entries.
        _history.update { (listOf(entry) + it).take(200) }
    }

    /**
     * Runs in one synchronized block, so forwarders that check generation under the same lock
     * cannot write old-session data into the cleared state.
     */
    @Synchronized fun reset() { generation++; startedAtEpochMs = clock(); finishedAtEpochMs = null; accepting = true; _observations.value = emptyList(); deviceStore.clear(); _devices.value = emptyList(); _deviceLimitReached.value = false; lastDevicePublishNanos = 0L; deviceAlerts = emptyList(); deviceCritical = 0; deviceHigh = 0; _manualActions.value = emptyMap(); _history.value = emptyList(); _readings.value = emptyMap(); _verdict.value = Verdict.initial(); stabilizedLevel = Verdict.initial().level; pendingLevel = null; lastNoteLevel = null }

    companion object {
        const val STABLE_VERDICT_MS = 1_000L

        /**
         * Matches the prefix built by onChangeDetail, so repeated ticks replace the note instead
         * of stacking it.
         */
        private val ON_CHANGE_PREFIX = Regex("""Bez zmian od \d+ s — ten czujnik zgłasza wyłącznie zmianę stanu, więc brak zdarzenia nie jest brakiem pomiaru.\s*""")

        fun onChangeDetail(previous: String?, ageMillis: Long?): String {
            val base = previous.orEmpty()
                .replace(ON_CHANGE_PREFIX, "")
                .trim()
            // Whole seconds, rounded down: 65_400 ms gives 65 s, and a null age gives 0 s.
            val seconds = (ageMillis ?: 0L) / 1_000
            val prefix = "Bez zmian od $seconds s — ten czujnik zgłasza wyłącznie zmianę stanu, więc brak zdarzenia nie jest brakiem pomiaru."
            // With no earlier detail left, only the prefix is returned.
            return if (base.isEmpty()) prefix else "$prefix $base"
        }
    }
}
