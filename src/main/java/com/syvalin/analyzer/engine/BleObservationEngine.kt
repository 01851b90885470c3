/*
 * Groups BLE frames into per-identity sequences and scores each sequence for tracker traits.
 * observe() maps a frame to a key (the normalized address, or an anonymous key built from the
 * packet hash), rejects frames that are not newer, appends to a bounded deque, then summarizes and
 * classifies. Read methods rebuild summaries and classifications from current state on every call,
 * so a later declareKnown() changes earlier verdicts. All state is guarded by the instance
 * monitor; correlations() and trackerCandidates() re-enter other synchronized methods on the same
 * monitor.
 */
package com.syvalin.analyzer.engine

/**
 * Groups repeated BLE observations into per-identity sequences and classifies them.
 */
class BleObservationEngine(
    private val maxDevices: Int = 256,
    private val maxSamplesPerDevice: Int = 64,
    private val minSamplesForSequence: Int = 2
) {
    /**
     * Insertion-ordered: an existing key is never re-put, so eviction drops the earliest-created
     * sequence, not the least recently seen one.
     */
    private val sequences = LinkedHashMap<String, Sequence>()
    /**
     * Holds normalized identities; classify() normalizes before lookup, so case and surrounding
     * spaces do not matter.
     */
    private val known = LinkedHashSet<String>()
    /**
     * Only increments until clear(), so alias numbers are not reused after eviction.
     */
    private var serial = 0L

    init { require(maxDevices > 0 && maxSamplesPerDevice > 0) }

    @Synchronized
    fun declareKnown(identity: String) {
        if (identity.isNotBlank()) known += normalize(identity)
    }

    @Synchronized
    fun clear() { sequences.clear(); known.clear(); serial = 0L }

    /**
     * Adds one BLE observation. Frames that are not newer than the last frame
     * of their sequence are ignored.
     */
    @Synchronized
    fun observe(frame: BleFrame): BleDeviceSummary? {
        // Non-positive timestamps are rejected outright; a null return means the frame was
        // ignored.
        if (frame.atNanos <= 0L) return null
        val identity = identityOf(frame)
        val existing = sequences[identity]
        // Strictly increasing per sequence: a repeated or older timestamp is dropped.
        if (existing != null && frame.atNanos <= existing.last) return null
        val sequence = existing ?: Sequence(
            alias = "urządzenie BLE ${++serial}",
            first = frame.atNanos,
            frames = ArrayDeque(),
            last = frame.atNanos
        ).also {
            // Evicts before inserting, so the map never exceeds maxDevices.
            if (sequences.size >= maxDevices) sequences.remove(sequences.keys.first())
            sequences[identity] = it
        }
        sequence.frames.addLast(frame); sequence.last = frame.atNanos
        // With the default of 64, the 65th frame pushes out the first. seq.first keeps the
        // original start, so a summary may begin before the oldest retained frame.
        while (sequence.frames.size > maxSamplesPerDevice) sequence.frames.removeFirst()
        return summarize(identity, sequence)
    }

    @Synchronized
    fun summaries(): List<BleDeviceSummary> =
        sequences.map { (identity, seq) -> summarize(identity, seq) }

    @Synchronized
    fun timelines(): List<BleTimeline> = sequences.map { (identity, seq) ->
        val frames = seq.frames.toList()
        BleTimeline(identity, seq.alias, classify(identity, frames), frames)
    }
    @Synchronized
    fun correlations(): List<BleCorrelationCluster> =
        BleTrackerCorrelation.cluster(timelines())

    @Synchronized
    fun trackerCandidates(): List<BleDeviceSummary> = summaries().filter {
        it.classification.evidenceClass == BleEvidenceClass.LIKELY_TRACKER ||
        it.classification.evidenceClass == BleEvidenceClass.POSSIBLE_TRACKER
    }

    data class DiagnosticAxes(
        val received: Int,
        val findMy: Int,
        val airTagLikely: Int,
        val trackingGrounds: Int
    )

    /** Frame counts across all sequences plus the number of tracker candidates. */
    @Synchronized
    fun diagnosticAxes(): DiagnosticAxes {
        /**
         * Counts only retained frames, not everything ever observed.
         */
        val frames = sequences.values.flatMap { it.frames }
        val findMy = frames.count {
            BleClassifier.isFindMyFrame(it.manufacturerIds, it.manufacturerPayload)
        }
        val airTag = frames.count {
            BleClassifier.airTagLikely(
                it.localName.orEmpty(), it.manufacturerIds, it.manufacturerPayload)
        }
        return DiagnosticAxes(frames.size, findMy, airTag, trackerCandidates().size)
    }


    private fun summarize(identity: String, seq: Sequence): BleDeviceSummary {
        // last() cannot fail: each stored sequence receives a frame immediately after creation.
        val frames = seq.frames.toList(); val latest = frames.last()
        return BleDeviceSummary(
            identity, seq.alias, seq.first, seq.last, frames.size, latest.rssiDbm,
            latest.addressKind,
            frames.mapNotNull { it.localName?.takeIf(String::isNotBlank) }.lastOrNull(),
            latest.manufacturerIds, latest.serviceUuids, classify(identity, frames),
            BleTrackerCorrelation.signature(frames)
        )
    }

    private fun classify(identity: String, frames: List<BleFrame>): BleClassification {
        // A known identity skips scoring entirely with score 0.
        if (known.contains(normalize(identity))) return BleClassification(
            BleEvidenceClass.KNOWN, 0, listOf("urządzenie oznaczone ręcznie przez użytkownika — nie podlega ocenie"))
        val reasons = mutableListOf<String>()
        val trackerNamed = frames.any { BleClassifier.matchesTrackerName(it.localName) }
        val findMyFrames = frames.count { BleClassifier.isFindMyFrame(it.manufacturerIds, it.manufacturerPayload) }
        val service = frames.firstNotNullOfOrNull {
            BleClassifier.trackerService(it.serviceUuids, it.serviceData) }
        // Manufacturer IDs are pooled across all retained frames before lookup.
        val company = BleClassifier.trackerManufacturer(frames.flatMap { it.manufacturerIds }.toSet())
        var score = 0
        if (trackerNamed) { score += 60; reasons += "nazwa z rozgłoszenia zawiera słowo kojarzone z lokalizatorem (nazwę można ustawić dowolnie — to wskazówka, nie dowód)" }
        if (findMyFrames > 0) {
            // With the default threshold of 2, two Find My frames add 65 (likely tracker), while
            // one adds 35 (possible tracker).
            val burst = findMyFrames >= minSamplesForSequence
            score += if (burst) 65 else 35
            reasons += if (burst) "$findMyFrames ramek sieci Find My (Apple 0x004C, typ 0x12/0x07) w sekwencji — wzorzec typowy dla przedmiotów bez ekranu; tę samą ramkę nadają telefony i komputery Apple" else "pojedyncza ramka sieci Find My (Apple 0x004C, typ 0x12/0x07) — możliwy lokalizator, ale też iPhone/iPad/Mac w tle"
        }
        if (service != null) { score += 30; reasons += "deklarowana usługa charakterystyczna dla sieci lokalizatorów ($service)" }
        if (company != null) { score += 30; reasons += "Company ID kojarzony z produktami lokalizującymi ($company)" }
        // The persistence bonus needs an existing signal: a service match (30) over 3 frames gives
        // 40, which is a possible tracker.
        if (frames.size >= 3 && score > 0) { score += 10; reasons += "wzorzec utrzymuje się w ${frames.size} kolejnych ramkach — obecność, nie pojedynczy incydent" }
        // Integer division truncates the window to whole seconds.
        if (frames.size >= minSamplesForSequence) reasons += "sekwencja ${frames.size} ramek, okno ${((frames.last().atNanos - frames.first().atNanos) / 1_000_000_000L)} s"
        if (frames.last().addressKind == BleAddressKind.ANONYMOUS) reasons += "adres anonimowy — nadawca nie ujawnia tożsamości (typowe dla sieci Find My i reklam prywatnych)"
        // The lazy sequence stops at the first address that yields a manufacturer.
        val oui = frames.asSequence().mapNotNull { DeviceIdentity.wifiManufacturer(it.address) }.firstOrNull()
        val evidence = when {
            score >= 60 -> BleEvidenceClass.LIKELY_TRACKER
            score >= 30 -> BleEvidenceClass.POSSIBLE_TRACKER
            frames.any { it.manufacturerIds.isNotEmpty() || it.serviceUuids.isNotEmpty() || !it.localName.isNullOrBlank() } -> BleEvidenceClass.GENERIC_BLE
            oui != null -> BleEvidenceClass.GENERIC_BLE
            else -> BleEvidenceClass.UNKNOWN_BLE
        }
        // Fallback text is added only when nothing was added above; the sequence or
        // anonymous-address notes can fill reasons even at score 0.
        if (reasons.isEmpty()) reasons += when (evidence) { BleEvidenceClass.GENERIC_BLE -> if (oui != null) "producent rozpoznany po adresie MAC: $oui" else "nadawca/usługa rozpoznane, bez cech lokalizatora" else -> "brak nazwy, znanego producenta i usług — samo istnienie nie jest zagrożeniem" }
        // A name (60) plus a Find My burst (65) plus persistence (10) gives 135, which is capped
        // at 95.
        return BleClassification(evidence, score.coerceIn(0, 95), reasons)
    }

    private class Sequence(val alias: String, val first: Long, val frames: ArrayDeque<BleFrame>, var last: Long)
    /**
     * Blank addresses are keyed by packet hash, so anonymous frames with different payloads form
     * separate sequences.
     */
    private fun identityOf(frame: BleFrame) =
        if (frame.address.isBlank()) "ANON:${frame.rawPacketHash}" else normalize(frame.address)
    private fun normalize(value: String) = value.uppercase().trim()

    companion object {
        /** Neutral user-facing counter; identifiers are never called devices. */
        fun candidateCountsText(identifiers: Int, groups: Int): String {
            // Negative counts throw IllegalArgumentException.
            require(identifiers >= 0 && groups >= 0)
            return "Identyfikatory z cechami lokalizatora: $identifiers. " +
                "Grupy podobnych rozgłoszeń: $groups (nie liczba urządzeń)."
        }
        /** 64-bit FNV-1a hash of raw packet bytes, as hex. */
        fun hashPacket(bytes: ByteArray?): String {
            // Every null packet maps to this same string, so all such frames share one anonymous
            // key.
            if (bytes == null) return "0000000000000000"
            // The standard 64-bit FNV offset basis, written as a signed literal; 0x100000001b3 is
            // the FNV prime.
            var h = -0x340d631b7bdddcdbL
            for (b in bytes) {
                // Masking keeps bytes unsigned, so byte -1 contributes 0xFF rather than a
                // sign-extended value.
                h = h xor (b.toLong() and 0xFF)
                h *= 0x100000001b3L
            }
            // toHexString drops leading zeros, so hashes can be shorter than the 16-character null
            // result.
            return java.lang.Long.toHexString(h)
        }
    }
}
