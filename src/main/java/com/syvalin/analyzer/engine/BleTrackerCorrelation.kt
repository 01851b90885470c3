package com.syvalin.analyzer.engine

import java.util.Locale
import kotlin.math.sqrt

/**
 * Łączy rozgłoszenia BLE spod różnych (rotujących) adresów MAC po cechach niezmiennych
 * między rotacjami, a nie po samym adresie:
 *  • identyfikatory producenta (manufacturer data) z pierwszym bajtem i długością payloadu
 *  • zestaw UUID usług
 *  • markę trackera rozpoznaną z nazwy
 *
 * Ta sama sygnatura cech pod wieloma adresami MAC podnosi pewność i klasę dowodu klastra.
 * Korelacja jest heurystyką — nie dowodzi, że to jedno urządzenie.
 */
object BleTrackerCorrelation {

    private const val MAX_GAP_NANOS = 15L * 60 * 1_000_000_000 // klastry dzieli luka powyżej 15 min

    /**
     * Sygnatura cech ramki (producent + UUID usług + marka z nazwy).
     * Ramki spod różnych adresów MAC o tej samej sygnaturze trafiają do jednej grupy.
     */
    fun signature(frame: BleFrame): String {
        // Sorting the IDs, and the UUIDs below, makes the signature independent of advertisement
        // order.
        val mfg = frame.manufacturerIds.sorted().joinToString(",") { id ->
            // Company id (hex) + pierwszy bajt payloadu (hex) + długość payloadu.
            val head = frame.manufacturerPayload[id]?.firstOrNull()?.let {
                (it.toInt() and 0xFF).toString(16)
            } ?: "-"
            "${id.toString(16)}:$head:${frame.manufacturerPayload[id]?.size ?: 0}"
        }
        // UUIDs are upper-cased so that differences in letter case do not split one group.
        val svc = frame.serviceUuids.map { it.uppercase() }.sorted().joinToString(",")
        // Marka rozpoznana z nazwy urządzenia (pusta, gdy brak dopasowania).
        val brand = BleClassifier.matchesTrackerBrand(frame.localName) ?: ""
        return "MFG[$mfg]|SVC[$svc]|BRAND[$brand]"
    }

    /**
     * The frame with the most features represents the list, with manufacturer IDs weighted four
     * times service UUIDs. An empty list gets the all-empty signature.
     */
    fun signature(frames: List<BleFrame>): String =
        frames.maxByOrNull { it.manufacturerIds.size * 4 + it.serviceUuids.size }?.let(::signature)
            ?: "MFG[]|SVC[]|BRAND[]"

    /** Średni interwał między (uporządkowanymi) rozgłoszeniami i jak równo się ruszają. */
    fun cadence(frames: List<BleFrame>): BleCadence? {
        if (frames.size < 3) return null
        val times = frames.sortedBy { it.atNanos }.map { it.atNanos }
        // Zero gaps from duplicate timestamps are dropped, so repeated frames at one instant do
        // not count as perfect regularity.
        val gaps = times.zipWithNext().map { (a, b) -> b - a }.filter { it > 0 }
        if (gaps.size < 2) return null
        val mean = gaps.average()
        if (mean <= 0) return null
        val variance = gaps.map { (it - mean) * (it - mean) }.average()
        val cv = sqrt(variance) / mean // współczynnik zmienności (CV)
        // Worked example: gaps of 5 s and 15 s give a mean of 10 s, a standard deviation of 5 s
        // and a CV of 0.5, so regularity is 0.5. Equal gaps give 1.0, and a CV of 1 or more clamps
        // to 0.0.
        return BleCadence(mean / 1e9, (1.0 - cv).coerceIn(0.0, 1.0), gaps.size)
    }

    fun rssiTrend(values: List<Int>): RssiTrend {
        // Readings outside -127..20 dBm are discarded before the count check, so they cannot make
        // up the minimum of three.
        val vals = values.filter { it in -127..20 }
        if (vals.size < 3) return RssiTrend.INSUFFICIENT
        // Example: 7 readings give third = 2, so the mean of the first two is compared with the
        // mean of the last two. A change of at least 5 dB either way counts as a trend.
        val third = (vals.size / 3).coerceAtLeast(1)
        val early = vals.take(third).average()
        val late = vals.takeLast(third).average()
        val delta = late - early
        return when {
            delta >= 5 -> RssiTrend.RISING
            delta <= -5 -> RssiTrend.FALLING
            else -> RssiTrend.STEADY
        }
    }

    /**
     * Grupuje osie czasu o tej samej sygnaturze cech w klastry,
     * posortowane malejąco według pewności.
     */
    fun cluster(timelines: List<BleTimeline>): List<BleCorrelationCluster> {
        // Empty timelines must be removed here because splitByContinuity and buildCluster call
        // frames.first().
        val candidates = timelines.filter { it.frames.isNotEmpty() }
        val groups = candidates.groupBy { signature(it.frames) }.flatMap { (sig, group) ->
            // Każdą grupę rozdziel na ciągłe okna czasu (luka powyżej MAX_GAP_NANOS zaczyna nowy klaster).
            splitByContinuity(group).map { window -> buildCluster(sig, window) }
        }

        // Clusters are ordered by the clamped confidence. Ties keep their grouping order because
        // the sort is stable.
        return groups.sortedByDescending { it.confidence }
    }

