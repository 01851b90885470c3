package com.syvalin.analyzer.jammer

/**
 * Central limits and guidance for the acoustic masker.
 *
 * The module generates acoustic noise only.  It never emits radio signals,
 * and all messaging keeps that line.
 */
object JammerPolicy {

    // Safety limits
    const val VOLUME_CEILING = 0.80
    const val TONE_VOLUME_CEILING = 0.25
    const val LOUD_THRESHOLD = 0.65

    // Session length policy
    const val DEFAULT_SESSION_MIN = 15
    const val HARD_SESSION_MIN = 60

    // Speech band used by the mask mode
    const val SPEECH_BAND_LO_HZ = 300
    const val SPEECH_BAND_HI_HZ = 3400
    const val SAMPLE_RATE = 44_100

    const val TONE_DEFAULT_HZ = 17500.0

    /**
     * These strings must match the literals compared in effectiveVolume, warnings and zonePlan.
     */
    val MODES = listOf("mask", "noise", "tone")

    /** Clamps a volume to the general ceiling; NaN and non-positive values become 0. */
    fun clampVolume(v: Double): Double {
        return if (v.isNaN() || v <= 0.0) 0.0 else v.coerceAtMost(VOLUME_CEILING)
    }

    /** Tone mode is capped lower than the other modes: ~17.5 kHz tones
     *  can be audible to young people and animals. */
    fun effectiveVolume(mode: String, volume: Double): Double {
        // Mode is matched by exact string; any mode other than "tone", including unknown or
        // differently cased ones, gets the general 0.80 ceiling.
        val cap = if (mode == "tone") TONE_VOLUME_CEILING else VOLUME_CEILING
        // The NaN check must come first: NaN <= 0.0 is false and coerceAtMost would pass NaN
        // through unchanged.
        return if (volume.isNaN() || volume <= 0.0) 0.0 else volume.coerceAtMost(cap)
    }

    /** Non-positive values fall back to the default; the result never exceeds the hard ceiling. */
    fun normalizeSessionMinutes(raw: Int): Int {
        // For example, 0 or -5 becomes 15, and 90 becomes 60.
        val v = if (raw <= 0) DEFAULT_SESSION_MIN else raw
        return v.coerceAtMost(HARD_SESSION_MIN)
    }

    fun warnings(mode: String, volume: Double): List<String> {
        val out = mutableListOf<String>()
        // Tests the capped volume, so tone mode (at most 0.25) never gets this warning, while
        // noise at 0.9 becomes 0.8 and does.
        if (effectiveVolume(mode, volume) >= 0.7) {
            out += "wysoka głośność — chroń słuch, nie trzymaj telefonu przy uchu"
        }
        if (mode == "tone") {
            out += "wysoki ton (~17,5 kHz) bywa słyszalny dla młodych osób i zwierząt; " +
                "głośność jest ograniczona do 25%"
        }
        if (mode == "mask") {
            out += "maska pasma mowy (300–3400 Hz) — maskuje rozmowę skuteczniej niż " +
                "biały szum przy niższej uciążliwości"
        }
        return out
    }

    /** Zone model: the phone masks speech reliably only at desk range. */
    data class Tier(val id: String, val radiusM: Double, val reachable: Boolean, val note: String)

    data class ZonePlan(
        val mode: String,
        val volume: Double,               // ceiling-clamped
        val externalSpeaker: Boolean,
        val reachable3m: Boolean,         // true only with external speaker, high volume and a non-tone mode
        val tiers: List<Tier>,
        val guidance: List<String>,
    )

    fun zonePlan(mode: String = "mask", volume: Double = VOLUME_CEILING, externalSpeaker: Boolean = false): ZonePlan {
        val v = effectiveVolume(mode, volume)
        /**
         * Compares the capped value: mask at 0.7 gives 0.7 ≥ 0.65, so it is loud enough.
         */
        val loudEnough = v >= LOUD_THRESHOLD
        val tiers = listOf(
            Tier("close", 0.5, true,
                "silne maskowanie mikrofonu w bliskiej odległości (do ~0,5 m)"),
            Tier("near", 1.5, loudEnough && mode != "tone",
                "częściowe — utrudnia zrozumienie cichej mowy w cichym pomieszczeniu; wymaga wysokiej głośności"),
            Tier("zone3", 3.0, externalSpeaker && loudEnough && mode != "tone",
                "wymaga głośnika zewnętrznego (własny sprzęt, pasmo mowy) ORAZ weryfikacji nagraniem — " +
                    "pojedynczy głośnik telefonu nie pokrywa 3 m")
        )
        val guidance = listOf(
            "Połóż telefon 20–40 cm od rozmowy, głośnikiem w jej stronę — maskowanie działa w bliskim polu.",
            "Strefę 3 m osiągniesz warstwowo: głośnik zewnętrzny (własny sprzęt) + izolacja " +
                "znalezionych urządzeń (klatka Faradaya/worek ekranujący).",
            "Najpierw przeskanuj otoczenie detektorami Analyzera — znalezione urządzenie " +
                "wyłącz lub zaizoluj; maska to dopełnienie, nie zamiennik.",
            "Zweryfikuj skuteczność: nagraj krótką próbkę podczas maskowania i sprawdź, " +
                "czy mowa jest niezrozumiała.",
            "Zero emisji RF — zagłuszanie radiowe jest nielegalne; ten moduł gra wyłącznie z własnego głośnika."
        )
        /**
         * reachable3m is read from tiers[2], so it holds only while "zone3" stays the third tier;
         * reordering the list changes this flag.
         */
        return ZonePlan(mode, v, externalSpeaker, tiers[2].reachable, tiers, guidance)
    }
}