    private fun splitByContinuity(group: List<BleTimeline>): List<List<BleTimeline>> {
        val ordered = group.sortedBy { it.frames.first().atNanos }
        val out = mutableListOf<MutableList<BleTimeline>>()
        for (timeline in ordered) {
            val current = out.lastOrNull()
            val firstFrame = timeline.frames.first().atNanos
            val lastFrame = current?.flatMap { it.frames }?.maxOfOrNull { it.atNanos }
            // The gap is measured from the latest frame anywhere in the current window, not only
            // the previous timeline's last frame. Timelines are visited by first frame, so any
            // overlap joins the window, and a gap over 15 minutes starts a new one.
            if (current == null || lastFrame == null || firstFrame - lastFrame > MAX_GAP_NANOS) {
                out.add(mutableListOf(timeline))
            } else {
                current.add(timeline)
            }
        }
        return out
    }

    private fun buildCluster(signature: String, members: List<BleTimeline>): BleCorrelationCluster {
        val frames = members.flatMap { it.frames }.sortedBy { it.atNanos }
        val identityKeys = members.map { it.identity }.distinct()
        val cadence = cadence(frames)
        val rssiTrend = rssiTrend(frames.mapNotNull { it.rssiDbm })

        val reasons = mutableListOf<String>()
        // Only non-KNOWN members whose reasons mention "Find My" set this flag.
        val taggedFindMy = members.any { it.classification.evidenceClass != BleEvidenceClass.KNOWN && it.classification.reasons.any { r -> r.contains("Find My") } }
        val isGeneric = signature.substringAfter("BRAND[", "").substringBefore("]").isBlank()
        val isTracker = (taggedFindMy || !isGeneric)

        // Najlepsza klasyfikacja w klastrze wyznacza bazową pewność.
        val best = members.maxByOrNull { evidenceRank(it.classification.evidenceClass) }?.classification
        var confidence = best?.confidence ?: 0
        // Ten sam wzorzec cech pod ⩾2 adresami MAC — zgodne z rotacją adresu.
        if (identityKeys.size >= 2) {
            confidence += 15
            reasons += "ten sam wzorzec cech pod ${identityKeys.size} różnymi adresami MAC — zgodne " +
                "z rotacją adresu (związek wykryto po cechach, nie po MAC)"
        }
        if (cadence != null && cadence.isRegular()) {
            confidence += 10
            reasons += "regularna kadencja rozgłoszeń (średnio %.1f s, stałość %.0f%%)".format(
                Locale.ROOT, cadence.meanSeconds, cadence.regularity * 100,
            )
        } else if (cadence != null) {
            reasons += "kadencja nieregularna (średnio %.1f s) — typowe dla reklam okazjonalnych".format(Locale.ROOT, cadence.meanSeconds)
        }
        when (rssiTrend) {
            RssiTrend.RISING -> reasons += "sygnał rósł w czasie — możliwe zbliżanie się źródła"
            RssiTrend.FALLING -> reasons += "sygnał malał w czasie — możliwe oddalanie się źródła"
            RssiTrend.STEADY -> reasons += "sygnał stabilny przez ${(frames.last().atNanos - frames.first().atNanos) / 1_000_000_000L} s — możliwa stała obecność w otoczeniu"
            RssiTrend.INSUFFICIENT -> Unit
        }
        reasons += "korelacja po cechach rotujących adresów jest heurystyką — nie dowodzi, że to jedno urządzenie"

        val evidence = when {
            findMyOrTracker(taggedFindMy, signature, best?.evidenceClass) ==
                BleEvidenceClass.LIKELY_TRACKER -> BleEvidenceClass.LIKELY_TRACKER
            isTracker || best?.evidenceClass == BleEvidenceClass.POSSIBLE_TRACKER || identityKeys.size >= 2 ->
                BleEvidenceClass.POSSIBLE_TRACKER
            else -> best?.evidenceClass ?: BleEvidenceClass.UNKNOWN_BLE
        }
        return BleCorrelationCluster(
            signature = signature,
            members = identityKeys,
            rotations = identityKeys.size,
            samples = frames.size,
            firstAtNanos = frames.first().atNanos,
            lastAtNanos = frames.last().atNanos,
            cadence = cadence,
            rssiTrend = rssiTrend,
            evidenceClass = evidence,
            confidence = confidence.coerceIn(0, 95),
            reasons = reasons,
        )
    }

    private fun findMyOrTracker(
        taggedFindMy: Boolean,
        signature: String,
        best: BleEvidenceClass?,
    ): BleEvidenceClass = when {
        taggedFindMy && best == BleEvidenceClass.LIKELY_TRACKER -> BleEvidenceClass.LIKELY_TRACKER
        taggedFindMy -> BleEvidenceClass.LIKELY_TRACKER
        else -> best ?: BleEvidenceClass.UNKNOWN_BLE
    }

    private fun evidenceRank(c: BleEvidenceClass): Int = when (c) {
        BleEvidenceClass.KNOWN -> 5
        BleEvidenceClass.LIKELY_TRACKER -> 4
        BleEvidenceClass.POSSIBLE_TRACKER -> 3
        BleEvidenceClass.GENERIC_BLE -> 2
        BleEvidenceClass.UNKNOWN_BLE -> 1
    }
}
